/*
 * A subclass that adds no behaviour; its static start and stop act on AuraConnectionService
 * itself, not on this class.
 */
package com.privelor.call;

import android.content.Context;

/** Alias de AuraConnectionService. */
public class IncomingCallService extends AuraConnectionService {
    public static void start(Context ctx) {
        AuraConnectionService.start(ctx);
    }

    public static void stop(Context ctx) {
        AuraConnectionService.stop(ctx);
    }
}
