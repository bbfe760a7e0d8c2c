/*
 * Shows reels in a vertical pager, loads them from the reels API and plays only the current page
 * through ReelAdapter. It loads the next page when the user nears the end of the list. Lifecycle
 * callbacks pause or release the adapter's players, and onStart binds new ones. New content comes
 * either from the camera (snapLauncher, then MediaPreviewActivity through previewLauncher) or
 * from the gallery (pickReelLauncher, which
 * copies the video to cache and then previews it). Duet state is set by startDuet in the
 * pendingDuet* fields and read by the launchers. Every successful publish ends in
 * refreshAfterPublish, which reloads the list.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.privelor.BuildConfig;
import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.debug.DebugOverlay;
import com.privelor.media.MediaPublisher;
import com.privelor.model.Reel;
import com.privelor.model.Responses;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Onglet REELS — pager vertical. */
public class ReelsFragment extends Fragment {

    private ViewPager2 pager;
    private View llEmpty;
    private ReelAdapter adapter;
    private final List<Reel> reels = new ArrayList<>();
    /**
     * Id of the reel being remixed, set by startDuet. pickReelLauncher and uploadReel read it and
     * reset it to 0. A value of 0 means a plain reel, not a duet.
     */
    private long pendingDuetOf;
    /**
     * Kept together with the author below as fallbacks for when the camera result does not return
     * the duet video URL or author.
     */
    private String pendingDuetVideoUrl;
    private String pendingDuetAuthor;
    /**
     * Shared callback for every publish path. Success reloads the list, and the mode string is
     * ignored. Failure toasts only while the fragment still has a context, because the callback
     * can arrive after it is detached.
     */
    private final MediaPublisher.Listener refreshAfterPublish = new MediaPublisher.Listener() {
        @Override public void onPublished(String mode) { refresh(); }
        @Override public void onFailed(String error) {
            if (getContext() != null) Toast.makeText(getContext(), "Échec publication: " + error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Registered at field initialisation because registerForActivityResult must be called before
     * the fragment is created. Only RESULT_OK counts as a publish; a cancelled preview changes
     * nothing.
     */
    private final ActivityResultLauncher<Intent> previewLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == android.app.Activity.RESULT_OK) refreshAfterPublish.onPublished("preview");
            });

