/*
 * Robolectric tests of SplashScreen's hand-off and of the message links it forwards. Helpers start
 * SplashScreen with a VIEW link and open the MainActivity intent it started. The tests check the
 * sign-in client and the finish, then drive message links end to end: an encrypted key whose user
 * id is replaced by the signed-in one, the campaign record sent to a local AppServer, update links
 * that open the store app or, when it cannot start, the store's web page, and an unknown link type
 * that falls back to the home page.
 */
package com.prirovio.profittill;

import static com.prirovio.profittill.main.MainActivityTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.prirovio.profittill.Constants.ProfitTillConstants;
import com.prirovio.profittill.main.MainActivity;
import com.prirovio.profittill.main.MainActivityTest;

import backend.AppServer;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * setup runs create, start and resume, so onCreate has already started MainActivity and
     * finished by the time this returns.
     */
    static SplashScreen start(String link) {
        return Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** SplashScreen opened with a link, then MainActivity as SplashScreen opens it. */
    static MainActivity openLink(String link) {
        // Builds MainActivity from the intent SplashScreen started, so the data and action it set
        // travel on.
        return MainActivityTest.open(shadowOf(start(link)).getNextStartedActivity());
    }

    @Test
    public void startMakesTheSignInClientOpensMainActivityAndFinishes() {
        String link = "https://shop.test/open?redirect=https://shop.test/deal";
        SplashScreen splash = start(link);

        assertNotNull(SplashScreen.mGoogleSignInClient);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void messageLinkOpensItsPageAndRecordsIt() throws Exception {
        AppServer server = new AppServer(new HashMap<String, Long>(), ProfitTillConstants.BASIC_AUTH, null);
        server.start();
        try {
            // Only the id is stored, no token; it is the id the loaded page ends up with.
            RuntimeEnvironment.getApplication().getSharedPreferences("User_Data", Context.MODE_PRIVATE).edit().putString("id", "42").commit();
            // Encrypts as DESEncrypter decrypts: same transformation, pass phrase and URL-safe
            // Base64; the JDK encoder pads, which Android's decoder accepts.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("dtr18Feb2015".getBytes("UTF-8"))));
            String key = Base64.getUrlEncoder().encodeToString(cipher.doFinal("https://shop.test/offer?user_id=7".getBytes("UTF-8")));

            // The link carries intent_type, so SplashScreen adds action "31"; the key's user_id=7
            // comes out as the stored 42, and the campaign parameter becomes the record's cid.
            MainActivity activity = openLink("https://links.test/m?intent_type=url&campaign=c9&key=" + key);

            assertEquals("https://shop.test/offer?user_id=42", loadedUrl(activity));
            Map<String, String> record = server.records.poll(10, TimeUnit.SECONDS);
            assertEquals("c9", record.get("cid"));
            assertEquals("42", record.get("user_id"));
            assertEquals("message_opened", record.get("result"));

            // An update link carries no key; only its campaign is recorded and the store is
            // opened.
            activity = openLink("https://links.test/m?intent_type=update&campaign=c10");
            shadowOf(activity).getNextStartedActivity(); // the latest: LoginActivity, as no Google account is signed in
            // By default Robolectric records any started intent without checking that an activity
            // exists, so the market link counts as opened.
            assertEquals("market://details?id=com.prirovio.profittill", shadowOf(activity).getNextStartedActivity().getDataString());
            assertEquals("c10", server.records.poll(10, TimeUnit.SECONDS).get("cid"));
            // A device without a store app, with a browser: the store's web page
            String storePage = "https://play.google.com/store/apps/details?id=com.prirovio.profittill";
            // A browser that resolves the store's web address, so that intent can start.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser.test";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser);
            // Granted so MainActivity starts no permission request, which would also have to
            // resolve once activities are checked.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            // From here startActivity throws when nothing resolves an intent, so the market link
            // fails and the web page is started instead.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            activity = openLink("https://links.test/m?intent_type=update&campaign=c11");
            shadowOf(activity).getNextStartedActivity(); // LoginActivity
            assertEquals(storePage, shadowOf(activity).getNextStartedActivity().getDataString());

            // An unknown intent_type with no key loads the home page.
            assertEquals(MainActivityTest.WEB_URI, loadedUrl(openLink("https://links.test/m?intent_type=other")));
        } finally {
            // Shut down even when an assertion fails, so the server does not outlive the test.
            server.shutdown();
        }
    }
}
