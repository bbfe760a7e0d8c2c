/*
 * Publishes a media file to the server in two network steps: a multipart upload that returns a
 * URL, then a call that creates a post, story or reel from that URL. publishPath and publishUri
 * both end up in publishFile. publishUri first copies the content into the cache directory.
 * publishFile sends videos through VideoPipeline before doUpload and sends other files straight
 * there. publishReelWithEffect is a separate path that uploads without VideoPipeline and adds
 * effect and audio data to the reel. Every outcome reaches the caller on the main thread, either
 * through the Listener or, when there is none, as a toast.
 */
package com.privelor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Responses;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pipeline unifie : upload media -> creation post / story / reel.
 */
public final class MediaPublisher {

    /**
     * All listener calls and toasts are posted through this handler, so they run on the main
     * thread whatever thread Retrofit or the video pipeline calls back on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService COMPRESS_EXEC = Executors.newSingleThreadExecutor();

    /**
     * onPublished receives the kind that was actually published, so a request made as "video" is
     * reported as "post".
     */
    public interface Listener {
        void onPublished(String kind);
        void onFailed(String reason);
    }

    private MediaPublisher() {}

    /**
     * Publishes with an empty caption and a type guessed only from the extension. An unrecognised
     * extension is treated as video/mp4 and therefore goes through the video pipeline.
     */
    public static void publishPath(Context ctx, String path, String kind, Listener l) {
        if (path == null || path.isEmpty()) {
            fail(ctx, l, "Fichier manquant");
            return;
        }
        File f = new File(path);
        publishFile(ctx, f, guessMime(path, null), kind, "", l);
    }

    /**
     * Copies the content into a new cache file first because the upload needs a real File. The
     * copy runs on the calling thread. Any failure while opening, reading or writing is reported
     * as a copy error.
     */
    public static void publishUri(Context ctx, Uri uri, String kind, String caption, Listener l) {
        if (uri == null || ctx == null) {
            fail(ctx, l, "URI invalide");
            return;
        }
        try {
            // The extension comes from the URI's last segment: a segment ending in ".png" gives
            // media_<millis>.png, and anything unrecognised gives ".mp4".
            File f = new File(ctx.getCacheDir(), "media_" + System.currentTimeMillis()
                + ext(guessMime(uri.getLastPathSegment(), null)));
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IllegalStateException("no stream");
                try (FileOutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
            }
            // The type from the content resolver is preferred for the upload; the name-based guess
            // is only the fallback.
            String mime = ctx.getContentResolver().getType(uri);
            if (mime == null) mime = guessMime(uri.getLastPathSegment(), null);
            publishFile(ctx, f, mime, kind, caption, l);
        } catch (Exception e) {
            fail(ctx, l, "Erreur copie fichier: " + e.getMessage());
        }
    }

    /**
     * Video files are first passed to VideoPipeline.prepareForUpload with effect "none" and speed
     * 1, and the file it hands back is uploaded. Everything else, including a null mime, is
     * uploaded directly.
     */
    public static void publishFile(Context ctx, File file, String mime, String kind, String caption, Listener l) {
        if (file == null || !file.exists()) {
            fail(ctx, l, "Fichier manquant");
            return;
        }
        boolean video = mime != null && mime.startsWith("video");
        if (video) {
            VideoPipeline.prepareForUpload(ctx, file, "none", 1f, null, new VideoPipeline.Listener() {
                @Override public void onReady(File out, boolean baked) { doUpload(ctx, out, mime, kind, caption, l); }
            });
        } else {
            doUpload(ctx, file, mime, kind, caption, l);
        }
    }

