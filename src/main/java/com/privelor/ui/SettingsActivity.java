/*
 * Settings screen that wires each row of activity_settings to another screen, a dialog or an
 * account action. Most rows simply start another activity, some with an extra that tells the
 * target which list to show. The admin row starts hidden and is shown only when the asynchronous
 * me() call reports isAdmin. Password change and account deletion go through confirmation dialogs
 * that send Retrofit calls and report the outcome by toast. Deletion and the logout row both end
 * in logout(), which tears down the session state and restarts at the login screen.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.call.IncomingCallService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        com.google.android.material.appbar.MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        findViewById(R.id.btnEdit).setOnClickListener(v ->
                startActivity(new Intent(this, EditProfileActivity.class)));
        findViewById(R.id.btnPassword).setOnClickListener(v -> changePassword());
        // BookmarksActivity and UsersActivity are reused here; the "liked" and "mode" extras
        // select the liked list and the blocked list respectively.
        findViewById(R.id.btnLiked).setOnClickListener(v -> {
            Intent i = new Intent(this, BookmarksActivity.class);
            i.putExtra("liked", true);
            startActivity(i);
        });
        findViewById(R.id.btnBlocked).setOnClickListener(v -> {
            Intent i = new Intent(this, UsersActivity.class);
            i.putExtra("mode", "blocked");
            startActivity(i);
        });
        findViewById(R.id.btnMissed).setOnClickListener(v ->
                startActivity(new Intent(this, MissedCallsActivity.class)));
        findViewById(R.id.btnHistory).setOnClickListener(v ->
                startActivity(new Intent(this, WatchHistoryActivity.class)));
        final android.widget.TextView btnDark = findViewById(R.id.btnDark);
        // The label is read from Session both at start and after every cycle, so the button always
        // shows the stored theme instead of tracking state of its own.
        btnDark.setText(Session.themeLabel(this));
        btnDark.setOnClickListener(v -> {
            Session.cycleTheme(this);
            btnDark.setText(Session.themeLabel(this));
        });
        findViewById(R.id.btnMeetings).setOnClickListener(v ->
                startActivity(new Intent(this, MeetingsActivity.class)));
        final View admin = findViewById(R.id.btnAdmin);
        // Hidden until the server confirms admin rights
        admin.setVisibility(View.GONE);
        admin.setOnClickListener(v -> startActivity(new Intent(this, AdminActivity.class)));
        // The callback may arrive after the user has left; it only changes the visibility of the
        // captured view. A failure, a non-2xx reply, a missing user or a false isAdmin all leave
        // the row hidden.
        com.privelor.api.ApiClient.get().me().enqueue(
                new retrofit2.Callback<com.privelor.model.Responses.UserWrap>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.privelor.model.Responses.UserWrap> c,
                            retrofit2.Response<com.privelor.model.Responses.UserWrap> r) {
                        if (r.isSuccessful() && r.body() != null && r.body().user != null
                                && r.body().user.isAdmin) {
                            admin.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<com.privelor.model.Responses.UserWrap> c, Throwable t) {}
                });
        findViewById(R.id.btnPrivacy).setOnClickListener(v -> com.privelor.ui.LegalActivity.open(this, false));
        findViewById(R.id.btnTerms).setOnClickListener(v -> com.privelor.ui.LegalActivity.open(this, true));
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
        findViewById(R.id.btnDelete).setOnClickListener(v -> confirmDelete());
    }

    /**
     * Both fields are read only when Enregistrer is tapped and are sent exactly as typed. The
     * toast shows "Mot de passe modifié" for a 2xx reply, "Échec" for any other status, and
     * "Erreur réseau" when the request never completes.
     */
    private void changePassword() {
        android.widget.EditText cur = DialogInputs.field(this, "Mot de passe actuel", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.widget.EditText next = DialogInputs.field(this, "Nouveau (8 car. min)", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.view.View content = DialogInputs.wrap(this, cur, next);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Changer le mot de passe").setView(content)
                .setPositiveButton("Enregistrer", (d, w) -> {
                    com.privelor.api.ApiService.PasswordReq req = new com.privelor.api.ApiService.PasswordReq();
                    req.currentPassword = cur.getText().toString();
                    req.newPassword = next.getText().toString();
                    com.privelor.api.ApiClient.get().changePassword(req).enqueue(new retrofit2.Callback<com.privelor.model.Responses.Ok>() {
                        @Override
                        public void onResponse(retrofit2.Call<com.privelor.model.Responses.Ok> c, retrofit2.Response<com.privelor.model.Responses.Ok> r) {
                            android.widget.Toast.makeText(SettingsActivity.this,
                                    r.isSuccessful() ? "Mot de passe modifié" : "Échec", android.widget.Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onFailure(retrofit2.Call<com.privelor.model.Responses.Ok> c, Throwable t) {
                            android.widget.Toast.makeText(SettingsActivity.this, "Erreur réseau", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                }).setNegativeButton("Annuler", null).show();
    }

    /**
     * Nothing is sent unless the user confirms. Once the server replies, logout() runs straight
     * away; if the server cannot be reached, a toast is shown and the session stays in place.
     */
    private void confirmDelete() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Supprimer le compte ?")
                .setMessage("Cette action est définitive.")
                .setPositiveButton("Supprimer", (d, w) ->
                        com.privelor.api.ApiClient.get().deleteMe().enqueue(new retrofit2.Callback<com.privelor.model.Responses.Ok>() {
                            @Override
                            public void onResponse(retrofit2.Call<com.privelor.model.Responses.Ok> c, retrofit2.Response<com.privelor.model.Responses.Ok> r) {
                                logout();
                            }
                            @Override
                            public void onFailure(retrofit2.Call<com.privelor.model.Responses.Ok> c, Throwable t) {
                                android.widget.Toast.makeText(SettingsActivity.this, "Erreur réseau", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }))
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * Shared by the logout row and account deletion. The call service is stopped and Session
     * cleared before the API and socket clients are reset, and only then is the login screen
     * started.
     */
    private void logout() {
        IncomingCallService.stop(this);
        Session.clear(this);
        com.privelor.api.ApiClient.reset();
        com.privelor.api.SocketManager.reset();
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK combined with NEW_TASK empties the whole back stack, so Back from the login
        // screen cannot return to any signed-in screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
