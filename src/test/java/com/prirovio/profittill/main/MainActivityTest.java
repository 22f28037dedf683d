package com.prirovio.profittill.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovio.profittill.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public static final String WEB_URI = "http://app.retailhub.example/entry-point";

    public static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent intent(String displayView) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("displayView", displayView);
    }

    /** The URL that the fragment in frame_container loads, or null where none is there. */
    public static String loadedUrl(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return fragment == null ? null : shadowOf((WebView) fragment.getView()).getLastLoadedUrl();
    }

    @Test
    public void homeScreenLoadsWebUriAndSendsASignedOutUserToLogin() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("User_Data", 0).edit().putString("id", "7").commit();

        MainActivity activity = open(new Intent(context, MainActivity.class));

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("ProfitTill", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof DealsHomeFragment);
        assertEquals(WEB_URI, loadedUrl(activity));
        assertTrue(context.getSharedPreferences("User_Data", 0).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenLoadsTheLinksRedirect() {
        MainActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setData(Uri.parse("https://shop.test/open?redirect=https://shop.test/deal")));

        assertEquals("https://shop.test/deal", loadedUrl(activity));
    }

    @Test
    public void displayViewPicksTheScreen() {
        assertEquals("http://app.retailhub.example/pages/checkRegistration", loadedUrl(open(intent("13"))));
        assertEquals("https://www.retailhub.example", loadedUrl(open(intent("2"))));
        assertNull(loadedUrl(open(intent("7"))));
        assertNull(loadedUrl(open(intent("31"))));
        assertEquals(WEB_URI, loadedUrl(open(intent("0"))));
    }
}
