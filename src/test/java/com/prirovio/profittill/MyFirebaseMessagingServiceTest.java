/*
 * Robolectric tests of incoming FCM data messages. Each test runs a local AppServer that knows two
 * campaigns and expects ProfitTillConstants.BASIC_AUTH, signs a user in through User_Data and sets
 * the shop domain in API_Data, then feeds messages to one service instance. Helpers build a
 * message, deliver it and wait for the notification it posts, and describe what a tap would open,
 * so tests check titles, pictures, the rewritten URL, the screen for each message type, the open
 * record sent to the server, and that expired, unknown or malformed campaigns post nothing.
 */
package com.prirovio.profittill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.prirovio.profittill.Constants.ProfitTillConstants;
import com.prirovio.profittill.main.MainActivity;
import com.prirovio.profittill.main.MainActivityTest;

import backend.AppServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences userData = context.getSharedPreferences("User_Data", Context.MODE_PRIVATE);
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Campaign id to a time in milliseconds: "live" gets Long.MAX_VALUE and "expired" one
     * millisecond before setUp, and the tests expect only the first to show.
     */
    final Map<String, Long> campaigns = new HashMap<String, Long>();
    final AppServer server = new AppServer(campaigns, ProfitTillConstants.BASIC_AUTH, new File("src/main/res/drawable"));
    /**
     * JUnit makes a new test object for each test, so each test gets its own service.
     */
    final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    @Before
    public void setUp() throws Exception {
        campaigns.put("live", Long.MAX_VALUE);
        campaigns.put("expired", System.currentTimeMillis() - 1);
        server.start();
        userData.edit().putString("id", "42").putString("token", "auth-42").commit();
        // The domain messages are rewritten to: a message link on another host comes out as https
        // on this domain, with its path and query kept.
        context.getSharedPreferences("API_Data", Context.MODE_PRIVATE).edit().putString("app.domain.profitmandi", "shop.test").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The title is set to the pid so each notification can be matched to its campaign.
     */
    static Map<String, String> message(String type, String url, String pid) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("type", type);
        data.put("url", url);
        data.put("pid", pid);
        data.put("title", pid);
        return data;
    }

    void receive(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
    }

    /** Delivers a message as FCM does; the notification that it shows, waited for up to 10 s, or null. */
    Notification deliver(Map<String, String> data) throws InterruptedException {
        // Read before receiving because the service moves NOTIFICATION_ID on after posting; a
        // change is the sign the notification is out, waited for up to 100 times 100 ms.
        int id = MyFirebaseMessagingService.NOTIFICATION_ID;
        receive(data);
        for (int i = 0; i < 100 && MyFirebaseMessagingService.NOTIFICATION_ID == id; i++) {
            Thread.sleep(100);
        }
        return shadowOf(notificationManager).getNotification(id);
    }

    /** What a tap on the notification opens: the activity (or the data), its action and the pid. */
    static String opens(Notification notification) {
        // The PendingIntent's stored intent; an explicit one gives the activity's short class
        // name, an implicit one such as the store page gives its data.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        String target = intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getShortClassName();
        // For example ".main.MainActivity 20 live", or a URL followed by
        // "android.intent.action.VIEW null" when there is no pid.
        return target + " " + intent.getAction() + " " + intent.getStringExtra("pid");
    }

    @Test
    public void liveCampaignShowsItsNotification() throws Exception {
        Map<String, String> data = message("Url", "https://other.test/deal?user_id=42", "live");
        data.put("message", "Half price");
        data.put("image", "http://pictures.test/notification.png");

        Notification notification = deliver(data);

        assertEquals("live", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(".main.MainActivity 20 live", opens(notification));
        assertEquals("https://shop.test/deal?user_id=42", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        data.remove("image");
        assertNull(deliver(data).extras.getParcelable(Notification.EXTRA_PICTURE)); // not the earlier message's picture
        // Each delivery posts under its own id, so both notifications stay.
        assertEquals(2, shadowOf(notificationManager).size());
    }

    @Test
    public void openingTheNotificationLoadsItsPageAndRecordsIt() throws Exception {
        Notification notification = deliver(message("Url", "https://other.test/deal?user_id=42", "live"));

        // Opens MainActivity with the tap's intent, as the system would hand it over.
        MainActivity activity = MainActivityTest.open(shadowOf(notification.contentIntent).getSavedIntent());

        assertEquals("https://shop.test/deal?user_id=42", MainActivityTest.loadedUrl(activity));
        // ShadowLog collects the analytics lines logged under the Tracker tag.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("Notification Opened ")));
        // The record reaches the server asynchronously, so the queue is polled for up to 10 s.
        Map<String, String> record = server.records.poll(10, TimeUnit.SECONDS);
        assertEquals("42", record.get("user_id"));
        assertEquals("live", record.get("cid"));
        assertEquals("opened", record.get("result"));
        assertNotNull(record.get("timestamp"));
    }

    @Test
    public void eachMessageOpensItsScreen() throws Exception {
        // This device has no store app: the store's web page
        assertEquals("https://play.google.com/store/apps/details?id=com.prirovio.profittill android.intent.action.VIEW null",
                opens(deliver(message("Update", "https://other.test/?user_id=42", "live"))));
        // Page messages pick the screen from the URL's path; an empty path gives no action at all.
        assertEquals(".main.MainActivity 15 live", opens(deliver(message("Page", "https://other.test/Profile?user_id=42", "live"))));
        assertEquals(".main.MainActivity 7 live", opens(deliver(message("Page", "https://other.test/Tutorial?user_id=42", "live"))));
        assertEquals(".main.MainActivity 6 live", opens(deliver(message("Page", "https://other.test/Contact?user_id=42", "live"))));
        assertEquals(".main.MainActivity null live", opens(deliver(message("Page", "https://other.test/?user_id=42", "live"))));
        // With User_Data emptied the user counts as signed out, so the tap goes to LoginActivity
        // with action Login and keeps the pid for after sign-in.
        userData.edit().clear().commit();
        assertEquals(".main.LoginActivity Login live", opens(deliver(message("Url", "https://other.test/?user_id=0", "live"))));
        assertEquals(6, shadowOf(notificationManager).size()); // one for each message
    }

    @Test
    public void expiredUnknownAndMalformedMessagesShowNothing() throws Exception {
        // Sent without waiting, since none of them is expected to move NOTIFICATION_ID.
        receive(message("Url", "https://other.test/?user_id=42", "expired"));
        receive(message("Url", "https://other.test/?user_id=42", "unknown"));
        Map<String, String> malformed = message("Url", "https://other.test/?user_id=42", "live");
        // Without a type the message is malformed, and the service reports it to analytics as an
        // exception.
        malformed.remove("type");
        receive(malformed);

        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("type=exception")));
        Thread.sleep(1000); // the server's answers to their checks
        // A live campaign's notification, asked for after them, is the only one shown
        assertNotNull(deliver(message("Url", "https://other.test/?user_id=42", "live")));
        // Only the live message's notification exists, so the three earlier messages posted
        // nothing even after their server checks had time to finish.
        assertEquals(1, shadowOf(notificationManager).size());
    }
}
