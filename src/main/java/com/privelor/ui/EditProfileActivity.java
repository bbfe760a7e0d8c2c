/*
 * Lets the signed-in user change username, bio and avatar. onCreate fetches the current profile to
 * prefill the fields and avatarUrl. Picking an image copies it into the cache, uploads it as
 * multipart and stores the returned URL in avatarUrl. save sends the trimmed fields with that URL
 * and, on success, writes the returned id, username and email into the session with the existing
 * token and private key. avatarUrl links these steps, so a save sends whatever value it holds at
 * that moment, which is null until the profile load or an upload has set it.
 */
package com.privelor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;
import com.privelor.Session;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends AppCompatActivity {

    private EditText etUsername, etBio;
    private ShapeableImageView ivAvatar;
    /**
     * Last known avatar URL, first from the profile load, then replaced by each successful upload.
     */
    private String avatarUrl;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. Cancelled picks and results without data or URI are ignored.
     */
    private final ActivityResultLauncher<Intent> pickAvatar =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                    Uri uri = r.getData().getData();
                    if (uri != null) uploadAvatar(uri);
                }
            });

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_edit_profile);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etUsername = findViewById(R.id.etUsername);
        etBio = findViewById(R.id.etBio);
        ivAvatar = findViewById(R.id.ivAvatar);

        findViewById(R.id.btnPickAvatar).setOnClickListener(v ->
                pickAvatar.launch(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        // On failure or an unsuccessful response the fields stay empty and no message is shown.
        ApiClient.get().me().enqueue(new Callback<Responses.UserWrap>() {
            @Override public void onResponse(Call<Responses.UserWrap> c, Response<Responses.UserWrap> r) {
                if (r.isSuccessful() && r.body() != null) {
                    User me = r.body().user;
                    etUsername.setText(me.username);
                    etBio.setText(me.bio);
                    avatarUrl = me.avatarUrl;
                    Avatar.load(ivAvatar, me.avatarUrl, me.username);
                }
            }
            @Override public void onFailure(Call<Responses.UserWrap> c, Throwable t) { }
        });
    }

    private void uploadAvatar(Uri uri) {
        try {
            // Fixed name in the cache dir, so each pick overwrites the previous copy; the
            // multipart filename is also this name.
            File file = new File(getCacheDir(), "avatar");
            try (InputStream is = getContentResolver().openInputStream(uri);
                 FileOutputStream os = new FileOutputStream(file)) {
                // Copies the picked content into the cache file in 4 KB chunks until read returns -1.
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
            }

            String mime = getContentResolver().getType(uri);
            // Falls back to image/jpeg when the content resolver reports no type.
            RequestBody body = RequestBody.create(file, MediaType.parse(mime != null ? mime : "image/jpeg"));
            // Sent under the multipart field name "file".
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);

            ApiClient.get().uploadMedia(part).enqueue(new Callback<Responses.MediaUpload>() {
                @Override public void onResponse(Call<Responses.MediaUpload> c, Response<Responses.MediaUpload> r) {
                    if (r.isSuccessful() && r.body() != null) {
                        // The new URL is only held locally; the profile on the server is unchanged
                        // until save sends it.
                        avatarUrl = r.body().url;
                        Avatar.load(ivAvatar, avatarUrl, etUsername.getText().toString());
                    }
                }
                @Override public void onFailure(Call<Responses.MediaUpload> c, Throwable t) {
                    Toast.makeText(EditProfileActivity.this, "Upload impossible", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached by any exception while opening, copying or building the request, in which
            // case no upload is attempted.
            Toast.makeText(this, "Fichier invalide", Toast.LENGTH_SHORT).show();
        }
    }

    private void save() {
        ApiService.ProfileReq req = new ApiService.ProfileReq();
        // Both fields are trimmed, and an empty username stops the save before any request is
        // made.
        req.username = etUsername.getText().toString().trim();
        req.bio = etBio.getText().toString().trim();
        // May be null if neither the profile load nor an upload has completed.
        req.avatarUrl = avatarUrl;
        if (req.username.isEmpty()) {
            Toast.makeText(this, "Pseudo requis", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.get().updateMe(req).enqueue(new Callback<Responses.UserWrap>() {
            @Override public void onResponse(Call<Responses.UserWrap> c, Response<Responses.UserWrap> r) {
                if (r.isSuccessful() && r.body() != null && r.body().user != null) {
                    User u = r.body().user;
                    // Passes the current token and private key back unchanged alongside the id,
                    // username and email from the response.
                    Session.save(EditProfileActivity.this, Session.token(EditProfileActivity.this),
                            Session.privateKey(EditProfileActivity.this),
                            u.id, u.username, u.email);
                    Toast.makeText(EditProfileActivity.this, "Profil mis à jour", Toast.LENGTH_SHORT).show();
                    // The screen closes only on success; on error it stays open so the user can
                    // retry.
                    finish();
                } else {
                    Toast.makeText(EditProfileActivity.this, "Impossible d'enregistrer", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Responses.UserWrap> c, Throwable t) {
                Toast.makeText(EditProfileActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
