/*
 * Keeps the reminder state in one SharedPreferences file (enabled, hour, minute, retry_day, plus
 * last_day written by the receiver), creates the notification channel, schedules the alarm through
 * a PendingIntent aimed at StudyReminderReceiver, and posts notifications. arm is the central
 * step: it cancels the pending alarm and schedules a new one only when reminders are enabled and
 * permitted. channelId picks between the legacy and new channel, and channel, permitted and
 * notifyNow all use that same choice. notifyNow ensures the channel itself before posting.
 */
package com.norroto.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Calendar;

/** Shared persistence, channel, AlarmManager and notification rendering helpers. */
final class ReminderStore {
    /**
     * Renaming this file would lose the saved schedule, because every read and write goes through
     * prefs.
     */
    static final String PREFS = "norroto_study_reminder_v1";
    static final String LEGACY_CHANNEL = "norroto_study_v1";
    static final String CHANNEL = "norroto_study_chime_v2";
    /**
     * Used both as the alarm PendingIntent request code and as the daily notification ID.
     */
    static final int ID = 1001;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Raw resource URI for the chime; on API 26+ it becomes the channel sound, and below 26
     * notifyNow attaches it to each notification.
     */
    private static Uri soundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/norroto_study_chime");
    }

    /**
     * On API 26 to 29, an existing legacy channel keeps being used; otherwise CHANNEL is chosen.
     * For example, API 28 with the legacy channel present gives LEGACY_CHANNEL, while API 30 gives
     * CHANNEL even when the legacy channel exists.
     */
    static String channelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (ReminderSoundPolicy.keepLegacyChannel(Build.VERSION.SDK_INT,
                    manager.getNotificationChannel(LEGACY_CHANNEL) != null)) {
                return LEGACY_CHANNEL;
            }
        }
        return CHANNEL;
    }

    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String id = channelId(context);
        // An existing channel is left untouched, so edits below only reach newly created channels;
        // when channelId returns the legacy ID, that channel exists and the method returns here.
        if (manager.getNotificationChannel(id) != null) return;

        /*
         * Copy the user-visible preferences of the legacy channel into the new channel, since a
         * channel's sound and audio attributes cannot be changed once it exists.
         */
        NotificationChannel old = manager.getNotificationChannel(LEGACY_CHANNEL);

        NotificationChannel c = new NotificationChannel(id, "تذكير الدراسة",
                old == null ? NotificationManager.IMPORTANCE_DEFAULT : old.getImportance());
        c.setDescription("تذكير واحد يومياً بمهمة رياضيات قصيرة، في الوقت الذي تختاره.");
        c.setShowBadge(false);

        Uri sound = soundUri(context);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        if (old != null) {
            Uri oldSound = old.getSound();
            boolean usesSystemDefault = oldSound != null
                    && Settings.System.DEFAULT_NOTIFICATION_URI.equals(oldSound);
            // Old sound null (silent) gives true, so the new channel also stays silent; an
            // untouched system default gives false, so the chime is used. hasUserSetSound is only
            // consulted on API 30+ and counts as false below.
            if (ReminderSoundPolicy.preserveSound(oldSound == null,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && old.hasUserSetSound(),
                    usesSystemDefault)) {
                // A null sound means the user chose "No sound".
                sound = oldSound;
                if (old.getAudioAttributes() != null) audio = old.getAudioAttributes();
            }
            // Vibration, lights, badge, lockscreen visibility and group are copied whenever a
            // legacy channel exists, overriding the earlier setShowBadge(false).
            c.enableVibration(old.shouldVibrate());
            if (old.getVibrationPattern() != null) c.setVibrationPattern(old.getVibrationPattern());
            c.enableLights(old.shouldShowLights());
            c.setLightColor(old.getLightColor());
            c.setShowBadge(old.canShowBadge());
            c.setLockscreenVisibility(old.getLockscreenVisibility());
            if (old.getGroup() != null) c.setGroup(old.getGroup());
        }
        // The sound is applied last, after the legacy decision, because createNotificationChannel
        // fixes it permanently.
        c.setSound(sound, audio);
        manager.createNotificationChannel(c);
    }

    /**
     * Three gates apply: the runtime permission on API 33+, the app-level notification switch, and
     * channel importance. A channel that does not exist yet counts as permitted.
     */
    static boolean permitted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = manager.getNotificationChannel(channelId(context));
            return c == null || c.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Component, action and request code are the same on every call, so cancelAlarm matches the
     * alarm that arm scheduled; the action string must equal the one the receiver checks.
     */
    static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, StudyReminderReceiver.class)
                .setAction(context.getPackageName() + ".STUDY_REMINDER");
        return PendingIntent.getBroadcast(context, ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancelAlarm(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarmIntent(context));
    }

    static boolean arm(Context context) {
        // Cancelling first means every return path leaves at most one alarm, and none when
        // reminders are disabled or not permitted.
        cancelAlarm(context);
        if (!prefs(context).getBoolean("enabled", false) || !permitted(context)) return false;
        // Defaults to 18:00 when no time has been saved; ReminderTiming.next returns the next
        // future occurrence of that time.
        long due = ReminderTiming.next(System.currentTimeMillis(),
                prefs(context).getInt("hour", 18), prefs(context).getInt("minute", 0));
        try {
            AlarmManager manager = context.getSystemService(AlarmManager.class);
            // setAndAllowWhileIdle can fire during idle but not exactly on time; the receiver's
            // three-hour window absorbs late delivery.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, alarmIntent(context));
            return true;
        } catch (SecurityException ignored) { return false; }
    }

    static boolean recordRetryTomorrow(Context context) {
        if (!prefs(context).getBoolean("enabled", false) || !permitted(context)) return false;
        // A missing entry fails the date pattern, so tomorrow's date is stored; an already valid
        // day is kept and not rewritten. Returns true even when a retry was already pending.
        String current = prefs(context).getString("retry_day", "");
        String due = RetryTomorrowPolicy.pendingAfterMistake(current, System.currentTimeMillis());
        if (!due.equals(current)) {
            prefs(context).edit().putString("retry_day", due).apply();
        }
        return true;
    }

    static boolean notifyNow(Context context, boolean test) {
        // The channel is ensured before permitted runs, so the importance check and the builder
        // see the real channel.
        channel(context);
        if (!permitted(context)) return false;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return false;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1002 differs from the alarm's ID, so this activity PendingIntent never
        // replaces the alarm's.
        PendingIntent open = PendingIntent.getActivity(context, 1002, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String[] variants = {
            "4 أسئلة قصيرة من الدروس التي وصلت إليها. جرّب خطوة صغيرة اليوم.",
            "فكرة بسيطة، محاولة جديدة، وفهم أقوى. مهمتك اليومية بانتظارك.",
            "راجع خطأً واحداً وتعلّم منه. افتح مهمة الرياضيات القصيرة.",
            "تذكير لطيف: خصّص بضع دقائق لفهم فكرة رياضية اليوم.",
            "هل تتذكر درس اليوم؟ اختبر فهمك في 4 أسئلة متدرجة.",
            "ابدأ بسؤال سهل، ثم جرّب التطبيق. تقدّم على راحتك.",
            "قليل من التدريب المنتظم يصنع فرقاً. لنراجع الرياضيات معاً.",
        };
        // Rotates the text by day of year, for example day 45 gives 45 % 7 = 3, the fourth
        // variant.
        String text = variants[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % variants.length];
        if (test) text = "هذا إشعار تجريبي. يمكنك تغيير الوقت أو إيقاف التذكير من التطبيق.";

        // Never applied to test notifications. yyyy-MM-dd strings compare in date order, so a
        // stored day on or before today is due.
        boolean retryDue = !test && RetryTomorrowPolicy.due(
                prefs(context).getString("retry_day", ""), System.currentTimeMillis());
        if (retryDue) text = RetryTomorrowPolicy.message();

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId(context)) : new Notification.Builder(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Without notification channels the sound is attached to the notification itself.
            b.setSound(soundUri(context), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        }
        // The drawable is looked up by name, and the result is 0 when it is missing, so a system
        // icon is used instead.
        int icon = context.getResources().getIdentifier("norroto_notification", "drawable", context.getPackageName());
        if (icon == 0) icon = android.R.drawable.ic_dialog_info;
        b.setContentTitle(test ? "Norroto Mobile — اختبار التذكير" : (retryDue ? "Norroto — محاولة جديدة، خطوة أقرب" : "Norroto Mobile — مهمتك اليوم"))
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(icon).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE).setLocalOnly(true);
        try {
            // Test posts use 1003, so they don't replace the daily one. retry_day is cleared only
            // after a successful notify, so a failed post keeps the retry pending.
            context.getSystemService(NotificationManager.class).notify(test ? 1003 : ID, b.build());
            if (retryDue) prefs(context).edit().remove("retry_day").apply();
            return true;
        } catch (SecurityException ignored) { return false; }
    }
}
