/*
 * Tests the notifications plugin against Robolectric's alarm and notification shadows. start()
 * builds a fresh host and caches the context, the alarm manager and the notification manager.
 * allow() grants POST_NOTIFICATIONS, which scheduleDaily and sendTest need in order to return
 * true. Alarms are delivered by sending the armed PendingIntent and idling the looper.
 * ReminderStore's preferences are read directly to check what was stored.
 */
package com.norroto.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.norroto.PluginHost;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NorroToNotificationsTest {
    private PluginHost host;
    private NorroToNotifications plugin;
    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager manager;
    private ShadowNotificationManager notices;

    /** Godot's app starts and loads the plugins. */
    private void start() {
        host = new PluginHost();
        plugin = host.plugin("NorroToNotifications");
        context = host.godot.getContext();
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        manager = context.getSystemService(NotificationManager.class);
        notices = shadowOf(manager);
    }

    private void allow() {
        // This only changes the permission state; the plugin's result callback is not called,
        // unlike in requestPermissionAsksAndItsResultArms.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Schedules at a time `hoursAgo` before now and delivers the armed alarm. */
    private void scheduleAndFire(int hoursAgo) throws Exception {
        // With now at 14:07, hoursAgo 0 schedules 14:07, which is the start of the reminder's
        // window, so the delivery posts. hoursAgo -4 schedules 18:07, and a delivery at 14:07
        // falls before that window.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, -hoursAgo);
        assertTrue(plugin.scheduleDaily(1001, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), "t", "b"));
        // The alarm is sent by hand instead of waiting for its trigger time, and idle runs the
        // receiver.
        alarms.peekNextScheduledAlarm().operation.send();
        host.idle();
    }

    private CharSequence posted(int id) {
        Notification n = notices.getNotification(id);
        // The posted title, or null when no notification has that id.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void hasPermissionFollowsTheGrant() {
        start();
        assertFalse(plugin.hasPermission());
        allow();
        assertTrue(plugin.hasPermission());
    }

    @Test
    public void requestPermissionAsksAndItsResultArms() {
        start();
        // No scheduling call follows this refused one, so the alarm found at the end is armed by
        // the permission result itself.
        assertFalse(plugin.scheduleDaily(1001, 8, 0, "t", "b"));
        plugin.requestPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        allow();
        host.godot.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void scheduleDailyClampsAndArmsTheNextTime() {
        start();
        allow();
        // Hour 27 clamps to 23 and minute -5 clamps to 0. The defaults read here (0 and 1) differ
        // from what is expected, so the asserts also prove both values were stored.
        assertTrue(plugin.scheduleDaily(1001, 27, -5, "t", "b"));
        assertEquals(23, ReminderStore.prefs(context).getInt("hour", 0));
        assertEquals(0, ReminderStore.prefs(context).getInt("minute", 1));
        assertEquals(ReminderTiming.next(System.currentTimeMillis(), 23, 0),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertNotNull(manager.getNotificationChannel(ReminderStore.CHANNEL));
    }

    @Test
    public void alarmPostsOnceADayAndArmsTheNext() throws Exception {
        start();
        allow();
        scheduleAndFire(0);
        assertEquals("Norroto Mobile — مهمتك اليوم", posted(ReminderStore.ID));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // With the post cleared, a second delivery on the same day posts nothing: the reminder
        // posts once a day.
        manager.cancelAll();
        alarms.peekNextScheduledAlarm().operation.send();
        host.idle();
        assertNull(posted(ReminderStore.ID));
    }

    @Test
    public void alarmOutsideItsWindowOrWhileDisabledPostsNothing() throws Exception {
        start();
        allow();
        // Scheduled four hours ahead, the delivery falls outside the window and posts nothing, yet
        // the next alarm is still armed.
        scheduleAndFire(-4);
        assertNull(posted(ReminderStore.ID));
        assertNotNull(alarms.peekNextScheduledAlarm());
        plugin.cancelAll();
        // After cancelAll, a reminder broadcast sent straight to the receiver neither posts nor
        // re-arms, because the stored reminder is disabled.
        new StudyReminderReceiver().onReceive(context,
                new Intent(context.getPackageName() + ".STUDY_REMINDER"));
        assertNull(posted(ReminderStore.ID));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootRearms() {
        start();
        allow();
        plugin.scheduleDaily(1001, 8, 0, "t", "b");
        // Only the alarm is cancelled and the stored reminder stays enabled, so the package's
        // BOOT_COMPLETED broadcast must re-arm it from what was stored.
        ReminderStore.cancelAlarm(context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        host.idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void retryTomorrowIsPostedOnItsDayThenCleared() throws Exception {
        start();
        allow();
        plugin.scheduleDaily(1001, 8, 0, "t", "b");
        assertTrue(plugin.recordRetryTomorrow());
        String tomorrow = RetryTomorrowPolicy.day(System.currentTimeMillis(), 1);
        assertEquals(tomorrow, ReminderStore.prefs(context).getString("retry_day", ""));
        // Its day has come: the stored day is today.
        ReminderStore.prefs(context).edit().putString("retry_day",
                RetryTomorrowPolicy.day(System.currentTimeMillis(), 0)).commit();
        scheduleAndFire(0);
        // On a due retry day the alarm posts the retry title instead of the daily one, then clears
        // retry_day so the retry shows once.
        assertEquals("Norroto — محاولة جديدة، خطوة أقرب", posted(ReminderStore.ID));
        assertFalse(ReminderStore.prefs(context).contains("retry_day"));
    }

    @Test
    public void sendTestPostsTheTestNotification() {
        start();
        // sendTest needs the grant too: false before it, true after.
        assertFalse(plugin.sendTest());
        allow();
        assertTrue(plugin.sendTest());
        assertEquals("Norroto Mobile — اختبار التذكير", posted(1003));
    }

    @Test
    public void cancelAllDisablesAndRemovesEverything() {
        start();
        allow();
        plugin.scheduleDaily(1001, 8, 0, "t", "b");
        plugin.recordRetryTomorrow();
        plugin.sendTest();
        plugin.cancelAll();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notices.size());
        // The default of true means the assert proves that "enabled" was written as false.
        assertFalse(ReminderStore.prefs(context).getBoolean("enabled", true));
        assertFalse(ReminderStore.prefs(context).contains("retry_day"));
    }

    @Test
    public void openSettingsOpensTheAppsNotificationSettings() {
        start();
        plugin.openSettings();
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(host.activity.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void mainCreateCarriesTheLegacyChannelOverAndResumeRearms() {
        // An earlier version's channel, made quiet by the user, and a reminder that was enabled.
        Context app = RuntimeEnvironment.getApplication();
        NotificationChannel legacy = new NotificationChannel(ReminderStore.LEGACY_CHANNEL, "old",
                NotificationManager.IMPORTANCE_LOW);
        legacy.setSound(null, null);
        app.getSystemService(NotificationManager.class).createNotificationChannel(legacy);
        ReminderStore.prefs(app).edit().putBoolean("enabled", true).commit();
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // onMainCreate reads the legacy channel and the enabled flag, so both are set on the
        // application before the host starts.
        start();
        NotificationChannel made = manager.getNotificationChannel(ReminderStore.CHANNEL);
        // The new channel takes over the legacy channel's low importance and silence instead of
        // its own defaults.
        assertEquals(NotificationManager.IMPORTANCE_LOW, made.getImportance());
        assertNull(made.getSound());
        ReminderStore.cancelAlarm(context);
        // With the alarm gone and "enabled" stored as true, onMainResume arms it again.
        plugin.onMainResume();
        assertNotNull(alarms.peekNextScheduledAlarm());
    }
}
