/*
 * Persists login state, the user's private key and the theme choice in one private
 * SharedPreferences file, using static methods only. save() writes tokens and profile fields and
 * encrypts the key through KeystoreHelper, storing it both as the active key and under a per-user
 * "pk_" entry so that switching back to an earlier account can restore it. Getters read the file
 * on every call, and privateKey() decrypts on the fly. Theme changes are stored and pushed
 * straight to AppCompatDelegate, and clear() wipes everything except the theme.
 */
package com.privelor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.privelor.crypto.KeystoreHelper;

// Simple SharedPreferences wrapper for auth + user (key stocké chiffré via Keystore).
public final class Session {

    private static final String PREF = "aura_prefs";

    public static final String THEME_SYSTEM = "system";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";

    private Session() {}

    /**
     * Resolving through the application context means an Activity, Service or application context
     * all reach the same file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void save(Context c, String token, String privateKeyB64,
                            long userId, String username, String email) {
        // Passes a null refresh token, which the full overload treats as keeping the stored one.
        save(c, token, null, privateKeyB64, userId, username, email);
    }

    public static void save(Context c, String token, String refreshToken, String privateKeyB64,
                            long userId, String username, String email) {
        SharedPreferences.Editor e = prefs(c).edit();
        // Null token arguments leave the existing values in place instead of erasing them.
        if (token != null) e.putString("token", token);
        if (refreshToken != null) e.putString("refresh_token", refreshToken);

        // -1 is the same "nothing saved" default that userId() returns, so the first save for any
        // real user always takes the account-change branch.
        long currentLoaded = prefs(c).getLong("user_id", -1);
        String keyToStore = privateKeyB64;

        // Example: stored user 5, saving user 7 with no key. private_key is dropped, and if pk_7
        // exists its already-encrypted value becomes the active key again.
        if (currentLoaded != userId) {
            // Multi-account: user changed, look for this specific user's key
            String specificKey = prefs(c).getString("pk_" + userId, null);
            e.remove("private_key"); // evict the old default key for the old user
            if ((keyToStore == null || keyToStore.isEmpty())
                    && specificKey != null && !specificKey.isEmpty()) {
                // pk_ entries are already encrypted
                e.putString("private_key", specificKey);
            }
        }

        // A supplied key wins over a restored one, because this later put for private_key in the
        // same editor replaces the earlier remove or restore.
        if (keyToStore != null && !keyToStore.isEmpty()) {
            String encrypted = KeystoreHelper.encrypt(keyToStore);
            e.putString("private_key", encrypted);
            e.putString("pk_" + userId, encrypted);
        }
        e.putLong("user_id", userId)
         .putString("username", username)
         .putString("email", email)
         .apply();
    }

    public static String token(Context c)    { return prefs(c).getString("token", null); }
    public static String refreshToken(Context c) { return prefs(c).getString("refresh_token", null); }
    public static String privateKey(Context c) {
        String enc = prefs(c).getString("private_key", null);
        if (enc == null) return null;
        try {
            return KeystoreHelper.decrypt(enc);
        } catch (Exception e) {
            // A failed decryption gives the caller null, the same result as when no key was ever
            // saved.
            android.util.Log.e("Session", "Échec de déchiffrement matériel de la clé privée", e);
            return null;
        }
    }
    public static long userId(Context c)     { return prefs(c).getLong("user_id", -1); }
    public static String username(Context c) { return prefs(c).getString("username", "Utilisateur"); }
    public static String email(Context c)    { return prefs(c).getString("email", ""); }

    public static String theme(Context c) { return prefs(c).getString("theme", THEME_DARK); }

    public static void setTheme(Context c, String theme) {
        prefs(c).edit().putString("theme", theme).apply();
        applyTheme(c);
    }

    public static void cycleTheme(Context c) {
        // Cycles dark → light → system → dark, and any unrecognised stored value restarts at dark.
        String t = theme(c);
        if (THEME_DARK.equals(t)) setTheme(c, THEME_LIGHT);
        else if (THEME_LIGHT.equals(t)) setTheme(c, THEME_SYSTEM);
        else setTheme(c, THEME_DARK);
    }

    public static String themeLabel(Context c) {
        String t = theme(c);
        if (THEME_LIGHT.equals(t)) return "Apparence : clair";
        if (THEME_SYSTEM.equals(t)) return "Apparence : système";
        return "Apparence : sombre";
    }

    public static void applyTheme(Context c) {
        String t = theme(c);
        // Dark, and any unknown stored value, map to MODE_NIGHT_YES.
        int mode = AppCompatDelegate.MODE_NIGHT_YES;
        if (THEME_LIGHT.equals(t)) mode = AppCompatDelegate.MODE_NIGHT_NO;
        else if (THEME_SYSTEM.equals(t)) mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static void clear(Context c) {
        // Keep theme when clearing session
        String theme = theme(c);
        // The theme is read first because the editor's clear() erases every key, including all pk_
        // per-user keys, and only the theme is put back.
        prefs(c).edit().clear().putString("theme", theme).apply();
    }
}
