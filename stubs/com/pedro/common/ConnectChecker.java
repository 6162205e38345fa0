// Stand-in for RootEncoder's ConnectChecker (no registry serves RootEncoder here): the callbacks
// that ScreenBroadcastService implements, written from its calls.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onNewBitrate(long bitrate);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
