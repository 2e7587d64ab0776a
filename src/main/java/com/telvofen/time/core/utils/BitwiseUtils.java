/*
 * Tests whether every bit of flag is set in value; a flag of 0 always matches.
 */
package com.telvofen.time.core.utils;

public class BitwiseUtils {
	public static boolean hasFlag(int flag, int value) {
		return (value & flag) == flag;
	}
}
