/*
 * Broadcast target of the call notification's Refuser action; it cancels the shared call
 * notification id and ignores the intent's action and extras.
 */
package com.privelor.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Retire la notification d'appel entrant (action « Refuser »).
 */
public class CallDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IncomingCallNotifier.cancel(context);
    }
}
