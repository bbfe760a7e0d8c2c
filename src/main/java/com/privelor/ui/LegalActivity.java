/*
 * Shows either the terms of use or the privacy text on a single screen, chosen by a boolean extra.
 * open is the helper that builds the intent with that flag and starts the activity from the given
 * context.
 */
package com.privelor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privelor.R;
import com.google.android.material.appbar.MaterialToolbar;

/** Politique de confidentialité ou conditions d'utilisation. */
public class LegalActivity extends AppCompatActivity {

    /**
     * Pass true to show the terms of use and false to show the privacy text.
     */
    public static void open(Context c, boolean terms) {
        Intent i = new Intent(c, LegalActivity.class);
        i.putExtra("terms", terms);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        // A missing extra reads as false, so launching this activity without going through open
        // shows the privacy text.
        boolean terms = getIntent().getBooleanExtra("terms", false);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The same flag picks both the toolbar title and the body text, so the two always match.
        toolbar.setTitle(terms ? "Conditions" : "Confidentialité");
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView tv = findViewById(R.id.tvBody);
        // Both bodies are fixed strings in this call, so changing the wording means editing this
        // code.
        tv.setText(terms
                ? "Aura est un réseau social privé. En créant un compte vous acceptez de ne pas publier de contenu illégal, de respecter les autres utilisateurs, et d’utiliser le chiffrement de bout en bout uniquement pour des échanges licites. Aura peut suspendre un compte en cas d’abus."
                : "Aura stocke votre profil, publications et messages chiffrés sur le serveur. Les messages E2EE ne sont lisibles que sur vos appareils. Vous pouvez supprimer votre compte depuis Réglages. Les données de connexion (IP, appareil) servent à la sécurité.");
    }
}
