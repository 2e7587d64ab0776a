/*
 * Integer codes for the display mode setting, numbered from 0.
 */
package com.telvofen.time.core.utils;

public class SettingsConstants {
	public static final int DISPLAY_MODE_NONE = 0;
	public static final int DISPLAY_MODE_HHMM = 1;
	public static final int DISPLAY_MODE_TENTH_ONLY = 2;
}
