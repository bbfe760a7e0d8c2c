/*
 * Lets the user load a photo from the gallery, the camera or a file path passed in the intent,
 * edit it, and return the edited JPEG's path to the caller. A loaded image is kept twice: a copy
 * capped at 1600 px for export and one capped at 720 px for the on-screen preview. Manual
 * adjustments and the colour filter are shown instantly through a ColorMatrix on the ImageView,
 * while heavier effects (masks, morphs, visual effects, frames) are rendered with AuraFx on one
 * background thread. Cropping goes out to uCrop and the result comes back through loadUri, which
 * resets both copies. Publishing re-renders the 1600 px copy with every setting, overlays the
 * drawing, writes it to the cache and finishes.
 */
package com.privelor.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.privelor.R;
import com.privelor.media.AuraFx;
import com.privelor.media.DrawView;
import com.privelor.media.GpuFilter;
import com.privelor.media.ImageAdjustments;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <b>Post / Story Studio — suite d'édition unifiée.</b>
 *
 * <p>Onglets accessibles depuis la même activité :</p>
 * <ul>
 *   <li><b>Effets</b> – masques AR, déformations, effets visuels, cadres</li>
 *   <li><b>Réglages manuels</b> – luminosité, contraste, saturation,
 *       chaleur, netteté via {@link ImageAdjustments}</li>
 *   <li><b>Recadrage</b> – uCrop ; l'image recadrée est rechargée
 *       dans la barre d'aperçu en retour de résultat</li>
 *   <li><b>Dessin</b> – annotations fusionnées à l'export</li>
 *   <li><b>Couverture</b> – choix d'une image de la vidéo</li>
 * </ul>
 */
public class MediaStudioActivity extends AppCompatActivity {

    /**
     * Only the exact value "story" gives the "Story Studio" title; any other value or a missing
     * extra gives "Post Studio".
     */
    public static final String EXTRA_MODE       = "mode";     // "post" | "story"
    /**
     * Key under which publish() returns the absolute path of the exported JPEG, alongside
     * RESULT_OK.
     */
    public static final String EXTRA_RESULT     = "result_path";
    /**
     * Read once in onCreate; an empty or missing value is ignored, and a path to a missing file
     * shows a toast.
     */
    public static final String EXTRA_IMAGE_PATH = "image_path"; // chemin image pré-chargée

    // ── Vues ─────────────────────────────────────────────────────
    private ImageView   preview;
    /**
     * empty is the placeholder that loadUri hides once a bitmap decodes; progressRender is shown
     * while a background render or export runs.
     */
    private View        empty, progressRender;
    /**
     * Receives, for each effect group, a title TextView followed by that group's chips, all built
     * in code by addGroup.
     */
    private LinearLayout chipRow;

    // Panels
    private View panelFilter, panelAdjust, panelCrop, panelDraw, panelCover;
    private TextView tabFilter, tabAdjust, tabCrop, tabDraw, tabCover;
    private DrawView drawView;
    private SeekBar seekCoverFrame;
    private TextView tvCoverTime;
    private File videoFile;
    private Bitmap selectedCoverBitmap;
    /**
     * Maps the 0–100 cover seek bar to a time; with the default of 15000 ms, progress 50 gives
     * 7500 ms.
     */
    private long videoDurationMs = 15000L;
    private long coverTimeMs = 0L;

    // Réglages manuels
    private SeekBar seekBrightness, seekContrast, seekSaturation, seekWarmth, seekSharpness;
    private TextView tvBrightness, tvContrast, tvSaturation, tvWarmth, tvSharpness;

    // Recadrage
    // cropRatioX/Y = 0 → libre (pas d'aspect ratio imposé)
    private int cropRatioX = 0, cropRatioY = 0;
    /**
     * Button last highlighted by highlightCropBtn, kept so its highlight can be reverted when
     * another ratio is picked.
     */
    private MaterialButton activeCropBtn;

    // ── État ─────────────────────────────────────────────────────
    private Uri    sourceUri, cameraUri;
    /**
     * original (longest side at most 1600 px) feeds export and the crop fallback; previewSrc (at
     * most 720 px) feeds the preview and scheduleFullRender.
     */
    private Bitmap original, previewSrc;
    /**
     * Effect keys; "none" means the effect is off, and scheduleFullRender only starts a background
     * render when one of morph, wow, arMask or frameStyle differs from "none".
     */
    private String filter        = "none";
    private String morph         = "none";
    private String wow           = "none";
    private String arMask        = "none";
    private String frameStyle    = "none";
    /**
     * Live adjustment values, changed on the UI thread by the seek bars; publish copies them
     * before handing them to the background thread.
     */
    private final ImageAdjustments adjustments = new ImageAdjustments();

