package com.privelor.feed;

import static com.privelor.testing.Steps.app;

import com.privelor.db.AppDatabase;
import com.privelor.testing.RemoteUser;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;

/** Steps shared by the feed tests: the app's signed-in user and the feed's cache on the device. */
final class FeedSteps {
    private FeedSteps() {}

    /**
     * Registers a user and signs the app in as that user, as LoginActivity leaves it. The feed's
     * post cache is emptied first: the database outlives a single test in this JVM.
     */
    static RemoteUser signIn(TestBackend backend, String username) throws Exception {
        Thread t = new Thread(() -> AppDatabase.get(app()).postDao().clearAll());
        t.start();
        t.join();
        return Steps.signIn(backend, username);
    }

    /** How many posts the feed's cache on the device holds. */
    static int cachedPosts() {
        int[] n = new int[1];
        Thread t = new Thread(() -> n[0] = AppDatabase.get(app()).postDao().getCachedPosts().size());
        t.start();
        try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        return n[0];
    }
}
