/*
 * Shows the signed-in user's greeting and a vertical list of posts fetched once when the screen is
 * created. loadFeed refills the posts list in place and notifies the adapter rather than building
 * a new one. A chat button opens the user list, and logout clears the session before going to the
 * login screen.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.model.Post;
import com.privelor.model.Responses;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Feed des posts. */
public class FeedActivity extends AppCompatActivity {

    /**
     * Refilled by loadFeed; the adapter is built from this list and notified after each refill.
     */
    private final List<Post> posts = new ArrayList<>();
    private PostAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        TextView tvWelcome = findViewById(R.id.tvWelcome);
        tvWelcome.setText("👋 " + Session.username(this));

        RecyclerView rv = findViewById(R.id.rvPosts);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PostAdapter(posts);
        rv.setAdapter(adapter);

        findViewById(R.id.btnChat).setOnClickListener(v ->
                startActivity(new Intent(this, UsersActivity.class)));
        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            Session.clear(this);
            startActivity(new Intent(this, LoginActivity.class));
            // finish removes this screen so Back from the login screen does not return to a feed
            // whose session was cleared.
            finish();
        });

        loadFeed();
    }

    private void loadFeed() {
        ApiClient.get().posts().enqueue(new Callback<Responses.Posts>() {
            @Override
            public void onResponse(Call<Responses.Posts> call, Response<Responses.Posts> response) {
                // A non-2xx reply or empty body leaves the current rows untouched and shows no
                // message; only transport failures reach onFailure and show a toast.
                if (response.isSuccessful() && response.body() != null) {
                    posts.clear();
                    posts.addAll(response.body().posts);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<Responses.Posts> call, Throwable t) {
                Toast.makeText(FeedActivity.this, "Erreur : " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
