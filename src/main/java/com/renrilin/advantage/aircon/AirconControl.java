/*
 * Decides between 12- and 24-hour display by checking whether the default locale's short time
 * pattern contains 'H'. A formatter that is not a SimpleDateFormat counts as 12-hour.
 */
package com.renrilin.advantage.aircon;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Clock setting read by the plan rows.
 */
class AirconControl {

    /**
     * True when the default locale writes short times on a 24-hour clock.
     */
    static boolean is24HourFormat() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        return format instanceof SimpleDateFormat && ((SimpleDateFormat) format).toPattern().contains("H");
    }
}
