package com.cybelix.game.android.message;

import android.content.Context;
import android.content.Intent;

import com.cybelix.game.android.message.LocalPushService.NotificationType;

/**
 * Schedules local notifications by starting LocalPushService, one notification per start.
 */
public class LocalPushManager {

	/**
	 * One notification after delayMillis milliseconds.
	 */
	public static void startLocalPushForceEx(Context context, String title, String message,
			int delayMillis) {
		Intent intent = createIntent(context, title, message, NotificationType.kNotificationTypeDelay);
		intent.putExtra(LocalPushService.EXTRA_DELAY, delayMillis);
		context.startService(intent);
	}

	/**
	 * One notification in the window [startHour, endHour) (at startHour when not isRandom), today
	 * if still ahead, else tomorrow; never today when notNextDay is false.
	 */
	public static void startLocalPushForceEx(Context context, String title, String message,
			int startHour, int endHour, boolean isRandom, boolean notNextDay) {
		Intent intent = createWindowIntent(context, title, message,
				NotificationType.kNotificationTypeBetweenHours, startHour, endHour, isRandom);
		intent.putExtra(LocalPushService.EXTRA_FORCE_NEXT_DAY, !notNextDay);
		context.startService(intent);
	}

	/**
	 * One notification in the next window, addSeconds later.
	 */
	public static void startLocalPushForceEx(Context context, String title, String message,
			int startHour, int endHour, boolean isRandom, int addSeconds) {
		Intent intent = createWindowIntent(context, title, message,
				NotificationType.kNotificationTypeBetweenHoursWithDelay, startHour, endHour,
				isRandom);
		intent.putExtra(LocalPushService.EXTRA_DELAY, addSeconds);
		context.startService(intent);
	}

	/**
	 * One notification in the next window, delayDays whole days later.
	 */
	public static void startLocalPushForceExDelayDays(Context context, String title,
			String message, int startHour, int endHour, boolean isRandom, int delayDays) {
		Intent intent = createWindowIntent(context, title, message,
				NotificationType.kNotificationTypeBetweenHoursDelayDays, startHour, endHour,
				isRandom);
		intent.putExtra(LocalPushService.EXTRA_FORCE_DELAY_DAYS, delayDays);
		context.startService(intent);
	}

	/**
	 * Stops the service, which withdraws every alarm and notification it scheduled.
	 */
	public static void stopLocalPushEx(Context context) {
		context.stopService(new Intent(context, LocalPushService.class));
	}

	private static Intent createIntent(Context context, String title, String message,
			NotificationType type) {
		Intent intent = new Intent(context, LocalPushService.class);
		intent.putExtra(LocalPushService.EXTRA_NOTIFICATION_TYPE, type.ordinal());
		intent.putExtra(LocalPushService.EXTRA_TITLE, title);
		intent.putExtra(LocalPushService.EXTRA_CONTENT, message);
		return intent;
	}

	/**
	 * The window forms do not repeat; a window that is not random shrinks to its start hour.
	 */
	private static Intent createWindowIntent(Context context, String title, String message,
			NotificationType type, int startHour, int endHour, boolean isRandom) {
		Intent intent = createIntent(context, title, message, type);
		intent.putExtra(LocalPushService.EXTRA_START_HOUR, startHour);
		intent.putExtra(LocalPushService.EXTRA_END_HOUR, isRandom ? endHour : startHour);
		intent.putExtra(LocalPushService.EXTRA_REPEAT, false);
		return intent;
	}
}
