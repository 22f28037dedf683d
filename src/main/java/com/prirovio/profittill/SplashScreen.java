/*
 * Entry activity that builds the shared Google sign-in client and then hands off at once to
 * MainActivity, copying any link it was opened with. A link that carries an intent_type query
 * parameter also gets the action "31", and SplashScreenTest shows such links opening their page
 * and recording their campaign. The static client is read later by LoginActivity, which rebuilds
 * it when it is null.
 */
package com.prirovio.profittill;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.prirovio.profittill.main.MainActivity;

/** The launcher: makes the Google sign-in client and opens MainActivity, handing on a link's data. */
public class SplashScreen extends AppCompatActivity {
    /**
     * Shared with LoginActivity; it stays null until createSignInClient has run in this process.
     */
    public static GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createSignInClient(this);

        Intent intent = new Intent(this, MainActivity.class);
        Uri data = getIntent().getData();
        if (data != null) {
            intent.setData(data);
            // A message/email link
            if (data.getQueryParameter("intent_type") != null) {
                intent.setAction("31");
            }
        }
        startActivity(intent);
        // Finishing drops the splash screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    public static void createSignInClient(Context context) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.server_client_id))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(context.getApplicationContext(), gso);
    }
}
