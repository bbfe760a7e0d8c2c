/*
 * Keeps an in-memory, colour-coded log of recent messages and shows it in a floating, draggable
 * panel over whichever activity is in the foreground. install creates the single instance, which
 * hooks the default uncaught-exception handler and registers lifecycle callbacks. Those callbacks
 * move the panel between activities by detaching it from one window and rebuilding it on the next.
 * The static log, warn, error and ok calls may come from any thread: they append to a bounded
 * deque under the instance lock and post a redraw to the main thread. Whether the panel shows is a
 * flag persisted in SharedPreferences and cached in static fields.
 */
package com.privelor.debug;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

public class DebugOverlay {

    // ── Config (valeurs fixes) ────────────────────────────────────────────────
    private static final int OVERLAY_ALPHA   = 210;  // 0-255 (opacité du fond)
    private static final int TEXT_SIZE_SP    = 10;   // taille du texte en sp
    /**
     * Upper bound on the deque: when the 201st line arrives, the oldest is dropped, so memory use
     * and redraw cost stay bounded.
     */
    private static final int MAX_LINES       = 200;  // lignes conservées en mémoire

    /**
     * Key read by isEnabled and written by setEnabled, both in the aura_prefs file.
     */
    private static final String PREF_KEY     = "debug_overlay_enabled";

    // État partagé de l'activation
    private static boolean sEnabled = false;
    /**
     * Set once sEnabled reflects the stored preference or a later setEnabled call; until then
     * sEnabled is false and SharedPreferences has not been read.
     */
    private static boolean sLoaded  = false;

    // ── Singleton ─────────────────────────────────────────────────────────────
    private static DebugOverlay instance;

    // ── État interne ──────────────────────────────────────────────────────────
    private Activity           currentActivity;
    /**
     * Window manager of the tracked activity. Every detach clears it and every resume sets it
     * again, so it is non-null only while an activity is tracked.
     */
    private WindowManager      wm;
    /**
     * rootView, logTv and scrollView are non-null only while a panel view tree exists;
     * refreshDisplay treats their absence as "nothing to draw".
     */
    private View               rootView;
    private TextView           logTv;
    private ScrollView         scrollView;
    private final Handler      mainHandler     = new Handler(Looper.getMainLooper());
    /**
     * Log history shared between caller threads and the main thread; every access happens inside a
     * synchronized method of this instance.
     */
    private final Deque<CharSequence> lines    = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe, and it is only used inside the synchronized addLine.
     */
    private final SimpleDateFormat sdf         = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
    /**
     * True only after wm.addView succeeded; it blocks a second attach and stops detach from
     * removing a view that was never added.
     */
    private boolean            overlayAttached = false;

    // Drag du titre pour déplacer la fenêtre
    private float dragStartX, dragStartY;
    /**
     * Touch position and window offset captured on ACTION_DOWN; each move is applied relative to
     * them.
     */
    private float viewStartX, viewStartY;

    // ── Installation ──────────────────────────────────────────────────────────

    /** Installe l'overlay ; les appels suivants sont ignorés. */
    public static synchronized void install(Application app) {
        // Repeat calls keep the first instance, so the crash hook and the lifecycle callbacks are
        // registered only once per process.
        if (instance != null) return;
        instance = new DebugOverlay(app);
    }

    /**
     * Retourne true si l'overlay est activé dans les préférences.
     * Lit depuis SharedPreferences la première fois.
     */
    public static boolean isEnabled(Context ctx) {
        // With a null ctx nothing is loaded and the current sEnabled (false by default) is
        // returned; the next call that passes a context still performs the load.
        if (!sLoaded && ctx != null) {
            sEnabled = ctx.getSharedPreferences("aura_prefs", Context.MODE_PRIVATE)
                          .getBoolean(PREF_KEY, false);
            sLoaded = true;
        }
        return sEnabled;
    }

