package com.privelor.reels;

import com.privelor.testing.RemoteUser;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Shared set-up of the reels & profile tests: the other users' content. */
final class Fixtures {
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Fixtures() {}

    /** Uploads a video file as the user and publishes it as a reel; returns the reel id. */
    static long postReel(RemoteUser u, String caption) throws Exception {
        return postReel(u, caption, new byte[4096]);
    }

    /** The same with the given video bytes. */
    static long postReel(RemoteUser u, String caption, byte[] video) throws Exception {
        RequestBody file = RequestBody.create(video, MediaType.get("video/mp4"));
        Request req = new Request.Builder().url(u.base + "/api/upload")
                .header("Authorization", "Bearer " + u.token)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "clip.mp4", file).build())
                .build();
        String url;
        try (Response r = HTTP.newCall(req).execute()) {
            url = new JSONObject(r.body().string()).getString("url");
        }
        return u.post("reels", "videoUrl", url, "caption", caption).getJSONObject("reel").getLong("id");
    }
}
