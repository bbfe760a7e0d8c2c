/*
 * Application class named in the manifest. At process start it applies the theme saved in
 * Settings and installs the debug overlay, whose panel shows only when switched on in Admin.
 */
package com.privelor;

import android.app.Application;

import com.privelor.debug.DebugOverlay;

public class AuraApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Session.applyTheme(this);
        DebugOverlay.install(this);
    }
}