    /**
     * Having a single thread makes cover extraction, preview renders and the export run one at a
     * time, in the order they were submitted.
     */
    private final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();

    // ── Lanceurs ──────────────────────────────────────────────────

    private final ActivityResultLauncher<String> gallery =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::loadUri);

    /**
     * openCamera stores cameraUri before launching, so this callback knows where the photo was
     * written; ok is false if the user cancels.
     */
    private final ActivityResultLauncher<Uri> camera =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
                if (ok) loadUri(cameraUri);
            });

    /** Lanceur uCrop — résultat rechargé dans le preview */
    private final ActivityResultLauncher<Intent> cropLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
                // A cancelled crop or a missing output URI leaves the current image untouched.
                if (res.getResultCode() == RESULT_OK && res.getData() != null) {
                    Uri cropped = UCrop.getOutput(res.getData());
                    // Reloading replaces sourceUri, original and previewSrc, so later crops start
                    // from the cropped image.
                    if (cropped != null) loadUri(cropped);
                }
            });

    // ══════════════════════════════════════════════════════════════
    //  onCreate
    // ══════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle s) {
        // setContentView must come before any findViewById below, or every lookup returns null.
        super.onCreate(s);
        setContentView(R.layout.activity_media_studio);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        // Title depends on EXTRA_MODE: "story" gives the story title, anything else the post
        // title.
        tb.setTitle("story".equals(getIntent().getStringExtra(EXTRA_MODE))
                ? "Story Studio" : "Post Studio");

        preview        = findViewById(R.id.preview);
        empty          = findViewById(R.id.empty);
        progressRender = findViewById(R.id.progressRender);
        chipRow        = findViewById(R.id.chipRow);

        panelFilter = findViewById(R.id.panelFilter);
        panelAdjust = findViewById(R.id.panelAdjust);
        panelCrop   = findViewById(R.id.panelCrop);
        panelDraw   = findViewById(R.id.panelDraw);
        panelCover  = findViewById(R.id.panelCover);
        tabFilter   = findViewById(R.id.tabFilter);
        tabAdjust   = findViewById(R.id.tabAdjust);
        tabCrop     = findViewById(R.id.tabCrop);
        tabDraw     = findViewById(R.id.tabDraw);
        tabCover    = findViewById(R.id.tabCover);
        drawView    = findViewById(R.id.drawView);

        seekCoverFrame = findViewById(R.id.seekCoverFrame);
        tvCoverTime = findViewById(R.id.tvCoverTime);

        // Tab indexes 0–4 match the panel order tested in showTab.
        tabFilter.setOnClickListener(v -> showTab(0));
        tabAdjust.setOnClickListener(v -> showTab(1));
        tabCrop  .setOnClickListener(v -> showTab(2));
        // Draw and cover tabs are null-checked, so a layout without them still opens.
        if (tabDraw  != null) tabDraw.setOnClickListener(v -> showTab(3));
        if (tabCover != null) tabCover.setOnClickListener(v -> showTab(4));

        if (seekCoverFrame != null) {
            seekCoverFrame.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Avoids computing a time when the duration is zero or negative.
                    if (videoDurationMs > 0) {
                        // Example: progress 33 with 15000 ms gives 0.33 × 15000 = 4950 ms, shown
                        // as "5.0s" (formatted with the default locale, so the decimal separator
                        // may be a comma).
                        coverTimeMs = (long) ((progress / 100f) * videoDurationMs);
                        if (tvCoverTime != null) {
                            tvCoverTime.setText(String.format(Locale.getDefault(), "%.1fs", coverTimeMs / 1000f));
                        }
                        // Each progress change queues one extraction on bgExecutor; frames are
                        // applied in the order they finish.
                        extractCoverFrameAt(coverTimeMs);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        findViewById(R.id.btnGallery).setOnClickListener(v -> gallery.launch("image/*"));
        findViewById(R.id.btnCam)    .setOnClickListener(v -> openCamera());
        findViewById(R.id.btnPublish).setOnClickListener(v -> publish());

        // Seek bars, crop buttons and drawing controls must be wired before showTab, which reads
        // the panels and drawView.
        wireSeekBars();
        wireCropButtons();
        wireDrawControls();
        buildChips();
        // Starts on the effects tab, index 0.
        showTab(0);

        // Charger l'image passée via intent extra
        String passedPath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (passedPath != null && !passedPath.isEmpty()) {
            File f = new File(passedPath);
            if (f.exists()) loadUri(Uri.fromFile(f));
            else Toast.makeText(this, "Image introuvable", Toast.LENGTH_SHORT).show();
        }
    }

    // ── Gestion des onglets ───────────────────────────────────────

    private void showTab(int idx) {
        // Exactly one panel is visible for idx 0–4; any other idx hides them all.
        if (panelFilter != null) panelFilter.setVisibility(idx == 0 ? View.VISIBLE : View.GONE);
        if (panelAdjust != null) panelAdjust.setVisibility(idx == 1 ? View.VISIBLE : View.GONE);
        if (panelCrop   != null) panelCrop  .setVisibility(idx == 2 ? View.VISIBLE : View.GONE);
        if (panelDraw   != null) panelDraw  .setVisibility(idx == 3 ? View.VISIBLE : View.GONE);
        if (panelCover  != null) panelCover .setVisibility(idx == 4 ? View.VISIBLE : View.GONE);
        
        if (drawView != null) {
            // The drawing overlay stays visible on other tabs once it holds strokes, so
            // annotations remain over the preview; it is hidden only when empty and not on the
            // draw tab.
            drawView.setVisibility(idx == 3 || !drawView.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Active tab text colour, idle tab text colour and active tab background colour; idle tabs
        // get a 0 (transparent) background.
        int activeC = 0xFFFFFFFF, idleC = 0x88FFFFFF, bgC = 0x1AE040FB;
        if (tabFilter != null) { tabFilter.setTextColor(idx==0 ? activeC : idleC); tabFilter.setBackgroundColor(idx==0 ? bgC : 0); }
        if (tabAdjust != null) { tabAdjust.setTextColor(idx==1 ? activeC : idleC); tabAdjust.setBackgroundColor(idx==1 ? bgC : 0); }
        if (tabCrop   != null) { tabCrop  .setTextColor(idx==2 ? activeC : idleC); tabCrop.setBackgroundColor  (idx==2 ? bgC : 0); }
        if (tabDraw   != null) { tabDraw  .setTextColor(idx==3 ? activeC : idleC); tabDraw.setBackgroundColor  (idx==3 ? bgC : 0); }
        if (tabCover  != null) { tabCover .setTextColor(idx==4 ? activeC : idleC); tabCover.setBackgroundColor (idx==4 ? bgC : 0); }
    }

    private void extractCoverFrameAt(long timeMs) {
        // Without a video file there is nothing to extract, and the preview keeps its current
        // image.
        if (videoFile == null || !videoFile.exists()) return;
        bgExecutor.execute(() -> {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(videoFile.getAbsolutePath());
                // getFrameAtTime takes microseconds, hence the ×1000; OPTION_CLOSEST_SYNC returns
                // the nearest sync frame, which may differ from the exact time asked for.
                Bitmap frame = mmr.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // Released before returning to the UI thread, so the retriever is not kept past
                // this call.
                mmr.release();
                if (frame != null) {
                    runOnUiThread(() -> {
                        // The chosen frame replaces the preview image directly, with no adjustment
                        // or effect rendering.
                        selectedCoverBitmap = frame;
                        if (preview != null) preview.setImageBitmap(frame);
                    });
                }
            } catch (Exception ignore) {}
        });
    }

    // ── Dessin / Annotations ──────────────────────────────────────

    private View selectedDrawColorView;

    private void wireDrawControls() {
        // Drawing controls need both the panel and the drawing view; if either is missing none are
        // wired.
        if (panelDraw == null || drawView == null) return;

        LinearLayout row = findViewById(R.id.drawPaletteRow);
        if (row != null) {
            // Clears any children already in the row before adding one swatch per DrawView.PALETTE
            // colour.
            row.removeAllViews();
            for (int col : DrawView.PALETTE) {
                View v = new View(this);
                // 36 dp converted to pixels; for example, at density 2.0 this gives 72 px. The
                // margins on the next line are raw pixels.
                int sizePx = Math.round(36 * getResources().getDisplayMetrics().density);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
                lp.setMargins(12, 0, 12, 0);
                v.setLayoutParams(lp);
                
                // Each swatch owns its own GradientDrawable, so changing one stroke does not
                // affect the others.
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(col);
                gd.setStroke(4, 0x44FFFFFF);
                v.setBackground(gd);
                
                v.setOnClickListener(x -> {
                    drawView.setColor(col);
                    // Picking a colour always leaves eraser mode, so the next stroke draws in that
                    // colour.
                    drawView.setEraser(false);
                    
                    if (selectedDrawColorView != null) {
                        // The cast holds because every swatch's background was set to a
                        // GradientDrawable above.
                        GradientDrawable oldGd = (GradientDrawable) selectedDrawColorView.getBackground();
                        oldGd.setStroke(4, 0x44FFFFFF);
                    }
                    // The selected swatch gets the thicker, opaque stroke; the previous selection
                    // goes back to the thin translucent one.
                    gd.setStroke(6, 0xFFFFFFFF); // White thick stroke
                    selectedDrawColorView = v;
                });
                row.addView(v);
            }
        }

        View btnEras = findViewById(R.id.btnDrawEraser);
        if (btnEras != null) {
            btnEras.setOnClickListener(v -> {
                // Eraser stays on until a colour swatch is tapped; tapping this button again does
                // not switch it off.
                drawView.setEraser(true);
                Toast.makeText(this, "Gomme activée", Toast.LENGTH_SHORT).show();
            });
        }

        View btnUndo = findViewById(R.id.btnDrawUndo);
        if (btnUndo != null) btnUndo.setOnClickListener(v -> drawView.undo());

        View btnRedo = findViewById(R.id.btnDrawRedo);
        if (btnRedo != null) btnRedo.setOnClickListener(v -> drawView.redo());

        View btnClear = findViewById(R.id.btnDrawClear);
        if (btnClear != null) btnClear.setOnClickListener(v -> drawView.clear());
    }


    // ── Réglages manuels ──────────────────────────────────────────

    private void wireSeekBars() {
        seekBrightness = findViewById(R.id.seekBrightness);
        seekContrast   = findViewById(R.id.seekContrast);
        seekSaturation = findViewById(R.id.seekSaturation);
        seekWarmth     = findViewById(R.id.seekWarmth);
        seekSharpness  = findViewById(R.id.seekSharpness);

        tvBrightness = findViewById(R.id.tvBrightness);
        tvContrast   = findViewById(R.id.tvContrast);
        tvSaturation = findViewById(R.id.tvSaturation);
        tvWarmth     = findViewById(R.id.tvWarmth);
        tvSharpness  = findViewById(R.id.tvSharpness);

        SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                // Ignores programmatic changes, so the setProgress calls in the reset handler do
                // not fire this code; reset updates the labels and preview itself.
                if (!u) return;
                // Labels show the offset from the centre 50: progress 72 gives "+22", 30 gives
                // "-20", 50 gives "0". The raw progress is what is stored in adjustments.
                int delta = p - 50;
                if (sb == seekBrightness) { adjustments.brightness = p; tvBrightness.setText((delta>0?"+":"")+delta); }
                else if (sb == seekContrast)   { adjustments.contrast   = p; tvContrast  .setText((delta>0?"+":"")+delta); }
                else if (sb == seekSaturation) { adjustments.saturation = p; tvSaturation.setText((delta>0?"+":"")+delta); }
                else if (sb == seekWarmth)     { adjustments.warmth     = p; tvWarmth    .setText((delta>0?"+":"")+delta); }
                else if (sb == seekSharpness)  { adjustments.sharpness  = p; tvSharpness .setText((delta>0?"+":"")+delta); }
                // Each user move re-composes the colour matrix only; no bitmap is re-rendered.
                applyAdjustmentsToPreview();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch (SeekBar sb) {}
        };

        seekBrightness.setOnSeekBarChangeListener(l);
        seekContrast  .setOnSeekBarChangeListener(l);
        seekSaturation.setOnSeekBarChangeListener(l);
        seekWarmth    .setOnSeekBarChangeListener(l);
        seekSharpness .setOnSeekBarChangeListener(l);

        MaterialButton btnReset = findViewById(R.id.btnResetAdjust);
        if (btnReset != null) btnReset.setOnClickListener(v -> {
            // Bars go back to 50 and labels to "0", matching a delta of zero; the preview is
            // refreshed explicitly because the listener ignores these programmatic changes.
            adjustments.reset();
            seekBrightness.setProgress(50); seekContrast.setProgress(50);
            seekSaturation.setProgress(50); seekWarmth  .setProgress(50);
            seekSharpness .setProgress(50);
            tvBrightness.setText("0"); tvContrast.setText("0");
            tvSaturation.setText("0"); tvWarmth  .setText("0");
            tvSharpness .setText("0");
            applyAdjustmentsToPreview();
        });
    }

    /**
     * Aperçu instantané : applique filter GPU + ajustements manuels via un seul
     * ColorMatrixColorFilter — pas de re-décode, pas de copie de bitmap.
     */
    private void applyAdjustmentsToPreview() {
        // With nothing loaded there is nothing to tint.
        if (preview == null || original == null) return;
        // Composer GPU + ajustements manuels en une seule ColorMatrix
        ColorMatrix combined = new ColorMatrix();
        // ColorMatrix starts as identity; postConcat applies the filter matrix first and then the
        // manual adjustments on its output.
        ColorMatrix fxM = GpuFilter.buildMatrix(filter);
        if (fxM != null) combined.postConcat(fxM);
        if (!adjustments.isNeutral()) combined.postConcat(adjustments.buildMatrix());
        // When both are absent the filter is removed, not set to identity, so the ImageView draws
        // the bitmap unchanged.
        if (fxM == null && adjustments.isNeutral()) {
            preview.clearColorFilter();
        } else {
            preview.setColorFilter(new ColorMatrixColorFilter(combined));
        }
    }

    // ── Recadrage ─────────────────────────────────────────────────

    private void wireCropButtons() {
        // Any of these buttons may be missing from the layout; each listener is attached only when
        // its button exists.
        MaterialButton btnFree  = findViewById(R.id.btnCropFree);
        MaterialButton btn1x1   = findViewById(R.id.btnCrop1x1);
        MaterialButton btn4x5   = findViewById(R.id.btnCrop4x5);
        MaterialButton btn16x9  = findViewById(R.id.btnCrop16x9);
        MaterialButton btn9x16  = findViewById(R.id.btnCrop9x16);
        MaterialButton btnLaunch = findViewById(R.id.btnLaunchCrop);

        if (btnFree != null) btnFree.setOnClickListener(v -> {
            // 0:0 means free cropping; launchCrop then applies only a maximum size.
            cropRatioX = 0; cropRatioY = 0;
            highlightCropBtn(btnFree);
        });
        if (btn1x1  != null) btn1x1 .setOnClickListener(v -> {
            cropRatioX = 1;  cropRatioY = 1;  highlightCropBtn(btn1x1);
        });
        if (btn4x5  != null) btn4x5 .setOnClickListener(v -> {
            cropRatioX = 4;  cropRatioY = 5;  highlightCropBtn(btn4x5);
        });
        if (btn16x9 != null) btn16x9.setOnClickListener(v -> {
            cropRatioX = 16; cropRatioY = 9;  highlightCropBtn(btn16x9);
        });
        if (btn9x16 != null) btn9x16.setOnClickListener(v -> {
            cropRatioX = 9;  cropRatioY = 16; highlightCropBtn(btn9x16);
        });

        if (btnLaunch != null) btnLaunch.setOnClickListener(v -> {
            // Needs either a loaded URI or a bitmap; launchCrop can rebuild a URI from the bitmap.
            if (sourceUri == null && original == null) {
                Toast.makeText(this, "Sélectionne d'abord une image", Toast.LENGTH_SHORT).show();
                return;
            }
            launchCrop();
        });
    }

    /**
     * Keeps exactly one highlighted ratio button: the previous one is set back to the idle stroke
     * and text colours, then btn gets the accent colours.
     */
    private void highlightCropBtn(MaterialButton btn) {
        if (activeCropBtn != null) {
            activeCropBtn.setStrokeColor(ColorStateList.valueOf(0x44FFFFFF));
            activeCropBtn.setTextColor(0xAAFFFFFF);
        }
        btn.setStrokeColor(ColorStateList.valueOf(0xFFE040FB));
        btn.setTextColor(0xFFE040FB);
        activeCropBtn = btn;
    }

    /**
     * Builds and starts a uCrop session on the current image; on success cropLauncher reloads the
     * output. Any exception, including file writes, becomes a toast and nothing is launched.
     */
    private void launchCrop() {
        try {
            // Source d'entrée : Uri du fichier image ou cache depuis bitmap
            Uri srcUri = sourceUri;
            // Fallback when only a bitmap exists: it is saved as a JPEG at quality 95 in the cache
            // and shared through the FileProvider authority "<package>.files".
            if (srcUri == null && original != null) {
                // Écrire le bitmap original dans un fichier temp pour uCrop
                File tmpIn = new File(getCacheDir(), "ucrop_in_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(tmpIn);
                original.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                srcUri = FileProvider.getUriForFile(this, getPackageName() + ".files", tmpIn);
            }
            if (srcUri == null) {
                Toast.makeText(this, "Image non disponible", Toast.LENGTH_SHORT).show();
                return;
            }

            // A timestamp in the name gives each crop its own output file, so an earlier result is
            // not overwritten while it may still be in use.
            File destFile = new File(getCacheDir(),
                    "ucrop_out_" + System.currentTimeMillis() + ".jpg");
            Uri destUri = Uri.fromFile(destFile);

            UCrop.Options opts = new UCrop.Options();
            opts.setToolbarColor (0xFF111111);
            opts.setStatusBarColor(0xFF000000);
            opts.setToolbarWidgetColor(0xFFFFFFFF);
            opts.setToolbarTitle("Recadrer");
            // Couleur d'accent
            opts.setActiveControlsWidgetColor(0xFFE040FB);
            // Grille et cadre de recadrage visibles
            opts.setShowCropGrid(true);
            opts.setShowCropFrame(true);

            UCrop ucrop = UCrop.of(srcUri, destUri).withOptions(opts);

            // Both ratio parts must be positive to lock the aspect ratio, for example 4:5 or 9:16.
            if (cropRatioX > 0 && cropRatioY > 0) {
                ucrop = ucrop.withAspectRatio(cropRatioX, cropRatioY);
            } else {
                // Recadrage libre — laisser l'utilisateur choisir
                ucrop = ucrop.withMaxResultSize(1600, 1600);
            }

            cropLauncher.launch(ucrop.getIntent(this));

        } catch (Exception e) {
            Toast.makeText(this, "Erreur recadrage : " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ── Filtres (onglet 0) ────────────────────────────────────────

    private interface Pick { void on(String key); }

    /**
     * Builds the four effect groups. Each pair is {key, label}: the key goes to the matching field
     * and triggers scheduleFullRender, while the label is what the chip shows.
     */
    private void buildChips() {
        addGroup("Masque AR (Visage)",
                new String[][] {
                        {"none",        "Off"},
                        {"sunglasses",  "Lunettes"},
                        {"hero",        "Hero"},
                        {"crown",       "Couronne"},
                        {"party",       "Fête"},
                        {"halo",        "Halo"},
                        {"blush",       "Blush"},
                        {"heart_eyes",  "Cœurs"},
                        {"lashes",      "Cils"},
                        {"lipstick",    "Rouge à Lèvres"},
                        {"clown_nose",  "Nez Clown"},
                        {"mustache",    "Moustache"},
                        {"tears",       "Larmes"},
                        {"glow",        "Glow"},
                        {"neon",        "Néon Contour"},
                        {"pixel",       "Flou Pixel"},
                },
                v -> { arMask = v; scheduleFullRender(); });

        addGroup("Déformations AR (Morphs)",
                new String[][] {
                        {"none",    "Droit"},
                        {"bulge",   "Bulge"},
                        {"squeeze", "Squeeze"},
                        {"swirl",   "Swirl"},
                        {"stretch", "Stretch"},
                        {"fisheye", "Fisheye"},
                        {"ripple",  "Vague"},
                        {"twist",   "Twist"},
                        {"melt",    "Melt"},
                        {"zoom",    "Zoom"},
                        {"mirror",  "Miroir"},
                        {"kaleido", "Caleidoscope"},
                },
                v -> { morph = v; scheduleFullRender(); });

        addGroup("Effets Visuels VFX",
                new String[][] {
                        {"none",      "Off"},
                        {"glitch",    "Glitch"},
                        {"vhs",       "VHS Rétro"},
                        {"scanlines", "CRT TV"},
                        {"chroma",    "Chroma"},
                        {"crystal",   "Crystal"},
                        {"ghost",     "Ghost"},
                        {"kaleido",   "Caleidoscope"},
                },
                v -> { wow = v; scheduleFullRender(); });

        addGroup("Cadre",
                new String[][] {
                        {"none",     "Off"},
                        {"polaroid", "Polaroid"},
                        {"film",     "Pellicule Film"},
                        {"rounded",  "Arrondi"},
                        {"circle",   "Cercle"},
                        {"heart",    "Cœur"},
                        {"star",     "Étoile"},
                        {"hex",      "Hexagone"},
                },
                v -> { frameStyle = v; scheduleFullRender(); });
    }

    /**
     * Adds a title line and then one checkable chip per item to chipRow. A chip starts checked
     * when its key is "none" or its label is "Original", "Droit" or "Off"; clicking it passes the
     * key to pick.
     */
    private void addGroup(String title, String[][] items, Pick pick) {
        TextView t = new TextView(this);
        t.setText("  " + title + "  ");
        t.setTextColor(0x88FFFFFF);
        t.setTextSize(12f);
        t.setPadding(8, 16, 8, 0);
        chipRow.addView(t);

        List<Chip> group = new ArrayList<>();
        for (String[] it : items) {
            Chip c = new Chip(this);
            c.setText(it[1]);
            c.setCheckable(true);
            // In the groups built here every "none" entry has the label "Off" or "Droit", so it is
            // exactly the "none" chips that start checked.
            boolean checked = "none".equals(it[0]) || "Original".equals(it[1]) || "Droit".equals(it[1]) || "Off".equals(it[1]);
            c.setChecked(checked);
            c.setOnClickListener(v -> {
                for (Chip o : group) o.setChecked(o == c);
                pick.on(it[0]);
            });
            group.add(c);
            chipRow.addView(c);
        }
    }

    // ── IO ────────────────────────────────────────────────────────

    private void openCamera() {
        // getExternalFilesDir can return null when that storage is unavailable; the cache dir is
        // then used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = getCacheDir();
        File f = new File(dir, "aura_cap_" + System.currentTimeMillis() + ".jpg");
        // The file is only named here; the camera app writes to it through this content URI, and
        // the TakePicture callback reloads it.
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
        camera.launch(cameraUri);
    }

    private void loadUri(Uri uri) {
        // A cancelled gallery pick delivers null, which leaves the current image in place.
        if (uri == null) return;
        // sourceUri is set only after a successful decode, so it always matches the shown image.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bm = BitmapFactory.decodeStream(in);
            // Undecodable data leaves the previous bitmaps and preview in place and shows a toast;
            // any exception while opening or decoding is handled the same way.
            if (bm == null) {
                Toast.makeText(this, "Image illisible", Toast.LENGTH_SHORT).show();
                return;
            }
            sourceUri = uri; // garder la référence pour uCrop
            // Both copies come from the same decoded bitmap; if it is already 720 px or smaller,
            // scale returns it unchanged and original and previewSrc are the same object.
            original   = scale(bm, 1600);
            previewSrc = scale(bm, 720);
            empty.setVisibility(View.GONE);
            preview.setImageBitmap(previewSrc);
            // Shows the colour filter at once; scheduleFullRender then renders in the background
            // if a heavy effect is active.
            applyAdjustmentsToPreview();
            scheduleFullRender();
        } catch (Exception ignored) {
            Toast.makeText(this, "Image illisible", Toast.LENGTH_SHORT).show();
        }
    }

    // ── Rendu complet avec effets ─────────────────────────────────

    /**
     * Applique la pipeline d'effets complète (morph + wow + masque AR + cadre)
     * sur la copie preview (720px). Appelé uniquement quand un effet lourd
     * est actif. Les ajustements manuels sont toujours composés via ColorMatrix.
     */
    private void scheduleFullRender() {
        // Nothing to render until an image has been loaded.
        if (previewSrc == null) return;
        applyAdjustmentsToPreview();
        boolean hasHeavy = !"none".equals(morph) || !"none".equals(wow)
                || !"none".equals(arMask) || !"none".equals(frameStyle);
        // Without heavy effects, the plain preview copy with the ColorMatrix applied just above is
        // the whole preview.
        if (!hasHeavy) {
            if (preview != null) preview.setImageBitmap(previewSrc);
            return;
        }
        if (progressRender != null) progressRender.setVisibility(View.VISIBLE);
        final Bitmap src = previewSrc;
        // Captures the current bitmap and keys in finals, so a chip tapped while this render runs
        // does not change the inputs of this render.
        final String fl = filter, fm = morph, fw = wow, fa = arMask, ff = frameStyle;
        bgExecutor.execute(() -> {
            // The filter key goes into AuraFx too, so the returned bitmap already has the filter
            // colours.
            Bitmap fx = AuraFx.apply(src, fl, fm, fw, fa, ff);
            runOnUiThread(() -> {
                if (progressRender != null) progressRender.setVisibility(View.GONE);
                if (preview != null && fx != null) {
                    // Clearing first keeps the filter from being applied a second time on top of
                    // the rendered colours.
                    preview.clearColorFilter(); // le rendu Java inclut déjà la couleur
                    preview.setImageBitmap(fx);
                    // Only the manual adjustments are layered back on top as a ColorMatrix, never
                    // the filter matrix.
                    if (!adjustments.isNeutral())
                        preview.setColorFilter(new ColorMatrixColorFilter(adjustments.buildMatrix()));
                }
            });
        });
    }

    // ── Publish ───────────────────────────────────────────────────

    private void publish() {
        // Export needs the 1600 px copy; without it the user is asked to pick or take an image.
        if (original == null) {
            Toast.makeText(this, "Prends une photo ou choisis une image", Toast.LENGTH_SHORT).show();
            return;
        }
        if (progressRender != null) progressRender.setVisibility(View.VISIBLE);
        final Bitmap src = original;
        final String fl = filter, fm = morph, fw = wow, fa = arMask, ff = frameStyle;
        // Copier les ajustements pour le thread background
        final ImageAdjustments adj = new ImageAdjustments();
        adj.brightness = adjustments.brightness; adj.contrast   = adjustments.contrast;
        adj.saturation = adjustments.saturation; adj.warmth     = adjustments.warmth;
        adj.sharpness  = adjustments.sharpness;
        // Le dessin est capturé ici, sur le thread UI, avant le passage en arrière-plan
        final Bitmap drawBmp;
        if (drawView != null && !drawView.isEmpty()) {
            drawBmp = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(drawBmp);
            drawView.draw(c);
        } else {
            drawBmp = null;
        }

        bgExecutor.execute(() -> {
            try {
                // Export renders the larger original with every effect key, then applies the
                // adjustments to the pixels, instead of using a view colour filter as the preview
                // does.
                Bitmap out = AuraFx.apply(src, fl, fm, fw, fa, ff);
                if (!adj.isNeutral()) out = adj.applyToBitmap(out);

                // Fusionner le dessin (Doodle)
                if (drawBmp != null) {
                    // The drawing, captured at the view's own size, is stretched to exactly
                    // out's width and height, so strokes cover the whole image even when the
                    // aspect ratios differ.
                    
                    Bitmap scaledDraw = Bitmap.createScaledBitmap(drawBmp, out.getWidth(), out.getHeight(), true);
                    Canvas outC = new Canvas(out);
                    // Drawing onto a Canvas over out assumes out is mutable; if it is not, the
                    // exception goes to the export-failure toast.
                    outC.drawBitmap(scaledDraw, 0, 0, null);
                    
                    drawBmp.recycle();
                    // createScaledBitmap can return its source when the sizes already match; the
                    // check avoids recycling the same bitmap twice.
                    if (scaledDraw != drawBmp) scaledDraw.recycle();
                }

                // A timestamped cache file, so each export gets its own path; JPEG quality is 90
                // here, against 95 for the crop input.
                File out2 = new File(getCacheDir(), "aura_out_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(out2);
                out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
                runOnUiThread(() -> {
                    if (progressRender != null) progressRender.setVisibility(View.GONE);
                    Intent data = new Intent();
                    data.putExtra(EXTRA_RESULT, out2.getAbsolutePath());
                    // The caller receives RESULT_OK with the absolute file path under
                    // EXTRA_RESULT, and the activity closes.
                    setResult(RESULT_OK, data);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (progressRender != null) progressRender.setVisibility(View.GONE);
                    // On any failure the activity stays open with its current edits, so the user
                    // can try again.
                    Toast.makeText(this, "Export impossible", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Shrinks src so its longer side equals max, keeping the aspect ratio; a bitmap already within
     * max is returned as is, not copied.
     */
    private static Bitmap scale(Bitmap src, int max) {
        int w = src.getWidth(), h = src.getHeight();
        if (Math.max(w, h) <= max) return src;
        // Example: 4000×3000 with max 1600 gives s = 0.4 and 1600×1200; with max 720, s = 0.18 and
        // 720×540.
        float s = (float) max / Math.max(w, h);
        return Bitmap.createScaledBitmap(src, Math.round(w * s), Math.round(h * s), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bgExecutor.shutdown();
    }
}
