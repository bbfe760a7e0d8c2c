/*
 * Lists only archived chats by loading the full chat list and filtering on isArchived, reusing the
 * chats layout with its archive and new-chat buttons hidden. A tap opens ChatActivity; a long
 * press sends an isArchived=false preference and then reloads, so the chat drops out once the
 * server stops marking it archived.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Chat;
import com.privelor.model.Responses;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Shows ARCHIVED chats; a long press on a chat un-archives it. */
public class ArchivesActivity extends AppCompatActivity {

    /**
     * Handed to the adapter by reference, so it is only ever changed in place.
     */
    private final List<Chat> chats = new ArrayList<>();
    private ChatAdapter adapter;
    private SwipeRefreshLayout swipe;
    private View empty;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Every view except rvChats is null-checked before use.
        setContentView(R.layout.fragment_chats);

        MaterialToolbar tb = findViewById(R.id.toolbarChats);
        if (tb != null) {
            setSupportActionBar(tb);
            tb.setTitle("Archives");
            tb.setNavigationIcon(R.drawable.ic_back);
            tb.setNavigationOnClickListener(v -> finish());
        }
        // The archives view has no FAB nor nested archives button.
        View archBtn = findViewById(R.id.btnArchives);
        if (archBtn != null) archBtn.setVisibility(View.GONE);
        View fab = findViewById(R.id.btnNewChat);
        if (fab != null) fab.setVisibility(View.GONE);

        RecyclerView rv = findViewById(R.id.rvChats);
        swipe = findViewById(R.id.swipeRefresh);
        empty = findViewById(R.id.llEmpty);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(chats, this::open);
        adapter.setOnLongClick(this::unarchive);
        rv.setAdapter(adapter);
        // Pull-to-refresh and the first display both go through load.
        if (swipe != null) swipe.setOnRefreshListener(this::load);
        load();
    }

    private void open(Chat c) {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("chat_id", c.id);
        // Only a type equal to "group" counts as a group; a null type gives false.
        i.putExtra("is_group", "group".equals(c.type));
        // displayName wins whenever it is non-null, even if empty.
        i.putExtra("chat_name", c.displayName != null ? c.displayName : c.name);
        startActivity(i);
    }

    private void unarchive(Chat c) {
        ApiService.PrefsReq p = new ApiService.PrefsReq();
        p.isArchived = false;
        ApiClient.get().chatPreferences(c.id, p).enqueue(new Callback<Void>() {
            // Any HTTP response, even an error status, triggers a reload; a network failure is
            // ignored and the list stays as it is.
            @Override public void onResponse(Call<Void> call, Response<Void> r) { load(); }
            @Override public void onFailure(Call<Void> call, Throwable t) { }
        });
    }

    /**
     * Fetches every chat and keeps the archived ones: of five chats with two archived, two are
     * shown.
     */
    private void load() {
        if (swipe != null) swipe.setRefreshing(true);
        ApiClient.get().chats().enqueue(new Callback<Responses.Chats>() {
            @Override public void onResponse(Call<Responses.Chats> call, Response<Responses.Chats> r) {
                if (swipe != null) swipe.setRefreshing(false);
                // Cleared before the success check, so an error status empties the list and shows
                // the empty view, while a network failure only hides the spinner.
                chats.clear();
                if (r.isSuccessful() && r.body() != null && r.body().chats != null) {
                    for (Chat c : r.body().chats) if (c.isArchived) chats.add(c);
                }
                adapter.notifyDataSetChanged();
                if (empty != null) empty.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override public void onFailure(Call<Responses.Chats> call, Throwable t) {
                if (swipe != null) swipe.setRefreshing(false);
            }
        });
    }
}
