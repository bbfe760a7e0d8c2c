/*
 * Shows the user's non-archived conversations and fetches them from the server when the view is
 * created, when it resumes, on pull-to-refresh and when refresh is called. load first fills the
 * shared chats list from a local cache so rows appear at once. It then replaces that list with the
 * server response and writes the full response back to the cache, archived chats included. The
 * same list instance is given to ChatAdapter, so it is always cleared and refilled in place, never
 * reassigned. A long press opens a preferences menu whose request is followed by another load, and
 * a tap starts ChatActivity with the ids and keys it needs.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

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
import com.privelor.db.ChatConversationCache;
import com.privelor.model.Chat;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatsFragment extends Fragment {

    /**
     * Final and shared with the adapter; load only clears and refills it.
     */
    private final List<Chat> chats = new ArrayList<>();
    private ChatAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Empty-state view, shown only when the list ends up empty after a server answer.
     */
    private View llEmpty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chats, container, false);
        RecyclerView rv = v.findViewById(R.id.rvChats);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        llEmpty = v.findViewById(R.id.llEmpty);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The method references route adapter taps to openChat and long presses to chatPrefs.
        adapter = new ChatAdapter(chats, this::openChat);
        adapter.setOnLongClick(this::chatPrefs);
        rv.setAdapter(adapter);
        // Pull-to-refresh runs the same load path as the first display.
        swipeRefresh.setOnRefreshListener(this::load);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        View fab = v.findViewById(R.id.btnNewChat);
        // findViewById returns null when the layout lacks the view, so the new-chat button is
        // optional.
        if (fab != null) {
            fab.setOnClickListener(x -> startActivity(new Intent(getActivity(), UsersActivity.class)));
            // A long press opens the same user picker in "group_pick" mode and returns true, so no
            // ordinary click fires as well.
            fab.setOnLongClickListener(x -> {
                Intent i = new Intent(getActivity(), UsersActivity.class);
                i.putExtra("mode", "group_pick");
                startActivity(i);
                return true;
            });
        }
        // Optional button as well; it opens the archived conversations, which this list filters
        // out.
        View archives = v.findViewById(R.id.btnArchives);
        if (archives != null) {
            archives.setOnClickListener(x -> startActivity(new Intent(getActivity(), ArchivesActivity.class)));
        }
        load();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the list reflects changes made in other
        // screens.
        load();
    }

    private void createGroup() {
        EditText et = new EditText(requireContext());
        et.setHint("Nom du groupe");
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Nouveau groupe")
                .setView(et)
                .setPositiveButton("Créer", (d, w) -> {
                    String name = et.getText().toString().trim();
                    if (name.isEmpty()) name = "Groupe";
                    String gName = name;
                    ApiClient.get().suggested().enqueue(new Callback<Responses.Users>() {
                        @Override public void onResponse(Call<Responses.Users> c, Response<Responses.Users> r) {
                            List<Long> ids = new ArrayList<>();
                            if (r.isSuccessful() && r.body() != null && r.body().users != null) {
                                for (User u : r.body().users) { ids.add(u.id); if (ids.size()>=3) break; }
                            }
                            if (ids.isEmpty()) {
                                if (getContext() != null) Toast.makeText(getContext(), "Pas assez de contacts", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            ApiService.GroupReq req = new ApiService.GroupReq();
                            req.name = gName; req.userIds = ids;
                            ApiClient.get().createGroup(req).enqueue(new Callback<Responses.ChatWrap>() {
                                @Override public void onResponse(Call<Responses.ChatWrap> c2, Response<Responses.ChatWrap> r2) {
                                    if (r2.isSuccessful()) load(); else if (getContext() != null) Toast.makeText(getContext(), "Création impossible", Toast.LENGTH_SHORT).show();
                                }
                                @Override public void onFailure(Call<Responses.ChatWrap> c2, Throwable t) {
                                    if (getContext() != null) Toast.makeText(getContext(), "Erreur de connexion", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        @Override public void onFailure(Call<Responses.Users> c, Throwable t) {}
                    });
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Each menu item toggles one preference. Only the field for the chosen index is set on the
     * request, and the others keep their defaults. Any server answer, success or error, triggers a
     * reload, while a network failure is ignored.
     */
    private void chatPrefs(Chat c) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(c.displayName != null ? c.displayName : "Chat")
                .setItems(new String[]{"Épingler / Désépingler", "Muet / Son", "Archiver"}, (d, which) -> {
                    ApiService.PrefsReq req = new ApiService.PrefsReq();
                    // which is the index into the items array: 0 toggles pin, 1 toggles mute and 2
                    // toggles archive, each the opposite of the chat's current value.
                    if (which == 0) req.isPinned = !c.isPinned;
                    if (which == 1) req.isMuted = !c.isMuted;
                    if (which == 2) req.isArchived = !c.isArchived;
                    ApiClient.get().chatPreferences(c.id, req).enqueue(new Callback<Void>() {
                        @Override public void onResponse(Call<Void> call, Response<Void> r) { load(); }
                        @Override public void onFailure(Call<Void> call, Throwable t) {}
                    });
                })
                .show();
    }

    /**
     * Group chats get a name that prefers c.name over displayName. Direct chats get displayName
     * plus the first other participant's id and public key. Those two extras are left out when no
     * such participant exists.
     */
    private void openChat(Chat c) {
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("chat_id", c.id);
        if ("group".equals(c.type)) {
            i.putExtra("is_group", true);
            i.putExtra("chat_name", c.name != null ? c.name : c.displayName);
        } else {
            i.putExtra("is_group", false);
            i.putExtra("chat_name", c.displayName);
            long myId = Session.userId(requireContext());
            if (c.participants != null) {
                for (Chat.Participant p : c.participants) {
                    if (p.userId != myId && p.user != null) {
                        i.putExtra("recipient_id", p.userId);
                        i.putExtra("recipient_pubkey", p.user.publicKey);
                        break;
                    }
                }
            }
        }
        startActivity(i);
    }

    /**
     * Public hook so a host can force a reload without going through the fragment's lifecycle.
     */
    public void refresh() { load(); }

    private void load() {
        // Show cached chats instantly
        if (getContext() != null) {
            List<Chat> cached =
                    ChatConversationCache.get(getContext()).getAllChats(false);
            if (!cached.isEmpty()) {
                chats.clear();
                chats.addAll(cached);
                if (adapter != null) adapter.notifyDataSetChanged();
                if (llEmpty != null) llEmpty.setVisibility(View.GONE);
            }
        }
        // The spinner is turned on here and turned off in both callbacks, so it stops whatever the
        // outcome.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
        ApiClient.get().chats().enqueue(new Callback<Responses.Chats>() {
            @Override public void onResponse(Call<Responses.Chats> call, Response<Responses.Chats> resp) {
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                // A successful body fully replaces the cached rows. Archived chats are kept out of
                // the visible list but stay in the cache.
                if (resp.isSuccessful() && resp.body() != null && resp.body().chats != null) {
                    chats.clear();
                    for (Chat c : resp.body().chats) {
                        if (!c.isArchived) chats.add(c);
                    }
                    adapter.notifyDataSetChanged();
                    // Cache the received chats, archived ones included
                    if (getContext() != null)
                        ChatConversationCache.get(getContext())
                                .saveChats(resp.body().chats);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    if (llEmpty != null) llEmpty.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // An error response keeps whatever the cache put in the list, so the empty
                    // view appears only if nothing was cached.
                    if (llEmpty != null) llEmpty.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
            // On a network failure the cached rows, if any, stay on screen.
            @Override public void onFailure(Call<Responses.Chats> call, Throwable t) {
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (llEmpty != null) llEmpty.setVisibility(View.VISIBLE);
                if (llEmpty != null) llEmpty.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
