/*
 * Main screen: hosts the feed, reels, chats and profile tabs behind the bottom navigation bar.
 * Each tab fragment is added once, on its first selection, and later switches only hide and show
 * them, so the fragments get onHiddenChanged (Reels pauses its players there). The create item
 * is not a tab: it opens the camera and hands the capture to FeedFragment.onSnapResult. The "tab"
 * and "target_reel_id" extras are read at launch and again in onNewIntent.
 */
package com.privelor.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiConfig;
import com.privelor.call.IncomingCallService;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    private static final int[] TABS = {R.id.nav_feed, R.id.nav_reels, R.id.nav_chats, R.id.nav_profile};

    private BottomNavigationView bottomNav;
    /** Item id of the tab currently shown. */
    private int currentTab;

    // Capture caméra (bouton « créer ») → publication par le fil
    private final ActivityResultLauncher<Intent> snapLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Fragment feed = getSupportFragmentManager().findFragmentByTag(tag(R.id.nav_feed));
                if (feed instanceof FeedFragment) {
                    ((FeedFragment) feed).onSnapResult(
                            result.getData().getStringExtra(SnapCameraActivity.EXTRA_RESULT),
                            result.getData().getStringExtra(SnapCameraActivity.EXTRA_KIND));
                }
            }
        }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient.init(this);
        // Recréée après la mort du process : Splash n'a pas remis l'hôte choisi
        if (savedInstanceState != null) ApiConfig.restore(this);
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> showTab(item.getItemId()));
        bottomNav.setOnItemReselectedListener(item -> refreshTab(item.getItemId()));

        if (savedInstanceState == null) {
            showTab(R.id.nav_feed);
            handleIntent(getIntent());
        } else {
            // Les fragments restaurés gardent leur état caché / visible
            for (int id : TABS) {
                Fragment f = getSupportFragmentManager().findFragmentByTag(tag(id));
                if (f != null && !f.isHidden()) currentTab = id;
            }
        }

        // Socket, appels et notifications de messages, aussi quand on arrive déjà connecté
        IncomingCallService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        long reelId = intent.getLongExtra("target_reel_id", -1);
        String tab = intent.getStringExtra("tab");
        if (reelId > 0) openReelsTabWithId(reelId);
        else if ("reels".equals(tab)) bottomNav.setSelectedItemId(R.id.nav_reels);
        else if ("chats".equals(tab)) bottomNav.setSelectedItemId(R.id.nav_chats);
    }

    /** Ouvre l'onglet Reels positionné sur le Reel demandé. */
    public void openReelsTabWithId(long reelId) {
        bottomNav.setSelectedItemId(R.id.nav_reels);
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag(R.id.nav_reels));
        if (f instanceof ReelsFragment) ((ReelsFragment) f).scrollToReelId(reelId);
    }

    /** Revient au fil d'accueil (les Reels se mettent en pause en étant cachés). */
    public void returnToHome() {
        bottomNav.setSelectedItemId(R.id.nav_feed);
    }

    /** Returns whether the item becomes the selected one; the create item never does. */
    private boolean showTab(int id) {
        if (id == R.id.nav_create) {
            Intent i = new Intent(this, SnapCameraActivity.class);
            i.putExtra(SnapCameraActivity.EXTRA_MODE, "post");
            snapLauncher.launch(i);
            return false;
        }
        if (id == currentTab) return true;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment current = fm.findFragmentByTag(tag(currentTab));
        if (current != null) tx.hide(current);
        Fragment target = fm.findFragmentByTag(tag(id));
        if (target != null) tx.show(target);
        else tx.add(R.id.fragmentContainer, newTab(id), tag(id));
        tx.commitNow();
        currentTab = id;
        return true;
    }

    private void refreshTab(int id) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag(id));
        if (f instanceof FeedFragment) ((FeedFragment) f).refresh();
        else if (f instanceof ReelsFragment) ((ReelsFragment) f).refresh();
        else if (f instanceof ChatsFragment) ((ChatsFragment) f).refresh();
        else if (f instanceof ProfileFragment) ((ProfileFragment) f).refresh();
    }

    private static Fragment newTab(int id) {
        if (id == R.id.nav_reels) return new ReelsFragment();
        if (id == R.id.nav_chats) return new ChatsFragment();
        if (id == R.id.nav_profile) return new ProfileFragment();
        return new FeedFragment();
    }

    private static String tag(int id) { return "tab_" + id; }
}
