/*
 * Reads a hashtag from the launching intent, shows it in the toolbar and fills a list with the
 * posts fetched for that tag. The posts list is shared with PostAdapter. The network callback
 * replaces its contents, refreshes the adapter, then shows or hides the empty-state view based on
 * whether the list ended up empty.
 */
package com.privelor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.model.Post;
import com.privelor.model.Responses;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Fil des publications portant un hashtag (#tag). */
public class HashtagFeedActivity extends AppCompatActivity {

    /**
     * Intent key for the tag. The value may be given with or without a leading "#".
     */
    public static final String EXTRA_TAG = "tag";

    private final List<Post> posts = new ArrayList<>();
    private PostAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_feed);

        String tag = getIntent().getStringExtra(EXTRA_TAG);
        // A missing extra becomes an empty tag, and one leading "#" is stripped. So "#travel" and
        // "travel" both query "travel", while the toolbar title shows "#travel".
        if (tag == null) tag = "";
        if (tag.startsWith("#")) tag = tag.substring(1);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("#" + tag);
        toolbar.setNavigationOnClickListener(v -> finish());
        tvEmpty = findViewById(R.id.tvEmpty);

        RecyclerView rv = findViewById(R.id.rvPosts);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PostAdapter(posts);
        rv.setAdapter(adapter);

        load(tag);
    }

    private void load(String tag) {
        ApiClient.get().hashtagPosts(tag).enqueue(new Callback<Responses.Posts>() {
            @Override public void onResponse(Call<Responses.Posts> c, Response<Responses.Posts> r) {
                // The contents are replaced only on a successful response with a non-null list.
                // Otherwise the previous posts stay in place.
                if (r.isSuccessful() && r.body() != null && r.body().posts != null) {
                    posts.clear(); posts.addAll(r.body().posts); adapter.notifyDataSetChanged();
                }
                // The empty view follows the list as it stands after the response, including when
                // the response left the list unchanged.
                if (tvEmpty != null) tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<Responses.Posts> c, Throwable t) {
                Toast.makeText(HashtagFeedActivity.this, "Erreur de chargement", Toast.LENGTH_SHORT).show();
                // On a network failure a toast is shown and the empty view is updated from
                // whatever posts are already held.
                if (tvEmpty != null) tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
