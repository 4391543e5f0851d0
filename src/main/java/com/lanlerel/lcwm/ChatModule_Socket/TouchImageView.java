/*
 * An ImageView that zooms with a pinch and pans with one finger by editing its own image matrix.
 * Every touch goes to a ScaleGestureDetector first; its onScale callback changes scale and the
 * matrix. The pan code then reads the same scale and matrix to decide whether, and how far, to
 * move the image. At 1x the view goes back to FIT_CENTER, and the next pinch starts again from the
 * fitted image.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch (1x to 4x, around the fingers) and, while zoomed, moves
 * with one finger. Back at 1x it fits the image again.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private float scale = MIN_SCALE;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The total zoom is clamped to 1..4. Example: at scale 3.5, a factor of 1.5 gives
                // 5.25, which is clamped to 4.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // The matrix is not reset here. It is reloaded from the fitted image matrix the
                // next time zooming starts.
                if (newScale == MIN_SCALE) {
                    scale = MIN_SCALE;
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the fitted image as it is drawn now.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // postScale takes the ratio to the current zoom, not the total. Going from 2 to 3
                // scales by 1.5 around the fingers' midpoint.
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector needs every event, including the ones the switch below ignores, to
        // follow the pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The image pans only when zoomed, with one finger down and no pinch running.
                if (scale > MIN_SCALE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last position is updated even when the image did not pan, so the first pan
                // after a pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
        }
        // Returning true keeps the MOVE and POINTER_UP events coming after the first DOWN.
        return true;
    }
}
