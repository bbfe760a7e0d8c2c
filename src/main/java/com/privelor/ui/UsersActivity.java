/*
 * Lists users in one of several modes chosen by the "mode" intent extra, which sets both the title
 * and the server endpoint loadData calls. A response fills allUsers and copies it into
 * filteredUsers, the list the adapter displays. Typing in the search box rebuilds filteredUsers
 * from allUsers by username. In group-pick mode, tapping a row toggles its id in picked, the call
 * buttons are hidden, and tapping the toolbar opens a name dialog that creates the group. In every
 * other mode, tapping a row opens the profile and the call button starts a voice call.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsersActivity extends AppCompatActivity {
    /**
     * Values compared with the "mode" extra. Any unlisted value acts like MODE_ALL for both the
     * title and the endpoint.
     */
    public static final String MODE_FOLLOWERS = "followers";
    public static final String MODE_FOLLOWING = "following";
    public static final String MODE_BLOCKED = "blocked";
    public static final String MODE_SUGGESTED = "suggested";
    public static final String MODE_ALL = "all";
    public static final String MODE_GROUP_PICK = "group_pick";

    /**
     * allUsers holds the last fetched result. filteredUsers is the same instance given to the
     * adapter, so loadData and filter change it in place and then notify.
     */
    private final List<User> allUsers = new ArrayList<>();
    private final List<User> filteredUsers = new ArrayList<>();
    private UserAdapter adapter;
    private String currentMode = MODE_ALL;
    /**
     * Stays -1 when the extra is absent. Only the followers and following endpoints read it.
     */
    private long targetUserId = -1;
    /**
     * The set keeps each picked id once and in tap order, and the group request receives them in
     * that order.
     */
    private final java.util.LinkedHashSet<Long> picked = new java.util.LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        // A missing extra falls back to the all-users mode.
        currentMode = getIntent().getStringExtra("mode");
        if (currentMode == null) currentMode = MODE_ALL;
        targetUserId = getIntent().getLongExtra("user_id", -1);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title and the up-navigation are set only when an action bar exists after
            // setSupportActionBar.
            toolbar.setNavigationOnClickListener(v -> finish());
            // Set title based on mode
            if (MODE_FOLLOWERS.equals(currentMode)) {
                setTitle("Abonnés");
            } else if (MODE_FOLLOWING.equals(currentMode)) {
                setTitle("Abonnements");
            } else if (MODE_BLOCKED.equals(currentMode)) {
                setTitle("Comptes bloqués");
            } else if (MODE_SUGGESTED.equals(currentMode)) {
                setTitle("Suggestions");
            } else if (MODE_GROUP_PICK.equals(currentMode)) {
                setTitle("Nouveau groupe");
            } else {
                setTitle("Rechercher un contact");
            }
        }

        RecyclerView rv = findViewById(R.id.rvUsers);
        EditText etSearch = findViewById(R.id.etSearch);

        rv.setLayoutManager(new LinearLayoutManager(this));
        // Row taps read currentMode when they happen. This only matters because currentMode is
        // fixed once onCreate has run.
        adapter = new UserAdapter(filteredUsers, user -> {
            if (MODE_GROUP_PICK.equals(currentMode)) {
                togglePick(user);
            } else {
                Intent i = new Intent(this, ProfileActivity.class);
                i.putExtra("user_id", user.id);
                startActivity(i);
            }
        }, MODE_GROUP_PICK.equals(currentMode) ? null : this::initiateCall);
        rv.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Refilters on every keystroke, always starting from the full allUsers list rather
            // than from the previous result.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { filter(s.toString()); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The list stays empty until this asynchronous request returns.
        loadData();

        if (MODE_GROUP_PICK.equals(currentMode)) {
            // Tapping anywhere on the toolbar acts as the confirm action. The long toast tells the
            // user this.
            toolbar.setOnClickListener(v -> confirmGroup());
            android.widget.Toast.makeText(this,
                    "Tape les membres, puis le titre pour créer", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void togglePick(User u) {
        // Tapping Alice and then Bob gives "Groupe · 2". Tapping Alice again removes her and gives
        // "Groupe · 1", and the toast says "retiré".
        if (picked.contains(u.id)) picked.remove(u.id); else picked.add(u.id);
        setTitle("Groupe · " + picked.size());
        android.widget.Toast.makeText(this,
                u.username + (picked.contains(u.id) ? " ajouté" : " retiré"),
                android.widget.Toast.LENGTH_SHORT).show();
    }

    private void confirmGroup() {
        // With no one picked, no dialog opens and nothing is sent.
        if (picked.size() < 1) {
            android.widget.Toast.makeText(this, "Choisis au moins 1 personne",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("Nom du groupe");
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Nouveau groupe").setView(et)
                .setPositiveButton("Créer", (d, w) -> {
                    String name = et.getText().toString().trim();
                    // A name that is blank after trimming becomes "Groupe".
                    if (name.isEmpty()) name = "Groupe";
                    com.privelor.api.ApiService.GroupReq req = new com.privelor.api.ApiService.GroupReq();
                    req.name = name;
                    // Copies the ids in the order they were picked.
                    req.userIds = new java.util.ArrayList<>(picked);
                    com.privelor.api.ApiClient.get().createGroup(req).enqueue(
                            new retrofit2.Callback<Responses.ChatWrap>() {
                                @Override public void onResponse(retrofit2.Call<Responses.ChatWrap> c,
                                                                 retrofit2.Response<Responses.ChatWrap> r) {
                                    // Success closes the screen. An HTTP error shows a toast, and
                                    // a network failure shows a connection toast.
                                    if (r.isSuccessful()) finish();
                                    else android.widget.Toast.makeText(UsersActivity.this,
                                            "Création impossible", android.widget.Toast.LENGTH_SHORT).show();
                                }
                                @Override public void onFailure(retrofit2.Call<Responses.ChatWrap> c, Throwable t) {
                                    android.widget.Toast.makeText(UsersActivity.this,
                                            "Erreur de connexion", android.widget.Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void loadData() {
        retrofit2.Call<Responses.Users> call;
        // Only the followers and following modes pass targetUserId. The other modes call endpoints
        // that take no argument.
        if (MODE_FOLLOWERS.equals(currentMode)) {
            call = ApiClient.get().followers(targetUserId);
        } else if (MODE_FOLLOWING.equals(currentMode)) {
            call = ApiClient.get().following(targetUserId);
        } else if (MODE_BLOCKED.equals(currentMode)) {
            call = ApiClient.get().blockedUsers();
        } else if (MODE_SUGGESTED.equals(currentMode)) {
            call = ApiClient.get().suggested();
        } else {
            call = ApiClient.get().users();
        }

        call.enqueue(new retrofit2.Callback<Responses.Users>() {
            @Override
            public void onResponse(retrofit2.Call<Responses.Users> call, retrofit2.Response<Responses.Users> response) {
                // Contents are replaced only on a successful reply with a body. A null users field
                // gives an empty list, and an HTTP error leaves the earlier contents unchanged
                // with no message.
                if (response.isSuccessful() && response.body() != null) {
                    allUsers.clear();
                    if (response.body().users != null) allUsers.addAll(response.body().users);
                    filteredUsers.clear();
                    // Shows the whole result again without reapplying the current search text. The
                    // next text change filters it again.
                    filteredUsers.addAll(allUsers);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Responses.Users> call, Throwable t) {
                Toast.makeText(UsersActivity.this, "Erreur de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server to create a call to this user. On success it opens CallActivity as an
     * outgoing voice call, passing the returned call id and the peer's id and name. A failure is
     * ignored.
     */
    private void initiateCall(User u) {
        com.privelor.api.ApiService.CallReq req = new com.privelor.api.ApiService.CallReq();
        req.calleeId = u.id;
        ApiClient.get().initiateCall(req).enqueue(new retrofit2.Callback<Responses.CallWrap>() {
            @Override
            public void onResponse(retrofit2.Call<Responses.CallWrap> call, retrofit2.Response<Responses.CallWrap> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Intent i = new Intent(UsersActivity.this, com.privelor.ui.CallActivity.class);
                    i.putExtra("call_id", response.body().call.id);
                    i.putExtra("outgoing", true);
                    i.putExtra("peer_id", u.id);
                    i.putExtra("peer_name", u.username);
                    i.putExtra("video", false);
                    startActivity(i);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Responses.CallWrap> call, Throwable t) {}
        });
    }

    /**
     * Matches are case-insensitive substrings, lowercased with Locale.ROOT so the result does not
     * depend on the device language. For example, "ali" matches "Alice" and "Natalia". An empty
     * query restores every user.
     */
    private void filter(String query) {
        filteredUsers.clear();
        if (query.isEmpty()) {
            filteredUsers.addAll(allUsers);
        } else {
            String lower = query.toLowerCase(Locale.ROOT);
            for (User u : allUsers) {
                if (u.username.toLowerCase(Locale.ROOT).contains(lower)) {
                    filteredUsers.add(u);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
