// Stand-in for WebRTC's org.webrtc.VideoRenderer: a renderer that frames of a track are drawn to.
// No frames exist here (no camera, no peer), so it only ties a track to its callbacks.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
