/*
 * Shares one formatter for timestamps in year-month-day hour:minute:second form.
 */
package com.renlarel.face_sdk;

import java.text.SimpleDateFormat;

public class DateFormatHolder {
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
