package com.norroto.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the daily reminder alarm and re-arms it after boot, time changes and app updates.
 */
public final class StudyReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // While disabled, every action is ignored, including boot and time changes.
        if (!ReminderStore.prefs(context).getBoolean("enabled", false)) return;
        String action = intent == null ? null : intent.getAction();
        if ((context.getPackageName() + ".STUDY_REMINDER").equals(action)) {
            // Each alarm is one-shot, so the next one is armed first. next returns a time strictly
            // after now, so it lands on a later day.
            ReminderStore.arm(context);
            int hour = ReminderStore.prefs(context).getInt("hour", 18);
            int minute = ReminderStore.prefs(context).getInt("minute", 0);
            long now = System.currentTimeMillis();
            Calendar yesterday = Calendar.getInstance(); yesterday.setTimeInMillis(now); yesterday.add(Calendar.DAY_OF_YEAR, -1);
            // The day of the reminder being delivered, so 23:00 delivered at 00:30 counts for the
            // day before.
            String reminderDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                    .format(new Date(ReminderTiming.next(yesterday.getTimeInMillis(), hour, minute)));
            // Notifies only within three hours after the set time and at most once per reminder day.
            // "last_day" is written only after a successful post.
            if (ReminderTiming.withinWindow(now, hour, minute) && !reminderDay.equals(ReminderStore.prefs(context).getString("last_day", ""))) {
                if (ReminderStore.notifyNow(context, false)) {
                    ReminderStore.prefs(context).edit().putString("last_day", reminderDay).apply();
                }
            }
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.intent.action.TIMEZONE_CHANGED".equals(action)
                || "android.intent.action.TIME_SET".equals(action)
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            // Alarms do not survive a reboot, and clock or timezone changes move the wall-clock
            // target, so the alarm is recomputed.
            ReminderStore.channel(context);
            ReminderStore.arm(context);
        }
    }
}
