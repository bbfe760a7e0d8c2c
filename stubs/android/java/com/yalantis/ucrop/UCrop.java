/*
 * Stand-in for uCrop (com.yalantis:ucrop, served only by JitPack), for this build and its tests.
 * Builds the intent of UCropActivity from a source and a destination URI, an optional aspect
 * ratio and an optional maximum size, and reads the cropped image's URI back from its result.
 * Only what MediaStudioActivity calls.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {

    static final String EXTRA_INPUT_URI = "ucrop.input_uri";
    static final String EXTRA_OUTPUT_URI = "ucrop.output_uri";
    static final String EXTRA_ASPECT_X = "ucrop.aspect_ratio_x";
    static final String EXTRA_ASPECT_Y = "ucrop.aspect_ratio_y";
    static final String EXTRA_MAX_W = "ucrop.max_size_x";
    static final String EXTRA_MAX_H = "ucrop.max_size_y";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    /** Width to height, e.g. 4 and 5; without it the whole picture is kept. */
    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_X, x);
        extras.putFloat(EXTRA_ASPECT_Y, y);
        return this;
    }

    /** The result is scaled down, keeping its shape, until it fits in width × height. */
    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_W, width);
        extras.putInt(EXTRA_MAX_H, height);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, UCropActivity.class).putExtras(extras);
    }

    /** The destination URI from a successful crop result, or null. */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /** Look of the crop screen. */
    public static class Options {
        static final String TOOLBAR_COLOR = "ucrop.toolbar_color";
        static final String STATUS_BAR_COLOR = "ucrop.status_bar_color";
        static final String WIDGET_COLOR = "ucrop.toolbar_widget_color";
        static final String TITLE = "ucrop.toolbar_title_text";
        static final String ACTIVE_COLOR = "ucrop.color_controls_widget_active";
        static final String SHOW_GRID = "ucrop.show_crop_grid";
        static final String SHOW_FRAME = "ucrop.show_crop_frame";

        final Bundle bundle = new Bundle();

        public void setToolbarColor(int color) { bundle.putInt(TOOLBAR_COLOR, color); }
        public void setStatusBarColor(int color) { bundle.putInt(STATUS_BAR_COLOR, color); }
        public void setToolbarWidgetColor(int color) { bundle.putInt(WIDGET_COLOR, color); }
        public void setToolbarTitle(String title) { bundle.putString(TITLE, title); }
        public void setActiveControlsWidgetColor(int color) { bundle.putInt(ACTIVE_COLOR, color); }
        public void setShowCropGrid(boolean show) { bundle.putBoolean(SHOW_GRID, show); }
        public void setShowCropFrame(boolean show) { bundle.putBoolean(SHOW_FRAME, show); }
    }
}
