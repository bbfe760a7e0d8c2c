/*
 * Shows the notification inbox with category tabs, pull-to-refresh and live socket pushes. Two
 * lists work together: all holds every notification known from the last fetch plus pushed ones,
 * and notifications is the filtered subset handed to the adapter, rebuilt by applyFilter whenever
 * the source or the selected tab changes. A successful fetch also asks the server to mark
 * notifications read. The adapter is created before setupSocket and load run, because both paths
 * end in applyFilter, which notifies it.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.SocketManager;
import com.privelor.model.Notification;
import com.privelor.model.Responses;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends Fragment {
    /**
     * Backing list of the adapter; applyFilter rebuilds it from all, and the adapter removes
     * deleted rows from both directly.
     */
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Master list that applyFilter reads; replaced by each successful fetch and prepended to by
     * socket events.
     */
    private final List<Notification> all = new ArrayList<>();
    private NotificationAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View llEmpty;
    /**
     * Selected tab index, 0 for all, 1 likes, 2 comments, 3 follows; index 4 never reaches here
     * because it navigates away.
     */
    private int filter;
    /** This view's push listener, removed again when the view is destroyed. */
    private io.socket.emitter.Emitter.Listener onPush;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);
        RecyclerView rv = v.findViewById(R.id.rvNotifs);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        llEmpty = v.findViewById(R.id.llEmpty);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new NotificationAdapter(notifications, all);
        rv.setAdapter(adapter);

        TabLayout tabs = v.findViewById(R.id.inboxTabs);
        // Tabs and their listener are only added when the layout supplies no tabs, so tabs
        // declared in the layout are left as they are and are never duplicated.
        if (tabs != null && tabs.getTabCount() == 0) {
            tabs.addTab(tabs.newTab().setText("Tout"));
            tabs.addTab(tabs.newTab().setText("J'aime"));
            tabs.addTab(tabs.newTab().setText("Commentaires"));
            tabs.addTab(tabs.newTab().setText("Abonnés"));
            tabs.addTab(tabs.newTab().setText("Messages"));
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The "Messages" tab opens the chats screen instead of filtering
                    if (tab.getPosition() == 4) {
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        i.putExtra("tab", "chats");
                        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instance
                        // and hands it the "chats" extra rather than stacking a new one.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    } else {
                        filter = tab.getPosition();
                        applyFilter();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        swipeRefresh.setOnRefreshListener(this::load);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        setupSocket();
        load();
        return v;
    }

    @Override public void onDestroyView() {
        SocketManager.get().off("notification", onPush);
        super.onDestroyView();
    }

    private void setupSocket() {
        SocketManager.get().on("notification", onPush = args -> {
            // Events are delivered off the main thread and may arrive after the fragment has
            // detached, in which case the event is dropped.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject o = new JSONObject(args[0].toString());
                    Notification n = new Notification();
                    n.id = o.optLong("id");
                    n.type = o.optString("type");
                    // The payload may arrive as a nested object or as a string; an object is
                    // serialized back to text so the adapter parses it exactly like fetched
                    // payloads.
                    Object payload = o.opt("payload");
                    if (payload instanceof JSONObject) n.payload = payload.toString();
                    else n.payload = o.optString("payload");
                    // Pushed items go to the top as the newest; createdAt is left unset here.
                    all.add(0, n);
                    applyFilter();
                } catch (Exception ignored) {
                }
            });
        });
    }

    private void load() {
        // The spinner is shown for the initial load as well as for a pull.
        swipeRefresh.setRefreshing(true);
        ApiClient.get().notifications().enqueue(new Callback<Responses.Notifications>() {
            public void onResponse(Call<Responses.Notifications> call, Response<Responses.Notifications> response) {
                swipeRefresh.setRefreshing(false);
                // A failed status or an empty body keeps the current list and skips marking
                // notifications read.
                if (response.isSuccessful() && response.body() != null && response.body().notifications != null) {
                    // The fetch replaces rather than merges, so pushed items survive only if the
                    // server returns them too.
                    all.clear();
                    all.addAll(response.body().notifications);
                    applyFilter();
                    // Sent only after the list is displayed; its outcome is ignored either way.
                    ApiClient.get().markNotificationsRead().enqueue(new Callback<Void>() {
                        public void onResponse(Call<Void> c, Response<Void> r) {
                        }

                        public void onFailure(Call<Void> c, Throwable t) {
                        }
                    });
                }
            }

            public void onFailure(Call<Responses.Notifications> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                // The fragment may have detached before the callback, so the toast needs a context
                // check.
                if (getContext() != null)
                    Toast.makeText(getContext(), "Erreur de connexion", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Matching is a case-sensitive substring test on the raw type, e.g. filter 2 keeps
     * "new_comment"; a null type matches only tab 0.
     */
    private void applyFilter() {
        notifications.clear();
        for (Notification n : all) {
            String t = n.type != null ? n.type : "";
            if (filter == 0) notifications.add(n);
            else if (filter == 1 && t.contains("like")) notifications.add(n);
            else if (filter == 2 && t.contains("comment")) notifications.add(n);
            else if (filter == 3 && t.contains("follow")) notifications.add(n);
        }
        // A full rebind is used because the list is rebuilt wholesale rather than edited item by
        // item.
        adapter.notifyDataSetChanged();
        // The empty state appears whenever the filter leaves nothing, including before the first
        // fetch returns.
        if (llEmpty != null) llEmpty.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
