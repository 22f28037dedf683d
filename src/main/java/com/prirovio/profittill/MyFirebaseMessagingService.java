/*
 * Turns Firebase Cloud Messaging data messages into system notifications after a server check.
 * onMessageReceived first downloads the optional "image" on the calling thread. For "update"
 * messages, or messages whose url names the logged-in user's id, it calls CheckNotificationExpiry,
 * which posts the campaign pid and the device IMEI to the backend and calls sendNotification only
 * on a 200 reply. sendNotification picks what the notification opens from the login state, type
 * and url, builds it through a channel on Android O and later or through NotificationCompat before
 * that, logs an analytics event and advances the shared NOTIFICATION_ID. Preferences are reopened
 * on each message and read again later on OkHttp's thread.
 */
package com.prirovio.profittill;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prirovio.profittill.Utils.UtilityFunctions;
import com.prirovio.profittill.main.GoogleAnalyticsTracker;
import com.prirovio.profittill.main.LoginActivity;
import com.prirovio.profittill.main.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    SharedPreferences userData;
    SharedPreferences.Editor userDataEditor;
    SharedPreferences notificationData;
    SharedPreferences.Editor notificationDataEditor;
    SharedPreferences apiData;
    SharedPreferences.Editor apiSettingsEditor;
    Map<String, String> nameValuePairsFcm;
    private NotificationManager mNotificationManager;
    /**
     * Static, so it survives across messages for the life of the process. It serves both as the
     * notification id and as the PendingIntent request code, and it rises by one after each
     * notification, so a new notification does not replace the previous one.
     */
    public static int NOTIFICATION_ID = 1;
    CharSequence channelName = "SmartDukaan";
    // The id of the channel.
    String channelId = "123";
    NotificationCompat.Builder builder;
    Bitmap bitmap;
    Intent intent ;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        userData = getSharedPreferences("User_Data", MODE_PRIVATE);
        apiData = getSharedPreferences("API_Data", MODE_PRIVATE);
        userDataEditor = userData.edit();
        apiSettingsEditor = apiData.edit();
        notificationData = getSharedPreferences("Notification_Data", MODE_PRIVATE);

        notificationDataEditor = notificationData.edit();

        // The keys read from the payload are "image", "type", "url", "pid", "message" and "title".
        Map<String, String> data =  remoteMessage.getData();
        // The image is downloaded synchronously before any check. If the download fails, or the
        // message has no image, the bitmap is null and the notification is shown without a picture.
        bitmap = null;
        if(data.containsKey("image")) {
            // Blocking fetch on the messaging thread; getBitmapfromUrl returns null on any
            // failure, which leads to the text-only layout.
            bitmap = getBitmapfromUrl(data.get("image"));
        }
            try{
                // A message without "type" or "url" throws a NullPointerException here or below,
                // which the catch reports to analytics, and no notification is shown.
                if (data.get("type").equalsIgnoreCase("update")){
                    CheckNotificationExpiry(data);
                }
                // The user id is the text after the first "user_id=" up to any second occurrence,
                // e.g. "…?user_id=42" gives "42". If the marker is absent, index 1 is out of range
                // and the catch handles it.
                String str =  data.get("url");
                // Only notify when the message is meant for the logged in user.
                String user_id = str.split("user_id=")[1] ;
                // An update message has been checked above already.
                if (!data.get("type").equalsIgnoreCase("update") && userData.getString("id", "0").equalsIgnoreCase(user_id)) {

                    // The stored id defaults to "0" here, so with no login only a url carrying
                    // user_id=0 passes this test.
                    CheckNotificationExpiry(data);
                }
            }
            catch (Exception err){
                err.printStackTrace();
                // The cast requires the application object to be a GoogleAnalyticsTracker; the
                // failure reason is sent as an exception hit.
                Tracker t = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder().setDescription(("Exception while Checking"+err.getMessage())).build());
            }

    }

    void CheckNotificationExpiry(final  Map<String, String> data){

        RequestBody formBody;
        // Empty POST body: pid and IMEI travel in the query string, concatenated without URL
        // encoding.
        formBody = RequestBody.create(null, new byte[0]);
        // This message's picture, kept for its answer: the next message sets the field again.
        final Bitmap bmp = bitmap;
        String URLAPI= "https://app.smartdukaan.com/apis/checkNotificationExpiry?pid="+data.get("pid")+"&imeinumber="+UtilityFunctions.getImeiNumber(getApplicationContext());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Auth-Token", userData.getString("token", ""))
                .url(URLAPI)
                .post(formBody)
                .build();
        // Only a 200 from the expiry check lets the notification through. A network failure or any
        // other status drops the message without notice.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if(response.code() == 200){
                    // The "" + prefix turns a missing key into the text "null", e.g. an absent
                    // title arrives as "null", is not empty, and so does not fall back to the
                    // default title.
                    sendNotification(""+data.get("message"), ""+data.get("type"), ""+data.get("title"), ""+data.get("url"), ""+data.get("pid"), bmp);

                }
                response.close();

            }
        });

    }

    /**
     * Create and show a notification containing the received message.
     *
     * @param msg Message received.
     */

    private void sendNotification(String msg,  String Type, String title,  String urlOfPage, String pid, Bitmap bmp) throws MalformedURLException {
        String titleText;

        // An empty title falls back to the fixed app name.
        if(title.isEmpty()){
            titleText="ProfitMandi";
        }
        else {
            titleText = title;
        }
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Intent intent;
        // With no stored user id, every type opens the login screen with action "Login" and the
        // pid, ahead of all type checks.
        if(userData.getString("id", "").isEmpty()){

            intent = new Intent(this, LoginActivity.class);
            intent.setAction("Login");
            Bundle b = new Bundle();
            b.putString("pid", pid);
            intent.putExtras(b);
        }
        else if (Type.equalsIgnoreCase("Url")) {

            intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("pid", pid);
            intent.putExtras(b);
            intent.setAction("20");
            // An empty url opens the configured domain preference, or its default host when the
            // preference is unset.
            if(urlOfPage.isEmpty()){
                intent.setData(Uri.parse(apiData.getString("app.domain.profitmandi", "app.smartdukaan.com")));
            }else {
                URL aURL = new URL(urlOfPage);
                String domainName = aURL.getAuthority();
                String intentUrl = aURL.getFile();
                String scheme = aURL.getProtocol();
                String anchor = aURL.getRef();

                if (domainName.equals(apiData.getString("app.domain.profitmandi", "app.smartdukaan.com"))) {
                    intent.setData(Uri.parse(urlOfPage));
                } else {

                    intent.setData(Uri.parse(scheme + "://" + apiData.getString("app.domain.profitmandi", "app.smartdukaan.com") + intentUrl + (anchor == null ? "" : "#" + anchor)));

                }

            }

        } else if (Type.equalsIgnoreCase("Update")){

            final String appPackageName = getPackageName();
            try {
                // Prefers the store app's market URI; if no activity resolves it, the thrown
                // exception switches to the store's web page.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                if (intent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
            } catch (ActivityNotFoundException anfe) {
               intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            }
           }

        else if(urlOfPage.contains("Profile")){
            intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("pid", pid);
            intent.putExtras(b);
            intent.setAction("15");
        }
        else if(urlOfPage.contains("Tutorial")){
            intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("pid", pid);
            intent.putExtras(b);
            intent.setAction("7");
        }
        else if(urlOfPage.contains("Contact")){
            intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("pid", pid);
            intent.putExtras(b);
            intent.setAction("6");
        }
        else {
            // Anything unmatched opens MainActivity with only the pid extra and no action.
            intent = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            b.putString("pid", pid);
            intent.putExtras(b);
        }
        // PendingIntents that differ only in extras would otherwise be merged; the request code
        // that changes each time keeps one for each notification, each with its own pid.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, 0);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The same resource icon is the large icon for every layout, with or without a picture.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.notification);


        NotificationCompat.Builder mBuilder;

        // Four builds: with or without a picture, each for Android O and later (channel-based
        // Notification.Builder) or earlier (NotificationCompat.Builder).
        if (bmp == null) {
            // Notification without image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                // Sets the notification light color for notifications posted to this
                // channel, if the device supports this feature.
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                // The channel is created before every notification because the O builder needs its
                // id; repeating the call with the same id is allowed.
                mNotificationManager.createNotificationChannel(mChannel);
                Notification.Builder builder = new Notification.Builder(this, channelId);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.sdnotifictation);
                } else {
                    builder.setSmallIcon(R.drawable.transpaentnavigation);
                }
                builder.setContentTitle(titleText);  // required
                builder.setStyle(new Notification.BigTextStyle()
                        .bigText(msg));
                builder.setContentText(msg);
                builder.setLargeIcon(largeIcon);
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);

                mNotificationManager.notify(NOTIFICATION_ID, builder.build());

            } else {
                // Before Android O there is no channel, so the builder takes only the context.
                mBuilder =
                        new NotificationCompat.Builder(this);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.sdnotifictation);
                } else {
                    mBuilder.setSmallIcon(R.drawable.transpaentnavigation);
                }
                mBuilder.setContentTitle(titleText);  // required
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg));

                mBuilder.setContentText(msg);
                mBuilder.setLargeIcon(largeIcon);
                mBuilder.setAutoCancel(true);

                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }


        else{
            // Notification with Image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                // Sets the notification light color for notifications posted to this
                // channel, if the device supports this feature.
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                mNotificationManager.createNotificationChannel(mChannel);
                Notification.Builder builder = new Notification.Builder(this, channelId);
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    builder.setSmallIcon(R.drawable.sdnotifictation);
                }
                else
                {
                    builder.setSmallIcon(R.drawable.transpaentnavigation);
                }
                builder.setContentTitle(titleText);  // required
                builder.setStyle(new Notification.BigTextStyle()
                        .bigText(msg));
                // A builder keeps one style, so this replaces the big-text style and the expanded
                // view shows the picture.
                builder.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(bmp));
                builder.setContentText(msg);
                builder.setLargeIcon(largeIcon);
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());

            } else {
                mBuilder =
                        new NotificationCompat.Builder(this);
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    mBuilder.setSmallIcon(R.drawable.sdnotifictation);
                }
                else
                {
                    mBuilder.setSmallIcon(R.drawable.transpaentnavigation);
                }
                mBuilder.setContentTitle(titleText);  // required
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg));
                mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp));
                mBuilder.setContentText(msg);
                mBuilder.setLargeIcon(largeIcon);
                mBuilder.setAutoCancel(true);


                // Only this pre-O picture branch sets the default notification sound explicitly;
                // on O and later sound follows the channel, and the pre-O text branch sets none.
                mBuilder.setSound(notificationSound);
                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }

        }
        // Every shown notification is logged as an analytics event with the campaign pid and user
        // id, "0" if not logged in.
        Tracker t = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Notification")
                .setAction("Building Notification for campaign Id "+pid)
                .setLabel("For User Id "+userData.getString("id", "0"))
                .build());
        // Incremented only after the notification is posted, so this call's id and request code
        // stay paired.
        NOTIFICATION_ID = NOTIFICATION_ID+1;
        // Holds the receipt details for this pid in a field: user id, pid, the notification date
        // string and the result text.
        nameValuePairsFcm = new HashMap<String, String>();
        nameValuePairsFcm.put("user_id", userData.getString("id", ""));
        nameValuePairsFcm.put("pid", pid);
        nameValuePairsFcm.put("timestamp", UtilityFunctions.notificationDate());
        nameValuePairsFcm.put("result", "recieved");

    }

    /**
     * Downloads and decodes an image on the calling thread. A malformed url, a network error or
     * data that BitmapFactory cannot decode all give null, which callers treat as "no picture".
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }
}
