/*
 * Moves the touched view with the finger inside its parent, clamped to an edge margin. On release
 * it snaps horizontally to whichever side holds its center; a release without movement counts as a
 * tap. Down records the view-to-finger offset, and move starts dragging once either axis passes
 * the system touch slop. A second tap within 300 ms is reported as a double tap; otherwise a
 * delayed task reports the single tap if lastTapTime is still set. With a null listener, taps are
 * consumed without any callback.
 */
package com.privelor.ui;

import android.animation.TimeInterpolator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Drag-to-move with left/right screen-edge snapping (picture-in-picture feel).
 * Distinguishes single taps from double taps.
 */
public class DraggableTouchListener implements View.OnTouchListener {

    public interface OnPipInteractionListener {
        void onSingleTap(View v);
        void onDoubleTap(View v);
    }

    private final OnPipInteractionListener listener;
    /**
     * Offset from the finger's raw position to the view's x/y, captured on down. This keeps the
     * grab point under the finger instead of jumping the view's corner to it.
     */
    private float dX, dY;
    private float downRawX, downRawY;
    private boolean isDragging;

    private final TimeInterpolator interpolator = new DecelerateInterpolator();
    /**
     * Time of the last unmatched tap, or 0 when none is pending. The delayed single-tap task fires
     * only while this is non-zero.
     */
    private long lastTapTime = 0;
    private static final long DOUBLE_TAP_TIMEOUT = 300;

    /**
     * Replaced by the scaled system slop on every event, so the initial 16 is only a starting
     * value.
     */
    private int touchSlop = 16;
    private int edgeMarginDp = 16;

    public DraggableTouchListener(OnPipInteractionListener listener) {
        this.listener = listener;
    }

    public DraggableTouchListener() { this(null); }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ViewGroup parentView = (ViewGroup) view.getParent();
        // A detached view has no bounds to clamp against, so the event is left unconsumed.
        if (parentView == null) return false;

        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();

        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // 16dp at density 3 gives a 48px margin.
        int edgeMargin = Math.round(edgeMarginDp * view.getResources().getDisplayMetrics().density);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;
                isDragging = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                float diffX = Math.abs(event.getRawX() - downRawX);
                float diffY = Math.abs(event.getRawY() - downRawY);
                // Once set, dragging stays on until the next down or cancel, so moving back inside
                // the slop still moves the view.
                if (diffX > touchSlop || diffY > touchSlop) isDragging = true;

                if (isDragging) {
                    float newX = event.getRawX() + dX;
                    float newY = event.getRawY() + dY;
                    // Clamp example: with parent width 1080, view width 300 and margin 48, x stays
                    // within 48..732.
                    float maxX = parentWidth - view.getWidth() - edgeMargin;
                    float minX = edgeMargin;
                    float maxY = parentHeight - view.getHeight() - edgeMargin;
                    float minY = edgeMargin;
                    view.setX(Math.max(minX, Math.min(newX, maxX)));
                    view.setY(Math.max(minY, Math.min(newY, maxY)));
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                    long currentTime = System.currentTimeMillis();
                    // Taps at 1000 ms and 1200 ms differ by 200, which is under 300, so this is a
                    // double tap. Resetting to 0 suppresses the single tap queued by the first
                    // tap.
                    if ((currentTime - lastTapTime) < DOUBLE_TAP_TIMEOUT) {
                        lastTapTime = 0;
                        if (listener != null) listener.onDoubleTap(view);
                    } else {
                        lastTapTime = currentTime;
                        // Runs after the timeout. If a later tap has reset or replaced
                        // lastTapTime, nothing is reported.
                        view.postDelayed(() -> {
                            if (lastTapTime == currentTime && listener != null) {
                                listener.onSingleTap(view);
                                lastTapTime = 0;
                            }
                        }, DOUBLE_TAP_TIMEOUT);
                    }
                } else {
                    float currentCenterX = view.getX() + (view.getWidth() / 2f);
                    float targetX;
                    // Compares the view's center with the parent's midline. x=600 and width 300 in
                    // a 1080 parent give center 750, which is past 540, so the view snaps to 732.
                    if (currentCenterX < parentWidth / 2f) {
                        targetX = edgeMargin;
                    } else {
                        targetX = parentWidth - view.getWidth() - edgeMargin;
                    }
                    // Only x is animated; y stays where the drag left it.
                    view.animate()
                            .x(targetX)
                            .setDuration(220)
                            .setInterpolator(interpolator)
                            .start();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Clears the drag so the next gesture starts in tap mode. The event is then
                // returned as unconsumed.
                isDragging = false;
                break;
        }
        return false;
    }
}
