/*
 * Checks ExploreActivity's search against the TestBackend server, with the app pointed at a
 * ForwardingProxy that records each request. On the second tab the list first shows suggested
 * users. A query then narrows it to the matches and also sends a hashtag search. A blank query
 * returns to the suggestions without any request whose text contains "/search".
 */
package com.privelor.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.privelor.R;
import com.privelor.testing.ForwardingProxy;
import com.privelor.testing.Steps;
import com.privelor.testing.TestBackend;
import com.privelor.testing.Ui;
import com.privelor.ui.ExploreActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Rule public final TestBackend backend = new TestBackend();

    /**
     * Scans adapter positions in order and skips any row that Steps.row returns as null. A user
     * counts as listed only if a bound row shows the name.
     */
    private static boolean listsUser(RecyclerView rv, String name) {
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View row = Steps.row(rv, p);
            if (row != null && name.equals(Steps.text(row, R.id.tvName))) return true;
        }
        return false;
    }

    @Test public void searchFindsAUserByNameAndAnEmptyQuerySendsNoSearch() throws Exception {
        Steps.signIn(backend, "alice");
        backend.register("bobette", "bobette@test.example", "motdepasse123");
        backend.register("charlie", "charlie@test.example", "motdepasse123");
        // The try block closes the proxy once the test ends.
        try (ForwardingProxy proxy = new ForwardingProxy(backend.url(), "127.0.0.1", 0)) {
            TestBackend.pointAppAt(proxy.url());
            ExploreActivity a = Robolectric.buildActivity(ExploreActivity.class).setup().get();
            TabLayout tabs = a.findViewById(R.id.tabs);
            tabs.getTabAt(1).select();
            RecyclerView rv = a.findViewById(R.id.rvResults);
            EditText search = a.findViewById(R.id.etSearch);
            Ui.waitFor(() -> listsUser(rv, "charlie"), "the suggested users");

            search.setText("bobe");
            // Requiring charlie's absence shows the list was replaced by the results, not
            // extended.
            Ui.waitFor(() -> listsUser(rv, "bobette") && !listsUser(rv, "charlie"), "bobette found, alone");
            assertEquals(1, rv.getAdapter().getItemCount());
            // The hashtag search for the same text goes out beside the user search.
            Ui.waitFor(() -> proxy.requests.contains("GET /api/hashtags/search?q=bobe"), "the hashtag search");

            // Requests before this index belong to the earlier query, so only the later ones are
            // checked.
            int mark = proxy.requests.size();
            // Two spaces are treated as an empty query, so blank input is trimmed before any
            // search is sent.
            search.setText("  ");
            // The cleared box goes back to the suggestions.
            Ui.waitFor(() -> listsUser(rv, "charlie"), "the suggested users again");
            for (String r : proxy.requests.subList(mark, proxy.requests.size())) {
                assertFalse(r, r.contains("/search"));
            }
        }
    }
}