    /**
     * Active ou désactive l'overlay.
     * Si désactivé : détache immédiatement la fenêtre flottante.
     * Si activé    : attache la fenêtre sur l'activité courante, s'il y en a une.
     *
     * @param ctx     contexte pour persister la préférence (nullable)
     * @param enable  true = activer, false = désactiver
     */
    public static void setEnabled(Context ctx, boolean enable) {
        sEnabled = enable;
        // Marking the value as loaded stops a later isEnabled from overwriting this choice with
        // the stored value, even when ctx is null and nothing was persisted.
        sLoaded  = true; // la valeur est désormais connue

        if (ctx != null) {
            ctx.getSharedPreferences("aura_prefs", Context.MODE_PRIVATE)
               .edit()
               .putBoolean(PREF_KEY, enable)
               .apply();
        }

        // Réagit sur le thread UI
        if (instance != null) {
            // Attach and detach touch views, so they run on the main thread. sEnabled is read
            // inside the posted task, so rapid toggles act on the latest value.
            instance.mainHandler.post(() -> {
                if (!sEnabled) {
                    instance.detachOverlay();
                } else if (instance.currentActivity != null) {
                    if (instance.wm == null) {
                        instance.wm = (WindowManager) instance.currentActivity
                                .getSystemService(Context.WINDOW_SERVICE);
                    }
                    instance.attachOverlay();
                }
            });
        }
    }

    // ── API statique ──────────────────────────────────────────────────────────

    public static void log(String tag, String msg)   { append("INFO",  tag, msg, Color.WHITE); }
    public static void warn(String tag, String msg)  { append("WARN",  tag, msg, Color.parseColor("#FFA500")); }
    public static void error(String tag, String msg) { append("ERROR", tag, msg, Color.parseColor("#FF4444")); }
    public static void ok(String tag, String msg)    { append("OK",    tag, msg, Color.parseColor("#44DD88")); }

    private static void append(String level, String tag, String msg, int color) {
        // Messages sent before install are dropped.
        if (instance == null) return;
        instance.addLine(level, tag, msg, color);
    }

    // ── Constructeur ──────────────────────────────────────────────────────────

    private DebugOverlay(Application app) {
        installUncaughtHandler();
        trackForegroundActivity(app);
    }

    // ── Capture crashes ───────────────────────────────────────────────────────

