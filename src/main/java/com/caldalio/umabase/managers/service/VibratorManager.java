/*
 * Plays a fixed vibration pattern once through the system vibrator service. init must run first,
 * and after close the play call does nothing.
 */
package com.caldalio.umabase.managers.service;

import android.content.Context;
import android.os.Vibrator;

public class VibratorManager {

	private static final long[] PATTERN_NOTIFICATION = { 100, 100, 300, 400, 300, 400 };

	private Vibrator vibrator;

	public void init(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void close() {
		vibrator = null;
	}

	public synchronized void playNotificationPattern() {

		if (vibrator != null) {

			vibrator.vibrate(PATTERN_NOTIFICATION, -1);
		}

	}

}
