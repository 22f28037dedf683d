/*
 * Robolectric tests of the token-refresh service: each test gives Firebase a fresh app and a
 * stored token, starts a local AppServer, then calls onTokenRefresh and watches User_Data and the
 * server's recorded devices. A signed-in user's refresh must register the device with the FCM
 * token and the user's auth token, and store the device id the server hands back; with no user,
 * nothing reaches the server.
 */
package com.prirovio.profittill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import backend.AppServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences userData = context.getSharedPreferences("User_Data", Context.MODE_PRIVATE);
    final AppServer server = new AppServer(new HashMap<String, Long>(), "", null);

    @Before
    public void setUp() throws Exception {
        // Play services' part: the FirebaseApp of this test's application, and the token that it stored
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
        // The SDK's token store has no public API, so reflection writes "fcm-token" under this
        // app's sender id and scope "*", where a token lookup finds it without a network call.
        Class<?> store = Class.forName("com.google.firebase.iid.Store");
        Constructor<?> newStore = store.getConstructor(Context.class);
        Method saveToken = store.getMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        newStore.setAccessible(true);
        saveToken.setAccessible(true);
        saveToken.invoke(newStore.newInstance(context), "", context.getString(R.string.gcm_defaultSenderId), "*", "fcm-token", "84");
        // Started last, once Firebase is ready.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void loggedInTokenRefreshRegistersTheDevice() throws Exception {
        userData.edit().putString("id", "42").putString("token", "auth-42").commit();

        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        // Registration runs asynchronously, so the flag is polled up to 100 times at 100 ms, 10 s
        // in all.
        for (int i = 0; i < 100 && !"true".equals(userData.getString("fcm_token_sent", "")); i++) {
            Thread.sleep(100);
        }

        assertEquals("true", userData.getString("fcm_token_sent", ""));
        assertEquals("device-1", userData.getString("mobileDeviceId", ""));
        // The first registered device holds both the FCM token and the stored auth token.
        Map<String, String> device = server.devices.get(0);
        assertEquals("fcm-token", device.get("gcm_regid"));
        assertEquals("auth-42", device.get("Auth-Token"));
    }

    @Test
    public void loggedOutTokenRefreshSendsNothing() throws Exception {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        Thread.sleep(1000); // time that a post would need to reach the server

        // Without a stored id the flag is written as "false" rather than left unset.
        assertEquals("false", userData.getString("fcm_token_sent", ""));
        assertTrue(server.devices.isEmpty());
    }
}