    /**
     * Sends the file as multipart field "file" and then uses the returned URL to create the object
     * for the kind. Exceptions thrown while building the request are caught and reported through
     * fail.
     */
    private static void doUpload(Context ctx, File file, String mime, String kind, String caption, Listener l) {
        try {
            // A null mime is sent as video/mp4.
            RequestBody body = RequestBody.create(file, MediaType.parse(mime != null ? mime : "video/mp4"));
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
            ApiClient.get().uploadMedia(part).enqueue(new Callback<Responses.MediaUpload>() {
                @Override
                public void onResponse(Call<Responses.MediaUpload> c, Response<Responses.MediaUpload> r) {
                    // A success status with no body or no URL still counts as a failed upload, and
                    // no creation call is made.
                    if (!r.isSuccessful() || r.body() == null || r.body().url == null) {
                        fail(ctx, l, "Upload échoué");
                        return;
                    }
                    String url = r.body().url;
                    String k = "video".equals(kind) ? "post" : kind;
                    if ("reel".equals(k)) {
                        ApiService.ReelReq req = new ApiService.ReelReq();
                        req.videoUrl = url;
                        // A null or empty caption is replaced by a default reel caption.
                        req.caption = caption != null && !caption.isEmpty() ? caption : "Nouveau Reel";
                        final String fk = k;
                        ApiClient.get().createReel(req).enqueue(wrap(ctx, l, fk, "Reel publié", "Reel refusé"));
                    } else if ("post".equals(k)) {
                        ApiService.PostReq req = new ApiService.PostReq();
                        req.mediaUrl = url;
                        req.caption = caption;
                        // mediaType follows the upload's mime, not the kind, so a video passed as
                        // "post" is sent as "video".
                        req.mediaType = mime != null && mime.startsWith("video") ? "video" : "image";
                        final String fk = k;
                        ApiClient.get().createPost(req).enqueue(new Callback<Responses.PostWrap>() {
                            @Override public void onResponse(Call<Responses.PostWrap> c2, Response<Responses.PostWrap> r2) {
                                if (!r2.isSuccessful()) { fail(ctx, l, "Publication refusée"); return; }
                                MAIN.post(() -> { if (l != null) l.onPublished(fk); else Toast.makeText(ctx, "Publié", Toast.LENGTH_SHORT).show(); });
                            }
                            @Override public void onFailure(Call<Responses.PostWrap> c2, Throwable t) { fail(ctx, l, t.getMessage()); }
                        });
                    } else if ("story".equals(k)) {
                        // Stories send only the media URL; the caption argument is not used on
                        // this path.
                        ApiService.StoryReq req = new ApiService.StoryReq();
                        req.mediaUrl = url;
                        final String fk = k;
                        ApiClient.get().createStory(req).enqueue(new Callback<Responses.StoryWrap>() {
                            @Override public void onResponse(Call<Responses.StoryWrap> c2, Response<Responses.StoryWrap> r2) {
                                if (!r2.isSuccessful()) { fail(ctx, l, "Story refusée"); return; }
                                MAIN.post(() -> { if (l != null) l.onPublished(fk); else Toast.makeText(ctx, "Story publié", Toast.LENGTH_SHORT).show(); });
                            }
                            @Override public void onFailure(Call<Responses.StoryWrap> c2, Throwable t) { fail(ctx, l, t.getMessage()); }
                        });
                    } else {
                        // For any other kind nothing is created on the server; the listener is
                        // simply told of success after the upload.
                        final String fk = k; MAIN.post(() -> { if (l != null) l.onPublished(fk); });
                    }
                }
                @Override public void onFailure(Call<Responses.MediaUpload> c, Throwable t) {
                    fail(ctx, l, t.getMessage());
                }
            });
        } catch (Exception e) {
            fail(ctx, l, e.getMessage());
        }
    }

    /**
     * Reel avec effet/vitesse/audio transmis au serveur.
     */
    public static void publishReelWithEffect(Context ctx, File file, String mime,
            String caption, String effect, float speed, long timer, Listener l) {
        publishReelWithEffect(ctx, file, mime, caption, effect, speed, timer, null, null, l);
    }

    /**
     * Uploads the file as it is and then creates a reel that carries effect, speed and the
     * optional audio title and URL. The shorter overload passes null for both audio fields.
     */
    public static void publishReelWithEffect(Context ctx, File file, String mime,
            String caption, String effect, float speed, long timer,
            String audioTitle, String audioUrl, Listener l) {
        if (file == null || !file.exists()) {
            fail(ctx, l, "Fichier manquant");
            return;
        }
        try {
            RequestBody body = RequestBody.create(file, MediaType.parse(mime != null ? mime : "video/mp4"));
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
            ApiClient.get().uploadMedia(part).enqueue(new Callback<Responses.MediaUpload>() {
                @Override
                public void onResponse(Call<Responses.MediaUpload> c, Response<Responses.MediaUpload> r) {
                    if (!r.isSuccessful() || r.body() == null || r.body().url == null) {
                        fail(ctx, l, "Upload échoué");
                        return;
                    }
                    String url = r.body().url;
                    ApiService.ReelReq req = new ApiService.ReelReq();
                    req.videoUrl = url;
                    req.caption = caption != null && !caption.isEmpty() ? caption : "Nouveau Reel";
                    req.effect = effect;
                    req.speed = speed;
                    req.audioTitle = audioTitle;
                    req.audioUrl = audioUrl;
                    ApiClient.get().createReel(req).enqueue(wrapReel(ctx, l));
                }
                @Override public void onFailure(Call<Responses.MediaUpload> c, Throwable t) {
                    fail(ctx, l, t.getMessage());
                }
            });
        } catch (Exception e) {
            fail(ctx, l, e.getMessage());
        }
    }

