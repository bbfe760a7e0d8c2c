/*
 * Shows posts from one of three endpoints chosen by intent extras: a hashtag's posts, liked posts
 * or bookmarked posts. The list is shared with PostAdapter and replaced in place when the single
 * request answers; nothing reloads afterwards.
 */
package com.privelor.ui;

import android.os.Bundle;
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

public class BookmarksActivity extends AppCompatActivity {

    /**
     * Extra keys: a string hashtag and a boolean liked flag.
     */
    public static final String EXTRA_HASHTAG = "hashtag";
    public static final String EXTRA_LIKED   = "liked";

    private PostAdapter adapter;
    private final List<Post> posts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView rv = findViewById(R.id.rvPosts);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PostAdapter(posts);
        rv.setAdapter(adapter);

        // A non-empty hashtag wins even if liked is true; with neither, bookmarks load and the
        // toolbar keeps its layout title.
        String hashtag = getIntent().getStringExtra(EXTRA_HASHTAG);
        boolean liked  = getIntent().getBooleanExtra(EXTRA_LIKED, false);
        Call<Responses.Posts> call;
        if (hashtag != null && !hashtag.isEmpty()) {
            toolbar.setTitle("#" + hashtag);
            call = ApiClient.get().hashtagPosts(hashtag);
        } else if (liked) {
            toolbar.setTitle("Aimés");
            call = ApiClient.get().likedPosts();
        } else {
            call = ApiClient.get().bookmarkedPosts();
        }
        call.enqueue(new Callback<Responses.Posts>() {
                @Override
                public void onResponse(Call<Responses.Posts> c, Response<Responses.Posts> response) {
                    // The list is replaced only when the body and its posts list are non-null; an
                    // error status changes nothing and shows no message.
                    if (response.isSuccessful() && response.body() != null && response.body().posts != null) {
                        posts.clear();
                        posts.addAll(response.body().posts);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<Responses.Posts> c, Throwable t) {
                    // Only transport or parsing failures reach here, so HTTP error codes never
                    // show this toast.
                    Toast.makeText(BookmarksActivity.this, "Erreur de connexion", Toast.LENGTH_SHORT).show();
                }
            });
    }
}
