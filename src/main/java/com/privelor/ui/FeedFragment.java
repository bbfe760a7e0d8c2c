/*
 * Drives the main feed screen: a horizontal row with one story avatar per other author plus the
 * user's own story, a list of posts, and a create-post dialog. load() first restores posts from
 * the local database on a background thread, then fetches the network feed (all posts or only
 * followed accounts, per the selected tab) and, on success, replaces the list and writes it back
 * to the cache; each load also refreshes stories. Camera captures go through chained result
 * launchers: camera, then preview screen, then reload. The dialog publishes gallery media through
 * MediaPublisher or sends a text post through the API.
 */
package com.privelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Post;
import com.privelor.model.Responses;
import com.privelor.model.Story;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedFragment extends Fragment {
    /**
     * Backing list for PostAdapter; filled by the network reply in load or by the cache restore,
     * which only applies while this list is still empty.
     */
    private final List<Post> posts = new ArrayList<>();
    /**
     * Kept so openAuthorStories can gather every story of one author, while stories holds only the
     * first one per author.
     */
    private final List<Story> allStories = new ArrayList<>(); // Toutes les stories brutes
    private final List<Story> stories = new ArrayList<>(); // Une story par autre auteur, affichée
    private PostAdapter adapter;
    private StoryAdapter storyAdapter;
    /**
     * Set by the gallery picker and cleared each time the dialog opens or the media is removed;
     * uploadAndPost reads it when the post is confirmed.
     */
    private Uri selectedMediaUri;
    /**
     * This field and the next point into the latest create-post dialog; they are null until the
     * dialog is first shown, which is why the picker callback checks them.
     */
    private ImageView ivPreview;
    private View mediaPreviewContainer;
    /**
     * True while the second tab is selected; it chooses the following-only endpoint and disables
     * the cache restore.
     */
    private boolean followingOnly = false;
    private SwipeRefreshLayout swipeRefresh;
    private View llEmpty;
    private com.facebook.shimmer.ShimmerFrameLayout shimmerFeed;

    private int dp(int v) { return Math.round(v * requireContext().getResources().getDisplayMetrics().density); }

    /**
     * Gallery result: keeps the chosen Uri and shows it in the dialog preview; a cancelled pick
     * leaves the earlier selection as it was.
     */
    private final ActivityResultLauncher<Intent> pickMediaLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                selectedMediaUri = result.getData().getData();
                if (ivPreview != null && mediaPreviewContainer != null) {
                    mediaPreviewContainer.setVisibility(View.VISIBLE);
                    Glide.with(this).load(selectedMediaUri).into(ivPreview);
                }
            }
        }
    );

    /**
     * Result of MediaPreviewActivity; only a confirmed (RESULT_OK) preview reloads posts and
     * stories, backing out changes nothing.
     */
    private final ActivityResultLauncher<Intent> previewLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) { load(); loadStories(); }
        }
    );

    // Capture caméra → ouverture de l'aperçu avant publication
    private final ActivityResultLauncher<Intent> snapLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                // The camera returns the file path and the mode it was opened with; without a
                // path, or when the fragment is detached, nothing is opened.
                String path = result.getData().getStringExtra("result_path");
                String kind = result.getData().getStringExtra("kind");
                if (path != null && getContext() != null) {
                    // Image versus video is inferred from the file extension alone, e.g. a path
                    // ending in .mp4 gives isImg false.
                    boolean isImg = path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".webp");
                    // Une vidéo (ou un type absent) est publiée comme post.
                    String targetMode = (!"video".equals(kind) && kind != null) ? kind : "post";
                    // The preview screen receives the path, the image flag and the target mode;
                    // its result comes back through previewLauncher.
                    Intent p = new Intent(requireContext(), MediaPreviewActivity.class);
                    p.putExtra("media_path", path);
                    p.putExtra("is_image", isImg);
                    p.putExtra("mode", targetMode);
                    previewLauncher.launch(p);
                }
            }
        }
    );

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed, container, false);
        RecyclerView rv = v.findViewById(R.id.rvPosts);
        RecyclerView rvStories = v.findViewById(R.id.rvStories);
        // These views are kept in fields because load and its callbacks toggle them later; each
        // later use null-checks them.
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        llEmpty = v.findViewById(R.id.tvEmpty);
        shimmerFeed = v.findViewById(R.id.shimmerFeed);
        // Rangée horizontale des stories : 1 avatar par auteur.
        rvStories.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        storyAdapter = new StoryAdapter(stories,
                this::openAuthorStories,   // ouvre TOUTES les stories de l'auteur, à la suite
                this::pickStory);          // "Votre story" → caméra en mode story
        // The current user id is set up front so the row can tell the user's own story apart
        // before loadStories sets it again.
        storyAdapter.setMyId(Session.userId(requireContext()));
        rvStories.setNestedScrollingEnabled(true);
        rvStories.setAdapter(storyAdapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PostAdapter(posts);
        rv.setAdapter(adapter);
        v.findViewById(R.id.btnCreate).setOnClickListener(x -> showCreatePostDialog());

        // Icônes de la barre du haut : Inbox, sinon Explore
        com.google.android.material.appbar.MaterialToolbar tb = v.findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; any menu item other than the inbox opens Explore.
        if (tb != null) {
            tb.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.action_inbox) {
                    startActivity(new Intent(getActivity(), com.privelor.ui.InboxActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), com.privelor.ui.ExploreActivity.class));
                }
                return true;
            });
        }

        // Tirer pour rafraîchir — déclenche une relance du flux
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.secondary);
        // A pull re-runs the whole load, so it also refreshes stories and may restore from cache.
        swipeRefresh.setOnRefreshListener(this::load);

        // Onglets Pour toi / Abonnements
        TabLayout tabs = v.findViewById(R.id.feedTabs);
        // Tabs and the listener are added only when the layout provides none. Selecting position 1
        // switches to the following scope and reloads; reselecting the current tab does nothing.
        if (tabs != null && tabs.getTabCount() == 0) {
            tabs.addTab(tabs.newTab().setText("Pour toi"));
            tabs.addTab(tabs.newTab().setText("Abonnements"));
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override public void onTabSelected(TabLayout.Tab tab) {
                    followingOnly = tab.getPosition() == 1; load();
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        // Runs after every field above is set, since its callbacks use adapter, shimmerFeed and
        // swipeRefresh.
        load(); // 1er chargement (avec shimmer)
        return v;
    }

    @Override public void onResume(){ super.onResume(); }

    /** Relance le chargement du fil. */
    public void refresh() { load(); }

    /**
     * Charge immédiatement les posts depuis la cache local pour affichage instant au démarrage.
     */
    private void loadFromLocalCache() {
        // Database reads run on a new thread; the restored list is handed to the UI thread
        // afterwards.
        new Thread(() -> {
            try {
                com.privelor.db.PostDao postDao = com.privelor.db.AppDatabase.get(requireContext()).postDao();
                List<com.privelor.db.CachedPost> cached = postDao.getCachedPosts();
                // An empty or missing cache leaves the shimmer running until the network reply
                // hides it.
                if (cached == null || cached.isEmpty()) return;

                // Convertir les CachedPost en Post et mettre à jour l'UI
                if (posts.isEmpty() && !followingOnly && getActivity() != null) {
                    List<com.privelor.model.Post> restored = new ArrayList<>();
                    for (com.privelor.db.CachedPost cp : cached) {
                        com.privelor.model.Post p = new com.privelor.model.Post();
                        p.id = cp.id;
                        p.caption = cp.caption;
                        p.mediaUrl = cp.mediaUrl;
                        p.mediaType = cp.mediaType;
                        p.authorId = cp.authorId;
                        p.createdAt = cp.createdAt;
                        p.likesCount = cp.likesCount;
                        p.commentsCount = cp.commentsCount;
                        p.isLiked = cp.isLiked;
                        p.isBookmarked = cp.isBookmarked;
                        // An author object is rebuilt only when a username was cached; its id is
                        // taken from the post's authorId.
                        if (cp.authorUsername != null) {
                            com.privelor.model.User author = new com.privelor.model.User();
                            author.id = cp.authorId;
                            author.username = cp.authorUsername;
                            author.avatarUrl = cp.authorAvatarUrl;
                            p.author = author;
                        }
                        restored.add(p);
                    }

                    getActivity().runOnUiThread(() -> {
                        // Checked again on the UI thread: if the network reply landed while the
                        // cache was being read, that fresher list stays and the cached rows are
                        // dropped.
                        if (posts.isEmpty() && !followingOnly) {
                            posts.addAll(restored);
                            if (adapter != null) adapter.notifyDataSetChanged();
                            if (shimmerFeed != null) { shimmerFeed.stopShimmer(); shimmerFeed.setVisibility(View.GONE); }
                        }
                    });
                }
            } catch (Exception e) { /* silencieux */ }
        }).start();
    }

    /**
     * Sauvegarde les posts du réseau dans la cache local.
     */
    private void savePostsToLocalCache(List<com.privelor.model.Post> newPosts) {
        // Nothing is written for an empty reply or a detached fragment, so the previous cache
        // stays.
        if (newPosts == null || newPosts.isEmpty() || getContext() == null) return;
        new Thread(() -> {
            try {
                List<com.privelor.db.CachedPost> toCache = new ArrayList<>();
                for (com.privelor.model.Post p : newPosts) {
                    com.privelor.db.CachedPost cp = new com.privelor.db.CachedPost();
                    cp.id = p.id;
                    cp.caption = p.caption;
                    cp.mediaUrl = p.mediaUrl;
                    cp.mediaType = p.mediaType;
                    cp.authorId = p.authorId;
                    cp.createdAt = p.createdAt;
                    cp.likesCount = p.likesCount;
                    cp.commentsCount = p.commentsCount;
                    cp.isLiked = p.isLiked;
                    cp.isBookmarked = p.isBookmarked;
                    // Author name and avatar are flattened into the cached row; posts without an
                    // author leave those columns unset.
                    if (p.author != null) {
                        cp.authorUsername = p.author.username;
                        cp.authorAvatarUrl = p.author.avatarUrl;
                    }
                    cp.cachedAt = System.currentTimeMillis();
                    toCache.add(cp);
                }
                // Errors during the write are swallowed, like on the read path.
                com.privelor.db.AppDatabase.get(requireContext()).postDao().insertPosts(toCache);
            } catch (Exception e) { /* silencieux */ }
        }).start();
    }

    /**
     * Runs on first creation, on pull, on tab change, after a publish and when the hidden fragment
     * is shown with no posts; each call issues a fresh network request.
     */
    private void load() {
        // Charger les posts locaux immédiatement
        loadFromLocalCache();

        // Afficher le shimmer pendant le chargement initial
        if (posts.isEmpty() && shimmerFeed != null) {
            shimmerFeed.setVisibility(View.VISIBLE);
            shimmerFeed.startShimmer();
        }

        // Afficher le spinner du SwipeRefreshLayout
        if (swipeRefresh != null) swipeRefresh.post(() -> { if (swipeRefresh != null) swipeRefresh.setRefreshing(true); });

        loadStories(); // Rafraîchit les stories à chaque entrée dans le fil
        // The endpoint follows followingOnly at call time, e.g. right after selecting the second
        // tab it requests scope "following".
        retrofit2.Call<Responses.Posts> req = followingOnly
                ? ApiClient.get().postsScoped("following") : ApiClient.get().posts();
        req.enqueue(new Callback<Responses.Posts>() {
            @Override public void onResponse(Call<Responses.Posts> c, Response<Responses.Posts> r) {
                // Masquer le shimmer
                if (shimmerFeed != null) { shimmerFeed.stopShimmer(); shimmerFeed.setVisibility(View.GONE); }
                // Arrêter le spinner du SwipeRefreshLayout
                if (swipeRefresh != null) swipeRefresh.post(() -> { if (swipeRefresh != null) swipeRefresh.setRefreshing(false); });
                // Shimmer and spinner stop for every reply, but rows change only for a successful
                // body with a non-null posts list; an error reply keeps the current, possibly
                // cached, rows.
                if (r.isSuccessful() && r.body()!=null && r.body().posts != null) {
                    posts.clear();
                    for (Post p : r.body().posts) posts.add(p);
                    adapter.notifyDataSetChanged();
                    // The fresh list is written back so the next start can show it immediately.
                    savePostsToLocalCache(r.body().posts);
                    if (llEmpty != null) llEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
            @Override public void onFailure(Call<Responses.Posts> c, Throwable t){
                if (shimmerFeed != null) { shimmerFeed.stopShimmer(); shimmerFeed.setVisibility(View.GONE); }
                if (swipeRefresh != null) swipeRefresh.post(() -> { if (swipeRefresh != null) swipeRefresh.setRefreshing(false); });
                // After a failure the empty view shows only if neither the cache nor an earlier
                // load filled the list.
                if (llEmpty != null) llEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Ouvre le visionneur plein écran sur une story de [first] → il enchaîne toutes les
     *  stories de cet auteur à la suite. */
    private void openAuthorStories(Story first) {
        // Collects every story of the tapped author from allStories, in server order, skipping
        // ones without media; e.g. authors [5, 7, 5] tapped on 5 give the first and third story.
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        java.util.ArrayList<Long> idList = new java.util.ArrayList<>();
        for (Story s : allStories) {
            if (s.authorId == first.authorId && s.mediaUrl != null) { urls.add(s.mediaUrl); idList.add(s.id); }
        }
        // If none qualified, the tapped story alone is shown when it has media; otherwise the
        // viewer gets empty lists.
        if (urls.isEmpty() && first.mediaUrl != null) { urls.add(first.mediaUrl); idList.add(first.id); }
        // Ids are unboxed into a long[] for the intent extra.
        long[] ids = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++) ids[i] = idList.get(i);
        Intent intent = new Intent(getActivity(), StoryActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("ids", ids);
        // Playback starts at the author's first story, which is not necessarily the tapped one.
        intent.putExtra("index", 0);
        intent.putExtra("name", first.user != null ? first.user.username : "Utilisateur");
        intent.putExtra("avatar", first.user != null ? first.user.avatarUrl : null);
        // The author id falls back to the attached user's id, then to -1.
        intent.putExtra("author_id", first.authorId > 0 ? first.authorId : (first.user != null ? first.user.id : -1L));
        startActivity(intent);
    }

    /** Publie une capture terminée. */
    public void onSnapResult(String path, String kind) {
        // A null path, or a fragment with neither a context nor an activity, publishes nothing.
        if (path == null) return;
        // The application context is used when the fragment has no context but an activity is
        // still reachable.
        android.content.Context ctx = getContext() != null ? getContext()
                : (getActivity()!=null ? getActivity().getApplicationContext() : null);
        if (ctx == null) return;
        com.privelor.media.MediaPublisher.publishPath(ctx, path, kind, new com.privelor.media.MediaPublisher.Listener() {
            @Override public void onPublished(String published) {
                // Only a reported "story" or "post" reloads the feed; other values and failures
                // change nothing.
                if ("story".equals(published) || "post".equals(published)) { load(); }
            }
            @Override public void onFailed(String error) {}
        });
    }

    private void loadStories() {
        ApiClient.get().stories().enqueue(new Callback<Responses.Stories>() {
            @Override public void onResponse(Call<Responses.Stories> c, Response<Responses.Stories> r) {
                // An error reply or a failure leaves the story row as it was.
                if (r.isSuccessful()&&r.body()!=null){
                   allStories.clear(); if(r.body().stories!=null) allStories.addAll(r.body().stories);
                   stories.clear();
                   // Without a context me is -1, so no story counts as the user's own.
                   long me = getContext()!=null ? Session.userId(requireContext()) : -1L;
                   Story mine = null;
                   java.util.LinkedHashSet<Long> seen = new java.util.LinkedHashSet<>();
                   for(Story s : allStories) {
                       // Stories missing authorId take it from their user; this edits the objects
                       // in allStories, so openAuthorStories matches on the filled id.
                       if(s.authorId<=0 && s.user!=null) s.authorId = s.user.id;
                       // The first story found for the current user becomes mine, and none of the
                       // user's stories enter the row.
                       if (s.authorId==me) { if(mine==null) mine=s; continue; }       // ma story
                       // The set keeps only the first story per other author, in server order;
                       // e.g. authors [me, 5, 5, 7] give mine = story 0 and a row of stories 1 and
                       // 3. Stories whose author id stays at 0 or below are left out.
                       if (s.authorId>0 && seen.add(s.authorId)) stories.add(s);      // 1 avatar / autre auteur
                   }
                   if(storyAdapter!=null){
                       storyAdapter.setMyId(me);
                       storyAdapter.setMine(mine);
                       storyAdapter.notifyDataSetChanged();
                   }
                }
            }
            @Override public void onFailure(Call<Responses.Stories> c, Throwable t){}
        });
    }
    /**
     * Tapping the own-story slot opens the camera in story mode; its result flows through
     * snapLauncher.
     */
    private void pickStory() { openSnap("story"); }
    private void openSnap() { openSnap("post"); }      // caméra en mode publication de post
    private void openSnap(String mode) {
        Intent i = new Intent(getActivity(), SnapCameraActivity.class);
        i.putExtra("mode", mode);
        snapLauncher.launch(i);
    }

    private void uploadAsReel(Uri uri) {
        if (getContext() == null) return;
        com.privelor.media.MediaPublisher.publishUri(requireContext(), uri, "reel", "Nouveau Reel",
            new com.privelor.media.MediaPublisher.Listener() {
                @Override public void onPublished(String id) {}
                @Override public void onFailed(String err) {}
            });
    }

    private void uploadStory(Uri uri) {
        if (getContext() == null) return;
        com.privelor.media.MediaPublisher.publishUri(requireContext(), uri, "story", "",
            new com.privelor.media.MediaPublisher.Listener() {
                @Override public void onPublished(String id) { loadStories(); }
                @Override public void onFailed(String err) {}
            });
    }

    private void showCreatePostDialog() {
        // Dialog views are stored in fields so the gallery result can fill the preview, and the
        // selection is reset so an earlier pick is not reused.
        View dv = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_post, null);
        EditText et = dv.findViewById(R.id.etCaption);
        ivPreview = dv.findViewById(R.id.ivPreview);
        mediaPreviewContainer = dv.findViewById(R.id.mediaPreviewContainer);
        selectedMediaUri = null;
        dv.findViewById(R.id.btnPickImage).setOnClickListener(v -> {
            // This pick intent offers images only.
            pickMediaLauncher.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        });
        dv.findViewById(R.id.btnRemoveMedia).setOnClickListener(v -> {
            // Removing media clears the Uri, so confirming afterwards falls back to a text post.
            selectedMediaUri = null;
            mediaPreviewContainer.setVisibility(View.GONE);
        });

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Nouveau Post")
                .setView(dv)
                .setPositiveButton("Publier", (d, w) -> {
                    String caption = et.getText().toString().trim();
                    // Media takes priority; without media a non-empty caption becomes a text post,
                    // and an empty caption with no media does nothing.
                    if (selectedMediaUri != null) uploadAndPost(caption);
                    else if (!caption.isEmpty()) submitPost(caption, null, "text");
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void uploadAndPost(String caption) {
        // Reads the current selection; the feed reloads once the publisher reports success, and
        // failures are silent.
        if (getContext() == null || selectedMediaUri == null) return;
        com.privelor.media.MediaPublisher.publishUri(requireContext(), selectedMediaUri, "post", caption,
            new com.privelor.media.MediaPublisher.Listener() {
                @Override public void onPublished(String id) { load(); }
                @Override public void onFailed(String err) {}
            });
    }

    private void submitPost(String caption, String url, String type){
        if (url != null) {
            uploadAndPost(caption);
        } else {
            // Text path: a create request whose mediaType defaults to "text"; success shows a
            // toast and reloads, failures are silent.
            ApiService.PostReq req = new ApiService.PostReq();
            req.caption = caption; req.mediaUrl = url; req.mediaType = type != null ? type : "text";
            ApiClient.get().createPost(req).enqueue(new Callback<Responses.PostWrap>(){
                @Override public void onResponse(Call<Responses.PostWrap>c, Response<Responses.PostWrap>r){
                    if(r.isSuccessful()){ if (getContext() != null) Toast.makeText(getContext(),"Publié !",Toast.LENGTH_SHORT).show(); load(); }
                }
                @Override public void onFailure(Call<Responses.PostWrap>c, Throwable t){}
            });
        }
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again with nothing loaded, the feed is retried; a feed that already has rows
        // is not reloaded on show.
        if(!hidden && posts.isEmpty()) load();
    }
}
