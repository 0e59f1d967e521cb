/*
 * Stores the two step flags as the booleans "first" and "second" in the private preferences file
 * "steps". A missing key reads as false. Each setter and reset commits synchronously, so a read
 * right after it sees the new value.
 */
package com.calmelix.beacons;

import android.content.Context;

public class Steps {

	public static boolean isFirstDone(Context ctx) {
		return ctx.getSharedPreferences("steps", Context.MODE_PRIVATE)
				.getBoolean("first", false);
	}

	public static boolean isSecondDone(Context ctx) {
		return ctx.getSharedPreferences("steps", Context.MODE_PRIVATE)
				.getBoolean("second", false);
	}

	public static void setFirstDone(Context ctx) {
		ctx.getSharedPreferences("steps", Context.MODE_PRIVATE).edit()
				.putBoolean("first", true).commit();
	}

	public static void setSecondDone(Context ctx) {
		ctx.getSharedPreferences("steps", Context.MODE_PRIVATE).edit()
				.putBoolean("second", true).commit();
	}

	public static void resetFirst(Context ctx) {
		ctx.getSharedPreferences("steps", Context.MODE_PRIVATE).edit()
				.putBoolean("first", false).commit();
	}

	public static void resetSecond(Context ctx) {
		ctx.getSharedPreferences("steps", Context.MODE_PRIVATE).edit()
				.putBoolean("second", false).commit();
	}
}
