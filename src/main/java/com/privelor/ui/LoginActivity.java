package com.privelor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.privelor.model.Responses;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;

    // Retour de l'IdP SSO (deep link aura://sso → code échangé contre une session).
    private static final String SSO_REDIRECT = "aura://sso";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        TextView tvRegister = findViewById(R.id.tvRegister);
        TextView tvServer = findViewById(R.id.tvServer);

        // The saved server choice is restored before the label is drawn and before any API client
        // is initialised, so both see it.
        ApiConfig.restore(this);
        refreshServerLabel(tvServer);
        tvServer.setOnClickListener(v -> pickServer(tvServer));
        findViewById(R.id.tvForgot).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));

        tvRegister.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        // Quick-login buttons only fill the fields and reuse the normal login click, so they go
        // through the same checks.
        findViewById(R.id.btnQuickAdmin).setOnClickListener(v ->
                quickLogin("admin@demo.example", "ADMIN_PASSWORD"));
        findViewById(R.id.btnQuickDemo).setOnClickListener(v ->
                quickLogin("demo@demo.example", "DEMO_PASSWORD"));

        btnLogin.setOnClickListener(v -> {
            String line = etEmail.getText().toString().trim();
            String pass = etPassword.getText().toString();
            // The email is trimmed but the password is not, so spaces in a password are kept; if
            // either is empty the click does nothing and the button stays enabled.
            if (line.isEmpty() || pass.isEmpty()) return;
            // Disabled while the request is in flight, so a second tap cannot send a duplicate
            // login; both loginOnce callbacks enable it again.
            btnLogin.setEnabled(false);
            final ApiService.LoginReq req = new ApiService.LoginReq();
            req.email = line; req.password = pass;

            // loginOnce calls ApiClient.get(), so the client is initialised first.
            ApiClient.init(this);
            loginOnce(req, btnLogin, false);
        });

        setupSso();
        // Covers a launch made directly by the SSO redirect; onNewIntent covers the activity
        // already being open.
        handleSsoReturn(getIntent());
    }

    /** Finalise une session authentifiée (login classique ou retour SSO). */
    private void onAuthenticated(AuthResponse auth) {
        // An empty private key from the server is stored as null, the same as a missing one.
        String priv = auth.privateKey != null && !auth.privateKey.isEmpty() ? auth.privateKey : null;
        Session.save(this, auth.accessToken, auth.refreshToken, priv, auth.user.id,
                auth.user.username, auth.user.email);
        // Reset after the session is saved, so clients built from here on are created after the
        // new tokens are stored.
        ApiClient.reset(); SocketManager.reset();
        ensureDeviceKeys(auth.user.id);
        // Démarre le service de réception des appels dès la connexion.
        com.privelor.call.IncomingCallService.start(this);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack.
        finish();
    }

    /** Active le bouton « Connexion unique » si l'API expose un IdP SSO. */
    private void setupSso() {
        final Button btnSso = findViewById(R.id.btnSso);
        ApiClient.init(this);
        ApiClient.get().ssoConfig().enqueue(new Callback<Map<String,Object>>() {
            @Override public void onResponse(Call<Map<String,Object>> c, Response<Map<String,Object>> r) {
                Map<String,Object> cfg = r.body();
                // The button stays hidden unless the call succeeds and "enabled" is exactly
                // Boolean true; a string "true" does not count.
                if (!r.isSuccessful() || cfg == null || !Boolean.TRUE.equals(cfg.get("enabled"))) return;
                // String.valueOf turns a missing key into the text "null" rather than failing.
                final String authorizeUrl = String.valueOf(cfg.get("authorizeUrl"));
                final String clientId = String.valueOf(cfg.get("clientId"));
                btnSso.setVisibility(android.view.View.VISIBLE);
                btnSso.setOnClickListener(v -> {
                    // State anti-CSRF, mémorisé pour valider le retour.
                    String state = UUID.randomUUID().toString();
                    // PKCE: only the verifier's S256 challenge goes to the browser, so an app
                    // that intercepts the redirect cannot exchange the code without it.
                    String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
                    // Kept in preferences rather than a field, so it survives the activity being
                    // recreated while the browser is open.
                    getSharedPreferences("sso", MODE_PRIVATE).edit().putString("state", state)
                            .putString("verifier", verifier).apply();
                    // The parameters are appended to whatever query authorizeUrl already has.
                    Uri url = Uri.parse(authorizeUrl).buildUpon()
                            .appendQueryParameter("client_id", clientId)
                            .appendQueryParameter("redirect_uri", SSO_REDIRECT)
                            .appendQueryParameter("state", state)
                            .appendQueryParameter("code_challenge", pkceChallenge(verifier))
                            .appendQueryParameter("code_challenge_method", "S256").build();
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                });
            }
            // On failure the SSO button simply stays hidden.
            @Override public void onFailure(Call<Map<String,Object>> c, Throwable t) {}
        });
    }

    /** PKCE S256 challenge: SHA-256 of the verifier's ASCII bytes, base64url without padding. */
    private static String pkceChallenge(String verifier) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return android.util.Base64.encodeToString(hash,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return the redirect rather than the original launch
        // intent.
        setIntent(intent);
        handleSsoReturn(intent);
    }

    /** Traite le retour de l'IdP : valide le state, échange le code contre une session. */
    private void handleSsoReturn(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null || !"aura".equals(data.getScheme()) || !"sso".equals(data.getHost())) return;
        SharedPreferences prefs = getSharedPreferences("sso", MODE_PRIVATE);
        String expected = prefs.getString("state", null);
        String verifier = prefs.getString("verifier", null);
        // The state and verifier are removed before any check, so they are single-use: a second
        // delivery of the same redirect finds null and is rejected.
        prefs.edit().remove("state").remove("verifier").apply();
        String code = data.getQueryParameter("code");
        // Example: stored state "abc" and returned state "xyz" give the toast and no exchange; a
        // missing code does the same.
        if (code == null || expected == null || !expected.equals(data.getQueryParameter("state"))) {
            Toast.makeText(this, "Connexion unique impossible : recommence.", Toast.LENGTH_LONG).show();
            return;
        }
        ApiService.SsoExchangeReq req = new ApiService.SsoExchangeReq();
        // The same redirect URI used in the authorize request is sent with the code, and the
        // verifier whose challenge it carried.
        req.code = code; req.redirect_uri = SSO_REDIRECT; req.code_verifier = verifier;
        ApiClient.init(this);
        ApiClient.get().ssoExchange(req).enqueue(new Callback<AuthResponse>() {
            @Override public void onResponse(Call<AuthResponse> c, Response<AuthResponse> r) {
                // A non-2xx reply or an empty body shows the HTTP code instead of signing in.
                if (r.isSuccessful() && r.body() != null) onAuthenticated(r.body());
                else Toast.makeText(LoginActivity.this, "Connexion unique refusée (" + r.code() + ")",
                        Toast.LENGTH_LONG).show();
            }
            @Override public void onFailure(Call<AuthResponse> c, Throwable t) {
                Toast.makeText(LoginActivity.this, "Serveur injoignable : " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Une tentative de connexion ; en cas d'échec, affiche le message d'erreur du serveur. */
    private void loginOnce(ApiService.LoginReq req, Button btnLogin, boolean retried) {
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch views
        // and start activities directly.
        ApiClient.get().login(req).enqueue(new Callback<AuthResponse>() {
            @Override public void onResponse(Call<AuthResponse> c, Response<AuthResponse> r) {
                btnLogin.setEnabled(true);
                if (r.isSuccessful() && r.body() != null) {
                    onAuthenticated(r.body());
                } else {
                    // Used when there is no error body, no "error" key, or parsing fails.
                    String msg = "Identifiants invalides";
                    try {
                        if (r.errorBody() != null) {
                            String raw = r.errorBody().string();
                            if (raw.contains("\"error\"")) {
                                // Trace for {"error":"Bad password"}: i finds the key, the colon
                                // after it is located, q1 is the quote opening the value and q2
                                // the quote closing it, giving "Bad password".
                                int i = raw.indexOf("\"error\""), q1 = raw.indexOf('"', raw.indexOf(':', i) + 1),
                                    q2 = raw.indexOf('"', q1 + 1);
                                // If no quote follows the colon, q1 is -1 and the default message
                                // stays.
                                if (q1 >= 0 && q2 > q1) msg = raw.substring(q1 + 1, q2);
                            }
                        }
                    } catch (Exception ignored) {}
                    // Example text: "Identifiants invalides (401)".
                    Toast.makeText(LoginActivity.this, msg + " (" + r.code() + ")", Toast.LENGTH_LONG).show();
                }
            }
            @Override public void onFailure(Call<AuthResponse> c, Throwable t) {
                btnLogin.setEnabled(true);
                // Shows the origin so the user can see which server could not be reached.
                Toast.makeText(LoginActivity.this, "Serveur injoignable (" + ApiConfig.origin() + ")", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void quickLogin(String email, String password) {
        etEmail.setText(email);
        etPassword.setText(password);
        // performClick runs the same handler as a real tap, including the empty-field check and
        // disabling the button.
        findViewById(R.id.btnLogin).performClick();
    }

    /** Garantit une paire de clés de chiffrement pour CET appareil.
     *  La clé privée ne quitte jamais le téléphone ; seule la clé publique est envoyée. */
    private void ensureDeviceKeys(long userId) {
        // Only generates keys when the session holds none, so an existing device key is never
        // replaced.
        if (Session.privateKey(this) != null) return;
        try {
            E2ee.KeyPairResult kp = E2ee.generateKeyPair();
            // Stocke la clé privée aussitôt, avant l'envoi de la clé publique.
            Session.save(this, Session.token(this), Session.refreshToken(this),
                    kp.privateKey, userId, Session.username(this), Session.email(this));
            ApiService.ProfileReq p = new ApiService.ProfileReq();
            p.publicKey = kp.publicKey;
            // Only the public key goes into the profile update; the reply is not inspected.
            ApiClient.get().updateMe(p).enqueue(new Callback<Responses.UserWrap>() {
                @Override public void onResponse(Call<Responses.UserWrap> c, Response<Responses.UserWrap> r) {}
                @Override public void onFailure(Call<Responses.UserWrap> c, Throwable t) {}
            });
        } catch (Exception ignored) {}
    }

    /** Affiche le serveur actuellement cible. */
    private void refreshServerLabel(TextView tv) {
        // Null-tolerant so callers can pass a missing view.
        if (tv == null) return;
        tv.setText("Serveur : " + ApiConfig.host() + "  ·  appuyer pour changer");
    }

    /** Sélecteur de serveur. Met à jour l'endpoint API en direct. */
    private void pickServer(TextView tv) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Serveur Aura")
                .setItems(ApiConfig.LABELS, (d, which) -> {
                    String mode = ApiConfig.MODES[which];
                    if ("custom".equals(mode)) {
                        EditText et = DialogInputs.field(this, "https://chat.example/aura");
                        // Prefilled with the current origin so the user edits it rather than
                        // retyping it.
                        et.setText(ApiConfig.origin());
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("URL personnalisée")
                                .setView(DialogInputs.wrap(this, et))
                                .setPositiveButton("OK", (a, b2) -> {
                                    // Applied only on OK and trimmed; cancelling leaves the server
                                    // and label unchanged.
                                    ApiConfig.setCustomUrl(this, et.getText().toString().trim());
                                    refreshServerLabel(tv);
                                })
                                .setNegativeButton("Annuler", null).show();
                    } else {
                        // Preset modes take effect immediately, with no confirmation step.
                        ApiConfig.setMode(this, mode);
                        refreshServerLabel(tv);
                    }
                })
                .show();
    }
}
