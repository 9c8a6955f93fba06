package com.caldalio.umabase.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.caldalio.umabase.BuildConfig;

/**
 * App-wide logging through android.util.Log under one tag, plus the app version and the crash-log
 * switch.
 */
public class Debug {

	private static final String TAG = "UMA";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		Log.w(TAG, msg, t);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	/**
	 * The installed package's versionCode, or defaultValue when it cannot be read.
	 */
	public static int getAppVersionCode(Context ctx, int defaultValue) {
		try {
			return _getPackageInfo(ctx).versionCode;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * "versionName (versionCode)", or an empty string when the package info cannot be read.
	 */
	public static String getAppVersionDesc(Context ctx) {
		try {
			PackageInfo pi = _getPackageInfo(ctx);
			return pi.versionName + " (" + pi.versionCode + ")";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Whether crashes are kept in the crash log and shown on the next launch (build switch).
	 */
	public static boolean showCrashes() {
		return BuildConfig.showCrashes;
	}

	private static PackageInfo _getPackageInfo(Context ctx) throws Exception {
		return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	}
}
