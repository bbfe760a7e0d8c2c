/*
 * Shows a user's highlights in a four-column grid and lets the owner add or remove them. The user
 * comes from the intent and defaults to the signed-in user. The mine flag decides which endpoint
 * load uses, whether the create button appears, and whether long-press offers deletion. Tapping a
 * highlight opens StoryActivity with its story URLs and ids. Creation first fetches stories to
 * find one of the current user's own, then asks for a name. Every successful create, and every
 * answered delete, ends by calling load again to refresh the shared items list.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Highlight;
import com.privelor.model.Responses;
import com.privelor.model.Story;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Stories à la Une d'un utilisateur (grille). */
public class HighlightsActivity extends AppCompatActivity {

    public static final String EXTRA_USER_ID = "user_id";

    private final List<Highlight> items = new ArrayList<>();
    private HighlightAdapter adapter;
    private View tvEmpty;
    private View btnCreate;
    private boolean mine;
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlights);

        // Without the extra, userId equals the session id, so mine becomes true and the screen
        // shows the current user's own highlights.
        userId = getIntent().getLongExtra(EXTRA_USER_ID, Session.userId(this));
        mine = userId == Session.userId(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        tvEmpty = findViewById(R.id.tvEmpty);
        btnCreate = findViewById(R.id.btnCreate);
        // The button is made visible only for the owner. Its click listener is attached either
        // way.
        if (mine) btnCreate.setVisibility(View.VISIBLE);
        btnCreate.setOnClickListener(v -> create());

        RecyclerView rv = findViewById(R.id.rvHighlights);
        rv.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new HighlightAdapter(items, new HighlightAdapter.Listener() {
            @Override public void onClick(Highlight h) { open(h); }
            // Long-press does nothing on other users' highlights, so deletion is reachable only
            // when mine is true.
            @Override public void onLongClick(Highlight h) { if (mine) confirmDelete(h); }
        });
        rv.setAdapter(adapter);
        load();
    }

    private void load() {
        // The owner's highlights come from a call that takes no id. Other users' highlights are
        // fetched by userId.
        Call<Responses.Highlights> call = mine
                ? ApiClient.get().myHighlights()
                : ApiClient.get().userHighlights(userId);
        call.enqueue(new Callback<Responses.Highlights>() {
            @Override public void onResponse(Call<Responses.Highlights> c, Response<Responses.Highlights> r) {
                if (r.isSuccessful() && r.body() != null && r.body().highlights != null) {
                    items.clear(); items.addAll(r.body().highlights); adapter.notifyDataSetChanged();
                }
                // This runs after every response, so a failed or empty response still shows the
                // empty view when nothing was loaded before.
                tvEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<Responses.Highlights> c, Throwable t) {
                Toast.makeText(HighlightsActivity.this, "Erreur de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void open(Highlight h) {
        Story s = h.firstStory();
        // firstStory acts only as a gate here. A highlight with no story, or whose story has no
        // media URL, is refused before any intent is built.
        if (s == null || s.mediaUrl == null) {
            Toast.makeText(this, "Aucune story dans cette à la une", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<Long> idList = new ArrayList<>();
        if (h.stories != null) {
            // Items with a null story or a null media URL are skipped for both lists, so urls and
            // idList grow together and stay aligned by index.
            for (Highlight.Item it : h.stories) {
                if (it.story != null && it.story.mediaUrl != null) {
                    urls.add(it.story.mediaUrl);
                    idList.add(it.story.id);
                }
            }
        }
        // If no item qualified, the first story's URL is added on its own. In that case urls holds
        // one entry and ids holds none.
        if (urls.isEmpty()) urls.add(s.mediaUrl);
        // Unboxes the collected ids into a primitive long array for the "ids" extra.
        long[] ids = new long[idList.size()];
        for (int n = 0; n < ids.length; n++) ids[n] = idList.get(n);

        Intent i = new Intent(this, StoryActivity.class);
        i.putStringArrayListExtra("urls", urls);
        i.putExtra("ids", ids);
        // The highlight name and cover URL are sent under the "name" and "avatar" keys.
        i.putExtra("name", h.name);
        i.putExtra("avatar", h.coverUrl);
        startActivity(i);
    }

    /** Crée une à la une à partir de la première de mes stories. */
    private void create() {
        // Fetches the stories list and keeps only those authored by the current user, matched
        // either on authorId or on the nested user's id.
        ApiClient.get().stories().enqueue(new Callback<Responses.Stories>() {
            @Override public void onResponse(Call<Responses.Stories> c, Response<Responses.Stories> r) {
                final List<Story> mineStories = new ArrayList<>();
                if (r.isSuccessful() && r.body() != null && r.body().stories != null) {
                    long me = Session.userId(HighlightsActivity.this);
                    for (Story s : r.body().stories)
                        if (s.authorId == me || (s.user != null && s.user.id == me)) mineStories.add(s);
                }
                // When the user has none of their own stories, a toast asks them to publish one
                // and no dialog opens.
                if (mineStories.isEmpty()) {
                    Toast.makeText(HighlightsActivity.this, "Publiez d'abord une story", Toast.LENGTH_SHORT).show();
                    return;
                }
                EditText et = DialogInputs.field(HighlightsActivity.this, "Nom (ex. Voyages)");
                new MaterialAlertDialogBuilder(HighlightsActivity.this)
                        .setTitle("Nouvelle à la une")
                        .setView(DialogInputs.wrap(HighlightsActivity.this, et))
                        .setPositiveButton("Créer", (d, w) -> {
                            String name = et.getText().toString().trim();
                            // A blank name falls back to a default. Only the first matching story
                            // is used, both as the cover and as the only story id.
                            if (name.isEmpty()) name = "Souvenirs";
                            Story first = mineStories.get(0);
                            ApiService.HighlightReq req = new ApiService.HighlightReq();
                            req.name = name;
                            req.coverUrl = first.mediaUrl;
                            req.storyIds = Collections.singletonList(first.id);
                            ApiClient.get().createHighlight(req).enqueue(new Callback<Responses.HighlightWrap>() {
                                @Override public void onResponse(Call<Responses.HighlightWrap> c2, Response<Responses.HighlightWrap> r2) {
                                    // Only a successful response triggers a reload. An error
                                    // status shows a toast and leaves the grid as it was.
                                    if (r2.isSuccessful()) load();
                                    else Toast.makeText(HighlightsActivity.this, "Création impossible", Toast.LENGTH_SHORT).show();
                                }
                                @Override public void onFailure(Call<Responses.HighlightWrap> c2, Throwable t) {
                                    Toast.makeText(HighlightsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }).setNegativeButton("Annuler", null).show();
            }
            @Override public void onFailure(Call<Responses.Stories> c, Throwable t) {
                Toast.makeText(HighlightsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmDelete(Highlight h) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Supprimer « " + h.name + " » ?")
                .setPositiveButton("Supprimer", (d, w) -> ApiClient.get().deleteHighlight(h.id)
                        .enqueue(new Callback<Void>() {
                            // load runs on any HTTP response, so the grid is refreshed from the
                            // server whether or not the delete succeeded.
                            @Override public void onResponse(Call<Void> c, Response<Void> r) { load(); }
                            @Override public void onFailure(Call<Void> c, Throwable t) {}
                        }))
                .setNegativeButton("Annuler", null).show();
    }
}
