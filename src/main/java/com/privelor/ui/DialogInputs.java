/*
 * Builds uniformly styled text fields and stacks them in a padded vertical LinearLayout that can
 * serve as a dialog's custom view. field sets the look: padding, text and hint colors, 16sp text,
 * a rounded stroked background and full width. wrap then replaces each field's layout params to
 * add spacing, so it must run after field. Sizes are given in dp and converted to pixels with the
 * device density.
 */
package com.privelor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Helpers to build small text fields used inside AlertDialogs. */
final class DialogInputs {

    private DialogInputs() {}

    /**
     * Plain-text overload. Callers that need password or number input pass their own type to the
     * three-argument overload.
     */
    static EditText field(Context ctx, String hint) {
        return field(ctx, hint, InputType.TYPE_CLASS_TEXT);
    }

    static EditText field(Context ctx, String hint, int inputType) {
        EditText et = new EditText(ctx);
        int pad = dp(ctx, 14);
        et.setPadding(pad, pad, pad, pad);
        et.setHint(hint);
        et.setTextColor(Color.parseColor("#FFFFFF"));
        et.setHintTextColor(Color.parseColor("#71717A"));
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        et.setInputType(inputType);
        // box() returns a new drawable on every call, so no two fields share one background
        // instance.
        et.setBackground(box());
        et.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return et;
    }

    static LinearLayout wrap(Context ctx, EditText... fields) {
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 20);
        // Top padding is 8dp and bottom padding is zero; the 10dp margin under the last field
        // supplies the bottom gap.
        box.setPadding(p, dp(ctx, 8), p, 0);
        for (EditText f : fields) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Replaces the params set by field, keeping match-parent width and adding a 10dp gap
            // under every field, including the last.
            lp.bottomMargin = dp(ctx, 10);
            f.setLayoutParams(lp);
            box.addView(f);
        }
        return box;
    }

    private static GradientDrawable box() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.parseColor("#1F1F1F"));
        d.setCornerRadius(16f);
        d.setStroke(1, Color.parseColor("#27272A"));
        return d;
    }

    /**
     * Converts dp to rounded pixels: 14dp at density 2.75 is 38.5, which rounds to 39.
     */
    private static int dp(Context ctx, int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
