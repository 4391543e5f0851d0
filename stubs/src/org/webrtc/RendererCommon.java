// Stand-in for WebRTC's org.webrtc.RendererCommon: the real library renders through native code
// built for devices, which the JVM cannot load. Only the scaling types the app names.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
