/*
 * Support email addresses as a public constant array of one entry.
 */
package com.renrilin.advantage.mode;

public class SupportContacts {
    public final static String[] SUPPORT_EMAILS = new String[] {"support@hvac-vendor.example"};
}
