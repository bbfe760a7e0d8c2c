/*
 * Lists the calls this user missed, in the order the server sends them: one row per call with the
 * caller's name and how long ago it rang. The list is loaded once when the screen opens; a failed
 * request or an empty list only shows a toast.
 */
package com.privelor.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.api.ApiClient;
import com.privelor.databinding.ActivityMissedBinding;
import com.privelor.model.Responses;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Appels manqués. */
public class MissedCallsActivity extends AppCompatActivity {
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMissedBinding b = ActivityMissedBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        b.toolbar.setNavigationOnClickListener(v -> finish());
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        b.list.setAdapter(adapter);

        ApiClient.get().missedCalls().enqueue(new Callback<Responses.Calls>() {
            @Override public void onResponse(Call<Responses.Calls> c, Response<Responses.Calls> r) {
                rows.clear();
                if (r.isSuccessful() && r.body() != null && r.body().calls != null) {
                    for (com.privelor.model.Call call : r.body().calls) {
                        // The caller's name when the server sent the user, else the caller's id.
                        String who = call.caller != null && call.caller.username != null
                                ? call.caller.username : "#" + call.callerId;
                        rows.add("📞 " + who + " · " + TimeAgo.format(call.startedAt));
                    }
                }
                adapter.notifyDataSetChanged();
                if (rows.isEmpty()) Toast.makeText(MissedCallsActivity.this, "Aucun appel manqué", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<Responses.Calls> c, Throwable t) {
                Toast.makeText(MissedCallsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
