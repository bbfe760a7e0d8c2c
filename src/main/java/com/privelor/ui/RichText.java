/*
 * Turns plain text into a SpannableString where each hashtag and each mention becomes a clickable
 * span in the accent colour, with no underline. Tapping a hashtag opens HashtagFeedActivity with
 * the tag, without the "#". Tapping a mention runs searchUsers on each tap and opens the profile
 * of the first user returned; it does nothing when there is no result or the call fails.
 */
package com.privelor.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.model.Responses;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Utilitaire pour transformer un texte brut en texte "rich" avec
 * hashtags (#xxx) et mentions (@username) cliquables.
 *
 * Usage :
 *   RichText.apply(textView, "Texte avec #hashtag et @username");
 *
 * - #hashtag  → ouvre HashtagFeedActivity
 * - @username → résout l'ID via searchUsers puis ouvre ProfileActivity
 */
public class RichText {

    /**
     * Group 1 is the tag without "#". It is made of word characters plus the U+00C0–U+024F range,
     * so accented Latin letters stay inside the tag. "#été!" gives the tag "été".
     */
    private static final Pattern HASHTAG = Pattern.compile("#([\\w\\u00C0-\\u024F]+)");
    private static final Pattern MENTION = Pattern.compile("@([\\w.]+)");

    public static void apply(final TextView tv, final String raw) {
        // Null or empty input is set as-is with no spans, and a null TextView is ignored.
        if (tv == null || raw == null || raw.isEmpty()) {
            if (tv != null) tv.setText(raw);
            return;
        }
        final Context ctx = tv.getContext();
        // Resolved once and captured by every span below.
        int accent = ContextCompat.getColor(ctx, R.color.accent);
        SpannableString sp = new SpannableString(raw);

        // ── Hashtags ────────────────────────────────────────────
        Matcher m1 = HASHTAG.matcher(raw);
        while (m1.find()) {
            final String tag = m1.group(1);
            sp.setSpan(new ClickableSpan() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(ctx, HashtagFeedActivity.class);
                    i.putExtra("tag", tag);
                    ctx.startActivity(i);
                }
                @Override public void updateDrawState(TextPaint ds) {
                    ds.setColor(accent);
                    ds.setUnderlineText(false);
                }
            }, m1.start(), m1.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // ── Mentions ────────────────────────────────────────────
        Matcher m2 = MENTION.matcher(raw);
        while (m2.find()) {
            final String username = m2.group(1);
            sp.setSpan(new ClickableSpan() {
                @Override public void onClick(View v) {
                    // Lookup utilisateur par username → ouvre profil
                    ApiClient.get().searchUsers(username).enqueue(new Callback<Responses.Users>() {
                        @Override public void onResponse(Call<Responses.Users> c,
                                                          Response<Responses.Users> r) {
                            if (r.isSuccessful() && r.body() != null
                                    && r.body().users != null && !r.body().users.isEmpty()) {
                                // The first search result is used, with no check that its username
                                // matches the tapped text exactly.
                                long id = r.body().users.get(0).id;
                                Intent i = new Intent(ctx, ProfileActivity.class);
                                i.putExtra("user_id", id);
                                ctx.startActivity(i);
                            }
                        }
                        @Override public void onFailure(Call<Responses.Users> c, Throwable t) { /* silent */ }
                    });
                }
                @Override public void updateDrawState(TextPaint ds) {
                    ds.setColor(accent);
                    ds.setUnderlineText(false);
                }
            }, m2.start(), m2.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(sp);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The 0x33 alpha makes the tap highlight about 20% opaque.
        tv.setHighlightColor(0x33FFFFFF); // tap glow blanc translucide
    }
}
