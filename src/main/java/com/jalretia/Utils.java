/*
 * Holds static helpers with no shared state: the build's version name, lowercase hex encoding and
 * decoding of bytes, and the current UTC time as an ISO 8601 string.
 */
package com.jalretia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the web shell, biometric sign-in and the widget.
 */
public class Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because a negative byte shifts in sign bits; for example, -1
            // gives (-1 >> 4) & 0x0f = 15, which is 'f', so {0x1a, -1} becomes "1aff".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Reverses toHexString. Odd lengths and non-hex characters throw IllegalArgumentException.
     */
    public static byte[] decodeHex(char[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex characters");
        }
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for anything that is not a digit in base 16 and accepts
            // upper case too, so "1AFF" decodes like "1aff".
            int high = Character.digit(hex[i * 2], 16);
            int low = Character.digit(hex[i * 2 + 1], 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("illegal hex character at " + (i * 2));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /** The current time in UTC, e.g. 2024-01-31T12:34:56.789Z */
    public static String getISO8601Timestamp() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.US keeps the digits ASCII, and the literal Z is only true because the zone is set
        // to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
