/*
 * Transparent layer over the camera preview that draws the chosen face mask on the faces found in
 * the last analysed frame. Face positions come in the upright frame's pixels and are mapped to the
 * view the way the preview fills it: scaled to cover the view, centred, and mirrored for the front
 * camera. Touches are not consumed, so gestures reach the preview below.
 */
package com.privelor.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Calque AR : masque dessiné en direct sur les visages détectés.
 */
public class ArFaceOverlayView extends View {

    private String mask = "none";
    /** {eyes centre x, eyes centre y, eye distance} in frame pixels. */
    private final List<float[]> faces = new ArrayList<>();
    private int imageW = 1, imageH = 1;
    private boolean frontFacing;

    public ArFaceOverlayView(Context context) {
        this(context, null);
    }

    public ArFaceOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMask(String mask) {
        String m = mask != null ? mask : "none";
        if (m.equals(this.mask)) return;
        this.mask = m;
        invalidate();
    }

    /** Replaces the faces; an empty list clears the layer. */
    public void updateFaces(List<FaceDetector.Face> found, int imageW, int imageH, boolean frontFacing) {
        faces.clear();
        PointF mid = new PointF();
        for (FaceDetector.Face f : found) {
            f.getMidPoint(mid);
            faces.add(new float[]{ mid.x, mid.y, f.eyesDistance() });
        }
        this.imageW = Math.max(1, imageW);
        this.imageH = Math.max(1, imageH);
        this.frontFacing = frontFacing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!AuraFx.isFaceMask(mask) || faces.isEmpty()) return;
        // Same fit as the preview: a 480×640 frame on a 1080×2400 view is scaled by 3.75 and
        // its sides cropped by 360 px each.
        float s = Math.max(getWidth() / (float) imageW, getHeight() / (float) imageH);
        float dx = (getWidth() - imageW * s) / 2f, dy = (getHeight() - imageH * s) / 2f;
        for (float[] f : faces) {
            float x = f[0] * s + dx;
            if (frontFacing) x = getWidth() - x;
            AuraFx.drawMask(canvas, mask, x, f[1] * s + dy, f[2] * s, null);
        }
    }
}
