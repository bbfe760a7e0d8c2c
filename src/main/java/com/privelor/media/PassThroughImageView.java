/*
 * An ImageView for decorative layers over the camera (frame masks): it never takes a touch, so
 * taps, pinches and long presses go through to the views below it.
 */
package com.privelor.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image décorative qui laisse passer les touchers.
 */
public class PassThroughImageView extends AppCompatImageView {

    public PassThroughImageView(Context context) {
        this(context, null);
    }

    public PassThroughImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
