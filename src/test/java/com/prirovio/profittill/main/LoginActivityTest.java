/*
 * Robolectric tests of LoginActivity: pressing the button must start Google's sign-in hub for a
 * result, and that result decides what follows. The successful path plays the hub's part by
 * storing an account through the library and returning its extras, then checks User_Data, the
 * forwarded pid, and that the MainActivity it opens stays signed in. The cancelled path expects a
 * toast and a screen left open. After each test the stored account is removed again.
 */
package com.prirovio.profittill.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.prirovio.profittill.R;

import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        zbn.zbc(app).zbd(); // the library keeps the signed-in account process-wide
    }

    /** LoginActivity, its sign-in button pressed; the sign-in intent that it started for a result. */
    static Intent pressSignIn(LoginActivity login) {
        login.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        return signIn;
    }

    @Test
    public void signInKeepsTheAccountAndOpensTheHomeScreen() {
        // The pid extra stands for a notification's campaign and must reach MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("pid", "c1")).setup().get();
        Intent signIn = pressSignIn(login);
        // The sign-in host's part: the account, stored as its activity would, and the result
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-42", "id-token-42", "user@shop.test", null, null, null, null, 0L, "g-42", new HashSet<Scope>());
        // Stored as signed in, so the MainActivity opened later finds a signed-in account.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // The result extras sit under the keys the sign-in library reads its account and status
        // from.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        SharedPreferences userData = app.getSharedPreferences("User_Data", Context.MODE_PRIVATE);
        assertEquals("g-42", userData.getString("id", ""));
        assertEquals("id-token-42", userData.getString("token", ""));
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("c1", home.getStringExtra("pid"));
        // Started activities are tracked for the whole application, so clearing them keeps this
        // MainActivity intent from answering the null check below.
        shadowOf(login).clearNextStartedActivities();

        // With both permissions held MainActivity starts no permission request, leaving nothing
        // started at all.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = MainActivityTest.open(home);
        assertEquals(MainActivityTest.WEB_URI, MainActivityTest.loadedUrl(main));
        assertNull(shadowOf(main).getNextStartedActivity()); // no LoginActivity
        // Still stored: with an account signed in, MainActivity leaves User_Data alone.
        assertEquals("g-42", userData.getString("id", ""));
    }

    @Test
    public void cancelledSignInStaysWithAMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Cancelled with no data makes the library report a failure, so getResult throws.
        shadowOf(login).receiveResult(pressSignIn(login), Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        // The screen stays open for another attempt.
        assertFalse(login.isFinishing());
    }
}
