// Stand-in for WebRTC's org.webrtc.VideoRendererGui, which draws video into a GLSurfaceView with
// native code. Here it keeps the view and each renderer's area (percent of the view) and draws
// nothing.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {

    public static GLSurfaceView view;

    public static class Area implements VideoRenderer.Callbacks {
        public int x, y, width, height;
        public RendererCommon.ScalingType scalingType;
        public boolean mirror;
    }

    public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        view = surface;
        if (eglContextReadyCallback != null) eglContextReadyCallback.run();
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                 RendererCommon.ScalingType scalingType, boolean mirror) {
        Area area = new Area();
        update(area, x, y, width, height, scalingType, mirror);
        return area;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
        Area area = (Area) renderer;
        area.x = x;
        area.y = y;
        area.width = width;
        area.height = height;
        area.scalingType = scalingType;
        area.mirror = mirror;
    }
}
