/*
 * Robolectric tests of MainActivity, plus helpers other tests reuse: open builds the activity from
 * an intent, signIn and signOut set and clear the library's signed-in account, and loadedUrl reads
 * what the WebView in frame_container last loaded. The tests cover the home page and the
 * signed-out path to LoginActivity, following a link's redirect parameter, the displayView extra,
 * the offline screen shown when a page fails, the storage and camera permission requests, and
 * GPSService storing a fix.
 */
package com.prirovio.profittill.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.prirovio.profittill.R;
import com.prirovio.profittill.Utils.GPSService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The home page MainActivity loads when no link or displayView says otherwise; other tests
     * compare against it.
     */
    public static final String WEB_URI = "http://app.retailhub.example/entry-point";

    /**
     * setup runs create, start and resume, so the first fragment transaction is done when this
     * returns.
     */
    public static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * displayView goes in as a string extra.
     */
    static Intent intent(String displayView) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("displayView", displayView);
    }

    /** A Google account signed in, stored as the sign-in host stores it. */
    static void signIn() {
        zbn.zbc(RuntimeEnvironment.getApplication()).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.createDefault());
    }

    @After
    public void signOut() {
        zbn.zbc(RuntimeEnvironment.getApplication()).zbd(); // the library keeps the signed-in account process-wide
    }

    /** The URL that the fragment in frame_container loads, or null where none is there. */
    public static String loadedUrl(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The fragment's root view must be a WebView, as DealsHomeFragment's is; null means no
        // fragment at all, as for displayView "7" and "31".
        return fragment == null ? null : shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
    }

    @Test
    public void homeScreenLoadsWebUriAndSendsASignedOutUserToLogin() {
        Context context = RuntimeEnvironment.getApplication();
        signIn();

        MainActivity activity = open(new Intent(context, MainActivity.class));

        // The action bar exists with a custom title view but stays hidden on the home screen.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("ProfitTill", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof DealsHomeFragment);
        assertEquals(WEB_URI, loadedUrl(activity));

        signOut();
        // An id stored while no Google account is signed in: MainActivity must wipe all of
        // User_Data and send the user to login.
        context.getSharedPreferences("User_Data", Context.MODE_PRIVATE).edit().putString("id", "7").commit();
        activity = open(new Intent(context, MainActivity.class));
        assertTrue(context.getSharedPreferences("User_Data", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenLoadsTheLinksRedirect() {
        signIn();
        MainActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setData(Uri.parse("https://shop.test/open?redirect=https://shop.test/deal")));

        assertEquals("https://shop.test/deal", loadedUrl(activity));
    }

    @Test
    public void displayViewPicksTheScreen() {
        signIn();
        // Each displayView value picks its own page; "7" and "31" put nothing in frame_container.
        assertEquals("http://app.retailhub.example/pages/checkRegistration", loadedUrl(open(intent("13"))));
        assertEquals("https://www.retailhub.example", loadedUrl(open(intent("2"))));
        assertNull(loadedUrl(open(intent("7"))));
        assertNull(loadedUrl(open(intent("31"))));
    }

    /** The page of the fragment in frame_container fails to load; the fragment that shows then. */
    static Fragment failToLoad(MainActivity activity, String url) {
        WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        // Calls the client the fragment installed, as a WebView would on a failed page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        // The fragment swap is committed asynchronously and runs when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static String startedDisplayView(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent().getShortClassName() + " " + started.getStringExtra("displayView");
    }

    @Test
    public void pageThatFailsShowsTheOfflineScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Paths whose failure sends the user back to deals instead of the offline screen,
        // separated by "|".
        app.getSharedPreferences("API_Data", Context.MODE_PRIVATE).edit().putString("exception.urls.redirect", "/blocked|/closed").commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing mobile network entry must not break the connectivity check.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a wifi-only tablet
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        signIn();
        MainActivity activity = open(intent("0"));

        Fragment offline = failToLoad(activity, "https://shop.test/deal");
        assertEquals("https://shop.test/deal", offline.getArguments().getString("finishingurl"));
        assertEquals("1", offline.getArguments().getString("fragmentNumber"));
        // With wifi connected, the retry button reloads the URL that failed.
        offline.getView().findViewById(R.id.checkInternet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://shop.test/deal", loadedUrl(activity));

        shadowOf(activity).clearNextStartedActivities();
        // A failing URL whose path matches "/blocked" gets a toast and a fresh MainActivity with
        // displayView 0 instead.
        offline = failToLoad(activity, "https://shop.test/blocked");
        assertEquals("Redirecting to deals", ShadowToast.getTextOfLatestToast());
        assertEquals(".main.MainActivity 0", startedDisplayView(activity));

        // Both networks are now disconnected, so the next retry finds no connection.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        offline.getView().findViewById(R.id.checkInternet).performClick();
        assertEquals("No Internet Connection. Please try again after some time.", ShadowToast.getTextOfLatestToast());
        // A WebView hands its keys to its engine, which calls the view's key listener; Robolectric has no engine
        View.OnKeyListener keyListener = ReflectionHelpers.getField(ReflectionHelpers.getField(offline.getView(), "mListenerInfo"), "mOnKeyListener");
        // Back on the offline screen also returns to displayView 0.
        keyListener.onKey(offline.getView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(".main.MainActivity 0", startedDisplayView(activity));
    }

    @Test
    public void storageAndCameraAreAskedForUntilGranted() {
        // Robolectric grants no dangerous permission by default, so opening asks for both.
        MainActivity activity = open(intent("7"));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);
        // Refused once: asked again; refused for good (no rationale to show): not asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // A refusal while a rationale can still be shown leads to a new request.
        deny(activity, request);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        deny(activity, request);
        // The same request object means no new request followed the second refusal.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage granted alone still prompts, for the camera.
        assertNotNull(shadowOf(open(intent("7"))).getLastRequestedPermission()); // the camera is still to be asked for
    }

    /** The user refuses the request, and the system hands that back as it does. */
    static void deny(MainActivity activity, ShadowActivity.PermissionsRequest request) {
        // Robolectric models the request as starting the system's permission activity; the reply
        // carries the names and one result for each name.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void locationServiceKeepsTheLatestGpsFix() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = open(intent("0"));

        // enable_service only starts GPSService; the service itself is driven by hand below.
        activity.enable_service();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
        // No location permission yet, so the service stops itself.
        assertTrue(shadowOf(Robolectric.buildService(GPSService.class, started).create().startCommand(0, 1).get()).isStoppedBySelf());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(GPSService.class, started).create().startCommand(0, 2);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(77.25);
        // A GPS fix at latitude 12.5 and longitude 77.25 reaches the registered listener once the
        // main looper idles.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.5", app.getSharedPreferences("User_Data", Context.MODE_PRIVATE).getString("latitude", ""));
        assertEquals("77.25", app.getSharedPreferences("User_Data", Context.MODE_PRIVATE).getString("longitude", ""));
    }
}
