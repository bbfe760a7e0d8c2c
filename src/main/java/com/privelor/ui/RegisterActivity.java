/*
 * Account creation screen, opened from LoginActivity. It makes a key pair for this device, sends
 * the public key with the new account's name, email and password, and on success ends the way a
 * login does: the session is saved, the API and socket clients are reset, the call service starts
 * and the main screen opens as a new task. tvLogin goes back to the login screen.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.api.ApiService;
import com.privelor.api.SocketManager;
import com.privelor.call.IncomingCallService;
import com.privelor.crypto.E2ee;
import com.privelor.model.AuthResponse;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Création de compte : la clé privée reste sur l'appareil, seule la clé publique est envoyée. */
public class RegisterActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_register);
        EditText etUsername = findViewById(R.id.etUsername);
        EditText etEmail = findViewById(R.id.etEmail);
        EditText etPassword = findViewById(R.id.etPassword);
        Button btnRegister = findViewById(R.id.btnRegister);
        TextView tvLogin = findViewById(R.id.tvLogin);

        // LoginActivity stays below this screen, so finishing goes back to it.
        tvLogin.setOnClickListener(v -> finish());

        btnRegister.setOnClickListener(v -> {
            String username = etUsername.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            String pass = etPassword.getText().toString();
            // Same rule as the login button: an empty field makes the click do nothing.
            if (username.isEmpty() || email.isEmpty() || pass.isEmpty()) return;

            final E2ee.KeyPairResult kp;
            try {
                kp = E2ee.generateKeyPair();
            } catch (Exception e) {
                Toast.makeText(this, "Génération des clés impossible", Toast.LENGTH_LONG).show();
                return;
            }
            ApiService.RegisterReq req = new ApiService.RegisterReq();
            req.publicKey = kp.publicKey; req.username = username; req.email = email; req.password = pass;

            // Disabled while the request is in flight; both callbacks enable it again.
            btnRegister.setEnabled(false);
            ApiClient.init(this);
            ApiClient.get().register(req).enqueue(new Callback<AuthResponse>() {
                @Override public void onResponse(Call<AuthResponse> c, Response<AuthResponse> r) {
                    btnRegister.setEnabled(true);
                    if (r.isSuccessful() && r.body() != null) {
                        onRegistered(r.body(), kp.privateKey);
                        return;
                    }
                    // Shows the server's {"error": "..."} text when there is one.
                    String msg = "Inscription impossible";
                    try {
                        if (r.errorBody() != null) msg = new JSONObject(r.errorBody().string()).optString("error", msg);
                    } catch (Exception ignored) {}
                    Toast.makeText(RegisterActivity.this, msg + " (" + r.code() + ")", Toast.LENGTH_LONG).show();
                }
                @Override public void onFailure(Call<AuthResponse> c, Throwable t) {
                    btnRegister.setEnabled(true);
                    Toast.makeText(RegisterActivity.this, "Serveur injoignable (" + ApiConfig.origin() + ")", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** Même fin qu'une connexion, avec la clé privée générée pour la clé publique envoyée. */
    private void onRegistered(AuthResponse auth, String privateKey) {
        Session.save(this, auth.accessToken, auth.refreshToken, privateKey, auth.user.id,
                auth.user.username, auth.user.email);
        ApiClient.reset(); SocketManager.reset();
        IncomingCallService.start(this);
        Intent i = new Intent(this, MainActivity.class);
        // LoginActivity is still in the task, so the whole task is replaced by the main screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
