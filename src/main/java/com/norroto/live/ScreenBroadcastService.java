/*
 * Runs the broadcast as a foreground service that owns one RtmpDisplay session. A START intent is
 * accepted only while LiveState is "preparing" and no stop is pending. It promotes the service to
 * foreground, takes the projection grant and the endpoint, prepares the encoders and begins
 * streaming in "connecting". Connection callbacks from the stream client are posted to the main
 * looper, where they set "connected" or call shutdown. shutdown is the single teardown path: it
 * stops the stream, records the terminal state in LiveState and stops the service. STOP intents,
 * the notification action, projection loss and onDestroy all lead to it.
 */
package com.norroto.live;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.pedro.common.ConnectChecker;
import com.pedro.library.rtmp.RtmpDisplay;

public final class ScreenBroadcastService extends Service implements ConnectChecker {
    private static final String CHANNEL = "norroto_live";
    static final String START = "com.norroto.live.START", STOP = "com.norroto.live.STOP";
    private static final int NOTICE = 77231;
    private RtmpDisplay display;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Makes shutdown run at most once per service instance and stops late callbacks from
     * overwriting a terminal state.
     */
    private boolean closed = false;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts the notification on Android O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CHANNEL, "Mathzon Live", NotificationManager.IMPORTANCE_LOW));
    }

    @SuppressWarnings("deprecation")
    private Notification notice() {
        Intent stop = new Intent(this, ScreenBroadcastService.class).setAction(STOP);
        // Both the notification tap and its action button send STOP to this service.
        PendingIntent p = PendingIntent.getService(this, 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("Mathzon Live")
                .setContentText("مشاركة الشاشة نشطة أو قيد الاتصال")
                .setOngoing(true).setContentIntent(p)
                .addAction(android.R.drawable.ic_media_pause, "إيقاف البث", p).build();
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        if (i == null) { stopSelf(); return START_NOT_STICKY; }
        if (STOP.equals(i.getAction())) { shutdown("stopped"); return START_NOT_STICKY; }
        // Rejects unknown actions, a second START while a display is active, a stop requested
        // during preparation, and any START not preceded by the "preparing" state.
        if (!START.equals(i.getAction()) || display != null || LiveState.stopping || !"preparing".equals(LiveState.state)) {
            shutdown("stopped"); return START_NOT_STICKY;
        }
        try {
            // Foreground type: media projection, plus microphone when audio is captured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android R and later the microphone type is added only when audio is captured.
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && LiveState.microphone)
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                startForeground(NOTICE, notice(), type);
            }
            else startForeground(NOTICE, notice());
            @SuppressWarnings("deprecation")
            final Intent projection = i.getParcelableExtra("projection");
            final int result = i.getIntExtra("result", Activity.RESULT_CANCELED);
            final String url = LiveState.endpoint;
            // The endpoint is consumed here, so it does not remain in shared state while
            // streaming.
            LiveState.endpoint = null;
            if (projection == null || url == null || result != Activity.RESULT_OK) { shutdown("error_permission"); return START_NOT_STICKY; }
            display = new RtmpDisplay(getApplicationContext(), true, this);
            display.getStreamClient().setTlsHostVerification(true);
            display.getStreamClient().setLogs(false);
            // If the system revokes the screen capture, the session ends as "stopped" on the main
            // thread.
            display.setMediaProjectionCallback(new MediaProjection.Callback() {
                @Override public void onStop() { main.post(() -> shutdown("stopped")); }
            });
            // A height of 720 gives 1280 wide at 2_500_000 bits per second; any other value, which
            // can only be 1080, gives 1920 wide at 4_500_000.
            int h = LiveState.height, w = h == 720 ? 1280 : 1920, rate = h == 720 ? 2_500_000 : 4_500_000;
            boolean video = display.prepareVideo(w, h, 30, rate, 90, getResources().getDisplayMetrics().densityDpi);
            // Without the microphone, audio counts as ready and the stream is later marked video
            // only.
            boolean audio = !LiveState.microphone || display.prepareAudio(128_000, 44_100, true);
            if (!video || !audio) { shutdown("error_encoder"); return START_NOT_STICKY; }
            if (!LiveState.microphone) display.getStreamClient().setOnlyVideo(true);
            display.setIntentResult(result, projection);
            // The state is set before startStream, so a fast success callback cannot be
            // overwritten by "connecting".
            LiveState.state = "connecting"; display.startStream(url);
        } catch (Exception e) { shutdown("error_start"); }
        return START_NOT_STICKY;
    }

    private void shutdown(String terminalState) {
        if (closed) return;
        // stopping stays set during teardown so that a concurrent START is refused; it is cleared
        // once the terminal state is recorded.
        closed = true; LiveState.stopping = true; LiveState.endpoint = null;
        try { if (display != null) display.stopStream(); } catch (Exception ignored) {}
        display = null; LiveState.fail(terminalState); LiveState.stopping = false;
        stopForeground(true); stopSelf();
    }

    /**
     * After an earlier shutdown, this call returns immediately because of closed.
     */
    @Override public void onDestroy() { shutdown("stopped"); super.onDestroy(); }

    @Override public void onConnectionStarted(String url) {}
    /**
     * elapsedRealtime is used so that getConnectedSeconds stays correct across wall-clock changes.
     */
    @Override public void onConnectionSuccess() { main.post(() -> { if (!closed) { LiveState.connectedAt = SystemClock.elapsedRealtime(); LiveState.state = "connected"; } }); }
    @Override public void onConnectionFailed(String reason) { main.post(() -> shutdown("error_network")); }
    @Override public void onDisconnect() { main.post(() -> { if (!closed) shutdown("error_network"); }); }
    @Override public void onAuthError() { main.post(() -> shutdown("error_auth")); }
    @Override public void onAuthSuccess() {}
    /**
     * Negative values are clamped to zero before Godot can read them.
     */
    @Override public void onNewBitrate(long bitrate) { if (!closed) LiveState.bitrate = Math.max(0, bitrate); }
}
