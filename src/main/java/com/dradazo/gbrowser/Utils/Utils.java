/*
 * Static helpers: MD5 hashing to lowercase hex, stack-trace capture, stripping invisible
 * characters before JSON parsing, http(s) URL checks and the app's own version.
 */
package com.dradazo.gbrowser.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest of the UTF-8 bytes is 16 bytes, so the result is always 32 hex
            // characters.
            return byteArray2HexString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown unchecked instead of
            // burdening callers.
            throw new IllegalStateException(e);
        }
    }

    public static String byteArray2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A byte is signed and the shift sign-extends, so masking with 0x0F keeps one nibble:
            // 0xFF (-1) gives "ff", 0x0A gives "0a".
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    public static String printStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Drops invisible characters (format characters such as a byte order mark or a zero-width
     * space, and non-characters) that break JSON parsing.
     */
    public static StringBuilder removeUTFCharacters(String text) {
        StringBuilder cleaned = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Works per UTF-16 char: surrogate halves report SURROGATE and are kept, so emoji
            // survive, while a leading byte order mark before "{}" leaves just "{}".
            int type = Character.getType(c);
            if (type != Character.FORMAT && type != Character.UNASSIGNED) {
                cleaned.append(c);
            }
        }
        return cleaned;
    }

    /**
     * A page address (http or https) as opposed to a script, data or other scheme.
     */
    public static boolean matchInterestedUrl(String url) {
        return url != null && url.matches("(?i)^https?://.*");
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // The "" here and the 0 below stand for a package lookup that failed.
        return packageInfo == null ? "" : packageInfo.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
