package com.privelor.media;

import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.testing.TestBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchDebugTest {
    @Rule public final TestBackend backend = new TestBackend();
    @Test public void t() throws Exception {
        MediaSteps.signIn(backend, "alice");
        ApiService.PostReq req = new ApiService.PostReq();
        req.caption = "x"; req.mediaUrl = "/uploads/a.jpg"; req.mediaType = "image";
        long t0 = System.currentTimeMillis();
        try {
            retrofit2.Response<?> r = ApiClient.get().createPost(req).execute();
            System.out.println("DBG code=" + r.code() + " body=" + r.body() + " err=" + (r.errorBody() != null ? r.errorBody().string() : null) + " ms=" + (System.currentTimeMillis() - t0));
        } catch (Throwable e) { System.out.println("DBG ex " + e + " ms=" + (System.currentTimeMillis() - t0)); e.printStackTrace(System.out); }
    }
}
