/*
 * Builds an hourly token by joining the station, the current hour (0–23) in the given time zone
 * and the key, then returns that string's MD5 digest as 32 lowercase hex characters. The same
 * inputs give the same token for the whole hour.
 */
package com.dradazo.gbrowser.Utils.cryptor;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MD5Generator {
    private String key;
    private String station;

    public MD5Generator(String key, String station) {
        this.key = key;
        this.station = station;
    }

    public String generate(String timeZoneId) {
        //產生 HH
        Log.e("XXXX", timeZoneId);
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        // TimeZone.getTimeZone falls back to GMT for an unknown ID.
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        Date curDate = new Date(System.currentTimeMillis());
        // Parsing drops the leading zero, so "07" becomes 7, and station "S" with key "K" gives
        // "S7K".
        int h = Integer.parseInt(sdf.format(curDate));
        String str = station + h + key; //Token原文
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes());
            // Signum 1 makes the bytes read as unsigned, and because toString(16) drops leading
            // zeros, a digest starting with byte 0x0a yields 31 characters, so the loop prepends
            // one "0".
            String ret = new BigInteger(1, bytes).toString(16);
            while (ret.length() < 32) { //補零至32位
                ret = "0" + ret;
            }
            return ret;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
