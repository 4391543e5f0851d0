// Stand-in for the one-to-many broadcast library's WebRtcClient (not served here). The real one
// talks to a media server over a websocket and streams camera video through native WebRTC. Media,
// camera and media server are a device and a server this machine does not have, so this one
// answers each step at once: the socket opens, a presenter's camera stream is created, a viewer
// gets one remote stream with one video track, and stopping ends the communication.
package com.anaxak.onetomanyapp.webrtc;

import android.content.Context;

import org.webrtc.MediaStream;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class WebRtcClient {

    public static class Peer {
        private boolean initialized = true;

        public boolean isInitialized() {
            return initialized;
        }

        public void stopLocalMedia() {
        }

        public void close() {
            initialized = false;
        }
    }

    public static class WebRTCApp {
        public Peer nbmWebRTCPeer = new Peer();
    }

    public WebRTCApp mWebRTCApp = new WebRTCApp();

    private final WebRtcListener listener;
    private boolean socketOpen;
    private boolean streaming;

    public WebRtcClient(Context context, WebRtcListener listener, String url, VideoRenderer.Callbacks localRender, int width, int height) {
        this.listener = listener;
    }

    public void connectWebSocket(String url) {
        socketOpen = true;
        listener.onSocketCompleted();
    }

    public boolean isSocketOpen() {
        return socketOpen;
    }

    public void disconnectWebSocket() {
        socketOpen = false;
    }

    public void presentStream(String roomId) {
        streaming = true;
        listener.onStreamCreated();
    }

    public void viewStream(String roomId) {
        streaming = true;
        MediaStream stream = new MediaStream();
        stream.videoTracks.add(new VideoTrack());
        listener.onAddRemoteStream(stream);
    }

    /**
     * There is no camera here, so there is nothing to switch.
     */
    public void switchCamera() {
    }

    public void setStreamState() {
        streaming = false;
    }

    public void stopStream() {
        if (streaming) {
            streaming = false;
            listener.onStopCommunication();
        }
    }
}
