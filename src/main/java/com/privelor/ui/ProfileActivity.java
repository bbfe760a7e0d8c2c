/*
 * Displays a user profile: header data from one request, and a three-column grid that a tab bar
 * switches between the user's posts, their reels and liked posts. Whether the profile belongs to
 * the session user (isMe) decides what the two buttons do, whether a live button appears and
 * whether blocking is offered. The grid always renders the shared posts list; each loader clears
 * and refills it, and showingReels tells the click handler whether an item is a reel or a post.
 * Following is toggled optimistically and rolled back on failure. Going live chains creating a
 * meeting, joining it and opening the room.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Post;
import com.privelor.model.Reel;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {
    /**
     * PostDetailActivity passes this same key as a literal when it opens a profile.
     */
    public static final String EXTRA_USER_ID = "user_id";
    private long userId;
    private boolean isMe;
    private User user;
    private TextView tvUsername, tvBio, tvPostCount, tvFollowerCount, tvFollowingCount, tvEmpty;
    private ShapeableImageView ivAvatar;
    private MaterialButton btnPrimary, btnMessage;
    /**
     * Single list shared by every tab. The adapter holds this instance, so loaders must change it
     * in place rather than replace it.
     */
    private final List<Post> posts = new ArrayList<>();
    private GridPostAdapter adapter;
    /**
     * True only while the reels tab is selected. Reels are stored as Post objects, so this flag
     * alone sends a click to the reel player instead of the post detail screen.
     */
    private boolean showingReels;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_profile);
        // With no user extra the session user is shown, which also makes isMe true.
        userId = getIntent().getLongExtra(EXTRA_USER_ID, Session.userId(this));
        isMe = userId == Session.userId(this);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(x -> finish());

        tvUsername = findViewById(R.id.tvUsername);
        tvBio = findViewById(R.id.tvBio);
        tvPostCount = findViewById(R.id.tvPostCount);
        tvFollowerCount = findViewById(R.id.tvFollowerCount);
        tvFollowingCount = findViewById(R.id.tvFollowingCount);
        tvEmpty = findViewById(R.id.tvEmpty);
        ivAvatar = findViewById(R.id.ivAvatar);
        btnPrimary = findViewById(R.id.btnPrimary);
        btnMessage = findViewById(R.id.btnMessage);

        RecyclerView rv = findViewById(R.id.rvGrid);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        // The click target is chosen from the tab selected at click time; for reels, the profile
        // owner's id goes along with the reel id.
        adapter = new GridPostAdapter(posts, p -> {
            if (showingReels) {
                Intent i = new Intent(this, ReelPlayerActivity.class);
                i.putExtra("reel_id", p.id);
                i.putExtra("user_id", userId);
                startActivity(i);
            } else {
                Intent i = new Intent(this, PostDetailActivity.class);
                i.putExtra(PostDetailActivity.EXTRA_POST_ID, p.id);
                startActivity(i);
            }
        });
        rv.setAdapter(adapter);

        findViewById(R.id.llFollowers).setOnClickListener(x -> openList("followers"));
        findViewById(R.id.llFollowing).setOnClickListener(x -> openList("following"));

        btnPrimary.setOnClickListener(x -> {
            if (isMe) {
                startActivity(new Intent(this, EditProfileActivity.class));
            } else {
                toggleFollow();
            }
        });

        // On another user's profile the button does nothing until that user has loaded, because
        // the chat needs their id, public key and name.
        btnMessage.setOnClickListener(x -> {
            if (isMe) {
                startActivity(new Intent(this, UsersActivity.class));
            } else if (user != null) {
                Intent i = new Intent(this, ChatActivity.class);
                i.putExtra("recipient_id", user.id);
                i.putExtra("recipient_pubkey", user.publicKey);
                i.putExtra("chat_name", user.username);
                startActivity(i);
            }
        });

        // Long-press action button on another user's profile → block
        btnPrimary.setOnLongClickListener(x -> {
            // The long press is consumed only when the dialog is shown. Returning false on one's
            // own profile, or before the user loads, leaves the press unhandled.
            if (!isMe && user != null) {
                new MaterialAlertDialogBuilder(this)
                        .setItems(new String[]{"Bloquer"}, (d, w) -> {
                            ApiClient.get().blockUser(userId).enqueue(new Callback<Responses.Ok>() {
                                @Override public void onResponse(Call<Responses.Ok> c, Response<Responses.Ok> r) {
                                    if (!r.isSuccessful()) {
                                        Toast.makeText(ProfileActivity.this, "Échec du blocage", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(ProfileActivity.this, "Utilisateur bloqué", Toast.LENGTH_SHORT).show();
                                    // A successful reply closes the profile after the toast; an
                                    // error reply or a network failure leaves it open with a message.
                                    finish();
                                }
                                @Override public void onFailure(Call<Responses.Ok> c, Throwable t) {
                                    Toast.makeText(ProfileActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }).show();
                return true;
            }
            return false;
        });

        View btnLive = findViewById(R.id.btnLive);
        // The live button is optional in the layout and shown only on one's own profile.
        if (btnLive != null && isMe) {
            btnLive.setVisibility(View.VISIBLE);
            btnLive.setOnClickListener(x -> goLive());
        }

        // Highlights entry point
        findViewById(R.id.btnHighlights).setOnClickListener(x -> {
            Intent i = new Intent(this, HighlightsActivity.class);
            i.putExtra("user_id", userId);
            startActivity(i);
        });

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setIcon(R.drawable.ic_grid));
        tabs.addTab(tabs.newTab().setIcon(R.drawable.ic_reels));
        tabs.addTab(tabs.newTab().setIcon(R.drawable.ic_heart_outline));
        // Tab positions follow the order the tabs were added: 0 posts, 1 reels, 2 liked. Only a
        // change of selection triggers a load, and reselecting the current tab does nothing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                showingReels = tab.getPosition() == 1;
                loadTab(tab.getPosition());
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });

        load();
    }

    /**
     * Repeats the whole load on each resume until a user has been bound, so the selected tab's
     * grid is refetched as well.
     */
    @Override protected void onResume() { super.onResume(); if (user == null) load(); }

    private void openList(String mode) {
        Intent i = new Intent(this, UsersActivity.class);
        i.putExtra("mode", mode);
        i.putExtra("user_id", userId);
        startActivity(i);
    }

    /**
     * The header and the selected tab's grid are fetched as two independent requests. Failures are ignored
     * silently and leave the previously shown values.
     */
    private void load() {
        ApiClient.get().user(userId).enqueue(new Callback<Responses.UserWrap>() {
            @Override public void onResponse(Call<Responses.UserWrap> c, Response<Responses.UserWrap> r) {
                if (r.isSuccessful() && r.body() != null) bind(r.body().user);
            }
            @Override public void onFailure(Call<Responses.UserWrap> c, Throwable t) { }
        });
        loadTab(((TabLayout) findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    private void loadTab(int position) {
        if (position == 1) loadReels();
        else if (position == 2) loadLiked();
        else loadPosts();
    }

    private void loadPosts() {
        ApiClient.get().userPosts(userId).enqueue(new Callback<Responses.Posts>() {
            @Override public void onResponse(Call<Responses.Posts> c, Response<Responses.Posts> r) {
                // On failure the grid keeps its current contents. On success the post count comes
                // from the list size, and bind overrides it only when postsCount is positive, so
                // whichever response arrives last sets the number.
                if (r.isSuccessful() && r.body() != null && r.body().posts != null) {
                    posts.clear();
                    posts.addAll(r.body().posts);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setText(posts.isEmpty() ? "Aucune publication" : "");
                    tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                    tvPostCount.setText(String.valueOf(posts.size()));
                }
            }
            @Override public void onFailure(Call<Responses.Posts> c, Throwable t) { }
        });
    }

    private void loadReels() {
        ApiClient.get().userReels(userId).enqueue(new Callback<Responses.Reels>() {
            @Override public void onResponse(Call<Responses.Reels> c, Response<Responses.Reels> r) {
                // Unlike loadPosts, the list is cleared before the status check, so an error
                // response shows an empty grid with "Aucun Reel".
                posts.clear();
                if (r.isSuccessful() && r.body() != null && r.body().reels != null) {
                    for (Reel rl : r.body().reels) {
                        // Only id, caption, the video URL as mediaUrl, and author id are copied,
                        // and the rest of the Post fields keep their defaults. The id is the reel
                        // id that the click handler later sends as reel_id.
                        Post p = new Post(); p.id = rl.id; p.caption = rl.caption;
                        p.mediaUrl = rl.videoUrl; p.authorId = rl.authorId;
                        posts.add(p);
                    }
                }
                adapter.notifyDataSetChanged();
                tvEmpty.setText(posts.isEmpty() ? "Aucun Reel" : "");
                tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<Responses.Reels> c, Throwable t) { }
        });
    }

    private void bind(User u) {
        this.user = u;
        tvUsername.setText(u.username);
        // The prompt to add a bio appears only on one's own profile; other users without a bio
        // show an empty line.
        tvBio.setText(u.bio != null && !u.bio.isEmpty() ? u.bio : (isMe ? "Ajoutez une bio" : ""));
        tvFollowerCount.setText(String.valueOf(u.followersCount));
        tvFollowingCount.setText(String.valueOf(u.followingCount));
        // Looked up on every bind and null-checked, so binding still works when the layout has no
        // likes counter.
        TextView tvLikes = findViewById(R.id.tvLikesCount);
        if (tvLikes != null) tvLikes.setText(String.valueOf(u.likesCount));
        if (u.postsCount > 0) tvPostCount.setText(String.valueOf(u.postsCount));
        Avatar.load(ivAvatar, u.avatarUrl, u.username);
        btnPrimary.setText(isMe ? "Modifier" : (u.isFollowing ? "Suivi" : "Suivre"));
        btnMessage.setText(isMe ? "Nouveau chat" : "Message");
    }

    private void loadLiked() {
        // The request takes no user id, so this tab's contents do not depend on userId.
        ApiClient.get().likedPosts().enqueue(new Callback<Responses.Posts>() {
            @Override public void onResponse(Call<Responses.Posts> c, Response<Responses.Posts> r) {
                posts.clear();
                if (r.isSuccessful() && r.body() != null && r.body().posts != null) posts.addAll(r.body().posts);
                adapter.notifyDataSetChanged();
                tvEmpty.setText(posts.isEmpty() ? "Aucun j'aime" : "");
                tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<Responses.Posts> c, Throwable t) { }
        });
    }

    private void goLive() {
        ApiService.MeetingReq req = new ApiService.MeetingReq();
        // The meeting is named "LIVE " plus the session username and marked live; the same request
        // object is reused for the join.
        req.name = "LIVE " + Session.username(this);
        req.live = true;
        ApiClient.get().createMeeting(req).enqueue(new Callback<Responses.MeetingWrap>() {
            @Override public void onResponse(Call<Responses.MeetingWrap> c, Response<Responses.MeetingWrap> r) {
                if (r.isSuccessful() && r.body() != null && r.body().meeting != null) {
                    // Join the new meeting before opening the room as host
                    ApiClient.get().joinMeeting(r.body().meeting.id, req)
                        .enqueue(new Callback<Responses.MeetingWrap>() {
                            // The room opens once the join succeeds. The meeting id and name
                            // come from the create response r, not from the join reply.
                            @Override public void onResponse(Call<Responses.MeetingWrap> c2, Response<Responses.MeetingWrap> r2) {
                                if (!r2.isSuccessful()) return;
                                Intent i = new Intent(ProfileActivity.this, MeetingRoomActivity.class);
                                i.putExtra("room_id", r.body().meeting.id);
                                i.putExtra("room_name", r.body().meeting.name);
                                i.putExtra("is_live", true);
                                i.putExtra("is_host", true);
                                startActivity(i);
                            }
                            @Override public void onFailure(Call<Responses.MeetingWrap> c2, Throwable t) { }
                        });
                }
            }
            @Override public void onFailure(Call<Responses.MeetingWrap> c, Throwable t) { }
        });
    }

    private void toggleFollow() {
        if (user == null) return;
        // Keeps the previous state so that both a rejected request and a network error can restore
        // the flag and the label.
        boolean was = user.isFollowing;
        user.isFollowing = !was;
        btnPrimary.setText(user.isFollowing ? "Suivi" : "Suivre");
        Call<Void> call = user.isFollowing
                ? ApiClient.get().followUser(userId)
                : ApiClient.get().unfollowUser(userId);
        call.enqueue(new Callback<Void>() {
            @Override public void onResponse(Call<Void> c, Response<Void> r) {
                // A rejected request silently restores the previous state. On success the whole
                // profile reloads so the follower counters reflect the change.
                if (!r.isSuccessful()) { user.isFollowing = was; btnPrimary.setText(was ? "Suivi" : "Suivre"); }
                else load();
            }
            @Override public void onFailure(Call<Void> c, Throwable t) {
                user.isFollowing = was;
                btnPrimary.setText(was ? "Suivi" : "Suivre");
                Toast.makeText(ProfileActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