    /**
     * The listener takes precedence. A toast is shown only when there is no listener and ctx is
     * non-null; otherwise the message is dropped.
     */
    private static void fail(Context ctx, Listener l, String r) {
        MAIN.post(() -> {
            if (l != null) l.onFailed(r);
            else if (ctx != null) Toast.makeText(ctx, r, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * A success status reports kind, and any other status reports failMsg. On a network failure
     * the listener gets the exception message, but the toast shows failMsg.
     */
    private static Callback<Responses.ReelWrap> wrap(Context ctx, Listener l, String kind, String ok, String failMsg) {
        return new Callback<Responses.ReelWrap>() {
            @Override public void onResponse(Call<Responses.ReelWrap> c, Response<Responses.ReelWrap> r) {
                MAIN.post(() -> {
                    if (r.isSuccessful()) {
                        if (l != null) l.onPublished(kind);
                        else if (ctx != null) Toast.makeText(ctx, ok, Toast.LENGTH_SHORT).show();
                    } else {
                        if (l != null) l.onFailed(failMsg);
                        else if (ctx != null) Toast.makeText(ctx, failMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override public void onFailure(Call<Responses.ReelWrap> c, Throwable t) {
                MAIN.post(() -> {
                    if (l != null) l.onFailed(t.getMessage());
                    else if (ctx != null) Toast.makeText(ctx, failMsg, Toast.LENGTH_SHORT).show();
                });
            }
        };
    }

    /**
     * Works like wrap but with the kind fixed to "reel" and its own fixed messages;
     * publishReelWithEffect uses it.
     */
    private static Callback<Responses.ReelWrap> wrapReel(Context ctx, Listener l) {
        return new Callback<Responses.ReelWrap>() {
            @Override public void onResponse(Call<Responses.ReelWrap> c, Response<Responses.ReelWrap> r) {
                MAIN.post(() -> {
                    if (r.isSuccessful()) {
                        if (l != null) l.onPublished("reel");
                        else if (ctx != null) Toast.makeText(ctx, "Reel publié", Toast.LENGTH_SHORT).show();
                    } else {
                        if (l != null) l.onFailed("Reel refusé");
                        else if (ctx != null) Toast.makeText(ctx, "Reel refusé", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override public void onFailure(Call<Responses.ReelWrap> c, Throwable t) {
                MAIN.post(() -> {
                    if (l != null) l.onFailed(t.getMessage());
                    else if (ctx != null) Toast.makeText(ctx, "Erreur publication reel", Toast.LENGTH_SHORT).show();
                });
            }
        };
    }

    /**
     * Looks only at the extension. ".mov" is labelled video/mp4, and a null path or any other
     * extension also gives video/mp4.
     */
    public static String guessMime(String path, Uri uri) {
        if (path != null) {
            String p = path.toLowerCase();
            if (p.endsWith(".mp4") || p.endsWith(".mov")) return "video/mp4";
            if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
            if (p.endsWith(".png")) return "image/png";
        }
        return "video/mp4";
    }

    /**
     * Works like guessMime but reads a File name and takes a caller fallback. ".mov" is not
     * recognised here, so it gets the fallback, or video/mp4 when the fallback is null.
     */
    public static String sniffMime(File f, String fallback) {
        if (f == null) return fallback;
        String n = f.getName().toLowerCase();
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        return fallback != null ? fallback : "video/mp4";
    }

    /**
     * Matches substrings of the mime: "image/jpeg" gives ".jpg", "image/png" gives ".png", and
     * null or anything else gives ".mp4".
     */
    public static String ext(String mime) {
        if (mime == null) return ".mp4";
        if (mime.contains("jpeg") || mime.contains("jpg")) return ".jpg";
        if (mime.contains("png")) return ".png";
        return ".mp4";
    }
}
