/*
 * Checks that Utils' hex encoding and decoding round-trip, including bytes with the high bit set
 * such as 0x80 and 0xff.
 */
package com.jalretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void hexRoundTrip() {
        byte[] bytes = {0, 1, (byte) 0x7f, (byte) 0x80, (byte) 0xff, 0x10};
        // Encoding writes lowercase with two digits per byte, keeping leading zeros.
        assertEquals("00017f80ff10", Utils.toHexString(bytes));
        // Decoding accepts upper and lower case alike.
        assertArrayEquals(bytes, Utils.decodeHex("00017F80ff10".toCharArray()));
        // Both an odd digit count and a non-hex character are rejected.
        assertThrows(IllegalArgumentException.class, () -> Utils.decodeHex("abc".toCharArray()));
        assertThrows(IllegalArgumentException.class, () -> Utils.decodeHex("zz".toCharArray()));
    }
}
