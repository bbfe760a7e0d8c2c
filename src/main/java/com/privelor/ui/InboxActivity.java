/*
 * Notifications inbox opened from the feed toolbar: a plain host for NotificationsFragment in
 * R.id.inboxHost. The fragment is added only on the first creation; after a recreation the
 * fragment manager restores it.
 */
package com.privelor.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;

/** Boîte de réception des notifications. */
public class InboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.inboxHost, new NotificationsFragment())
                    .commit();
        }
    }
}
