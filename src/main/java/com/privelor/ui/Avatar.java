/*
 * Turns an avatar URL or a name into an image source and loads it circle-cropped through Glide.
 */
package com.privelor.ui;

import android.net.Uri;
import android.widget.ImageView;

import com.privelor.api.ApiConfig;
import com.bumptech.glide.Glide;

/**
 * Loads avatar/profile images. Media URLs are passed through
 * {@link ApiConfig#rewriteMedia(String)} before loading.
 */
public final class Avatar {

    private Avatar() {}

    /** Loads a (circle) avatar into the view, falling back to a generated
     *  ui-avatars.com initials image when there's no URL. */
    public static void load(ImageView view, String url, String name) {
        // A non-empty url is rewritten; otherwise the name goes into a generated initials image
        // with spaces turned to '+', so "red fox" becomes "red+fox" and a null or empty name
        // becomes "A".
        String src = (url != null && !url.isEmpty())
                ? ApiConfig.rewriteMedia(url)
                : "https://ui-avatars.com/api/?name="
                        + (name != null && !name.isEmpty() ? Uri.encode(name, " ").replace(" ", "+") : "A")
                        + "&background=3B82F6&color=fff&bold=true";
        // The platform's default app icon shows until the image arrives.
        Glide.with(view.getContext())
                .load(src)
                .placeholder(android.R.drawable.sym_def_app_icon)
                .circleCrop()
                .into(view);
    }
}
