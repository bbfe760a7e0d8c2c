/*
 * Resets a password in two steps on one screen: requesting a code for the entered email, then
 * sending email, code and new password for confirmation. ApiClient.init runs before either button
 * can fire a request. Both requests run asynchronously and report their outcome through toasts.
 */
package com.privelor.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Responses;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s); setContentView(R.layout.activity_forgot);
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> finish());
        ApiClient.init(this);
        EditText etEmail = findViewById(R.id.etEmail), etCode = findViewById(R.id.etCode), etPass = findViewById(R.id.etPassword);
        MaterialButton btnCode = findViewById(R.id.btnCode), btnReset = findViewById(R.id.btnReset);
        btnCode.setOnClickListener(v -> {
            // The email is trimmed, and nothing checks its format or emptiness before sending.
            ApiService.ResetReq r = new ApiService.ResetReq(); r.email = etEmail.getText().toString().trim();
            ApiClient.get().resetRequest(r).enqueue(new Callback<Responses.ResetCode>() {
                // Any non-2xx reply shows nothing; only a network failure produces a message.
                @Override public void onResponse(Call<Responses.ResetCode> c, Response<Responses.ResetCode> res) {
                    if (res.isSuccessful() && res.body()!=null) { if (res.body().code!=null) etCode.setText(res.body().code); Toast.makeText(ForgotPasswordActivity.this, "Code envoyé", Toast.LENGTH_SHORT).show(); }
                }
                @Override public void onFailure(Call<Responses.ResetCode> c, Throwable t) { Toast.makeText(ForgotPasswordActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show(); }
            });
        });
        btnReset.setOnClickListener(v -> {
            // Email and code are trimmed but the password is sent exactly as typed, so leading or
            // trailing spaces count.
            ApiService.ResetReq r = new ApiService.ResetReq(); r.email = etEmail.getText().toString().trim(); r.code = etCode.getText().toString().trim(); r.password = etPass.getText().toString();
            ApiClient.get().resetConfirm(r).enqueue(new Callback<Responses.Ok>() {
                @Override public void onResponse(Call<Responses.Ok> c, Response<Responses.Ok> res) {
                    // Success closes the screen back to the caller; any other HTTP status is
                    // reported as an invalid code.
                    if (res.isSuccessful()) { Toast.makeText(ForgotPasswordActivity.this, "Mot de passe mis à jour", Toast.LENGTH_SHORT).show(); finish(); }
                    else Toast.makeText(ForgotPasswordActivity.this, "Code invalide", Toast.LENGTH_SHORT).show();
                }
                @Override public void onFailure(Call<Responses.Ok> c, Throwable t) { Toast.makeText(ForgotPasswordActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show(); }
            });
        });
    }
}
