/*
 * Lists the meetings this user hosts, belongs to or was invited to, and opens them in
 * MeetingRoomActivity. The create button asks for a name and an optional password, creates the
 * meeting and enters it as host. Tapping a row joins that meeting, asking first for the password
 * when it is locked and this user is not its host. The list is reloaded each time the screen comes
 * back to the front, so a meeting created here appears on return.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.databinding.ActivityMeetingsBinding;
import com.privelor.model.Meeting;
import com.privelor.model.Responses;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Réunions : liste, création (avec ou sans mot de passe) et accès. */
public class MeetingsActivity extends AppCompatActivity {
    /**
     * meetings and rows are filled together, so a row position is also the meeting's index.
     */
    private final List<Meeting> meetings = new ArrayList<>();
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMeetingsBinding b = ActivityMeetingsBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        b.toolbar.setNavigationOnClickListener(v -> finish());
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        b.list.setAdapter(adapter);
        b.list.setOnItemClickListener((parent, view, position, id) -> askAndJoin(meetings.get(position)));
        b.btnCreate.setOnClickListener(v -> create());
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        ApiClient.get().meetings().enqueue(new Callback<Responses.Meetings>() {
            @Override public void onResponse(Call<Responses.Meetings> c, Response<Responses.Meetings> r) {
                meetings.clear();
                rows.clear();
                if (r.isSuccessful() && r.body() != null && r.body().meetings != null) {
                    for (Meeting m : r.body().meetings) {
                        meetings.add(m);
                        rows.add((m.live ? "🔴 " : "") + (m.locked ? "🔒 " : "") + m.name + " · " + m.members + " membre(s)");
                    }
                }
                adapter.notifyDataSetChanged();
                if (rows.isEmpty()) Toast.makeText(MeetingsActivity.this, "Aucune réunion", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<Responses.Meetings> c, Throwable t) {
                Toast.makeText(MeetingsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An empty password creates an open meeting; an empty name is refused by the server, which
     * the failure toast reports.
     */
    private void create() {
        EditText name = DialogInputs.field(this, "Nom de la réunion");
        EditText password = DialogInputs.field(this, "Mot de passe (facultatif)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Nouvelle réunion").setView(DialogInputs.wrap(this, name, password))
                .setPositiveButton("Créer", (d, w) -> {
                    ApiService.MeetingReq req = new ApiService.MeetingReq();
                    req.name = name.getText().toString().trim();
                    String pw = password.getText().toString();
                    req.password = pw.isEmpty() ? null : pw;
                    ApiClient.get().createMeeting(req).enqueue(new Callback<Responses.MeetingWrap>() {
                        @Override public void onResponse(Call<Responses.MeetingWrap> c, Response<Responses.MeetingWrap> r) {
                            if (r.isSuccessful() && r.body() != null && r.body().meeting != null) {
                                open(r.body().meeting.id, r.body().meeting.name, false, true);
                            } else {
                                Toast.makeText(MeetingsActivity.this, "Création impossible", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override public void onFailure(Call<Responses.MeetingWrap> c, Throwable t) {
                            Toast.makeText(MeetingsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void askAndJoin(Meeting m) {
        boolean host = m.hostId == Session.userId(this);
        if (!m.locked || host) { join(m, null); return; }
        EditText password = DialogInputs.field(this, "Mot de passe",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new MaterialAlertDialogBuilder(this)
                .setTitle(m.name).setView(DialogInputs.wrap(this, password))
                .setPositiveButton("Rejoindre", (d, w) -> join(m, password.getText().toString()))
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * The room opens only when the server accepts the join; a wrong password comes back as an
     * error status.
     */
    private void join(Meeting m, String password) {
        ApiService.MeetingReq req = new ApiService.MeetingReq();
        req.password = password;
        ApiClient.get().joinMeeting(m.id, req).enqueue(new Callback<Responses.MeetingWrap>() {
            @Override public void onResponse(Call<Responses.MeetingWrap> c, Response<Responses.MeetingWrap> r) {
                if (r.isSuccessful()) {
                    open(m.id, m.name, m.live, m.hostId == Session.userId(MeetingsActivity.this));
                } else {
                    Toast.makeText(MeetingsActivity.this, r.code() == 403 ? "Mot de passe incorrect" : "Accès impossible",
                            Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Responses.MeetingWrap> c, Throwable t) {
                Toast.makeText(MeetingsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void open(long id, String name, boolean live, boolean host) {
        Intent i = new Intent(this, MeetingRoomActivity.class);
        i.putExtra("room_id", id);
        i.putExtra("room_name", name);
        i.putExtra("is_live", live);
        i.putExtra("is_host", host);
        startActivity(i);
    }
}
