/*
 * Shows the signed-in user's own profile: header counters, bio or email, avatar, and a
 * three-column grid that holds either their posts or their reels. onCreateView binds the views,
 * reads the user id from Session, wires every button and toolbar entry to the screen it opens, and
 * starts loadProfile and loadPosts. onResume calls refresh, so those requests run again right
 * after the first display and on every return. The posts list is handed to GridPostAdapter once
 * and only refilled in place, while showingReels decides which loader refresh uses and which
 * screen a grid tap opens.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.model.Post;
import com.privelor.model.Responses;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    /**
     * Shared by reference with gridAdapter and never reassigned, only cleared and refilled, so
     * notifyDataSetChanged always describes this same list; in reels mode it holds Post objects
     * built from reels.
     */
    private final List<Post> posts = new ArrayList<>();
    private GridPostAdapter gridAdapter;
    private ImageView ivAvatar, btnTabPosts, btnTabReels;
    private TextView tvUsername, tvEmail, tvPosts, tvFollowers, tvFollowing, tvEmpty;
    private MaterialToolbar toolbar;
    /**
     * A negative value makes loadProfile, loadPosts and loadReels return without sending a
     * request.
     */
    private long myId;
    /**
     * False means the posts tab; the grid click handler, switchTab and refresh all read it.
     */
    private boolean showingReels = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        tvUsername     = v.findViewById(R.id.tvUsername);
        tvEmail        = v.findViewById(R.id.tvUserEmail);
        tvPosts        = v.findViewById(R.id.tvPostCount);
        tvFollowers    = v.findViewById(R.id.tvFollowerCount);
        tvFollowing    = v.findViewById(R.id.tvFollowingCount);
        tvEmpty        = v.findViewById(R.id.tvEmpty);
        ivAvatar       = v.findViewById(R.id.ivProfileAvatar);
        toolbar        = v.findViewById(R.id.toolbar);
        btnTabPosts    = v.findViewById(R.id.btnTabPosts);
        btnTabReels    = v.findViewById(R.id.btnTabReels);
        // Read once per view creation and reused by every listener and loader below.
        myId           = Session.userId(requireContext());

        RecyclerView rv = v.findViewById(R.id.rvGrid);
        if (rv != null) {
            rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
            // The handler reads showingReels at tap time, so the single adapter routes to the reel
            // player or to post detail according to the current tab; in reels mode p.id is a reel
            // id copied in loadReels.
            gridAdapter = new GridPostAdapter(posts, p -> {
                if (showingReels) {
                    Intent i = new Intent(getActivity(), com.privelor.ui.ReelPlayerActivity.class);
                    // Passing the owner id lets ReelPlayerActivity load this user's whole reel
                    // list and start at the tapped one, so its previous/next buttons work.
                    i.putExtra("reel_id", p.id); i.putExtra("user_id", myId);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getActivity(), PostDetailActivity.class);
                    i.putExtra("post_id", p.id);
                    startActivity(i);
                }
            });
            rv.setAdapter(gridAdapter);
        }

        // Onglets posts/reels
        if (btnTabPosts != null && btnTabReels != null) {
            // Each tab flips the mode and reloads the grid from the server, even when that tab is
            // already selected.
            btnTabPosts.setOnClickListener(x -> switchTab(false));
            btnTabReels.setOnClickListener(x -> switchTab(true));
        }

        // Toolbar menu
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == R.id.action_explore) {
                    startActivity(new Intent(getActivity(), ExploreActivity.class));
                } else if (id == R.id.action_highlights) {
                    Intent i = new Intent(getActivity(), HighlightsActivity.class);
                    i.putExtra("user_id", myId); startActivity(i);
                } else if (id == R.id.action_saved) {
                    startActivity(new Intent(getActivity(), BookmarksActivity.class));
                } else if (id == R.id.action_admin) {
                    startActivity(new Intent(getActivity(), AdminActivity.class));
                } else if (id == R.id.action_settings) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                } else if (id == R.id.action_logout) {
                    logout();
                }
                // Every item is reported as handled, including ids none of the branches match.
                return true;
            });
        }
        View liveBtn = v.findViewById(R.id.btnLive);
        if (liveBtn != null) liveBtn.setOnClickListener(x -> goLive());

        // Both counters open the same UsersActivity; the mode extra selects the list and user_id
        // selects whose list.
        v.findViewById(R.id.llFollowers).setOnClickListener(x -> openUserList("followers"));
        v.findViewById(R.id.llFollowing).setOnClickListener(x -> openUserList("following"));

        // Boutons
        v.findViewById(R.id.btnEdit).setOnClickListener(x ->
                startActivity(new Intent(getActivity(), EditProfileActivity.class)));
        v.findViewById(R.id.btnExplore).setOnClickListener(x ->
                startActivity(new Intent(getActivity(), ExploreActivity.class)));
        v.findViewById(R.id.btnHighlights).setOnClickListener(x -> {
            Intent i = new Intent(getActivity(), HighlightsActivity.class);
            i.putExtra("user_id", myId); startActivity(i);
        });
        v.findViewById(R.id.btnBookmarks).setOnClickListener(x ->
                startActivity(new Intent(getActivity(), BookmarksActivity.class)));
        v.findViewById(R.id.btnChat).setOnClickListener(x ->
                startActivity(new Intent(getActivity(), UsersActivity.class)));
        ivAvatar.setOnClickListener(x -> {
            Intent i = new Intent(getActivity(), ProfileActivity.class);
            i.putExtra("user_id", myId); startActivity(i);
        });
        v.findViewById(R.id.btnSettings).setOnClickListener(x ->
                startActivity(new Intent(getActivity(), SettingsActivity.class)));
        v.findViewById(R.id.btnLogout).setOnClickListener(x -> logout());

        // Both requests are asynchronous; whichever answers later decides the post counter,
        // because updateUI and loadPosts both write tvPosts.
        loadProfile();
        loadPosts();
        return v;
    }

    /**
     * Stops the incoming call service and clears the stored session, then starts LoginActivity
     * with CLEAR_TASK and NEW_TASK so it becomes the only activity in a fresh task and Back cannot
     * return here; the host activity is also finished.
     */
    private void logout() {
        com.privelor.call.IncomingCallService.stop(requireContext());
        Session.clear(requireContext());
        Intent i = new Intent(getActivity(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        if (getActivity() != null) getActivity().finish();
    }

    /**
     * Asks the server for a live meeting named "LIVE " plus the stored username; only a successful
     * reply carrying a meeting opens MeetingRoomActivity as host with the returned id and name,
     * a network failure shows a short message, and any other outcome does nothing visible.
     */
    private void goLive() {
        com.privelor.api.ApiService.MeetingReq req = new com.privelor.api.ApiService.MeetingReq();
        req.name = "LIVE " + com.privelor.Session.username(requireContext());
        req.live = true;
        com.privelor.api.ApiClient.get().createMeeting(req).enqueue(new retrofit2.Callback<com.privelor.model.Responses.MeetingWrap>() {
            @Override public void onResponse(retrofit2.Call<com.privelor.model.Responses.MeetingWrap> c, retrofit2.Response<com.privelor.model.Responses.MeetingWrap> r) {
                if (r.isSuccessful() && r.body() != null && r.body().meeting != null) {
                    Intent i = new Intent(getActivity(), com.privelor.ui.MeetingRoomActivity.class);
                    i.putExtra("room_id", r.body().meeting.id);
                    i.putExtra("room_name", r.body().meeting.name);
                    i.putExtra("is_live", true);
                    i.putExtra("is_host", true);
                    startActivity(i);
                }
            }
            @Override public void onFailure(retrofit2.Call<com.privelor.model.Responses.MeetingWrap> c, Throwable t) {
                if (getContext() != null) android.widget.Toast.makeText(getContext(), "Impossible de lancer le live", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Example: switchTab(true) tints the reels icon with primary and the posts icon with
     * text_secondary, then calls loadReels; the flag is set first so refresh and grid taps follow
     * the new tab at once.
     */
    private void switchTab(boolean reels) {
        showingReels = reels;
        if (btnTabPosts != null && btnTabReels != null && getContext() != null) {
            int primary = androidx.core.content.ContextCompat.getColor(getContext(), R.color.primary);
            int secondary = androidx.core.content.ContextCompat.getColor(getContext(), R.color.text_secondary);
            btnTabPosts.setColorFilter(reels ? secondary : primary);
            btnTabReels.setColorFilter(reels ? primary : secondary);
        }
        if (reels) loadReels(); else loadPosts();
    }

    /**
     * Every response clears the list, even an unsuccessful one, so a failed reply leaves an empty
     * grid with the empty message; a network failure while the reels tab is shown empties the grid
     * as well. The post counter
     * is not touched here.
     */
    private void loadReels() {
        if (myId < 0) return;
        com.privelor.api.ApiClient.get().userReels(myId).enqueue(new retrofit2.Callback<com.privelor.model.Responses.Reels>() {
            @Override public void onResponse(retrofit2.Call<com.privelor.model.Responses.Reels> call, retrofit2.Response<com.privelor.model.Responses.Reels> response) {
                posts.clear();
                if (response.isSuccessful() && response.body() != null && response.body().reels != null) {
                    for (com.privelor.model.Reel r : response.body().reels) {
                        com.privelor.model.Post p = new com.privelor.model.Post();
                        p.id = r.id;
                        p.caption = r.caption;
                        // The video URL goes into mediaUrl so GridPostAdapter can render a reel
                        // cell the same way as a post cell.
                        p.mediaUrl = r.videoUrl;
                        p.authorId = r.authorId;
                        posts.add(p);
                    }
                }
                if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
                if (tvEmpty != null) {
                    // The text is blanked as well as hidden when reels exist.
                    tvEmpty.setText(posts.isEmpty() ? "Aucun Reel" : "");
                    tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
            @Override public void onFailure(retrofit2.Call<com.privelor.model.Responses.Reels> call, Throwable t) {
                if (!showingReels) return;
                posts.clear();
                if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
                if (tvEmpty != null) { tvEmpty.setText("Aucun Reel"); tvEmpty.setVisibility(View.VISIBLE); }
            }
        });
    }

    /**
     * Unlike loadReels, the list is replaced only on a successful reply with a non-null posts
     * array; any other reply or a failure keeps the current grid.
     */
    private void loadPosts() {
        if (myId < 0) return;
        ApiClient.get().userPosts(myId).enqueue(new Callback<Responses.Posts>() {
            @Override public void onResponse(Call<Responses.Posts> call, Response<Responses.Posts> response) {
                if (showingReels) return;
                if (response.isSuccessful() && response.body() != null && response.body().posts != null) {
                    posts.clear(); posts.addAll(response.body().posts);
                    if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
                    // The message is always set and only its visibility depends on the list, so it
                    // stays hidden after a non-empty load.
                    if (tvEmpty != null) { tvEmpty.setText("Aucune publication"); tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE); }
                    // Overwrites the server's postsCount from updateUI with the number of posts
                    // actually returned, e.g. 12 if twelve came back.
                    if (tvPosts != null) tvPosts.setText(String.valueOf(posts.size()));
                }
            }
            @Override public void onFailure(Call<Responses.Posts> call, Throwable t) {}
        });
    }

    /** Rafraîchit le profil (bio, photo, compteurs) et la grille affichée (publications ou reels). */
    public void refresh() { loadProfile(); if (showingReels) loadReels(); else loadPosts(); }

    /**
     * Every return to the fragment, including from the screens it launches, reloads the profile
     * and the current tab.
     */
    @Override public void onResume() { super.onResume(); refresh(); }

    private void openUserList(String mode) {
        Intent i = new Intent(getActivity(), UsersActivity.class);
        i.putExtra("mode", mode); i.putExtra("user_id", myId);
        startActivity(i);
    }

    /**
     * A successful reply goes to updateUI; a network failure falls back to the username and email
     * saved in Session; an unsuccessful HTTP reply changes nothing.
     */
    private void loadProfile() {
        if (myId < 0) return;
        ApiClient.get().user(myId).enqueue(new Callback<Responses.UserWrap>() {
            @Override public void onResponse(Call<Responses.UserWrap> call, Response<Responses.UserWrap> response) {
                if (response.isSuccessful() && response.body() != null) updateUI(response.body().user);
            }
            @Override public void onFailure(Call<Responses.UserWrap> call, Throwable t) {
                if (getContext() == null) return;
                tvUsername.setText(Session.username(requireContext()));
                tvEmail.setText(Session.email(requireContext()));
            }
        });
    }

    /**
     * Fills the header from the server user; the second text line shows the bio when it is
     * non-empty, otherwise the email, otherwise an empty string, e.g. empty bio with an email
     * gives that email.
     */
    private void updateUI(com.privelor.model.User u) {
        tvUsername.setText(u.username);
        if (toolbar != null) toolbar.setTitle(u.username);
        tvEmail.setText(u.bio != null && !u.bio.isEmpty() ? u.bio : (u.email != null ? u.email : ""));
        tvPosts.setText(String.valueOf(u.postsCount));
        tvFollowers.setText(String.valueOf(u.followersCount));
        tvFollowing.setText(String.valueOf(u.followingCount));
        // A non-empty avatarUrl is passed through ApiConfig.rewriteMedia; otherwise a
        // generated-avatar URL is built from the username with a random background, and either
        // image is cropped to a circle.
        Glide.with(this).load(u.avatarUrl != null && !u.avatarUrl.isEmpty() ? com.privelor.api.ApiConfig.rewriteMedia(u.avatarUrl) : "https://ui-avatars.com/api/?name=" + android.net.Uri.encode(u.username) + "&background=random").circleCrop().into(ivAvatar);
    }
}
