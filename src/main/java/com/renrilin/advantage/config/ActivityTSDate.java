/*
 * Collects the controller's date and time in the setup wizard. The pickers are seeded from
 * commissioningData, and Done writes the chosen values back before handing the data to
 * ActivityTSSender as a TS_WIZARD operation. Back returns to ActivityTSDealerPhone without saving
 * picker changes. While the screen is shown, a local scan runs: it is started in onCreate and
 * again in onResume, and stopped together with the system scan in onPause. The system scan is
 * started in onCreate only on devices that HardwareDetector does not report as AA service devices.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.renrilin.advantage.BaseScanActivity;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ActivityTSDate extends BaseScanActivity implements View.OnClickListener {

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Static, so each new instance replaces it with its own intent extra in onCreate, and onClick
     * reads that value.
     */
    private static CommissioningData commissioningData;

    private Boolean dateUpdated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsdate);

        // get our configuration data from the calling activity
        commissioningData = this.getIntent().getParcelableExtra
                ("com.renrilin.advantage.COMMISSIONING_DATA");

        // commissioningData keeps a one-based month while DatePicker is zero-based, so the month
        // is reduced by one when seeding; a stored 3 shows March as picker month 2.
        datePicker = findViewById(R.id.tsDatePicker);
        // Blocks focus from the picker's inner fields, so the value is changed through the
        // picker's own controls rather than by typing.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        // set the last changes that were made by the user.
        datePicker.updateDate(commissioningData.dateYear, (commissioningData.dateMonth - 1),
                commissioningData.dateDay);

        timePicker = findViewById(R.id.tsTimePicker);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setCurrentHour(commissioningData.hours);
        timePicker.setCurrentMinute(commissioningData.minutes);

        View btn = findViewById(R.id.buttonBack);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.buttonDoneNext);
        btn.setOnClickListener(this);

        startLocalScan();

        if (!HardwareDetector.isAaServiceDevice(this)) {
            startSystemScan(this);
        }
        dateUpdated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resetDateFields();
        startLocalScan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonBack: {
                BaseCommissioningActivity.launch(this, ActivityTSDealerPhone.class, commissioningData);
            } break;

            case R.id.buttonDoneNext: {

                Integer dateYear = datePicker.getYear();
                Integer dateMonth = datePicker.getMonth(); // also zero-based!
                Integer dateDay = datePicker.getDayOfMonth();

                Integer dateHour = timePicker.getCurrentHour();
                Integer dateMinute = timePicker.getCurrentMinute();

                Calendar calendar = GregorianCalendar.getInstance();
                // Calendar.set takes the same zero-based month as the picker, so no conversion is
                // needed here; the time-of-day fields keep their current values, which cannot
                // change the weekday.
                calendar.set(dateYear, dateMonth, dateDay);
                Date date = calendar.getTime();

                // Locale.US fixes the English abbreviations matched below, whatever the device
                // language.
                DateFormat dateDayOfWeek = new SimpleDateFormat("EEE", Locale.US);
                String stringDayOfWeek = dateDayOfWeek.format(date); // dow looks like  "Mon", "Tue", etc.

                // Defaults to 7 (Sunday) before the switch; the mapping runs Monday = 1 to Sunday
                // = 7, so a Wednesday formats as "Wed" and gives 3.
                commissioningData.dateDOW = 7;

                switch (stringDayOfWeek) {
                    case "Mon":
                        commissioningData.dateDOW = 1;
                        break;
                    case "Tue":
                        commissioningData.dateDOW = 2;
                        break;
                    case "Wed":
                        commissioningData.dateDOW = 3;
                        break;
                    case "Thu":
                        commissioningData.dateDOW = 4;
                        break;
                    case "Fri":
                        commissioningData.dateDOW = 5;
                        break;
                    case "Sat":
                        commissioningData.dateDOW = 6;
                        break;
                    case "Sun":
                        commissioningData.dateDOW = 7;
                        break;
                }

                commissioningData.dateYear = dateYear;
                // Stored one-based: picker month 11 (December) becomes 12.
                commissioningData.dateMonth = (dateMonth + 1); // one-based.
                commissioningData.dateDay = dateDay;

                commissioningData.hours = dateHour;
                commissioningData.minutes = dateMinute;

                // perform these actions on the next activity.
                commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;
                BaseCommissioningActivity.launch(this, ActivityTSSender.class, commissioningData);
            } break;

            default: {
                break;
            }
        }
    }

    void resetDateFields() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopLocalScanAndSystemScan();
    }
}
