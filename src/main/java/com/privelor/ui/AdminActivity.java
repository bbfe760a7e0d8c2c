/*
 * Admin dashboard screen. It shows device network state, the active API host and failover
 * counters, WebRTC settings, server probe results, messaging metrics, aggregate counts and a user
 * list with moderation actions. onCreate binds the views and wires the buttons, then load()
 * repaints the network section, fires the async admin requests and fetches users. While the
 * activity is resumed, a main-looper Handler re-runs updateNetworkUi and loadSiblingsAndStats
 * every 5 s, and a NetworkMonitor listener repaints the network section on each change; onPause
 * detaches both. Moderation dialogs send Retrofit calls whose success callbacks call load() to
 * refresh the whole screen.
 */
package com.privelor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.NetworkMonitor;
import com.privelor.model.Responses;
import com.privelor.model.User;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

/** Administration Aura. */
public class AdminActivity extends AppCompatActivity {

    private TextView tvStats, tvNet;
    /**
     * These views are looked up in onCreate, and findViewById returns null when the layout lacks
     * an id, which is why most update code checks them before writing.
     */
    private TextView tvNetBadge, tvNetState, tvHandoverStats, tvRecentLogs, tvActiveHost, tvFailoverStats, tvPingResult;
    private TextView tvSiblings;
    private TextView tvMessaging;
    private MaterialButton btnForcePublic, btnForceLocal, btnPingTest;
    private TextView tvWebRtcConfig;
    private MaterialButton btnTestIce;
    private UserAdapter adapter;
    /**
     * The same list instance is handed to UserAdapter in onCreate. loadUsers changes it in place
     * with clear and addAll, then notifies the adapter, so no new adapter is ever built.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * The Handler is bound to the main looper, so the polling runnable runs on the UI thread and
     * may touch views directly.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll: each run posts itself again 5000 ms later, so one chain keeps going
     * until onPause removes it or the guard below stops it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override public void run() {
            // Returning here without posting again ends the chain for good once the activity is
            // finishing or destroyed.
            if (isFinishing() || isDestroyed()) return;
            updateNetworkUi();
            loadSiblingsAndStats();
            refreshHandler.postDelayed(this, 5000); // auto-refresh sondes every 5 seconds
        }
    };

    /**
     * The connectivity flags passed in are ignored; updateNetworkUi reads them again from
     * NetworkMonitor. runOnUiThread makes the repaint run on the UI thread whatever thread the
     * listener is called from.
     */
    private final NetworkMonitor.Listener netListener = (isWifi, isCellular, isConnected) ->
            runOnUiThread(this::updateNetworkUi);

