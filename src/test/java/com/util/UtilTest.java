/*
 * Checks Util.equals on byte arrays: two nulls are equal, null against an empty array is unequal
 * either way, and arrays differing in length or any byte are unequal.
 */
package com.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilTest {

    @Test
    public void equalsComparesNullsLengthsAndContents() {
        assertTrue(Util.equals(null, null));
        assertFalse(Util.equals(null, new byte[0]));
        assertFalse(Util.equals(new byte[0], null));
        assertFalse(Util.equals(new byte[] { 1 }, new byte[] { 1, 2 }));
        assertFalse(Util.equals(new byte[] { 1, 2 }, new byte[] { 1, 3 }));
        assertTrue(Util.equals(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
    }
}