    /**
     * The camera returns one of two results. Either it has already published, signalled by the
     * published_mode extra, and the list is refreshed. Or it returns a recorded file path plus
     * edit settings, which are forwarded to the preview screen.
     */
    private final ActivityResultLauncher<Intent> snapLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() != android.app.Activity.RESULT_OK || r.getData() == null) return;
                if (r.getData().hasExtra("published_mode")) {
                    refreshAfterPublish.onPublished(r.getData().getStringExtra("published_mode"));
                    return;
                }
                String path = r.getData().getStringExtra("result_path");
                String effect = r.getData().getStringExtra("effect");
                float speed = r.getData().getFloatExtra("speed", 1f);
                String audioTitle = r.getData().getStringExtra("audio_title");
                String audioUrl = r.getData().getStringExtra("audio_url");
                // A missing duet_of_id reads as 0, so the preview mode becomes "reel". Any
                // positive id makes it "duet".
                long duetOfId = r.getData().getLongExtra("duet_of_id", 0);
                if (path != null) {
                    Intent i = new Intent(requireContext(), MediaPreviewActivity.class);
                    i.putExtra("media_path", path);
                    i.putExtra("mode", duetOfId > 0 ? "duet" : "reel");
                    // Missing extras fall back to neutral values: effect "none", and speed 1f from
                    // the getFloatExtra default above.
                    i.putExtra("effect", effect != null ? effect : "none");
                    i.putExtra("speed", speed);
                    i.putExtra("audio_title", audioTitle);
                    i.putExtra("audio_url", audioUrl);
                    if (duetOfId > 0) {
                        String duetUrl = r.getData().getStringExtra("duet_video_url");
                        // An empty or absent URL from the camera falls back to the value startDuet
                        // captured for the same remix.
                        if (duetUrl == null || duetUrl.isEmpty()) duetUrl = pendingDuetVideoUrl;
                        String duetAuth = r.getData().getStringExtra("duet_author");
                        if (duetAuth == null || duetAuth.isEmpty()) duetAuth = pendingDuetAuthor;
                        i.putExtra("duet_of_id", duetOfId);
                        i.putExtra("duet_video_url", duetUrl);
                        i.putExtra("duet_author", duetAuth);
                        i.putExtra("duet_split_mode", r.getData().getStringExtra("duet_split_mode"));
                    }
                    previewLauncher.launch(i);
                }
            });

    /**
     * Gallery result: the picked video is copied to the cache, then opened in the preview with
     * default effect and speed. Duet extras are added when a duet was pending.
     */
    private final ActivityResultLauncher<Intent> pickReelLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == android.app.Activity.RESULT_OK && r.getData() != null
                        && r.getData().getData() != null) {
                    android.net.Uri uri = r.getData().getData();
                    // The pending duet values are snapshotted before pendingDuetOf is cleared, so
                    // a later ordinary pick is not treated as a duet.
                    long duetOfId = pendingDuetOf;
                    String duetUrl = pendingDuetVideoUrl;
                    String duetAuth = pendingDuetAuthor;
                    pendingDuetOf = 0;
                    try {
                        // The timestamp in the name gives each pick its own cache file, so a new
                        // pick does not overwrite a file that a running preview may still use.
                        java.io.File dst = new java.io.File(requireContext().getCacheDir(), "pick_" + System.currentTimeMillis() + ".mp4");
                        java.io.InputStream in = "file".equals(uri.getScheme()) && uri.getPath() != null
                                ? new java.io.FileInputStream(new java.io.File(uri.getPath()))
                                : requireContext().getContentResolver().openInputStream(uri);
                        if (in != null) {
                            try (in; java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
                                byte[] buf = new byte[8192];
                                int n;
                                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                            }
                            Intent i = new Intent(requireContext(), MediaPreviewActivity.class);
                            i.putExtra("media_path", dst.getAbsolutePath());
                            i.putExtra("mode", duetOfId > 0 ? "duet" : "reel");
                            i.putExtra("effect", "none");
                            i.putExtra("speed", 1f);
                            if (duetOfId > 0) {
                                i.putExtra("duet_of_id", duetOfId);
                                i.putExtra("duet_video_url", duetUrl);
                                i.putExtra("duet_author", duetAuth);
                            }
                            previewLauncher.launch(i);
                            // Returning here means the fallback below only runs when the stream is
                            // null or the copy throws.
                            return;
                        }
                    } catch (Exception ignored) {}
                    // Fallback
                    pendingDuetOf = duetOfId;
                    uploadReel(uri);
                }
            });

    /**
     * Page 1 replaces the list and later pages are appended. loadingMore allows one request at a
     * time, and hasMore stops pagination after a short page.
     */
    private int page = 1;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private int loadGeneration = 0;
    /**
     * -1 means no scroll target is waiting to be applied after a load.
     */
    private long pendingTargetReelId = -1;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reels, container, false);
        pager = v.findViewById(R.id.reelsPager);
        llEmpty = v.findViewById(R.id.llEmpty);
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeps one neighbouring page bound on each side so the next reel is ready when the user
        // swipes.
        pager.setOffscreenPageLimit(1);
        adapter = new ReelAdapter(reels);
        adapter.setOnDuet(this::startDuet);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Tells the adapter which page should play, so only one reel plays at a time.
                if (adapter != null) adapter.setPlayingPosition(position);
                // Enregistrer dans l'historique de lecture
                if (position >= 0 && position < reels.size() && getContext() != null) {
                    com.privelor.WatchHistory.record(getContext(), reels.get(position));
                }
                // Pagination infinie : charger la page suivante quand on approche du bas
                if (hasMore && !loadingMore && position >= reels.size() - 2) {
                    page++;
                    loadReels();
                }
            }
        });
        View btnAdd = v.findViewById(R.id.btnCreateReel);
        // The listener is only attached if the button view is found.
        if (btnAdd != null) btnAdd.setOnClickListener(x -> {
            // Ouvrir la caméra
            android.content.Intent i = new android.content.Intent(getActivity(), SnapCameraActivity.class);
            i.putExtra("mode", "reel");
            snapLauncher.launch(i);
        });
        // Initial load with page 1, which fills the list and applies any pending scroll target.
        loadReels();
        return v;
    }

    /** Lancer un Duo : dialog choix Caméra / Galerie. */
    private void startDuet(Reel original) {
        // The remix target is stored before the dialog opens, so both the camera and gallery paths
        // can read it.
        if (getContext() == null || original == null) return;
        pendingDuetOf = original.id;
        pendingDuetVideoUrl = original.videoUrl;
        pendingDuetAuthor = original.author != null ? original.author.username : null;

        String[] options = {"🎥 Enregistrer un Duo (Caméra)", "📁 Choisir une vidéo de la galerie"};
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                .setTitle("Remixer en Duo")
                .setItems(options, (dlg, which) -> {
                    // Index 0 is the camera option. It passes the duet data directly in the
                    // intent; any other choice opens the gallery.
                    if (which == 0) {
                        android.content.Intent i = new android.content.Intent(requireContext(), SnapCameraActivity.class);
                        i.putExtra("mode", "duet");
                        i.putExtra("duet_video_url", original.videoUrl);
                        i.putExtra("duet_of_id", original.id);
                        if (original.author != null && original.author.username != null)
                            i.putExtra("duet_author", original.author.username);
                        snapLauncher.launch(i);
                    } else {
                        // Choisir depuis la galerie
                        pickReel();
                    }
                })
                .show();
    }

    private void pickReel() {
        // ACTION_PICK on the external video collection, so the user chooses from device videos.
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_PICK,
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        pickReelLauncher.launch(i);
    }

    /**
     * Duet uploads go straight to the backend in two steps: the file is uploaded to get a URL,
     * then the duet endpoint is called with that URL and the original reel id. Non-duet uploads
     * are handed to MediaPublisher.
     */
    private void uploadReel(android.net.Uri uri) {
        if (getContext() == null || uri == null) return;
        long duetOfId = pendingDuetOf;
        // Cleared right away so the next upload does not inherit this duet id.
        pendingDuetOf = 0;
        if (duetOfId > 0) {
            // ── Duet : upload multipart du fichier, puis appel duet() côté backend ──
            try {
                // A fixed cache name, so each duet upload overwrites the previous temporary file.
                java.io.File tmp = new java.io.File(requireContext().getCacheDir(), "reel_up.mp4");
                java.io.InputStream in = "file".equals(uri.getScheme()) && uri.getPath() != null
                        ? new java.io.FileInputStream(new java.io.File(uri.getPath()))
                        : requireContext().getContentResolver().openInputStream(uri);
                // A null stream is turned into an exception so the catch block below reports it as
                // an unreadable video.
                if (in == null) throw new IllegalStateException("no stream");
                try (in; java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }

                // Upload multipart direct au backend
                String mime = requireContext().getContentResolver().getType(uri);
                if (mime == null) mime = "video/mp4";
                RequestBody reqFile = RequestBody.create(tmp, MediaType.parse(mime));
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", tmp.getName(), reqFile);
                final android.content.Context appContext = requireContext().getApplicationContext();

                // A dedicated client. It uses a 15-second connect timeout and 3-minute read and
                // write timeouts for large video bodies, the SSL setup from ApiClient.applySsl,
                // and an interceptor that reads the session token on each request and sends an
                // empty Authorization header when there is none.
                OkHttpClient mediaClient = com.privelor.api.ApiClient.applySsl(new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(3, TimeUnit.MINUTES)
                        .readTimeout(3, TimeUnit.MINUTES)
                        .addInterceptor(chain -> {
                            String token = com.privelor.Session.token(appContext);
                            return chain.proceed(chain.request().newBuilder()
                                    .header("Authorization", token != null ? "Bearer " + token : "")
                                    .build());
                        }))
                        .build();
                // Uses the same API base URL as the rest of the app, but with the long-timeout
                // client above.
                ApiService mediaApi = new Retrofit.Builder()
                        .baseUrl(com.privelor.api.ApiConfig.apiBase())
                        .client(mediaClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build().create(ApiService.class);

                if (BuildConfig.DEBUG) DebugOverlay.log("Duo", "Upload fichier → " + tmp.length() + " bytes");
                // The duet call is only made from inside a successful upload response, because it
                // needs the uploaded URL.
                mediaApi.uploadMedia(body).enqueue(new Callback<Responses.MediaUpload>() {
                    @Override public void onResponse(Call<Responses.MediaUpload> c,
                                                      Response<Responses.MediaUpload> r) {
                        // A 2xx response with no body or no url is treated like an HTTP error, and
                        // the code is shown to the user.
                        if (!r.isSuccessful() || r.body() == null || r.body().url == null) {
                            int code = r.code();
                            if (BuildConfig.DEBUG) DebugOverlay.error("Duo", "Upload échoué HTTP " + code);
                            if (getContext() != null) Toast.makeText(getContext(), "Échec upload Duo (HTTP " + code + ")", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String videoUrl = r.body().url;
                        if (BuildConfig.DEBUG) DebugOverlay.ok("Duo", "Upload OK → " + videoUrl + " | appel FFmpeg composite...");

                        // Appeler le handler duet du backend
                        ApiService.DuetReq req = new ApiService.DuetReq();
                        req.videoUrl = videoUrl;
                        // The composite reel always gets the fixed caption "Duo".
                        req.caption  = "Duo";
                        mediaApi.duet(duetOfId, req).enqueue(new Callback<Responses.ReelWrap>() {
                            @Override public void onResponse(Call<Responses.ReelWrap> c2, Response<Responses.ReelWrap> r2) {
                                if (!r2.isSuccessful()) {
                                    if (BuildConfig.DEBUG) DebugOverlay.error("Duo", "Échec appel duet HTTP " + r2.code());
                                    if (getContext() != null) Toast.makeText(getContext(), "Erreur composite Duo (HTTP " + r2.code() + ")", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (BuildConfig.DEBUG) {
                                    // Debug logging only: it shows the composite reel's video URL
                                    // when one is present, otherwise the text "null".
                                    String outUrl = (r2.body() != null && r2.body().reel != null)
                                            ? r2.body().reel.videoUrl : "null";
                                    DebugOverlay.ok("Duo", "Duo publié ! videoUrl=" + outUrl);
                                }
                                if (getContext() != null) Toast.makeText(getContext(), "Duo publié ✓", Toast.LENGTH_SHORT).show();
                                refreshAfterPublish.onPublished("duet");
                            }
                            @Override public void onFailure(Call<Responses.ReelWrap> c2, Throwable t) {
                                if (BuildConfig.DEBUG) DebugOverlay.error("Duo", "Échec appel duet: " + t.getMessage());
                                if (getContext() != null) Toast.makeText(getContext(), "Erreur composite Duo: " + t.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    @Override public void onFailure(Call<Responses.MediaUpload> c, Throwable t) {
                        if (BuildConfig.DEBUG) DebugOverlay.error("Duo", "Upload réseau échoué: " + t.getMessage());
                        if (getContext() != null) Toast.makeText(getContext(), "Échec upload Duo: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                if (BuildConfig.DEBUG) DebugOverlay.error("Duo", "Exception: " + e.getMessage());
                if (getContext() != null) Toast.makeText(getContext(), "Vidéo illisible: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Plain reels are published by MediaPublisher with mode "reel" and a fixed caption.
            // Its result comes back through refreshAfterPublish.
            MediaPublisher.publishUri(requireContext(), uri, "reel", "Nouveau Reel", refreshAfterPublish);
        }
    }

    /** Public : permet de forcer un refresh depuis l'activité. */
    public void refresh() {
        // Jumps to the first page without animation before the list is replaced.
        if (pager != null) pager.setCurrentItem(0, false);
        // loadingMore is reset too, so a request still in flight does not block this reload.
        page = 1; loadingMore = false; hasMore = true;
        loadReels();
    }

    /**
     * Scrolle vers un Reel spécifique par ID.
     * Si le Reel n'est pas encore chargé, mémorise l'ID pour le positionner après loadReels().
     */
    public void scrollToReelId(long reelId) {
        // Ids of 0 or below are ignored. The target is stored first so that if the reel is not
        // loaded yet, the next page-1 load in loadReels calls this again and clears it once found.
        if (reelId <= 0) return;
        pendingTargetReelId = reelId;
        if (!reels.isEmpty()) {
            for (int i = 0; i < reels.size(); i++) {
                if (reels.get(i).id == reelId) {
                    if (pager != null) pager.setCurrentItem(i, false);
                    pendingTargetReelId = -1;
                    return;
                }
            }
        }
    }

    private void loadReels() {
        // Skips the call when a request is already running. Both callbacks of the latest request
        // clear the flag, whether the call succeeds or fails.
        if (loadingMore) return;
        loadingMore = true;
        final int gen = ++loadGeneration;
        ApiClient.get().reels(page).enqueue(new Callback<Responses.Reels>() {
            @Override public void onResponse(Call<Responses.Reels> call, Response<Responses.Reels> r) {
                if (gen != loadGeneration) return;
                loadingMore = false;
                if (r.isSuccessful() && r.body() != null && r.body().reels != null) {
                    if (page == 1) {
                        reels.clear();
                        reels.addAll(r.body().reels);
                        adapter.notifyDataSetChanged();
                        // Positionner sur le Reel demandé, s'il y en a un
                        if (pendingTargetReelId > 0) scrollToReelId(pendingTargetReelId);
                    } else {
                        int start = reels.size();
                        reels.addAll(r.body().reels);
                        // Only the new range is announced. With 10 reels already loaded and 10
                        // received, items 10 to 19 are inserted and the current page keeps its
                        // place.
                        adapter.notifyItemRangeInserted(start, r.body().reels.size());
                    }
                    // A page of fewer than 10 reels ends pagination. For example, 10 keeps hasMore
                    // true, while 7 sets it to false.
                    hasMore = r.body().reels.size() >= 10;
                }
                // The empty view follows the list on both success and failure, so it stays hidden
                // if earlier reels are still shown.
                if (llEmpty != null) llEmpty.setVisibility(reels.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<Responses.Reels> call, Throwable t) {
                if (gen != loadGeneration) return;
                loadingMore = false;
                if (page > 1) page--;
                if (getContext() != null) Toast.makeText(getContext(), "Impossible de charger les Reels", Toast.LENGTH_SHORT).show();
                if (llEmpty != null) llEmpty.setVisibility(reels.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override public void onPause() {
        super.onPause();
        // Pauses playback but keeps the players, so resuming is cheap.
        if (adapter != null) adapter.pauseAll();
    }

    @Override public void onStop() {
        super.onStop();
        // Releases the players once the fragment is no longer visible, to free their resources.
        if (adapter != null) adapter.releasePlayers();
    }

    @Override public void onStart() {
        super.onStart();
        // Rows whose players onStop released are bound again, which gives them new players and
        // plays the current one.
        if (adapter != null && !reels.isEmpty()) adapter.notifyDataSetChanged();
    }

    @Override public void onResume() {
        super.onResume();
        // Retries the load only when nothing is loaded, for example after an earlier failure.
        if (reels.isEmpty()) loadReels();
    }

    /**
     * Covers tab switches made with hide/show, where onPause and onResume are not called.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (adapter == null) return;
        if (hidden) adapter.pauseAll();
        else {
            if (reels.isEmpty()) loadReels();
            else adapter.setPlayingPosition(pager != null ? pager.getCurrentItem() : 0);
        }
    }

    @Override public void onDestroyView() {
        // Players are released before the view hierarchy is torn down.
        if (adapter != null) adapter.releasePlayers();
        super.onDestroyView();
    }
}
