/*
 * Connects Godot calls to the reminder logic in ReminderStore. Scheduling saves the enabled flag,
 * hour and minute to shared preferences, then ReminderStore.arm cancels any pending alarm and
 * schedules a new one from those values. The create, resume and permission-result callbacks each
 * call arm again, so the alarm follows the saved settings and the current permission state.
 * cancelAll turns the flag off, drops any pending retry day, cancels the alarm and removes both
 * posted notification IDs.
 */
package com.norroto.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Android implementation for the Godot study-reminder plugin.
 *
 * <p>The plugin never requests notification permission at startup; the permission prompt is shown
 * only when Godot calls {@link #requestPermission()}.</p>
 */
public final class NorroToNotifications extends GodotPlugin {
    /**
     * Request code passed to requestPermissions; onMainRequestPermissionsResult only reacts to
     * results that carry this code.
     */
    private static final int PERMISSION_REQUEST = 7261;

    public NorroToNotifications(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "NorroToNotifications";
    }

    @Override
    public View onMainCreate(Activity activity) {
        // The channel is created before the first arm, then the alarm is rescheduled from saved
        // preferences; arm simply returns false if reminders are disabled or not permitted.
        ReminderStore.channel(activity);
        ReminderStore.arm(activity);
        return null;
    }

    @Override
    public void onMainResume() {
        Context context = getContext();
        // Re-arming on resume picks up permission or notification-setting changes made outside the
        // app, such as through openSettings; arm cancels first, so repeated resumes never stack
        // alarms.
        if (context != null) ReminderStore.arm(context);
    }

    @UsedByGodot
    public boolean hasPermission() { return getContext() != null && ReminderStore.permitted(getContext()); }

    @UsedByGodot
    public void requestPermission() {
        Activity activity = getActivity();
        if (activity == null) return;
        // The prompt only appears on API 33 and above when the permission is not yet granted; on
        // older versions this only ensures the channel exists.
        activity.runOnUiThread(() -> {
            ReminderStore.channel(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            }
        });
    }

    @Override
    public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-arms whether or not the permission was granted; arm checks permitted itself, so a
        // denial leaves no alarm scheduled.
        if (requestCode == PERMISSION_REQUEST && getContext() != null) ReminderStore.arm(getContext());
    }

    @UsedByGodot
    public boolean scheduleDaily(int notificationId, int hour, int minute, String title, String body) {
        Context context = getContext();
        if (context == null) return false;
        // Values are clamped before saving, so hour 25 is stored as 23 and minute -5 as 0; enabled
        // must be written first because arm reads it.
        ReminderStore.prefs(context).edit().putBoolean("enabled", true)
                .putInt("hour", Math.max(0, Math.min(23, hour)))
                .putInt("minute", Math.max(0, Math.min(59, minute)))
                .apply();
        ReminderStore.channel(context);
        // Returns arm's result, which is false when permission is missing or scheduling throws;
        // the preferences stay saved, so a later resume or permission result can still arm it.
        return ReminderStore.arm(context);
    }

    @UsedByGodot
    public boolean recordRetryTomorrow() {
        return getContext() != null && ReminderStore.recordRetryTomorrow(getContext());
    }

    @UsedByGodot
    public void cancelAll() {
        Context context = getContext();
        if (context == null) return;
        // With enabled false, arm and the receiver both stop early; removing retry_day discards
        // any queued retry notice.
        ReminderStore.prefs(context).edit().putBoolean("enabled", false)
                .remove("retry_day").apply();
        ReminderStore.cancelAlarm(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // ID is the daily reminder's notification ID and 1003 is the ID notifyNow uses for test
        // notifications, so both kinds are cleared.
        manager.cancel(ReminderStore.ID);
        manager.cancel(1003);
    }

    @UsedByGodot
    public boolean sendTest() {
        return getContext() != null && ReminderStore.notifyNow(getContext(), true);
    }

    @UsedByGodot
    public void openSettings() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            Intent intent;
            // From API 26 this opens the app's notification settings page; older versions open the
            // app details screen instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + activity.getPackageName()));
            }
            // If no settings activity handles the intent, nothing happens and no error reaches
            // Godot.
            try { activity.startActivity(intent); } catch (ActivityNotFoundException ignored) { }
        });
    }
}
