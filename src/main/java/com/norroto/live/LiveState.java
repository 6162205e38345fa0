package com.norroto.live;

/**
 * Plugin state shared between Godot thread and service.
 * <p>
 * A new session can only be reserved from an idle, stopped or error state.
 */
final class LiveState {
    static volatile String state = "idle";
    static volatile String endpoint = null;
    static volatile boolean microphone = false;
    static volatile int height = 720;
    static volatile long connectedAt = 0, bitrate = 0;
    static volatile boolean stopping = false;

    /**
     * Accepts a new session only from idle, stopped or one of the six error states listed here.
     * It clears the old bitrate, connect time and stop flag, then moves to "permission".
     */
    static synchronized boolean reserve(String url, boolean mic, int targetHeight) {
        boolean error = state.equals("error_permission") || state.equals("error_encoder")
                || state.equals("error_auth") || state.equals("error_network")
                || state.equals("error_start") || state.equals("error_stop");
        if (!(state.equals("idle") || state.equals("stopped") || error)) return false;
        endpoint = url;
        microphone = mic;
        height = targetHeight;
        bitrate = 0;
        connectedAt = 0;
        stopping = false;
        state = "permission";
        return true;
    }

    /**
     * The endpoint is cleared so a START handled after a failure finds no URL to stream to.
     */
    static synchronized void fail(String terminalState) {
        endpoint = null;
        state = terminalState;
        connectedAt = 0;
        bitrate = 0;
    }
}
