package com.util;

/**
 * some stuff that need a place to stay here.
 */
public class Util {

	/**
	 * Two nulls count as equal; one null never equals an array.
	 */
	public static boolean equals(byte[] arg1, byte[] arg2) {
		if (arg1 == null)
			return arg2 == null;
		if (arg2 == null)
			return false;
		if (arg1.length != arg2.length)
			return false;
		for (int x = arg1.length; x-- > 0;)
			if (arg1[x] != arg2[x])
				return false;
		return true;
	}
}
