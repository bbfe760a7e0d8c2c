/*
 * Implements a finger-drawing view that records each gesture as a Stroke holding its own path,
 * colour, width and eraser flag. Touch events grow the newest stroke's path in place, and onDraw
 * replays the whole list, oldest first, on every invalidate. Undo and redo move whole strokes
 * between the list and a bounded redo stack, and starting a new stroke empties that stack. The
 * settings apply only to strokes begun after they change, because each Stroke copies them at
 * ACTION_DOWN.
 */
package com.privelor.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Surface de dessin à main levée : couleur, épaisseur, gomme, annuler /
 * rétablir. {@link #isEmpty()} indique si au moins un trait a été tracé.
 */
public class DrawView extends View {

    /** Palette fixe des couleurs d'encre. Index 0 = blanc par défaut. */
    public static final int[] PALETTE = {
            0xFFFFFFFF, 0xFF000000, 0xFFFF2D55, 0xFFFF9F0A, 0xFFFFD60A,
            0xFF34C759, 0xFF00C7BE, 0xFF32ADE6, 0xFF5E5CE6, 0xFFBF5AF2,
            0xFFFF375F, 0xFFAC8E68,
    };

    /**
     * Drawing order: later strokes are painted over earlier ones, which is what lets an eraser
     * stroke remove only ink drawn before it.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * push and pop work at the head, so the most recently undone stroke is redone first.
     */
    private final Deque<Stroke> redoStack = new ArrayDeque<>();
    private int paintColor = Color.WHITE;
    private float strokeWidth = 14f;
    private boolean eraser = false;

    /**
     * Path of the stroke in progress, shared with the Stroke already in the list, so appending to
     * it changes what onDraw paints; null between gestures.
     */
    private Path current;
    private float lastX, lastY;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Nécessaire pour PorterDuff.Mode.CLEAR (gomme) sur l'overlay.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public DrawView(Context context) {
        this(context, null);
    }

    // ------------------------------------------------------------------
    // API publique
    // ------------------------------------------------------------------
    public void setColor(int color) {
        // Choosing a colour also turns the eraser off.
        this.paintColor = color;
        this.eraser = false;
    }

    public void setEraser(boolean on) {
        this.eraser = on;
    }

    public void setStrokeWidth(float widthPx) {
        this.strokeWidth = widthPx;
    }

    public void undo() {
        if (strokes.isEmpty()) return;
        Stroke s = strokes.remove(strokes.size() - 1);
        // Historique de rétablissement limité : on retire le plus ancien.
        if (redoStack.size() >= 30) redoStack.pollLast();
        redoStack.push(s);
        invalidate();
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        strokes.add(redoStack.pop());
        invalidate();
    }

    public void clear() {
        strokes.clear();
        redoStack.clear();
        // Resetting current makes any MOVE or UP left over from an ongoing gesture do nothing
        // until the next ACTION_DOWN.
        current = null;
        invalidate();
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    // ------------------------------------------------------------------
    // Tactile
    // ------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is compared without masking, so multi-touch pointer events do not match any
        // case and go to the superclass.
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Path();
                current.moveTo(x, y);
                lastX = x;
                lastY = y;
                // The stroke is added at touch-down so it is drawn while it grows, and the new
                // branch of history makes the redo stack obsolete.
                strokes.add(new Stroke(current, paintColor, strokeWidth, eraser));
                redoStack.clear();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Quadratique pour un tracé lisse : point médian de contrôle
                    float mx = (lastX + x) / 2f;
                    float my = (lastY + y) / 2f;
                    // The previous touch point becomes the control point and the midpoint becomes
                    // the end point: from (0,0) to (10,20), the curve ends at (5,10), and the next
                    // segment continues from there.
                    current.quadTo(lastX, lastY, mx, my);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    // Closes the gap left by the midpoint smoothing by drawing a line to the exact
                    // lift-off point.
                    current.lineTo(x, y);
                    current = null;
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A single Paint is reused for all strokes, so the xfermode and colour are set for every
        // stroke to keep an eraser's CLEAR mode from leaking into the following ink strokes.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        for (Stroke s : strokes) {
            p.setStrokeWidth(s.width);
            if (s.eraser) {
                // CLEAR sets the covered pixels to fully transparent, so what shows through is
                // whatever lies behind the view.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                p.setColor(Color.TRANSPARENT);
            } else {
                p.setXfermode(null);
                p.setColor(s.color);
            }
            canvas.drawPath(s.path, p);
        }
    }

    // ------------------------------------------------------------------
    // Modèle de trait
    // ------------------------------------------------------------------
    private static class Stroke {
        final Path path;
        final int color;
        final float width;
        final boolean eraser;

        Stroke(Path path, int color, float width, boolean eraser) {
            this.path = path;
            this.color = color;
            this.width = width;
            this.eraser = eraser;
        }
    }
}
