package com.cybelix.game.android.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.cybelix.game.android.utils.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Schedules one PendingIntent with the AlarmManager, at a random time inside a daily hour window
 * or after a plain delay. Times are epoch milliseconds in the device's time zone.
 */
public class AlarmController {

	private static final String TAG = "LocalPushLog";

	private static final long HOUR_MILLIS = 60 * 60 * 1000L;

	private final AlarmManager mAlarmManager;
	private final PendingIntent mPendingIntent;
	private final Random mRandom = new Random();

	private int mStartHour;
	private int mEndHour;

	public AlarmController(Context context, PendingIntent pendingIntent) {
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mPendingIntent = pendingIntent;
	}

	/**
	 * Sets the window [startHour, endHour). An end before the start runs past midnight; an end
	 * equal to the start means exactly startHour:00.
	 */
	public void setAlarmParameter(int startHour, int endHour) {
		mStartHour = startHour;
		mEndHour = endHour;
	}

	/**
	 * A random time in today's window, or in tomorrow's when today's has passed or forceNextDay
	 * is set.
	 */
	public long getNextRandAlarmTime(boolean forceNextDay) {
		long time = getRandTimeOnDay(0);
		if (forceNextDay || time <= System.currentTimeMillis()) {
			time = getRandTimeOnDay(1);
		}
		return time;
	}

	/**
	 * A random time in the next window that has not started yet, for a repeating alarm.
	 */
	public long getNextRandAlarmTime() {
		return getRandTimeOnDay(getWindowStart(0).getTimeInMillis() > System.currentTimeMillis()
				? 0 : 1);
	}

	/**
	 * The next window time (see {@link #getNextRandAlarmTime(boolean)}), days whole days later.
	 */
	public long getNextRandAlarmTime(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getNextRandAlarmTime(false));
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTimeInMillis();
	}

	private Calendar getWindowStart(int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		calendar.set(Calendar.HOUR_OF_DAY, mStartHour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private long getRandTimeOnDay(int dayOffset) {
		int windowHours = ((mEndHour - mStartHour) % 24 + 24) % 24;
		long offset = windowHours == 0 ? 0 : mRandom.nextInt((int) (windowHours * HOUR_MILLIS));
		return getWindowStart(dayOffset).getTimeInMillis() + offset;
	}

	public void setupAlarmAt(long time) {
		Log.d(TAG, "alarm set at %s", new Date(time).toString());
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, mPendingIntent);
	}

	/**
	 * Sets the alarm delayMillis from now, without any window.
	 */
	public void setupNoCheckNextAlarm(int delayMillis) {
		setupAlarmAt(System.currentTimeMillis() + delayMillis);
	}

	public void cancelAlarm() {
		mAlarmManager.cancel(mPendingIntent);
	}
}
