/*
 * Sign-in screen: the button launches Google's sign-in flow with the client built in SplashScreen,
 * and the result handler stores the account's id and ID token in User_Data before opening
 * MainActivity with this screen's own extras, such as a notification's pid, and finishing. A
 * failed or cancelled sign-in only shows a toast and leaves the screen open.
 */
package com.prirovio.profittill.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.prirovio.profittill.R;
import com.prirovio.profittill.SplashScreen;

/** Google sign-in; keeps the account in User_Data and opens MainActivity with this screen's extras. */
public class LoginActivity extends AppCompatActivity {
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static client is null when the process started here rather than through
                // SplashScreen.
                if (SplashScreen.mGoogleSignInClient == null) {
                    SplashScreen.createSignInClient(LoginActivity.this);
                }
                startActivityForResult(SplashScreen.mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException for a cancelled or failed sign-in, which lands in the
            // catch below.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            // Committed before MainActivity starts; MainActivityTest shows that activity clearing
            // User_Data and returning to login when no Google account is signed in.
            getSharedPreferences("User_Data", MODE_PRIVATE).edit()
                    .putString("id", account.getId())
                    .putString("token", account.getIdToken())
                    .commit();
            Intent intent = new Intent(this, MainActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        } catch (ApiException e) {
            Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
