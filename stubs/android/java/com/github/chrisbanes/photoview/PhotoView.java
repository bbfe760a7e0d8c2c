/*
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView, served only by JitPack), for this
 * build and its tests. An ImageView that the user can pinch to zoom between 1x and 3x around the
 * fingers; a tap still reaches the click listener, a pinch does not. Only what PostDetailActivity
 * uses: the view itself as a Glide target, its visibility and its click listener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector scaleDetector;
    /** Set while a pinch is under way, until its last finger goes up. */
    private boolean pinching;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                pinching = true;
                // Zoom autour du point entre les doigts, fixé au début du geste
                if (getScaleX() <= 1f) { setPivotX(d.getFocusX()); setPivotY(d.getFocusY()); }
                return true;
            }

            @Override public boolean onScale(ScaleGestureDetector d) {
                float s = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * d.getScaleFactor()));
                setScaleX(s);
                setScaleY(s);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!pinching) return super.onTouchEvent(event);
        // Un pincement annule le clic en cours au lieu de le déclencher
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pinching = false;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return true;
    }
}
