/*
 * Robolectric tests for scheduling local push notifications. Each test launches the game with the
 * default time zone shifted so that local time is 12:xx. It calls one of the
 * ClientBaseJavaExports.sendNotification forms, which only start LocalPushService; the test then
 * runs that service to schedule an alarm and checks the trigger time against whole-hour windows.
 * Firing an alarm means sending its saved intent back to the same service. Other checks cover
 * notification contents, repeats, stopping on game start, the push-disabled setting, and
 * AlarmController's window arithmetic.
 */
package com.cybelix.game.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.AppUtils;
import com.cybelix.game.android.app.ClientBaseJavaExports;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.wakeng.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    /**
     * Captured at construction, before launchGameAtNoon changes the zone, so restoreTimeZone can
     * put back the original for later tests.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    private Application mApp;
    private ShadowAlarmManager mAlarms;
    private ShadowNotificationManager mNotifications;

    @Before
    public void launchGameAtNoon() {
        // The rules read the device's clock: in a zone where it is now 12:xx the windows are fixed.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // %+03d prints a sign and two digits, so UTC hour 3 gives "GMT+09:00" and UTC hour 20
        // gives "GMT-08:00". 12 - utcHour stays within -11..12, and local time then reads 12:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        Robolectric.buildActivity(GameActivityBase.class).setup();
        mApp = RuntimeEnvironment.getApplication();
        // Removes that stop record so later getNextStoppedService calls see only stops caused by
        // the test.
        shadowOf(mApp).getNextStoppedService(); // the game start's own stopLocalPushEx
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        mNotifications = shadowOf(
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void delayFormPostsTheNotificationWhenItsAlarmFires() {
        long before = System.currentTimeMillis();
        ClientBaseJavaExports.sendNotification("", "Your crops are ready", 60000);
        // The export has only queued the start intent; the alarm exists once the service handles
        // its first command.
        ServiceController<LocalPushService> service = startService(nextStarted());
        ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        // The trigger is the call time plus 60000 ms, so it falls between the time before and the
        // time after the call; the +1 allows for the exclusive upper bound.
        assertInRange(alarm.getTriggerAtMs(), before + 60000, System.currentTimeMillis() + 60001);

        // Sending the alarm's own saved intent to the same instance as start id 2 imitates the
        // alarm firing; the notification is posted with id 0.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        Notification notification = mNotifications.getNotification(0);
        assertEquals(AppUtils.getAppName(mApp), shadowOf(notification).getContentTitle().toString());
        assertEquals("Your crops are ready", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.icon, notification.icon);
        // Tapping the notification opens the game activity.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivityBase.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void betweenHoursFormGoesToTomorrowUnlessNotNextDay() {
        // The fourth argument decides the day: at 12:xx the 14–16 window is still ahead, yet false
        // pushes it to tomorrow and true keeps it today.
        ClientBaseJavaExports.sendNotification("Title", "Text", 14, 16, true, false);
        ClientBaseJavaExports.sendNotification("Title", "Text", 14, 16, true, true);
        ServiceController<LocalPushService> service = startService(nextStarted());
        assertInRange(mAlarms.getNextScheduledAlarm().getTriggerAtMs(), at(1, 14), at(1, 16));
        // The second call's intent is delivered to the same instance, and getNextScheduledAlarm
        // has already removed the first alarm.
        service.withIntent(nextStarted()).startCommand(0, 2);
        assertInRange(mAlarms.getNextScheduledAlarm().getTriggerAtMs(), at(0, 14), at(0, 16));
    }

    @Test
    public void withDelayFormAddsItsSecondsToTheNextWindow() {
        ClientBaseJavaExports.sendNotification("Title", "Text", 14, 16, false, 90);
        startService(nextStarted());
        // No random offset here: today's window start, 14:00, plus 90 000 ms.
        assertEquals(at(0, 14) + 90 * 1000L, mAlarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void delayDaysFormMovesTheNextWindowByWholeDays() {
        ClientBaseJavaExports.sendNotificationDelayDays("Title", "Text", 14, 16, false, 3);
        startService(nextStarted());
        // Three whole days after today's window start, at exactly 14:00.
        assertEquals(at(3, 14), mAlarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void repeatingAlarmIsScheduledAgainUntilGameStartStopsIt() {
        ClientBaseJavaExports.sendNotification("Title", "Text", 10, 12, true, true);
        // The repeat flag is added by the test, not by the export.
        Intent start = nextStarted().putExtra(LocalPushService.EXTRA_REPEAT, true);
        ServiceController<LocalPushService> service = startService(start);
        ScheduledAlarm alarm = mAlarms.getNextScheduledAlarm();
        // Local time is already past the 10–12 window, so the first trigger is tomorrow.
        assertInRange(alarm.getTriggerAtMs(), at(1, 10), at(1, 12));

        // Firing posts the notification and schedules the next repeat; peek leaves that alarm in
        // the list for the later emptiness checks.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        assertEquals("Text", shadowOf(mNotifications.getNotification(0)).getContentText().toString());
        assertInRange(mAlarms.peekNextScheduledAlarm().getTriggerAtMs(), at(1, 10), at(1, 12));
        // After a process restart the alarm reaches a service that holds no controllers.
        mApp.getSystemService(NotificationManager.class).cancelAll();
        startService(shadowOf(alarm.operation).getSavedIntent());
        assertTrue(mNotifications.getAllNotifications().isEmpty());

        // Launching the game again stops LocalPushService, and destroying the first instance then
        // leaves no alarms and no notifications.
        Robolectric.buildActivity(GameActivityBase.class).setup();
        assertEquals(LocalPushService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        assertTrue(mNotifications.getAllNotifications().isEmpty());

        // With push notifications off nothing is scheduled, even by a service already asked to.
        AppConfig.getInstance().savePushNotificationEnable(false);
        ClientBaseJavaExports.sendNotification("Title", "Text", 60000);
        assertNull(shadowOf(mApp).getNextStartedService());
        // The service is asked to start anyway, with the repeat intent, and must stop itself
        // without scheduling.
        assertTrue(shadowOf(startService(start).get()).isStoppedBySelf());
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void windowTimeIsTodayOrTheNextDayTheWindowIsAhead() {
        // AlarmController is driven directly with a null second argument; none of the calls below
        // use it.
        AlarmController alarm = new AlarmController(mApp, null);
        alarm.setAlarmParameter(14, 16);
        // Both overloads give today's time while the window is still wholly ahead.
        assertInRange(alarm.getNextRandAlarmTime(false), at(0, 14), at(0, 16));
        assertInRange(alarm.getNextRandAlarmTime(), at(0, 14), at(0, 16));
        alarm.setAlarmParameter(9, 11);
        // The 9–11 window has already passed by 12:xx, so it moves to tomorrow.
        assertInRange(alarm.getNextRandAlarmTime(false), at(1, 9), at(1, 11));
        // A repeat fires inside its window: the next one is tomorrow's.
        alarm.setAlarmParameter(11, 14);
        assertInRange(alarm.getNextRandAlarmTime(), at(1, 11), at(1, 14));
        alarm.setAlarmParameter(22, 2);
        // A window that crosses midnight runs from today 22:00 to tomorrow 02:00.
        assertInRange(alarm.getNextRandAlarmTime(false), at(0, 22), at(1, 2));
    }

    private Intent nextStarted() {
        // Pops the oldest started-service intent; if none is left this returns null, and the next
        // line throws.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(LocalPushService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ServiceController<LocalPushService> startService(Intent intent) {
        // Start id 1 for the first command; the tests send later intents to the same controller
        // with start id 2.
        return Robolectric.buildService(LocalPushService.class, intent).create().startCommand(0, 1);
    }

    private static long at(int dayOffset, int hour) {
        // Uses the default zone set in launchGameAtNoon; for example, at(1, 14) is tomorrow at
        // 14:00:00.000 local time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static void assertInRange(long time, long from, long to) {
        // Half-open range: from is allowed, to is not; the message prints all three values.
        assertTrue(time + " not in [" + from + ", " + to + ")", time >= from && time < to);
    }
}
