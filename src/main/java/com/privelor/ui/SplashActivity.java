/*
 * Entry screen that sets up the API client, plays a staggered intro animation and decides whether
 * to open MainActivity or LoginActivity. The decision runs on a background thread: backend
 * discovery first, then, if a token is stored, a blocking me() call that must return a user for
 * the session to count as valid. The result goes back to the main thread, which navigates after a
 * fixed delay.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.model.Responses;

import java.io.IOException;

import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Both run before any request, including the one made on the background thread below.
        ApiClient.init(this);
        ApiConfig.restore(this);

        // Animate the logo on entry
        View halo = findViewById(R.id.halo);
        View logo = findViewById(R.id.logo);
        View appName = findViewById(R.id.app_name);
        View underline = findViewById(R.id.underline);
        View tagline = findViewById(R.id.tagline);
        View version = findViewById(R.id.version);

        // Staggered animations
        if (logo != null) {
            // Only the logo is reset here, to transparent and 85% scale; the other views animate
            // from whatever alpha, scale and offset they already have.
            logo.setAlpha(0f);
            logo.setScaleX(0.85f);
            logo.setScaleY(0.85f);
            logo.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setStartDelay(150)
                    .setDuration(800)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        // Each view is null-checked so the sequence still runs when the layout lacks some of them;
        // start delays step from 150 ms to 1000 ms so the pieces appear one after another.
        if (halo != null) {
            halo.animate()
                    .alpha(0.6f)
                    .setStartDelay(300)
                    .setDuration(1200)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        if (appName != null) {
            appName.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(400)
                    .setDuration(600)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        if (underline != null) {
            underline.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .setStartDelay(600)
                    .setDuration(500)
                    .setInterpolator(new OvershootInterpolator(1.5f))
                    .start();
        }
        if (tagline != null) {
            tagline.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(800)
                    .setDuration(600)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        if (version != null) {
            version.animate()
                    .alpha(0.5f)
                    .setStartDelay(1000)
                    .setDuration(600)
                    .start();
        }

        // Check the session in the background, then redirect
        new Thread(() -> {
            // Warm up backend discovery
            ApiConfig.discover(this);

            boolean authed = false;
            String token = Session.token(this);
            // Without a token no request is made and the user goes to login. With a token, a
            // network failure keeps the stored session; any other exception or a reply without a
            // user clears the session, so later launches also start signed out.
            if (token != null) {
                boolean valid = false;
                boolean unreachable = false;
                try {
                    // execute() blocks until the reply arrives, which is why this check runs off
                    // the main thread.
                    Response<Responses.UserWrap> r = ApiClient.get().me().execute();
                    valid = r.isSuccessful() && r.body() != null && r.body().user != null;
                } catch (IOException e) { unreachable = true;
                } catch (Exception e) { valid = false; }
                if (valid || unreachable) authed = true;
                else Session.clear(this);
            }
            final boolean logged = authed;
            // Keep the animation visible for 1.8s before leaving
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isFinishing()) return;
                startActivity(new Intent(this, logged ? MainActivity.class : LoginActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }, 1800);
        }).start();
    }

    /**
     * Back finishes the activity as usual; the pending redirect then sees isFinishing() and does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
