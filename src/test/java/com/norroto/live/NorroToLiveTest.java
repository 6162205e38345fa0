/*
 * Checks the live plugin's session states through a PluginHost. start validates the request and
 * reserves a session. The capture grant moves the state to "preparing" and starts
 * ScreenBroadcastService. The service's connection callbacks, which the tests call directly, then
 * lead to "connected", "stopped" or an error state. LiveState's static fields are shared by the
 * plugin and the service, so setUp puts the state back to "idle" before each new host. A loopback
 * server socket gives a reachable rtmps endpoint.
 */
package com.norroto.live;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norroto.PluginHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NorroToLiveTest {
    private PluginHost host;
    private NorroToLive live;
    /** Takes the connection and never answers: the tests drive the connection's callbacks. */
    private ServerSocket silent;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        LiveState.state = "idle";
        host = new PluginHost();
        live = host.plugin("NorroToLive");
        // Port 0 takes any free port, and the loopback address keeps the socket local. The real
        // port in the endpoint is what lets start accept it, unlike the ":0" endpoint that
        // startRefusesBadEndpointsAndHeights expects to be refused.
        silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        endpoint = "rtmps://127.0.0.1:" + silent.getLocalPort() + "/live/key";
    }

    @After
    public void tearDown() throws Exception {
        // stop reaches the service through a started intent, so the service runs before the socket
        // closes.
        live.stop();
        host.runStartedServices();
        silent.close();
    }

    /** The user grants screen capture, and Android starts the service. */
    private ScreenBroadcastService grantCapture() {
        ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
        host.godot.onActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        // The state is "preparing" right after the grant; it becomes "connecting" only once the
        // service has run.
        assertEquals("preparing", live.getState());
        return host.runStartedServices();
    }

    private ScreenBroadcastService connect() {
        assertTrue(live.start(endpoint, false, 720));
        ScreenBroadcastService service = grantCapture();
        // This plays the stream reporting success. Idling the main looper runs anything the
        // callback posted there before the state is read.
        service.onConnectionSuccess();
        host.idle();
        return service;
    }

    @Test
    public void startAsksForCaptureThenConnectsThroughTheService() {
        assertTrue(live.start(endpoint, false, 720));
        // While consent is pending the state is "permission". A second start is refused then, and
        // again once connected, so only one session runs at a time.
        assertEquals("permission", live.getState());
        assertFalse(live.start(endpoint, false, 720));
        ScreenBroadcastService service = grantCapture();
        assertEquals("connecting", live.getState());
        service.onConnectionSuccess();
        host.idle();
        assertEquals("connected", live.getState());
        assertFalse(live.start(endpoint, false, 720));
    }

    @Test
    public void stopEndsTheBroadcast() {
        connect();
        live.stop();
        host.runStartedServices();
        assertEquals("stopped", live.getState());
    }

    @Test
    public void statusFollowsTheRunningBroadcast() {
        assertEquals(0, live.getConnectedSeconds());
        ScreenBroadcastService service = connect();
        service.onNewBitrate(2_500_000);
        // Robolectric's clock moves 65 s, so getConnectedSeconds counts 65 from the connection.
        // getBitrate returns the last value that onNewBitrate reported.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        assertEquals(2_500_000, live.getBitrate());
        assertEquals(65, live.getConnectedSeconds());
    }

    @Test
    public void startRefusesBadEndpointsAndHeights() {
        // Refused in turn: rtmp instead of rtmps, no stream path, user info in the URI, port 0,
        // and a height of 900 where 720 is accepted. None of them leaves "idle".
        assertFalse(live.start("rtmp://127.0.0.1/live/key", false, 720));
        assertFalse(live.start("rtmps://127.0.0.1/", false, 720));
        assertFalse(live.start("rtmps://user@127.0.0.1/live/key", false, 720));
        assertFalse(live.start("rtmps://127.0.0.1:0/live/key", false, 720));
        assertFalse(live.start(endpoint, false, 900));
        assertEquals("idle", live.getState());
    }

    @Test
    public void microphoneIsAskedAndItsRefusalEndsInErrorPermission() {
        assertTrue(live.start(endpoint, true, 720));
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Refusing RECORD_AUDIO ends in "error_permission" before any capture consent is asked.
        host.godot.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("error_permission", live.getState());
        // An error state frees the session for a new start.
        shadowOf((Application) host.godot.getContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(live.start(endpoint, true, 720));
        // With the microphone already granted, the new start goes straight to the capture consent.
        assertNotNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopWhilePermissionIsPendingIgnoresTheLateGrant() {
        assertTrue(live.start(endpoint, false, 720));
        // Stop during consent gives "stopped". The late RESULT_OK then neither changes the state
        // nor starts the service.
        live.stop();
        assertEquals("stopped", live.getState());
        ShadowActivity.IntentForResult capture = shadowOf(host.activity).getNextStartedActivityForResult();
        host.godot.onActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals("stopped", live.getState());
        assertNull(shadowOf(host.activity).getNextStartedService());
    }

    @Test
    public void serviceFailuresEndInTheirErrorStates() {
        // Each connect() is a fresh start; this works because every error state frees the session.
        connect().onConnectionFailed("refused");
        host.idle();
        assertEquals("error_network", live.getState());
        connect().onAuthError();
        host.idle();
        assertEquals("error_auth", live.getState());
        // A success arriving after the shutdown leaves the terminal state alone.
        ScreenBroadcastService late = connect();
        // onDisconnect gives "error_network" first, and the success that follows does not replace
        // it.
        late.onDisconnect();
        late.onConnectionSuccess();
        host.idle();
        assertEquals("error_network", live.getState());
    }

    @Test
    public void serviceRefusesAStartWithoutThePreparingHandoff() {
        // A START sent straight to the service while LiveState reads "connected" instead of
        // "preparing" is refused, and the state ends at "stopped".
        Intent start = new Intent(host.activity, ScreenBroadcastService.class).setAction(ScreenBroadcastService.START);
        LiveState.state = "connected";
        host.activity.startService(start);
        host.runStartedServices();
        assertEquals("stopped", live.getState());
    }

    @Test
    public void failClearsTheReservedSession() {
        // fail clears the reserved endpoint and the bitrate and sets the state to the given error.
        assertTrue(LiveState.reserve("rtmps://a/b", true, 1080));
        LiveState.bitrate = 5;
        LiveState.fail("error_encoder");
        assertNull(LiveState.endpoint);
        assertEquals(0, LiveState.bitrate);
        assertEquals("error_encoder", LiveState.state);
    }
}
