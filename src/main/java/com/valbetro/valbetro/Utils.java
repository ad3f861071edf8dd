/*
 * Static helpers for sizing and hit-testing circular items on screen, parsing ARGB hex colour
 * strings, managing int arrays in which zero marks an empty slot, and formatting timer lengths
 * given in minutes. The geometry and array helpers are meant to be chained: getScaledRect builds
 * on getScaledRadius, and deleteDuplicates clears duplicates to zero so that getArrayCount then
 * skips them.
 */
package com.valbetro.valbetro;

import android.graphics.Rect;

public class Utils
{
	static final String tAppName = "Audio Relax";

	public static final int T_STORE_BANNER = 1;
	public static final int T_APP_NAME = -2;
	public static final int T_APP_VERSION = 12;
	public static final int T_PACK_YES = 11;
	public static final int T_SUBSCRIBE_YES = 10;
	public static final int T_SUBSCRIBE_INFO = 9;
	public static final int T_STORE_BUY = 8;
	public static final int T_STORE_SUBSCRIBE = 7;
	public static final int T_BILLING_NOT_SUPPORTED = 24;
	public static final int T_STORE_ADD = 6;
	public static final int T_SYNC_FAILED = 5;
	public static final int T_THEMES = 4;
	public static final int T_TIMER = 3;
	public static final int T_SYNC_DONE = 2;
	public static final int T_SYNC = 27;
	public static final int T_MANUAL_SYNC = 26;
	public static final int T_SOUNDPACK = 25;
	public static final int T_MONTH_PERIOD = 23;
	public static final int T_SCENE_NAME = 21;
	public static final int T_STORE_NOT_READY = 22;
	public static final int T_TRACK_DELETE = 20;
	public static final int T_TRACK_ADD = 19;
	public static final int T_SDCARD_CLOSE = 18;
	public static final int T_RESTART_APP = 17;
	public static final int T_CANCEL_PURCHASE_DONE = 16;
	public static final int T_PURCHASE_DONE = 15;
	public static final int T_SCENE_DELETE = 14;
	public static final int T_SCENE_ADD = 13;
	public static final int T_LANGUAGE_COUNT = 2;
	public static final int T_NO_CHANNELS = 0;

	public static Rect getScaledRect(float x, float y, float baseRadius, float maxSize, int times, int maxTimes)
	{
		float radius = getScaledRadius(baseRadius, maxSize, times, maxTimes);

		return new Rect((int)(x - radius), (int)(y - radius), (int)(x + radius), (int)(y + radius));
	}

	public static float getScaledRadius(float baseRadius, float maxSize, int times, int maxTimes)
	{
		// Scales linearly from baseRadius at times 0 to baseRadius * maxSize at times == maxTimes.
		// For example, base 10, maxSize 1.5, maxTimes 4 and times 2 give (0.5 / 4 * 2 + 1) * 10 =
		// 12.5.
		return ((maxSize - 1.0F) / maxTimes * times + 1.0F) * baseRadius;
	}

	public static Rect scaleRect(Rect rect, float times)
	{
		// width()/2 and height()/2 are integer divisions done before the float multiply, so a
		// width of 5 scaled by 2 spans 2 * 2 = 4 on each side, not 5.
		return new Rect((int)(rect.centerX() - rect.width()/2 * times), (int)(rect.centerY() - rect.height()/2 * times), (int)(rect.centerX() + rect.width()/2 * times), (int)(rect.centerY() + rect.height()/2 * times));
	}

	public static Rect movedRect(Rect rect, int offsetX, int offsetY)
	{
		return new Rect(rect.left + offsetX, rect.top + offsetY, rect.right + offsetX, rect.bottom + offsetY);
	}

	public static boolean inCircle(float a, float b, float centerX, float centerY, float radius)
	{
		double hypo = Math.sqrt((a - centerX)*(a - centerX) + (b - centerY)*(b - centerY));

		return hypo <= radius;
	}

	public static boolean inScreen(main.TMainItem item, int screenWidth, int screenHeight)
	{
		int[] loc = new int[2];
		item.getLocationOnScreen(loc);

		// True when any part of the item overlaps the rectangle from (0,0) to (screenWidth,
		// screenHeight), even partly off-screen.
		return loc[0] < screenWidth && loc[1] < screenHeight && loc[0] + item.getWidth() > 0 && loc[1] + item.getHeight() > 0;
	}

	public static int CharToInt(char c)
	{
		// Digits map to 0-9 and the '- 55' branch maps uppercase 'A'-'F' to 10-15.
		if (c >= 48 && c <= 57)
			return c - 48;
		else
			return c - 55;
	}

	/**
	 * Reads the first eight characters as AARRGGBB with no prefix. For example, "FF102030" yields
	 * 0xFF102030, which is negative as an int because alpha fills the sign bit.
	 */
	public static int HexToInt(String s)
	{
		char[] c = s.toCharArray();

		int alpha = CharToInt(c[0]) * 16 + CharToInt(c[1]);
		int red = CharToInt(c[2]) * 16 + CharToInt(c[3]);
		int green = CharToInt(c[4]) * 16 + CharToInt(c[5]);
		int blue = CharToInt(c[6]) * 16 + CharToInt(c[7]);

		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public static boolean isAdded(int[] array, int a)
	{
		for (int i = 0; i < array.length; i++)
			if (array[i] == a)
				return true;

		return false;
	}

	public static void deleteDuplicates(int[] array, int index)
	{
		// Zero is the empty marker, so it is never matched against later slots.
		if (array[index] == 0)
			return;

		if (index == array.length - 1)
			return;

		// Only later slots are cleared, so calling this for each index in ascending order keeps
		// the first copy of every value.
		for (int i = index + 1; i < array.length; i++)
		{
			if (array[index] == array[i])
				array[i] = 0;
		}
	}

	public static int getArrayCount(int[] array)
	{
		int result = 0;

		for (int i = 0; i < array.length; i++)
		{
			// Only values above zero count, so cleared slots and negative entries are skipped.
			if (array[i] > 0)
				result++;
		}

		return result;
	}

	public static String getTimerText(int a, boolean full)
	{
		// Values over 59 are reduced to whole hours; with full set, single digits are zero-padded.
		// For example, getTimerString(125) gives "2" + ":" + "05" = "2:05".
		String result = String.valueOf(a > 59 ? a / 60 : a);

		if (full)
		{
			if (result.length() == 1)
				result = "0" + result;
		}

		return result;
	}

	public static String getTimerString(int minutes)
	{
		return getTimerText(minutes / 60, false) + ":" + getTimerText(minutes % 60, true);
	}

	public static String getHoursText(int minutes)
	{
		return getTimerText(minutes/60, false);
	}

	public static String getMinutesText(int minutes)
	{
		return getTimerText(minutes%60, true);
	}
}
