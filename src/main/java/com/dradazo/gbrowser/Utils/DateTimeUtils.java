package com.dradazo.gbrowser.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * Today in the device's time zone, as yyyyMMdd.
     */
    public static String getYyyyMMdd() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