    private void installUncaughtHandler() {
        // The previous handler is captured so the crash is still passed on to it after being shown
        // in the panel.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringBuilder sb = new StringBuilder();
            sb.append(throwable.toString()).append('\n');
            for (StackTraceElement e : throwable.getStackTrace()) {
                sb.append("  at ").append(e).append('\n');
                // Stops adding frames once the text passes 2000 characters; addLine then cuts the
                // message to 500 characters.
                if (sb.length() > 2000) { sb.append("  … (tronqué)"); break; }
            }
            addLine("CRASH", thread.getName(), sb.toString(), Color.parseColor("#FF2222"));
            if (thread == Looper.getMainLooper().getThread()) {
                if (defaultHandler != null)
                    defaultHandler.uncaughtException(thread, throwable);
                return;
            }
            // Laisser afficher l'overlay ~1200 ms avant de tuer le process
            mainHandler.postDelayed(() -> {
                if (defaultHandler != null)
                    defaultHandler.uncaughtException(thread, throwable);
            }, 1200);
        });
    }

    // ── Suit l'activité au premier plan ───────────────────────────────────────

    private void trackForegroundActivity(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}

            @Override
            public void onActivityResumed(Activity a) {
                // Ignorer les activités en cours de destruction
                if (a.isFinishing() || a.isDestroyed()) return;
                // Écarter SplashActivity
                if ("SplashActivity".equals(a.getClass().getSimpleName())) return;
                // Detaching first ensures the panel never stays added to the previous activity's
                // window; attachOverlay then builds a fresh view tree for the new activity.
                detachOverlay();              // détache sur l'ancienne activité
                currentActivity = a;
                wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
                attachOverlay();              // attache si overlay activé
            }

            @Override public void onActivityPaused(Activity a) {
                // Only the tracked activity clears the state, so a pause from an untracked
                // activity, such as the skipped SplashActivity, leaves the current one alone.
                if (currentActivity == a) {
                    detachOverlay();
                    currentActivity = null;
                }
            }

            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {
                // Same cleanup as on pause, for a tracked activity that is still current when it
                // is destroyed.
                if (currentActivity == a) {
                    detachOverlay();
                    currentActivity = null;
                }
            }
        });
    }

    // ── Attache / détache la fenêtre flottante ────────────────────────────────

    private void detachOverlay() {
        // removeViewImmediate is tried first. If it throws, removeView is attempted, and any
        // failure there is ignored so the state reset below always runs.
        if (overlayAttached && wm != null && rootView != null) {
            try {
                wm.removeViewImmediate(rootView);
            } catch (Exception e) {
                try { wm.removeView(rootView); } catch (Exception ignored) {}
            }
        }
        // The fields are reset unconditionally, so after a detach refreshDisplay does nothing and
        // the next attach rebuilds everything.
        overlayAttached = false;
        rootView  = null;
        logTv     = null;
        scrollView = null;
        wm        = null;
    }

    /**
     * Builds the whole panel from scratch on each attach. The checks run in order: enabled, not
     * already attached, window manager and activity present, activity still alive, and not
     * SplashActivity.
     */
    private void attachOverlay() {
        // Ne pas attacher si l'overlay est désactivé
        if (!isEnabled(currentActivity)) return;
        // Ne pas ré-attacher si déjà présent
        if (overlayAttached) return;
        // Ne pas attacher si les prérequis manquent
        if (wm == null || currentActivity == null) return;
        if (currentActivity.isFinishing() || currentActivity.isDestroyed()) return;
        // Ne jamais attacher à SplashActivity
        if ("SplashActivity".equals(currentActivity.getClass().getSimpleName())) return;

        // ── Construction de l'arbre de vues ───────────────────────────────────
        FrameLayout root = new FrameLayout(currentActivity);
        // Black background at alpha 210 of 255, further multiplied by the view alpha of 0.92.
        root.setBackgroundColor(Color.argb(OVERLAY_ALPHA, 0, 0, 0));
        root.setPadding(8, 4, 8, 4);
        root.setAlpha(0.92f);

        LinearLayout col = new LinearLayout(currentActivity);
        col.setOrientation(LinearLayout.VERTICAL);

        // Barre de titre (draggable)
        LinearLayout titleBar = new LinearLayout(currentActivity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(4, 2, 4, 2);

        TextView titleTv = new TextView(currentActivity);
        titleTv.setText("🐛 DEBUG LOG");
        titleTv.setTextColor(Color.YELLOW);
        titleTv.setTextSize(TEXT_SIZE_SP);
        // Width 0 with weight 1 lets the title take all the space left after the two buttons.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleTv.setLayoutParams(titleLp);

        // Bouton Copier
        TextView copyBtn = new TextView(currentActivity);
        copyBtn.setText(" 📋 ");
        copyBtn.setTextColor(Color.CYAN);
        copyBtn.setTextSize(11f);
        copyBtn.setOnClickListener(v -> copyLogsToClipboard(v.getContext()));

        // Bouton Fermer (rouge ✕) — désactive et détache l'overlay
        TextView closeBtn = new TextView(currentActivity);
        closeBtn.setText(" ✕ ");
        closeBtn.setTextColor(Color.parseColor("#FF4444"));
        closeBtn.setTextSize(12f);
        closeBtn.setOnClickListener(v -> {
            // Disabling also persists the choice and posts a detach, so the panel stays hidden on
            // later activities until it is enabled again.
            setEnabled(v.getContext(), false);
            Toast.makeText(v.getContext(),
                    "Overlay Debug désactivé. Réactivable dans Admin.",
                    Toast.LENGTH_SHORT).show();
        });

        titleBar.addView(titleTv);
        titleBar.addView(copyBtn);
        titleBar.addView(closeBtn);

        // ScrollView
        scrollView = new ScrollView(currentActivity);
        scrollView.setFillViewport(false);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(currentActivity, 160));
        scrollView.setLayoutParams(svLp);

        // TextView de log
        logTv = new TextView(currentActivity);
        logTv.setTextColor(Color.WHITE);
        logTv.setTextSize(TEXT_SIZE_SP);
        logTv.setTypeface(Typeface.MONOSPACE);
        logTv.setPadding(4, 2, 4, 2);
        logTv.setLinksClickable(false);
        scrollView.addView(logTv);

        col.addView(titleBar);
        col.addView(scrollView);
        root.addView(col);

        // ── Paramètres WindowManager ──────────────────────────────────────────
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Anchored bottom-left, so wlp.y is measured upward from the bottom edge.
        // FLAG_NOT_FOCUSABLE keeps keyboard focus with the activity underneath.
        wlp.gravity = Gravity.BOTTOM | Gravity.START;
        wlp.x = 0;
        wlp.y = 0;

        // Drag du titre pour repositionner la fenêtre
        titleBar.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragStartX = event.getRawX();
                    dragStartY = event.getRawY();
                    viewStartX = wlp.x;
                    viewStartY = wlp.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    wlp.x = (int)(viewStartX + (event.getRawX() - dragStartX));
                    // Y is subtracted because gravity is BOTTOM. Dragging down by 50 px raises
                    // rawY by 50 and lowers wlp.y by 50, which moves the window down.
                    wlp.y = (int)(viewStartY - (event.getRawY() - dragStartY));
                    if (wm != null && overlayAttached) {
                        try { wm.updateViewLayout(rootView, wlp); } catch (Exception ignored) {}
                    }
                    return true;
            }
            // Other touch actions are not consumed.
            return false;
        });

        // rootView is set before addView so detach can clear it even if the add fails;
        // overlayAttached becomes true only on success.
        rootView = root;
        try {
            wm.addView(rootView, wlp);
            overlayAttached = true;
        } catch (Exception e) {
            overlayAttached = false;
        }

        // Fills the new panel with the history gathered while it was detached.
        refreshDisplay();
    }

    // ── Ajout d'une ligne de log ──────────────────────────────────────────────

    private synchronized void addLine(String level, String tag, String msg, int color) {
        String prefix = "[" + sdf.format(new Date()) + "] " + level + "/" + tag + ": ";
        // Message bodies longer than 500 characters are cut to 500 plus an ellipsis; the timestamp
        // and level prefix are added on top of that.
        String text = prefix + (msg.length() > 500 ? msg.substring(0, 500) + "…" : msg);

        SpannableStringBuilder ssb = new SpannableStringBuilder(text + "\n");
        // The colour span covers the whole line, including its newline, so each line keeps its
        // level colour when the lines are concatenated.
        ssb.setSpan(new ForegroundColorSpan(color), 0, ssb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lines.addLast(ssb);

        while (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }

        // The redraw is posted because addLine may run off the main thread; with no panel
        // attached, the redraw returns at once.
        mainHandler.post(this::refreshDisplay);
    }

    /** Reconstruit le contenu de logTv depuis la deque de lignes. Main thread. */
    private synchronized void refreshDisplay() {
        TextView tv  = logTv;
        ScrollView sv = scrollView;
        if (tv == null || sv == null) return;

        // Every redraw rebuilds the full text from all stored lines, up to 200, rather than
        // appending the new one.
        SpannableStringBuilder all = new SpannableStringBuilder();
        for (CharSequence line : lines) {
            all.append(line);
        }
        tv.setText(all);
        // Auto-scroll vers le bas
        sv.post(() -> {
            try {
                if (sv == scrollView) sv.fullScroll(ScrollView.FOCUS_DOWN);
            } catch (Exception ignored) {}
        });
    }

    // ── Copie les logs dans le presse-papiers ────────────────────────────────

    private synchronized void copyLogsToClipboard(Context ctx) {
        // toString drops the colour spans, so the clipboard receives plain text.
        StringBuilder sb = new StringBuilder();
        for (CharSequence line : lines) {
            sb.append(line.toString());
        }
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Aura debug logs", sb.toString()));
        }
        // The toast is posted through the main handler so it is shown on the main thread whichever
        // thread calls this method.
        mainHandler.post(() ->
            Toast.makeText(ctx, "Logs copiés !", Toast.LENGTH_SHORT).show()
        );
    }

    // ── Utilitaires ───────────────────────────────────────────────────────────

    private static int dp(Context ctx, int dp) {
        // Converts dp to pixels by screen density, truncating the result: 160 dp at density 2.75
        // gives 440 px.
        return (int)(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
