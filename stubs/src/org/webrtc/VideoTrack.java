// Stand-in for WebRTC's org.webrtc.VideoTrack: keeps the renderers added to it.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {

    public final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
