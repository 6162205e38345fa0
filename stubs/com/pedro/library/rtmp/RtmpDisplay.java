// Stand-in for RootEncoder's RtmpDisplay (no registry serves RootEncoder here), written from
// ScreenBroadcastService's calls. Capturing the screen and encoding are a device's work and are
// not rebuilt: the connection is a real TLS connection to the endpoint, and blank frames at the
// prepared rate stand in for the encoder's output.
package com.pedro.library.rtmp;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.pedro.common.ConnectChecker;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RtmpDisplay {
    /** The stream settings that ScreenBroadcastService sets. */
    public static class StreamClient {
        volatile boolean tlsHostVerification, logs, onlyVideo;
        public void setTlsHostVerification(boolean verify) { tlsHostVerification = verify; }
        public void setLogs(boolean enabled) { logs = enabled; }
        public void setOnlyVideo(boolean only) { onlyVideo = only; }
    }

    private final ConnectChecker checker;
    private final StreamClient client = new StreamClient();
    private int fps, videoBitrate, audioBitrate;
    private int resultCode;
    private Intent resultData;
    private MediaProjection.Callback projectionCallback;
    private volatile boolean streaming;
    private volatile SSLSocket socket;

    /**
     * The context and flag are ignored here, while RootEncoder's RtmpDisplay uses the context for
     * its screen capture and encoders.
     */
    public RtmpDisplay(Context context, boolean flag, ConnectChecker checker) {
        this.checker = checker;
    }

    public StreamClient getStreamClient() { return client; }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0 || dpi <= 0 || rotation % 90 != 0) return false;
        this.fps = fps;
        videoBitrate = bitrate;
        return true;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo) {
        if (bitrate <= 0 || sampleRate <= 0) return false;
        audioBitrate = bitrate;
        return true;
    }

    /**
     * The capture result is stored but never used here; RootEncoder builds its screen capture from
     * it.
     */
    public void setIntentResult(int resultCode, Intent data) { this.resultCode = resultCode; resultData = data; }

    public void setMediaProjectionCallback(MediaProjection.Callback callback) { projectionCallback = callback; }

    public void startStream(String url) {
        streaming = true;
        checker.onConnectionStarted(url);
        new Thread(() -> stream(url), "rtmp-stream").start();
    }

    public void stopStream() {
        streaming = false;
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
    }

    private void stream(String url) {
        try {
            // Only a TLS connection is made and raw bytes are written. No RTMP handshake or
            // messages are sent, unlike RootEncoder, which speaks RTMP over the connection.
            URI uri = new URI(url);
            SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            socket = s;
            if (client.tlsHostVerification) {
                SSLParameters params = s.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                s.setSSLParameters(params);
            }
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort()), 10_000);
            s.startHandshake();
        } catch (Exception e) {
            log("connection failed: " + e);
            if (streaming) checker.onConnectionFailed(String.valueOf(e.getMessage()));
            return;
        }
        if (!streaming) return;
        checker.onConnectionSuccess();
        int rate = videoBitrate + (client.onlyVideo ? 0 : audioBitrate);
        byte[] frame = new byte[Math.max(1, rate / 8 / fps)];
        long second = System.nanoTime(), bits = 0;
        try (OutputStream out = socket.getOutputStream()) {
            while (streaming) {
                out.write(frame);
                out.flush();
                bits += frame.length * 8L;
                Thread.sleep(1000 / fps);
                if (System.nanoTime() - second >= 1_000_000_000L) {
                    checker.onNewBitrate(bits);
                    bits = 0;
                    second = System.nanoTime();
                }
            }
        } catch (Exception e) {
            log("disconnected: " + e);
            if (streaming) checker.onDisconnect();
        }
    }

    private void log(String message) { if (client.logs) Log.i("RtmpDisplay", message); }
}
