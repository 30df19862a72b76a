/*
 * Schedules local notifications and posts them when their alarms fire, with the service starting
 * itself again through those alarms. A start intent without the alarm source schedules one
 * notification: its type extra picks how the send time is computed, and one NotificationController
 * and one AlarmController are appended to two parallel lists. mAlarmNum serves as the notification
 * id, the alarm request code and the new index in both lists, so an alarm's request code finds its
 * pair again. When AppConfig disables push notifications the service stops itself, and onDestroy
 * cancels every alarm and notification still held in the lists.
 */
package com.cybelix.game.android.message;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LocalPushService extends Service {

	private static final String TAG = "LocalPushLog";
	private static final boolean mIsTest = false;

	/**
	 * Marks intents built by getAlarmPendingIntent, so onStartCommand treats them as fired alarms
	 * and not as new scheduling requests.
	 */
	public static final String SOURCE_ALARM = "source_alarm";

	public static final String EXTRA_SOURCE = "source";
	public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_REQUEST_CODE = "request_code";
	public static final String EXTRA_REPEAT = "repeat";

	public static final String EXTRA_START_HOUR = "start_hour";
	public static final String EXTRA_END_HOUR = "end_hour";
	public static final String EXTRA_FORCE_NEXT_DAY = "force_next_day";
	public static final String EXTRA_DELAY = "delay";

	public static final String EXTRA_FORCE_DELAY_DAYS = "delay_days";

	private ArrayList<NotificationController> mNotificationControllers;
	private ArrayList<AlarmController> mAlarmControllers;

	/**
	 * Counts schedulings in this service instance. It starts at 0 and rises by one per scheduling,
	 * matching how many entries each list holds.
	 */
	private int mAlarmNum = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mAlarmControllers = new ArrayList<AlarmController>();
		mNotificationControllers = new ArrayList<NotificationController>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand with flags %d", flags);

		// A null intent carries no request, so nothing is scheduled or posted.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		if (AppConfig.getInstance().isPushNotificationEnabled()) {
			String pSource = intent.getStringExtra(EXTRA_SOURCE);

			Log.d(TAG, "source: %s, time: %s", pSource, new Date().toLocaleString());

			if (SOURCE_ALARM.equals(pSource)) {
				handleAlarmController(intent);
			} else {
				// A missing type defaults to 0, which is the ordinal of kNotificationTypeDelay.
				// Any value not matched below, including out-of-range ones, goes to the with-delay
				// handler.
				int pType = intent.getIntExtra(EXTRA_NOTIFICATION_TYPE, 0);
				if (NotificationType.kNotificationTypeDelay.ordinal() == pType) {
					Log.d(TAG, "handleDelayNotification");
					handleDelayNotification(intent);
				} else if (NotificationType.kNotificationTypeBetweenHours
						.ordinal() == pType) {
					Log.d(TAG, "handleBetweenHourNotification");
					handleBetweenHourNotification(intent);
				} else if (NotificationType.kNotificationTypeBetweenHoursDelayDays
						.ordinal() == pType) {
					Log.d(TAG, "handleBetweenHourDelayDaysNotification");
					handleBetweenHourDelayDaysNotification(intent);
				} else {
					Log.d(TAG, "handleBetweenHourWithDelayNotification");
					handleBetweenHourWithDelayNotification(intent);
				}

				// The counter is raised only after a handler has added its pair. Fired alarms do
				// not raise it, so the next index stays equal to the list sizes.
				mAlarmNum++;
			}
		} else {
			// stopSelf leads to onDestroy, which cancels the alarms and notifications already
			// held.
			stopSelf();
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cancels every alarm still scheduled and removes every notification posted by this
		// instance, including ones already shown.
		Iterator<AlarmController> it = mAlarmControllers.iterator();
		while (it.hasNext()) {
			AlarmController pAlarmController = it.next();
			pAlarmController.cancelAlarm();
		}

		Iterator<NotificationController> it1 = mNotificationControllers
				.iterator();
		while (it1.hasNext()) {
			NotificationController pNotificationController = it1.next();
			pNotificationController.cancelNotification();
		}

		super.onDestroy();
	}

	/**
	 * Builds the intent that brings a fired alarm back into onStartCommand, carrying the repeat
	 * flag, the type and the request code used for the list lookup. With flags 0, an existing
	 * matching PendingIntent with the same request code is returned as is and keeps its original
	 * extras.
	 */
	private PendingIntent getAlarmPendingIntent(int requestCode,
			boolean isRepeat, int notificationType) {
		Intent intent = new Intent(this, LocalPushService.class);
		intent.putExtra(EXTRA_SOURCE, SOURCE_ALARM);
		intent.putExtra(EXTRA_REPEAT, isRepeat);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		intent.putExtra(EXTRA_NOTIFICATION_TYPE, notificationType);
		return PendingIntent.getService(this, requestCode, intent, 0);
	}

	/**
	 * Tapping a notification opens the app's launch activity. FLAG_ACTIVITY_NEW_TASK is needed
	 * because the activity is started from outside an activity. Every notification shares request
	 * code 0 for this PendingIntent.
	 */
	private PendingIntent getNotificationPendingIntent() {
		String packageName = getPackageName();
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
				packageName);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(this, 0, launchIntent, 0);
	}

	private void handleDelayNotification(Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController pNotificationController = new NotificationController(
				this, getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(pNotificationController);

		// The same raw delay goes to setupNoCheckNextAlarm and is added to the current time in
		// milliseconds for the notification. Alarms of this type are never marked as repeating.
		int pDelay = intent
				.getIntExtra(EXTRA_DELAY, 0);
		AlarmController pAlarmController = new AlarmController(this,
				getAlarmPendingIntent(mAlarmNum, false,
						NotificationType.kNotificationTypeDelay.ordinal()));
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setupNoCheckNextAlarm(pDelay);

		pNotificationController.setNotification(pTitle, pContent,
				System.currentTimeMillis() + pDelay);
	}

	private void handleBetweenHourNotification(Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController pNotificationController = new NotificationController(
				this, getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(pNotificationController);

		// The window defaults to hours 20 to 22 when the extras are missing.
		int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		boolean pForceNextDay = intent.getBooleanExtra(EXTRA_FORCE_NEXT_DAY,
				false);

		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);

		AlarmController pAlarmController = new AlarmController(this,
				getAlarmPendingIntent(mAlarmNum, pIsRepeat,
						NotificationType.kNotificationTypeBetweenHours
								.ordinal()));
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setAlarmParameter(pStartHour, pEndHour);
		// The time returned by the controller both arms the alarm and is passed with the
		// notification text, so the two cannot drift apart.
		long sendTime = pAlarmController.getNextRandAlarmTime(pForceNextDay);
		pAlarmController.setupAlarmAt(sendTime);
		pNotificationController.setNotification(pTitle, pContent, sendTime);
	}

	private void handleBetweenHourDelayDaysNotification(Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController pNotificationController = new NotificationController(
				this, getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(pNotificationController);

		int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		int pDelayDays = intent.getIntExtra(EXTRA_FORCE_DELAY_DAYS, 0);

		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);

		AlarmController pAlarmController = new AlarmController(
				this,
				getAlarmPendingIntent(
						mAlarmNum,
						pIsRepeat,
						NotificationType.kNotificationTypeBetweenHoursDelayDays
								.ordinal()));
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setAlarmParameter(pStartHour, pEndHour);
		// This overload takes a day count instead of the force-next-day flag. A missing delay_days
		// extra defaults to 0.
		long sendTime = pAlarmController.getNextRandAlarmTime(pDelayDays);
		pAlarmController.setupAlarmAt(sendTime);
		pNotificationController.setNotification(pTitle, pContent, sendTime);
	}

	private void handleBetweenHourWithDelayNotification(Intent intent) {
		String pTitle = intent.getStringExtra(EXTRA_TITLE);
		String pContent = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController pNotificationController = new NotificationController(
				this, getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(pNotificationController);

		int pStartHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int pEndHour = intent.getIntExtra(EXTRA_END_HOUR, 22);

		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		int pDelay = intent
				.getIntExtra(EXTRA_DELAY, 0);

		AlarmController pAlarmController = new AlarmController(
				this,
				getAlarmPendingIntent(
						mAlarmNum,
						pIsRepeat,
						NotificationType.kNotificationTypeBetweenHoursWithDelay
								.ordinal()));
		mAlarmControllers.add(pAlarmController);
		pAlarmController.setAlarmParameter(pStartHour, pEndHour);
		// The delay is in seconds and is multiplied as a long. For example, 90 adds 90,000 ms, and
		// a value like 3,000,000 does not overflow int.
		long sendTime = pAlarmController.getNextRandAlarmTime(false) + pDelay * 1000L;
		pAlarmController.setupAlarmAt(sendTime);
		pNotificationController.setNotification(pTitle, pContent, sendTime);
	}

	/**
	 * Handles a fired alarm. The request code is used as a list index, which works only because
	 * controllers are never removed from either list. After a process restart the lists are empty
	 * and the alarm finds no pair.
	 */
	private void handleAlarmController(Intent intent) {
		// A missing request code defaults to 0, the first pair. An index at or past the list size
		// yields null, and nothing is posted.
		int pRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
		NotificationController pNotificationController = pRequestCode < mNotificationControllers
				.size() ? mNotificationControllers.get(pRequestCode) : null;
		if (pNotificationController != null) {
			pNotificationController.sendNotification();
		}

		boolean pIsRepeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		// A repeating alarm is armed again at the time the controller's no-argument
		// getNextRandAlarmTime returns, reusing the same PendingIntent and index.
		if (pIsRepeat) {
			AlarmController pAlarmController = pRequestCode < mAlarmControllers
					.size() ? mAlarmControllers.get(pRequestCode) : null;
			if (pAlarmController != null) {
				long sendTime = pAlarmController.getNextRandAlarmTime();
				pAlarmController.setupAlarmAt(sendTime);
				// Both lists grow together, so finding an alarm controller at this index means a
				// notification controller was found too.
				pNotificationController.updateSendTime(sendTime);
			}
		}
	}

	/**
	 * Ordinals of this enum are sent as the type extra. Reordering the constants changes which
	 * handler a stored number selects, and ordinal 0 is also the default for a missing type.
	 */
	public enum NotificationType {
		kNotificationTypeDelay, kNotificationTypeBetweenHours,
		kNotificationTypeBetweenHoursDelayDays,
		kNotificationTypeBetweenHoursWithDelay
	}
}
