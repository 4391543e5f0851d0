// Stand-in for WebRTC's org.webrtc.MediaStream: a stream and its video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {

    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
}
