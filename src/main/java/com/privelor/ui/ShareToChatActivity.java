/*
 * Reads the shared item from its launch intent, lists the user's conversations from the chats()
 * call, and turns the tapped chat into a ChatActivity launch that carries a prepared share_body
 * text. The list starts empty and is filled once, when the request succeeds.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.model.Chat;
import com.privelor.model.Responses;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Target chooser: pick an existing conversation to send a reel/post into; opens
 *  that chat with the share body attached. */
public class ShareToChatActivity extends AppCompatActivity {

    /**
     * Callers put the item kind, its numeric id and an optional caption under these keys; pick()
     * reads them only when a chat is tapped.
     */
    public static final String EXTRA_KIND = "share_kind";
    public static final String EXTRA_ID = "share_id";
    public static final String EXTRA_CAPTION = "share_caption";

    /**
     * load() refills this list in place and then notifies the adapter that displays it.
     */
    private final List<Chat> chats = new ArrayList<>();
    private ChatAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.fragment_chats);
        MaterialToolbar toolbar = findViewById(R.id.toolbarChats);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitle("Envoyer dans Aura");
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        RecyclerView rv = findViewById(R.id.rvChats);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(chats, this::pick);
        rv.setAdapter(adapter);
        // The chats layout is reused, so its new-chat button is hidden and only existing
        // conversations are offered; both views are null-checked in case the layout lacks them.
        View newChat = findViewById(R.id.btnNewChat);
        if (newChat != null) newChat.setVisibility(View.GONE);
        load();
    }

    private void pick(Chat c) {
        String kind = getIntent().getStringExtra(EXTRA_KIND);
        long id = getIntent().getLongExtra(EXTRA_ID, 0);
        String cap = getIntent().getStringExtra(EXTRA_CAPTION);
        // Any kind other than "reel", including a missing one, is encoded as a post, and a missing
        // id becomes 0. Example: kind "reel", id 42 and caption "hi" give "AURA_REEL:42\nhi"; with
        // an empty caption the body is just "AURA_REEL:42".
        String body = ("reel".equals(kind) ? "AURA_REEL:" : "AURA_POST:") + id
                + ((cap != null && !cap.isEmpty()) ? "\n" + cap : "");
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("chat_id", c.id);
        i.putExtra("is_group", "group".equals(c.type));
        // The chat title falls back to name when displayName is null, and is_group is true only
        // for type "group".
        i.putExtra("chat_name", c.displayName != null ? c.displayName : c.name);
        i.putExtra("share_body", body);
        startActivity(i);
        // Finishing drops the chooser, so Back from the chat skips it.
        finish();
    }

    private void load() {
        ApiClient.get().chats().enqueue(new Callback<Responses.Chats>() {
            @Override public void onResponse(Call<Responses.Chats> call, Response<Responses.Chats> resp) {
                // A non-2xx reply or a missing list leaves the current entries untouched and shows
                // nothing; only onFailure shows a toast.
                if (resp.isSuccessful() && resp.body() != null && resp.body().chats != null) {
                    chats.clear();
                    chats.addAll(resp.body().chats);
                    adapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<Responses.Chats> call, Throwable t) {
                Toast.makeText(ShareToChatActivity.this, "Chats indisponibles", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