    /**
     * Binds every view, attaches the button handlers and does a first full load. Polling does not
     * start here but in onResume.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_admin);
        MaterialToolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(v -> finish());
        tb.setOnClickListener(v -> load());

        // This listener replaces the one set just above, so a tap on the toolbar shows the toast
        // and then runs load().
        tb.setOnClickListener(v -> {
            Toast.makeText(this, "Actualisation en direct…", Toast.LENGTH_SHORT).show();
            load();
        });

        tvNetBadge = findViewById(R.id.tvNetBadge);
        tvNetState = findViewById(R.id.tvNetState);
        tvHandoverStats = findViewById(R.id.tvHandoverStats);
        tvRecentLogs = findViewById(R.id.tvRecentLogs);

        tvActiveHost = findViewById(R.id.tvActiveHost);
        tvFailoverStats = findViewById(R.id.tvFailoverStats);
        tvPingResult = findViewById(R.id.tvPingResult);
        btnForcePublic = findViewById(R.id.btnForcePublic);
        btnForceLocal = findViewById(R.id.btnForceLocal);
        btnPingTest = findViewById(R.id.btnPingTest);
        tvWebRtcConfig = findViewById(R.id.tvWebRtcConfig);
        btnTestIce = findViewById(R.id.btnTestIce);

        tvSiblings = findViewById(R.id.tvSiblings);
        tvMessaging = findViewById(R.id.tvMessaging);

        tvStats = findViewById(R.id.tvStats);
        tvNet = findViewById(R.id.tvNet);

        // Each optional button is wired only if it exists in the layout, so a layout without it
        // still works.
        if (btnForcePublic != null) {
            btnForcePublic.setOnClickListener(v -> {
                // Switches ApiConfig to a fixed public host, then repaints the host line and
                // re-runs the probe requests right away instead of waiting for the next 5 s poll.
                com.privelor.api.ApiConfig.setHost("https://aura-public.example/aura");
                Toast.makeText(this, "Hôte forcé vers DuckDNS Public", Toast.LENGTH_SHORT).show();
                updateNetworkUi();
                loadSiblingsAndStats();
            });
        }

        if (btnForceLocal != null) {
            btnForceLocal.setOnClickListener(v -> {
                Toast.makeText(this, "Découverte du serveur LAN local en cours…", Toast.LENGTH_SHORT).show();
                // Discovery runs on a new thread, off the UI thread. Its result string is shown
                // through runOnUiThread, followed by the same repaint and probe reload as the
                // public button.
                new Thread(() -> {
                    String found = com.privelor.api.ApiConfig.discover(this);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Hôte actif : " + found, Toast.LENGTH_LONG).show();
                        updateNetworkUi();
                        loadSiblingsAndStats();
                    });
                }).start();
            });
        }

        if (btnPingTest != null) {
            btnPingTest.setOnClickListener(v -> runPingBenchmark());
        }

        if (btnTestIce != null) {
            btnTestIce.setOnClickListener(v -> {
                // Asks SocketManager to reconnect. Only the local network section is repainted
                // afterwards; no probe reload is triggered.
                com.privelor.api.SocketManager.reconnect();
                Toast.makeText(this, "Reconnexion Socket & négociation ICE relancées", Toast.LENGTH_SHORT).show();
                updateNetworkUi();
            });
        }

        // The switch is set from the stored value before its listener is attached, so this first
        // setChecked does not call setEnabled or show a toast.
        com.google.android.material.switchmaterial.SwitchMaterial switchDebug = findViewById(R.id.switchDebugOverlay);
        if (switchDebug != null) {
            switchDebug.setChecked(com.privelor.debug.DebugOverlay.isEnabled(this));
            switchDebug.setOnCheckedChangeListener((btn, isChecked) -> {
                com.privelor.debug.DebugOverlay.setEnabled(this, isChecked);
                Toast.makeText(this, isChecked ? "Debug HUD activé" : "Debug HUD désactivé", Toast.LENGTH_SHORT).show();
            });
        }

        // Supprimer un post / media
        View btnDp = findViewById(R.id.btnAdminDeletePost);
        // Post and Reel share one dialog; the string picks the delete endpoint and labels the
        // texts.
        if (btnDp != null) btnDp.setOnClickListener(v -> showDeleteMediaDialog("Post"));
        View btnDr = findViewById(R.id.btnAdminDeleteReel);
        if (btnDr != null) btnDr.setOnClickListener(v -> showDeleteMediaDialog("Reel"));
        View btnEdit = findViewById(R.id.btnAdminEditPost);
        if (btnEdit != null) btnEdit.setOnClickListener(v -> showEditMediaDialog());

        // The adapter is created only when the RecyclerView exists; the third constructor argument
        // is passed as null.
        RecyclerView rv = findViewById(R.id.rvUsers);
        if (rv != null) {
            rv.setLayoutManager(new LinearLayoutManager(this));
            adapter = new UserAdapter(users, this::onUser, null);
            rv.setAdapter(adapter);
        }
        // This first paint is followed by load(), which calls updateNetworkUi once more and then
        // starts the network requests.
        updateNetworkUi();
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        // Registers the connectivity listener and starts the poll chain. The first polled refresh
        // comes 5 s after resume, not right away.
        com.privelor.api.NetworkMonitor.get(this).addListener(netListener);
        refreshHandler.postDelayed(refreshRunnable, 5000);
    }

    @Override protected void onPause() {
        super.onPause();
        com.privelor.api.NetworkMonitor.get(this).removeListener(netListener);
        // Removing the pending runnable cancels the chain while paused. Pairing this with the post
        // in onResume keeps at most one chain alive.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Synchronous repaint from local state only: the NetworkMonitor instance, ApiConfig, ApiClient
     * counters and WebRtcCall values. No network request is made here, so it is cheap enough for
     * the listener and the 5 s poll.
     */
    private void updateNetworkUi() {
        com.privelor.api.NetworkMonitor nm = com.privelor.api.NetworkMonitor.get(this);
        boolean isWifi = nm.isWifi();
        boolean isCellular = nm.isCellular();
        boolean isConnected = nm.isConnected();

        // The branch order decides the badge: offline wins first, then WiFi, then cellular. If
        // both WiFi and cellular are reported while connected, the badge shows WiFi.
        if (tvNetBadge != null) {
            if (!isConnected) {
                tvNetBadge.setText("🔴 Hors-ligne");
                tvNetBadge.setTextColor(getColor(R.color.error));
            } else if (isWifi) {
                tvNetBadge.setText("🟢 WiFi Actif");
                tvNetBadge.setTextColor(getColor(R.color.success));
            } else if (isCellular) {
                tvNetBadge.setText("📶 4G/Cellulaire");
                tvNetBadge.setTextColor(getColor(R.color.accent));
            } else {
                tvNetBadge.setText("🌐 Connecté");
                tvNetBadge.setTextColor(getColor(R.color.on_surface));
            }
        }

        if (tvNetState != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("• Connexion Internet : ").append(isConnected ? "Active (OK)" : "Inaccessible").append("\n");
            // The nested ternary follows the same order as the badge: WiFi, then cellular, else
            // "Aucune".
            sb.append("• Interface primaire : ").append(isWifi ? "WiFi LAN" : isCellular ? "Données Mobiles (4G/LTE)" : "Aucune").append("\n");
            sb.append("• Détection en direct : NetworkCallback actif");
            tvNetState.setText(sb.toString());
        }

        if (tvHandoverStats != null) {
            tvHandoverStats.setText("Bascules détectées : " + nm.getHandoverCount() + " · " + nm.getLastHandoverDetail());
        }

        if (tvRecentLogs != null) {
            List<String> logs = nm.getRecentEventLogs();
            // An empty log list gets a placeholder text rather than a blank view.
            if (logs.isEmpty()) {
                tvRecentLogs.setText("Aucun événement de transition pour le moment.");
            } else {
                StringBuilder sb = new StringBuilder();
                // Only the first five entries are shown; with 8 logs, indexes 0 to 4 are printed.
                // trim removes the newline left after the last one.
                for (int i = 0; i < Math.min(logs.size(), 5); i++) {
                    sb.append(logs.get(i)).append("\n");
                }
                tvRecentLogs.setText(sb.toString().trim());
            }
        }

        if (tvActiveHost != null) {
            tvActiveHost.setText("Hôte actif : " + com.privelor.api.ApiConfig.origin() + "\n(" + com.privelor.api.ApiConfig.getActiveHostType() + ")");
        }

        if (tvFailoverStats != null) {
            // These are running counters read from ApiClient, shown as two totals plus the latest
            // failover detail string.
            int retried = com.privelor.api.ApiClient.getFailoverRetriedCount();
            int total = com.privelor.api.ApiClient.getTotalRequestsCount();
            String lastDetail = com.privelor.api.ApiClient.getLastFailoverDetail();
            tvFailoverStats.setText("• Requêtes traitées : " + total + "\n• Requêtes de secours (failover) : " + retried + " rattrapées avec succès\n• Statut : " + lastDetail);
        }

        // Policy names and counters come from static WebRtcCall getters; the "(Actif)" suffixes
        // are fixed text that is not derived from those values.
        if (tvWebRtcConfig != null) {
            tvWebRtcConfig.setText(
                    "• Collecte continue : " + com.privelor.webrtc.WebRtcCall.getContinualGatheringPolicyName() + " (Actif)\n" +
                    "• Traversée CGNAT : TCP " + com.privelor.webrtc.WebRtcCall.getTcpCandidatePolicyName() + " (Actif)\n" +
                    "• Serveurs STUN : " + com.privelor.webrtc.WebRtcCall.getStunServersCount() + " serveurs publics redondants\n" +
                    "• Redémarrages ICE à chaud (restartIce) : " + com.privelor.webrtc.WebRtcCall.getIceRestartCount() + " exécutés sans coupure"
            );
        }
    }

