/*
 * Runs a Godot-callable screen broadcast to an RTMPS endpoint, with all session state kept in the
 * shared static fields of LiveState. start checks the URL and height, reserves the session, then
 * on the UI thread asks for the microphone permission if needed, followed by the screen-capture
 * prompt. The two Activity callbacks continue that chain, move the state to "preparing" and hand
 * the projection grant to ScreenBroadcastService. stop either ends a session still waiting on
 * permissions or sends STOP to the service. Godot reads progress by polling the getters.
 */
package com.norroto.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.SystemClock;

import java.net.URI;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Android RTMPS screen-broadcast plugin for Godot Android.
 */
public final class NorroToLive extends GodotPlugin {
    /**
     * Request codes used to recognise this plugin's own permission and activity results among
     * those the activity receives.
     */
    private static final int MIC_REQ = 18372, SCREEN_REQ = 18373;

    public NorroToLive(Godot g) { super(g); }
    @Override public String getPluginName() { return "NorroToLive"; }

    @UsedByGodot public String getState() { return LiveState.state; }
    @UsedByGodot public long getBitrate() { return LiveState.bitrate; }
    @UsedByGodot public long getConnectedSeconds() {
        // Example: connectedAt 10_000 ms and now 75_500 ms give 65 seconds; before connection
        // connectedAt is 0, so the result is 0.
        return LiveState.connectedAt == 0 ? 0
                : Math.max(0, (SystemClock.elapsedRealtime() - LiveState.connectedAt) / 1000);
    }

    /**
     * Validates the endpoint and starts the Android permission flow.
     * <p>
     * The foreground service is started only after MediaProjection is granted.
     */
    @UsedByGodot public boolean start(String endpoint, boolean microphone, final int height) {
        final Activity a = getActivity();
        // Only 720 and 1080 are accepted because the service derives the frame width and bitrate
        // from these two heights.
        if (a == null || endpoint == null || endpoint.length() > 4096 || (height != 720 && height != 1080)) return false;
        try {
            URI u = new URI(endpoint);
            // getPort is -1 when no port is given, which passes; a raw path shorter than two
            // characters rejects both an empty path and a bare "/".
            if (!"rtmps".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null
                    || u.getFragment() != null || u.getRawPath() == null || u.getRawPath().length() < 2
                    || u.getPort() > 65535 || u.getPort() == 0) return false;
        } catch (Exception e) { return false; }
        // Fails when a session is already in progress, so a second start never triggers a new
        // permission prompt.
        if (!LiveState.reserve(endpoint, microphone, height)) return false;
        a.runOnUiThread(() -> {
            try {
                if (microphone && a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED)
                    a.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, MIC_REQ);
                else requestProjection(a);
            } catch (Exception e) { LiveState.fail("error_permission"); }
        });
        // True only means the permission flow began; the outcome arrives through getState.
        return true;
    }

    private void requestProjection(Activity a) {
        MediaProjectionManager m = (MediaProjectionManager) a.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (m == null) { LiveState.fail("error_permission"); return; }
        a.startActivityForResult(m.createScreenCaptureIntent(), SCREEN_REQ);
    }

    @Override public void onMainRequestPermissionsResult(int code, String[] perms, int[] results) {
        // A result that arrives after stop or a failure is ignored, because the state is no longer
        // "permission".
        if (code != MIC_REQ || !LiveState.state.equals("permission")) return;
        Activity a = getActivity();
        if (a == null || results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            LiveState.fail("error_permission"); return;
        }
        try { requestProjection(a); }
        catch (Exception e) { LiveState.fail("error_permission"); }
    }

    @Override public void onMainActivityResult(int code, int result, Intent data) {
        if (code != SCREEN_REQ || !LiveState.state.equals("permission")) return;
        Activity a = getActivity();
        if (a == null || result != Activity.RESULT_OK || data == null) { LiveState.fail("error_permission"); return; }
        try {
            LiveState.state = "preparing";
            // MediaProjection is granted; hand the result to the foreground service.
            Intent s = new Intent(a, ScreenBroadcastService.class);
            s.setAction(ScreenBroadcastService.START);
            s.putExtra("result", result); s.putExtra("projection", data);
            // From Android O the service is started as a foreground service and must call
            // startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) a.startForegroundService(s); else a.startService(s);
        } catch (Exception e) { LiveState.fail("error_start"); }
    }

    @UsedByGodot public void stop() {
        // Cleared first so that a service that has not yet read the endpoint has no URL to stream
        // to.
        LiveState.endpoint = null;
        Activity a = getActivity();
        if (a == null) {
            LiveState.fail("stopped");
            return;
        }
        // No service exists yet during the permission phase, so the state is ended directly; late
        // permission results are then dropped by the state checks.
        if (LiveState.state.equals("permission")) {
            LiveState.fail("stopped");
            return;
        }
        // Tells a service that has not yet begun streaming to refuse the pending START.
        LiveState.stopping = true;
        Intent s = new Intent(a, ScreenBroadcastService.class);
        s.setAction(ScreenBroadcastService.STOP);
        try { a.startService(s); } catch (Exception e) { LiveState.fail("error_stop"); }
    }
}
