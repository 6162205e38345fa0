/*
 * Runs both plugins end to end as a game script would and prints each result through show instead
 * of asserting it, so the run reads as a transcript. A PluginHost loads the plugins. The
 * notifications plugin then goes through the permission request, a daily schedule, a test post,
 * delivery of the armed alarm, the settings screen and cancelAll. The live plugin goes through
 * start, the microphone and capture grants, the broadcast service, about four seconds of streaming
 * and stop. System properties choose the reminder time, endpoint, microphone and height. The test
 * user's part is played through the Robolectric shadows.
 */
package com.norroto;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norroto.live.NorroToLive;
import com.norroto.notifications.NorroToNotifications;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Godot's app loads both plugins and a game script calls them. Run it through the
 * README's start command (-Dreminder=HH:MM, -Dendpoint=rtmps://..., -Dmicrophone, -Dheight=720).
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    /**
     * Prints "call -> result" on one line; string concatenation prints a null result as "null".
     */
    private static void show(String call, Object result) { System.out.println(call + " -> " + result); }

    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        // The registry lists what PluginHost loaded from the manifest, so this shows both plugins
        // are present before any call.
        show("plugins loaded by Godot's registry", GodotPluginRegistry.getPluginRegistry().getAllPlugins());
        Context context = host.godot.getContext();
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        // The shadow activity records permission requests and started activities, which the steps
        // below read back to answer as the user would.
        ShadowActivity activity = shadowOf(host.activity);

        NorroToNotifications notifications = host.plugin("NorroToNotifications");
        show("hasPermission()", notifications.hasPermission());
        notifications.requestPermission();
        // Null when the plugin asked for nothing, and then no permission result is delivered
        // below.
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        show("requestPermission() asks", asked == null ? null : String.join(",", asked.requestedPermissions));
        // The grant is recorded on the shadow application before the result is forwarded through
        // Godot, so the plugin's own permission check after the callback already sees it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (asked != null) host.godot.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        show("hasPermission() after the user allows", notifications.hasPermission());

        // Without -Dreminder the current minute is used: 14:07:32 becomes "14:07", which splits
        // into "14" and "07" and parses as 14 and 7. A value with no colon throws at reminder[1].
        String[] reminder = System.getProperty("reminder", LocalTime.now().withSecond(0).withNano(0).toString()).split(":");
        show("scheduleDaily(1001, " + reminder[0] + ", " + reminder[1] + ")", notifications.scheduleDaily(1001,
                Integer.parseInt(reminder[0]), Integer.parseInt(reminder[1]), "Norroto", "Daily study"));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The soonest armed alarm, or null when nothing is armed.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        show("alarm armed for", alarm == null ? null : new Date(alarm.getTriggerAtMs()));
        show("recordRetryTomorrow()", notifications.recordRetryTomorrow());
        show("sendTest()", notifications.sendTest());
        // 1003 is the id under which sendTest posts, and the notifications tests read the same id.
        show("test notification", describe(shadowOf(notices).getNotification(1003)));
        if (alarm != null) {
            // Sending the alarm's PendingIntent delivers its broadcast, and idle runs the receiver
            // on the main looper, so the reminder can be read afterwards.
            alarm.operation.send();
            host.idle();
            show("alarm delivered now, reminder posted", describe(shadowOf(notices).getNotification(1001)));
        }
        notifications.openSettings();
        // openSettings starts an activity instead of returning a value, so the started intent is
        // read back from the shadow.
        Intent settings = activity.getNextStartedActivity();
        show("openSettings() opens", settings + " " + settings.getExtras());
        notifications.cancelAll();
        show("cancelAll(): notifications left, alarm armed", shadowOf(notices).size() + ", "
                + (alarms.peekNextScheduledAlarm() != null));

        NorroToLive live = host.plugin("NorroToLive");
        // Boolean.getBoolean is true only when the microphone property holds "true", ignoring
        // case.
        boolean microphone = Boolean.getBoolean("microphone");
        // With no endpoint the empty string is passed, and a refused start ends the run two lines
        // below.
        String endpoint = System.getProperty("endpoint", "");
        int height = Integer.getInteger("height", 720);
        boolean started = live.start(endpoint, microphone, height);
        show("start(\"" + endpoint + "\", " + microphone + ", " + height + ")", started);
        // The capture and service steps run only after an accepted start.
        if (!started) return;
        show("getState()", live.getState());
        if (microphone) {
            // With the microphone requested, start asks for RECORD_AUDIO before screen capture, so
            // this request is answered first.
            ShadowActivity.PermissionsRequest mic = activity.getLastRequestedPermission();
            show("start() asks", String.join(",", mic.requestedPermissions));
            shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
            host.godot.onRequestPermissionsResult(mic.requestCode, mic.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Screen-capture consent is an activity started for result. Answering RESULT_OK through
        // Godot's onActivityResult plays the user accepting it.
        ShadowActivity.IntentForResult capture = activity.getNextStartedActivityForResult();
        show("screen capture asked", capture.intent);
        host.godot.onActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        show("getState() after the capture grant", live.getState());
        // The plugin only queues the service intent; runStartedServices delivers it as Android
        // would, and after that the state can change again.
        host.runStartedServices();
        show("getState() after the service started", live.getState());
        // Robolectric's clock moves only when told: keep it in step with the real one.
        for (int i = 0; i < 40; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        show("getState()", live.getState());
        show("getBitrate()", live.getBitrate());
        show("getConnectedSeconds()", live.getConnectedSeconds());
        live.stop();
        // stop reaches the service through a started intent, so the service is run again, and idle
        // runs what it posted before the state is read.
        host.runStartedServices();
        host.idle();
        show("stop(); getState()", live.getState());
    }

    /**
     * Gives "title / text" from the notification's extras, or "nothing" when no notification has
     * that id.
     */
    private static String describe(Notification n) {
        return n == null ? "nothing" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