    /**
     * Times one health request to a fixed LAN address and one to the public host, one after the
     * other on a background thread, then posts both results to the UI. A value of -1 marks a probe
     * that threw or returned a non-2xx status.
     */
    private void runPingBenchmark() {
        if (tvPingResult != null) {
            tvPingResult.setText("Test de latence en cours…");
        }
        new Thread(() -> {
            // A separate client is built for each benchmark, so the 3 s connect and read timeouts
            // apply only to these two probes.
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(3, java.util.concurrent.TimeUnit.SECONDS)
                    .build();

            // Stays -1 unless a 2xx response arrives; any exception, timeouts included, is
            // swallowed and leaves -1.
            long tLocal = -1;
            try {
                // The measured time covers connection setup plus the full request, in wall-clock
                // milliseconds.
                long t0 = System.currentTimeMillis();
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("http://192.168.0.44:4100/api/health")
                        .build();
                // try-with-resources closes the response, and with it the body, even though the
                // body is never read.
                try (okhttp3.Response res = client.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        tLocal = System.currentTimeMillis() - t0;
                    }
                }
            } catch (Exception ignored) {}

            // The public probe starts only after the local one has finished, so an unreachable LAN
            // host delays it by up to the local timeout.
            long tPublic = -1;
            try {
                long t0 = System.currentTimeMillis();
                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("https://aura-public.example/aura/api/health")
                        .build();
                try (okhttp3.Response res = client.newCall(req).execute()) {
                    if (res.isSuccessful()) {
                        tPublic = System.currentTimeMillis() - t0;
                    }
                }
            } catch (Exception ignored) {}

            // Final copies are needed because the lambda cannot capture tLocal and tPublic, which
            // were reassigned above.
            final long finalLocal = tLocal;
            final long finalPublic = tPublic;

            runOnUiThread(() -> {
                if (tvPingResult != null) {
                    StringBuilder sb = new StringBuilder();
                    // A value of 0 or more prints as milliseconds; for example, tLocal = 12 shows
                    // "12 ms". The sentinel -1 prints as unreachable.
                    sb.append("• Ping Local LAN (192.168.0.44) : ")
                      .append(finalLocal >= 0 ? finalLocal + " ms 🟢" : "Inaccessible (hors LAN) 🔴").append("\n");
                    sb.append("• Ping Public DuckDNS (Passerelle M6) : ")
                      .append(finalPublic >= 0 ? finalPublic + " ms 🟢" : "Inaccessible 🔴");
                    tvPingResult.setText(sb.toString());
                }
            });
        }).start();
    }

    /**
     * Full refresh: local network UI, the four admin requests and the user list. Moderation
     * callbacks call this after a change.
     */
    private void load() {
        updateNetworkUi();
        loadSiblingsAndStats();
        loadUsers();
    }

    /**
     * Enqueues four independent requests: probes, messaging metrics, overview and network.
     * Responses may arrive in any order, and each callback writes only its own view, so they never
     * overwrite one another. Retrofit on Android delivers these callbacks on the main thread.
     */
    private void loadSiblingsAndStats() {
        // 1. Sondes fratrie en temps réel
        com.privelor.api.ApiClient.get().adminSiblings().enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override public void onResponse(Call<okhttp3.ResponseBody> c, retrofit2.Response<okhttp3.ResponseBody> r) {
                // The body is read as a raw string and parsed with org.json. Missing fields fall
                // back to the opt defaults, while malformed JSON goes to the catch below.
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        String raw = r.body().string();
                        org.json.JSONObject obj = new org.json.JSONObject(raw);
                        StringBuilder sb = new StringBuilder();
                        
                        // Self
                        org.json.JSONObject self = obj.optJSONObject("self");
                        // Uptime is whole minutes by integer division: uptimeSec = 125 shows "2
                        // min".
                        if (self != null) {
                            sb.append("🟢 ").append(self.optString("service", "Aura API"))
                              .append(" (:").append(self.optInt("port", 4100)).append(") — ")
                              .append(self.optString("status")).append(" | Uptime ")
                              .append(self.optLong("uptimeSec") / 60).append(" min")
                              .append(" | RAM ").append(self.optLong("memoryRssMb")).append(" MB\n");
                        }
                        
                        // Database
                        org.json.JSONObject db = obj.optJSONObject("database");
                        if (db != null) {
                            String st = db.optString("status", "UNKNOWN");
                            // Only the exact string "ONLINE" gets the green mark; the "UNKNOWN"
                            // default, or any other status, is shown in red.
                            boolean isOk = "ONLINE".equals(st);
                            sb.append(isOk ? "🟢 " : "🔴 ")
                              .append(db.optString("service", "MySQL Native"))
                              .append(" (:").append(db.optInt("port", 3306)).append(") — ")
                              .append(st).append(" (").append(db.optLong("latencyMs")).append(" ms)\n");
                        }
                        
                        // Siblings
                        org.json.JSONArray sibs = obj.optJSONArray("siblings");
                        if (sibs != null) {
                            for (int i = 0; i < sibs.length(); i++) {
                                // getJSONObject throws if an element is not an object. The catch
                                // then replaces the whole probe text, including lines already
                                // built, with the error message.
                                org.json.JSONObject s = sibs.getJSONObject(i);
                                String st = s.optString("status", "UNKNOWN");
                                boolean isOk = "ONLINE".equals(st);
                                sb.append(isOk ? "🟢 " : "🔴 ")
                                  .append(s.optString("name"))
                                  .append(" (:").append(s.optInt("port")).append(") — ")
                                  .append(st).append(" (").append(s.optLong("latencyMs")).append(" ms)\n");
                            }
                        }
                        
                        // Live sockets
                        org.json.JSONObject sockets = obj.optJSONObject("liveSockets");
                        // The socket count line is last and has no trailing newline; earlier lines
                        // each end with one, which trim removes.
                        if (sockets != null) {
                            sb.append("⚡ Sockets temps-réel actifs : ").append(sockets.optInt("online", 0));
                        }
                        
                        if (tvSiblings != null) tvSiblings.setText(sb.toString().trim());
                    } catch (Exception e) {
                        if (tvSiblings != null) tvSiblings.setText("Erreur parsing sondes: " + e.getMessage());
                    }
                } else {
                    // A non-2xx status or an empty body shows the HTTP code instead of probe data.
                    if (tvSiblings != null) tvSiblings.setText("Impossible de joindre les sondes fratrie M6 (Code: " + r.code() + ")");
                }
            }
            @Override public void onFailure(Call<okhttp3.ResponseBody> c, Throwable t) {
                if (tvSiblings != null) tvSiblings.setText("Échec réseau sondes fratrie : " + t.getMessage());
            }
        });

        // 2. Télémétrie de la messagerie
        com.privelor.api.ApiClient.get().adminMessagingHealth().enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override public void onResponse(Call<okhttp3.ResponseBody> c, retrofit2.Response<okhttp3.ResponseBody> r) {
                if (r.isSuccessful() && r.body() != null) {
                    try {
                        String raw = r.body().string();
                        org.json.JSONObject obj = new org.json.JSONObject(raw);
                        StringBuilder sb = new StringBuilder();
                        
                        // Missing counters default to 0, so a partial payload still renders.
                        long total = obj.optLong("totalMessages", 0);
                        long last24 = obj.optLong("messagesLast24h", 0);
                        sb.append("📩 Messages totaux : ").append(total).append(" (24h : ").append(last24).append(")\n");
                        
                        org.json.JSONObject types = obj.optJSONObject("typesBreakdown");
                        if (types != null) {
                            sb.append("📊 Types : ")
                              .append("💬 ").append(types.optInt("text", 0)).append("  ")
                              .append("🎙️ ").append(types.optInt("voice", 0)).append("  ")
                              .append("📷 ").append(types.optInt("image", 0)).append("  ")
                              .append("🎥 ").append(types.optInt("video", 0)).append("  ")
                              .append("📄 ").append(types.optInt("file", 0)).append("\n");
                        }
                        
                        org.json.JSONObject receipts = obj.optJSONObject("receipts");
                        if (receipts != null) {
                            // The delivery and read rates are strings shown as-is, with "100%"
                            // when a field is absent.
                            sb.append("✓✓ Remis : ").append(receipts.optString("estimatedDeliveryRate", "100%"))
                              .append(" · ✓✓ (lu) Lect. : ").append(receipts.optString("estimatedReadRate", "100%"))
                              .append(" (").append(receipts.optInt("participantsTracked", 0)).append(" membres suivis)\n");
                        }
                        
                        org.json.JSONObject eph = obj.optJSONObject("ephemeral");
                        if (eph != null) {
                            sb.append("⏱️ TTL Éphémère : ").append(eph.optInt("activeExpiring", 0))
                              .append(" actifs en cours · ").append(eph.optInt("purgedEphemeral", 0))
                              .append(" expirés et purgés");
                        }
                        
                        if (tvMessaging != null) tvMessaging.setText(sb.toString().trim());
                    } catch (Exception e) {
                        if (tvMessaging != null) tvMessaging.setText("Erreur parsing métriques : " + e.getMessage());
                    }
                } else {
                    if (tvMessaging != null) tvMessaging.setText("Erreur télémétrie messagerie (Code: " + r.code() + ")");
                }
            }
            @Override public void onFailure(Call<okhttp3.ResponseBody> c, Throwable t) {
                if (tvMessaging != null) tvMessaging.setText("Échec réseau télémétrie : " + t.getMessage());
            }
        });

        // 3. Overview et réseaux classiques
        com.privelor.api.ApiClient.get().adminOverview().enqueue(new Callback<Responses.AdminOverview>() {
            @Override public void onResponse(Call<Responses.AdminOverview> c, retrofit2.Response<Responses.AdminOverview> r) {
                if (r.isSuccessful() && r.body() != null) {
                    Responses.AdminOverview o = r.body();
                    // A missing sockets object counts as 0 users online.
                    int on = (o.sockets != null) ? o.sockets.online : 0;
                    tvStats.setText("Utilisateurs : " + o.users + " · Posts : " + o.posts + " · Reels : " + o.reels
                            + " · Stories : " + o.stories + " · Discussions : " + o.chats
                            + " · Messages : " + o.messages + " · Appels : " + o.calls
                            + " · Signalements : " + o.reports + " · En ligne : " + on);
                    if (tvStats != null) tvStats.setText("Utilisateurs : " + o.users + " · Posts : " + o.posts + " · Reels : " + o.reels
                            + " · Stories : " + o.stories + " · Discussions : " + o.chats
                            + " · Messages : " + o.messages + " · Appels : " + o.calls
                            + " · Signalements : " + o.reports + " · En ligne : " + on);
                } else {
                    tvStats.setText("Accès réservé aux administrateurs (admin = alex)");
                    if (tvStats != null) tvStats.setText("Accès administration (connecté en tant que " + com.privelor.Session.username(AdminActivity.this) + ")");
                }
            }
            @Override public void onFailure(Call<Responses.AdminOverview> c, Throwable t) {
                if (tvStats != null) tvStats.setText("Erreur chargement overview : " + t.getMessage());
            }
        });

        // A failure or non-2xx reply leaves tvNet showing its previous text, because neither path
        // writes to it.
        com.privelor.api.ApiClient.get().adminNetwork().enqueue(new Callback<Responses.AdminNetwork>() {
            @Override public void onResponse(Call<Responses.AdminNetwork> c, retrofit2.Response<Responses.AdminNetwork> r) {
                if (r.isSuccessful() && r.body() != null) {
                    StringBuilder sb = new StringBuilder("Hôte serveur : ").append(r.body().host).append(" · ");
                    if (r.body().ifaces != null) {
                        // Each interface is added as name=address, with two spaces between
                        // entries; the trailing spaces are trimmed.
                        for (Responses.AdminIface i : r.body().ifaces) sb.append(i.name).append("=").append(i.address).append("  ");
                    }
                    if (tvNet != null) tvNet.setText(sb.toString().trim());
                }
            }
            @Override public void onFailure(Call<Responses.AdminNetwork> c, Throwable t) {}
        });
    }

    /**
     * The list is replaced only on success with a non-null users array. On failure the previous
     * list stays on screen.
     */
    private void loadUsers() {
        com.privelor.api.ApiClient.get().adminUsers().enqueue(new Callback<Responses.Users>() {
            @Override public void onResponse(Call<Responses.Users> c, retrofit2.Response<Responses.Users> r) {
                if (r.isSuccessful() && r.body() != null && r.body().users != null) {
                    users.clear();
                    users.addAll(r.body().users);
                    adapter.notifyDataSetChanged();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            @Override public void onFailure(Call<Responses.Users> c, Throwable t) {}
        });
    }

    /**
     * The index of the tapped item picks the action: 0 edits, 1 bans, and any other index deletes
     * the user.
     */
    private void onUser(User u) {
        String[] actions = {
            "✏️ Modifier le profil (Nom/Bio)",
            "🚫 Bannir / Bloquer l'utilisateur",
            "🗑️ Supprimer définitivement l'utilisateur"
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle("Gestion Utilisateur : " + u.username)
                .setItems(actions, (d, w) -> {
                    if (w == 0) {
                        showEditUserDialog(u);
                    } else if (w == 1) {
                        // The ok() helper shows the toast and reloads. Retrofit calls onResponse
                        // for any HTTP reply, error statuses included.
                        com.privelor.api.ApiClient.get().adminBan(u.id).enqueue(ok("Utilisateur banni"));
                    } else {
                        // The toast and reload run on a 2xx reply; an error status or a transport
                        // failure shows the error toast.
                        com.privelor.api.ApiClient.get().adminDeleteUser(u.id).enqueue(new Callback<Void>() {
                            @Override public void onResponse(Call<Void> c, retrofit2.Response<Void> r) {
                                if (!r.isSuccessful()) { Toast.makeText(AdminActivity.this, "Erreur suppression", Toast.LENGTH_SHORT).show(); return; }
                                Toast.makeText(AdminActivity.this, "Utilisateur supprimé", Toast.LENGTH_SHORT).show();
                                load();
                            }
                            @Override public void onFailure(Call<Void> c, Throwable t) {
                                Toast.makeText(AdminActivity.this, "Erreur suppression", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).show();
    }

    /**
     * Sends adminUpdateUser for this user with the typed username plus its current bio and
     * avatarUrl. A blank entry sends nothing.
     */
    private void showEditUserDialog(User u) {
        android.widget.EditText etUsername = DialogInputs.field(this, "Nom d'utilisateur");
        etUsername.setText(u.username != null ? u.username : "");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Modifier " + u.username)
                .setView(DialogInputs.wrap(this, etUsername))
                .setPositiveButton("Enregistrer", (dialog, which) -> {
                    String newName = etUsername.getText().toString().trim();
                    if (!newName.isEmpty()) {
                        com.privelor.api.ApiService.ProfileReq req = new com.privelor.api.ApiService.ProfileReq();
                        req.username = newName;
                        req.bio = u.bio;
                        req.avatarUrl = u.avatarUrl;
                        com.privelor.api.ApiClient.get().adminUpdateUser(u.id, req).enqueue(new Callback<com.privelor.model.Responses.UserWrap>() {
                            @Override public void onResponse(Call<com.privelor.model.Responses.UserWrap> c, retrofit2.Response<com.privelor.model.Responses.UserWrap> r) {
                                // The local User object is renamed and the list redrawn without
                                // refetching. This happens only for a 2xx status.
                                if (!r.isSuccessful()) { Toast.makeText(AdminActivity.this, "Erreur mise à jour du profil", Toast.LENGTH_SHORT).show(); return; }
                                u.username = newName;
                                if (adapter != null) adapter.notifyDataSetChanged();
                                Toast.makeText(AdminActivity.this, "Nom d'utilisateur mis à jour !", Toast.LENGTH_SHORT).show();
                            }
                            @Override public void onFailure(Call<com.privelor.model.Responses.UserWrap> c, Throwable t) {}
                        });
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Asks for a numeric id and deletes that Reel or Post. equalsIgnoreCase sends "reel" in any
     * case to the reel endpoint; any other type goes to the post endpoint.
     */
    private void showDeleteMediaDialog(String mediaType) {
        android.widget.EditText etId = DialogInputs.field(this, "ID du " + mediaType);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Supprimer un " + mediaType)
                .setView(DialogInputs.wrap(this, etId))
                .setPositiveButton("Supprimer", (dialog, which) -> {
                    try {
                        // Empty or non-numeric text makes parseLong throw, which leads to the "ID
                        // invalide" toast below.
                        long mediaId = Long.parseLong(etId.getText().toString().trim());
                        retrofit2.Call<Void> call = "Reel".equalsIgnoreCase(mediaType) 
                                ? com.privelor.api.ApiClient.get().adminDeleteReel(mediaId)
                                : com.privelor.api.ApiClient.get().adminDeletePost(mediaId);
                        call.enqueue(new Callback<Void>() {
                            @Override public void onResponse(Call<Void> c, retrofit2.Response<Void> r) {
                                if (!r.isSuccessful()) { Toast.makeText(AdminActivity.this, "Erreur suppression " + mediaType, Toast.LENGTH_SHORT).show(); return; }
                                Toast.makeText(AdminActivity.this, mediaType + " #" + mediaId + " supprimé avec succès !", Toast.LENGTH_SHORT).show();
                                load();
                            }
                            @Override public void onFailure(Call<Void> c, Throwable t) {
                                Toast.makeText(AdminActivity.this, "Erreur suppression " + mediaType, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        // Inside the lambda, "this" is still the activity, so it can be used as
                        // the toast context.
                        Toast.makeText(this, "ID invalide", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Only the id is checked. An empty caption is sent as an empty string rather than being
     * rejected.
     */
    private void showEditMediaDialog() {
        android.widget.EditText etId = DialogInputs.field(this, "ID du Post");
        android.widget.EditText etCaption = DialogInputs.field(this, "Nouvelle légende");
        new MaterialAlertDialogBuilder(this)
                .setTitle("Modifier un Média / Post")
                .setView(DialogInputs.wrap(this, etId, etCaption))
                .setPositiveButton("Enregistrer", (dialog, which) -> {
                    try {
                        // A bad id throws here before any request is built, so nothing is sent.
                        long postId = Long.parseLong(etId.getText().toString().trim());
                        String caption = etCaption.getText().toString().trim();
                        com.privelor.api.ApiService.PostReq req = new com.privelor.api.ApiService.PostReq();
                        req.caption = caption;
                        com.privelor.api.ApiClient.get().updatePost(postId, req).enqueue(new Callback<com.privelor.model.Responses.PostWrap>() {
                            @Override public void onResponse(Call<com.privelor.model.Responses.PostWrap> c, retrofit2.Response<com.privelor.model.Responses.PostWrap> r) {
                                if (!r.isSuccessful()) { Toast.makeText(AdminActivity.this, "Erreur mise à jour post", Toast.LENGTH_SHORT).show(); return; }
                                Toast.makeText(AdminActivity.this, "Post #" + postId + " mis à jour !", Toast.LENGTH_SHORT).show();
                                load();
                            }
                            @Override public void onFailure(Call<com.privelor.model.Responses.PostWrap> c, Throwable t) {
                                Toast.makeText(AdminActivity.this, "Erreur mise à jour post", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(this, "ID invalide", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Shared Callback factory for Ok replies: on a 2xx reply it shows msg and runs load(). Error
     * statuses and failures show an error toast.
     */
    private Callback<Responses.Ok> ok(String msg) {
        return new Callback<Responses.Ok>() {
            @Override public void onResponse(Call<Responses.Ok> c, retrofit2.Response<Responses.Ok> r) {
                if (!r.isSuccessful()) { Toast.makeText(AdminActivity.this, "Action refusée (Code: " + r.code() + ")", Toast.LENGTH_SHORT).show(); return; }
                Toast.makeText(AdminActivity.this, msg, Toast.LENGTH_SHORT).show();
                load();
            }
            @Override public void onFailure(Call<Responses.Ok> c, Throwable t) {
                Toast.makeText(AdminActivity.this, "Échec réseau : " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
