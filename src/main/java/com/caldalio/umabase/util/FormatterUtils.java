package com.caldalio.umabase.util;

import android.content.Context;

import com.caldalio.umabase.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time texts for a Calendar, always in the Calendar's own time zone.
 */
public class FormatterUtils {

	/**
	 * "Today" or "Tomorrow" when the date is the current day or the next one in the Calendar's
	 * zone; otherwise the date in the bookingtime_dateformat pattern.
	 */
	public static String formatPickupDate(Context ctx, Calendar cal) {
		Calendar day = Calendar.getInstance(cal.getTimeZone());
		if (_sameDay(cal, day)) {
			return ctx.getString(R.string.bookingtime_date_today);
		}
		day.add(Calendar.DATE, 1);
		if (_sameDay(cal, day)) {
			return ctx.getString(R.string.bookingtime_date_tomorrow);
		}
		SimpleDateFormat df = new SimpleDateFormat(ctx.getString(R.string.bookingtime_dateformat), Locale.getDefault());
		df.setTimeZone(cal.getTimeZone());
		return df.format(cal.getTime());
	}

	/**
	 * "HH:MM", 24-hour.
	 */
	public static String formatDateTimeHHMM(Calendar cal) {
		return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	private static boolean _sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
