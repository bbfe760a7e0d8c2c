/*
 * Search and discovery screen with five tabs over a single RecyclerView. Every edit of the search
 * box updates query and runs search, which refills the shared users and tags lists. applyTab
 * chooses what the RecyclerView shows: tabs 0 and 2 a three-column grid of posts or reels, tab 1
 * users, tab 4 hashtags. Tab 3 fetches live meetings and lists them in a dialog instead. The user
 * and hashtag adapters are created once, while the grid adapter is rebuilt on each grid-tab
 * selection. An incoming query extra prefills the box and, when it starts with #, selects the
 * hashtag tab.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Meeting;
import com.privelor.model.Post;
import com.privelor.model.Reel;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExploreActivity extends AppCompatActivity {

    /**
     * Intent extra key carrying an initial search text.
     */
    public static final String EXTRA_QUERY = "search_query";

    private RecyclerView rv;
    /**
     * Selected tab index, matching the order tabs are added: 0 Découvrir, 1 Comptes, 2 Vidéos, 3
     * LIVE, 4 Hashtags.
     */
    private int tab = 0;

    /**
     * Backing lists given to the adapters at construction. Callbacks mutate them in place and then
     * notify, so the lists must never be reassigned.
     */
    private final List<User> users = new ArrayList<>();
    private final List<Responses.Hashtag> tags = new ArrayList<>();
    private UserAdapter userAdapter;
    private HashtagAdapter tagAdapter;
    private GridPostAdapter gridAdapter;
    /**
     * Trimmed search text; empty means suggestion mode in search.
     */
    private String query = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_explore);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        rv = findViewById(R.id.rvResults);
        rv.setLayoutManager(new LinearLayoutManager(this));

        // The user adapter is installed first, but applyTab at the end of onCreate replaces it
        // with the grid for tab 0.
        userAdapter = new UserAdapter(users, this::openUser, this::callUser);
        tagAdapter = new HashtagAdapter(tags, this::openTag);
        rv.setAdapter(userAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText("Découvrir"));
        tabs.addTab(tabs.newTab().setText("Comptes"));
        tabs.addTab(tabs.newTab().setText("Vidéos"));
        tabs.addTab(tabs.newTab().setText("LIVE"));
        tabs.addTab(tabs.newTab().setText("Hashtags"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Reselection does nothing, so tapping the active LIVE tab again does not fetch or
            // show the dialog again.
            @Override public void onTabSelected(TabLayout.Tab t) { tab = t.getPosition(); applyTab(); }
            @Override public void onTabUnselected(TabLayout.Tab t) { }
            @Override public void onTabReselected(TabLayout.Tab t) { }
        });

        EditText et = findViewById(R.id.etSearch);
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
            // Runs on every keystroke without delay. Each change starts new requests, and only
            // responses for the current query update the lists.
            @Override public void onTextChanged(CharSequence s, int st, int before, int count) {
                query = s.toString().trim();
                search();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // Open directly with a pre-filled query
        String incoming = getIntent().getStringExtra(EXTRA_QUERY);
        if (incoming != null && !incoming.isEmpty()) {
            query = incoming.trim();
            // setText passes through the watcher added above, which sets the same query and also
            // runs search.
            et.setText(query);
            et.setSelection(query.length());
            if (query.startsWith("#")) {
                // Selecting tab 4 fires onTabSelected, which sets tab and applies the hashtag
                // layout before the calls below.
                tabs.selectTab(tabs.getTabAt(4));
            }
        }
        loadTrending();
        search();
        // The first tab is selected while tabs are added, before the listener exists, so the
        // initial layout has to be applied explicitly here.
        applyTab();
    }

    /**
     * Grid items for tabs 0 and 2. Both tabs share this list, so each load clears it before
     * refilling.
     */
    private final List<Post> discover = new ArrayList<>();

    /** Switches layout and adapter for the active tab and loads its data. */
    private void applyTab() {
        if (tab == 0 || tab == 2) {
            // Découvrir ou Vidéos : grille visuelle
            final int currentTab = tab;
            gridAdapter = new GridPostAdapter(discover, p -> {
                if (currentTab == 2) { // Vidéo -> lecteur reel
                    Intent i = new Intent(this, ReelPlayerActivity.class);
                    i.putExtra("reel_id", p.id);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, PostDetailActivity.class);
                    i.putExtra("post_id", p.id);
                    startActivity(i);
                }
            });
            // Each grid visit installs a new 3-column layout manager and a new adapter over
            // discover.
            rv.setLayoutManager(new GridLayoutManager(this, 3));
            rv.setAdapter(gridAdapter);
            if (tab == 0) {
                // posts de la communauté
                ApiClient.get().posts().enqueue(new Callback<Responses.Posts>() {
                    @Override public void onResponse(Call<Responses.Posts> c, Response<Responses.Posts> r) {
                        if (tab != 0) return;
                        // Cleared before the success check, so an error response empties the grid
                        // while a network failure keeps the previous items.
                        discover.clear();
                        if (r.isSuccessful() && r.body() != null && r.body().posts != null)
                            discover.addAll(r.body().posts);
                        gridAdapter.notifyDataSetChanged();
                    }
                    @Override public void onFailure(Call<Responses.Posts> c, Throwable t) { }
                });
            } else {
                // Reels de la communauté -> mappés en Post (mediaUrl = videoUrl)
                ApiClient.get().reels().enqueue(new Callback<Responses.Reels>() {
                    @Override public void onResponse(Call<Responses.Reels> c, Response<Responses.Reels> r) {
                        if (tab != 2) return;
                        discover.clear();
                        if (r.isSuccessful() && r.body() != null && r.body().reels != null) {
                            // Only id, video URL and caption are carried over. A tapped item's id
                            // is then sent as reel_id, since the grid adapter works only with
                            // Post.
                            for (Reel reel : r.body().reels) {
                                Post p = new Post();
                                p.id = reel.id;
                                p.mediaUrl = reel.videoUrl;
                                p.caption = reel.caption;
                                discover.add(p);
                            }
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                    @Override public void onFailure(Call<Responses.Reels> c, Throwable t) { }
                });
            }
            return;
        }
        if (tab == 3) {
            // LIVE en cours : liste + rejoindre en spectateur
            rv.setLayoutManager(new LinearLayoutManager(this));
            ApiClient.get().liveMeetings("1").enqueue(new Callback<Responses.Meetings>() {
                @Override public void onResponse(Call<Responses.Meetings> c, Response<Responses.Meetings> r) {
                    final List<Meeting> lives = new ArrayList<>();
                    final List<String> rows = new ArrayList<>();
                    if (r.isSuccessful() && r.body() != null && r.body().meetings != null) {
                        for (Meeting m : r.body().meetings) {
                            // Only meetings flagged live are kept. lives and rows are filled
                            // together so a dialog index maps straight back to its meeting.
                            if (m.live) { lives.add(m); rows.add("🔴 " + m.name + " · " + m.members + " spect."); }
                        }
                    }
                    // With no live meeting, only a toast is shown and no dialog opens.
                    if (lives.isEmpty()) {
                        Toast.makeText(ExploreActivity.this, "Aucun LIVE", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new MaterialAlertDialogBuilder(ExploreActivity.this)
                        .setTitle("LIVE en cours")
                        .setItems(rows.toArray(new String[0]), (d, which) -> {
                            Meeting m = lives.get(which);
                            ApiService.MeetingReq req = new ApiService.MeetingReq();
                            ApiClient.get().joinMeeting(m.id, req).enqueue(new Callback<Responses.MeetingWrap>() {
                                // A successful response opens the room as a non-host live
                                // viewer; otherwise the user stays here.
                                @Override public void onResponse(Call<Responses.MeetingWrap> c2, Response<Responses.MeetingWrap> r2) {
                                    if (!r2.isSuccessful()) {
                                        Toast.makeText(ExploreActivity.this, "Impossible de rejoindre le LIVE", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Intent i = new Intent(ExploreActivity.this, MeetingRoomActivity.class);
                                    i.putExtra("room_id", m.id);
                                    i.putExtra("room_name", m.name);
                                    i.putExtra("is_live", true);
                                    i.putExtra("is_host", false);
                                    startActivity(i);
                                }
                                @Override public void onFailure(Call<Responses.MeetingWrap> c2, Throwable x) {
                                    Toast.makeText(ExploreActivity.this, "Impossible de rejoindre le LIVE", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }).show();
                }
                @Override public void onFailure(Call<Responses.Meetings> c, Throwable t) { }
            });
            return;
        }
        // Tabs 1 and 4 only swap the layout and adapter; their data comes from search and
        // loadTrending.
        if (tab == 1) {
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(userAdapter);
        } else {
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setAdapter(tagAdapter);
        }
    }

    /**
     * Chooses requests by query: "" loads suggested users and trending tags, "#cats" searches
     * hashtags for "cats", and "cats" searches both users and hashtags.
     */
    private void search() {
        if (query.isEmpty()) {
            ApiClient.get().suggested().enqueue(usersCb());
            loadTrending();
            return;
        }
        if (query.startsWith("#")) {
            // replace strips every #, not only the leading one: "#a#b" is sent as "ab".
            ApiClient.get().searchHashtags(query.replace("#", "")).enqueue(tagsCb());
        } else {
            ApiClient.get().searchUsers(query).enqueue(usersCb());
            // Both callbacks write into the shared lists, so search results replace suggested
            // users and trending tags.
            ApiClient.get().searchHashtags(query).enqueue(tagsCb());
        }
    }

    private void loadTrending() {
        // Reads the trending field as full Hashtag objects, whereas tagsCb reads the hashtags
        // field as plain strings.
        ApiClient.get().trending().enqueue(new Callback<Responses.Hashtags>() {
            @Override public void onResponse(Call<Responses.Hashtags> c, Response<Responses.Hashtags> r) {
                if (query.isEmpty() && r.isSuccessful() && r.body() != null && r.body().trending != null) {
                    tags.clear(); tags.addAll(r.body().trending); tagAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<Responses.Hashtags> c, Throwable t) { }
        });
    }

    private Callback<Responses.Users> usersCb() {
        final String q = query;
        return new Callback<Responses.Users>() {
            @Override public void onResponse(Call<Responses.Users> c, Response<Responses.Users> r) {
                // A failure or empty body keeps the current list, so the user tab still shows
                // earlier results.
                if (q.equals(query) && r.isSuccessful() && r.body() != null && r.body().users != null) {
                    users.clear(); users.addAll(r.body().users); userAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<Responses.Users> c, Throwable t) { }
        };
    }

    private Callback<Responses.Hashtags> tagsCb() {
        final String q = query;
        return new Callback<Responses.Hashtags>() {
            @Override public void onResponse(Call<Responses.Hashtags> c, Response<Responses.Hashtags> r) {
                if (q.equals(query) && r.isSuccessful() && r.body() != null && r.body().hashtags != null) {
                    tags.clear();
                    // Wraps each returned string in a Hashtag with only tag set, which is the only
                    // field openTag reads.
                    for (String h : r.body().hashtags) { Responses.Hashtag t = new Responses.Hashtag(); t.tag = h; tags.add(t); }
                    tagAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<Responses.Hashtags> c, Throwable t) { }
        };
    }

    /**
     * Opens the profile screen for the tapped user by id.
     */
    private void openUser(User u) { Intent i = new Intent(this, ProfileActivity.class); i.putExtra("user_id", u.id); startActivity(i); }
    /** Ouvre directement une conversation avec l'utilisateur. */
    private void callUser(User u) {
        // Passes the user's public key and name with the id so the chat screen gets them without
        // another request.
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("recipient_id", u.id);
        i.putExtra("recipient_pubkey", u.publicKey);
        i.putExtra("chat_name", u.username);
        startActivity(i);
    }
    /**
     * Passes the tag text as the tapped row holds it to the hashtag feed screen.
     */
    private void openTag(Responses.Hashtag h) { Intent i = new Intent(this, HashtagFeedActivity.class); i.putExtra("tag", h.tag); startActivity(i); }
}
