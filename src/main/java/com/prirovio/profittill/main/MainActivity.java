/*
 * Picks the start page for the app's single fragment container from the launching intent and loads
 * it. onCreate sets flag: action "20" (an opened push notification) and action "31" (an opened
 * message link) set it to 20 with a target URL, and other launches take it from the "displayView"
 * extra. On a first launch it switches on flag to load a DealsHomeFragment with that URL or to
 * call displayView with a menu position. Opened notifications and messages are sent both as Google
 * Analytics events and as an asynchronous JSON POST from NotificationOpenedData. Settings and user
 * data come from the User_Data and API_Data preference files.
 */
package com.prirovio.profittill.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.prirovio.profittill.Constants.ProfitTillConstants;
import com.prirovio.profittill.R;
import com.prirovio.profittill.SplashScreen;
import com.prirovio.profittill.Utils.DESEncrypter;
import com.prirovio.profittill.Utils.GPSService;
import com.prirovio.profittill.Utils.UtilityFunctions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getCanonicalName();
    /**
     * Request code for the combined storage and camera request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    private static final int LOCATION_CODE = 101;
    private static final int ACTIVITY_RECOGNITION_ID = 102;

    LocationManager locationManager;
    SharedPreferences userData, apiData, inviteData;
    SharedPreferences.Editor userDataEditor, apiSettingsEditor, inviteDataEditor;
    /**
     * Body of the opened-notification report; filled in onCreate and emptied by the HTTP callback
     * once the server answers.
     */
    Map<String, String> nameValuePairsFcm;

    BroadcastReceiver broadcastReceiver;
    /**
     * Chooses the first screen: 20 loads notificationURL, 13 and 2 call displayView with positions
     * 1 and 2, 7 and 31 load nothing, and any other value, including the starting 0, calls
     * displayView(0).
     */
    int flag = 0;
    String redirectUrl;
    /**
     * URL handed to DealsHomeFragment under "key" when flag is 20.
     */
    String notificationURL;

    String loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The bar stays hidden; the styling later in onCreate only changes how it would look if
        // shown.
        getSupportActionBar().hide();

        userData = getApplicationContext().getSharedPreferences("User_Data", MODE_PRIVATE);
        apiData = getApplicationContext().getSharedPreferences("API_Data", MODE_PRIVATE);
        userDataEditor = userData.edit();
        apiSettingsEditor = apiData.edit();

        // The check is strictly greater than M, so devices on API 23 itself are not prompted here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            runtime_permission();
        }

        Intent intent = getIntent();
        // Deep-link URI passed on to displayView; only position 0 reads it.
        Uri data = intent.getData();

        inviteData = getApplicationContext().getSharedPreferences("Invite_Data", MODE_PRIVATE);
        inviteDataEditor = inviteData.edit();
        Log.v(TAG, "getIntent().getAction(), " + getIntent().getAction());

        // A notification launch must carry a "pid" extra, which becomes the campaign id "cid" in
        // the report.
        if ("20".equals(getIntent().getAction())) {
            // Notification opened tracking
            Tracker mTracker = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Notification")
                    .setAction("Notification Opened ")
                    .setLabel("For User Id " + userData.getString("id", "0"))
                    .build());

            this.flag = 20;
            notificationURL = String.valueOf(getIntent().getData());
            nameValuePairsFcm = new HashMap<String, String>();
            nameValuePairsFcm.put("user_id", userData.getString("id", ""));
            nameValuePairsFcm.put("cid", getIntent().getExtras().getString("pid"));
            nameValuePairsFcm.put("timestamp", UtilityFunctions.notificationDate());
            nameValuePairsFcm.put("result", "opened");
            getIntent().getExtras().remove("pid");
            NotificationOpenedData(nameValuePairsFcm);

        } else if ("31".equals(getIntent().getAction())) { //send cid from server as campaign query parameter
            // For action "31" the query parameter intent_type picks the branch: "url", "update",
            // or any other value.
            Uri url = Uri.parse(String.valueOf(getIntent().getData()));
            if (url.getQueryParameter("intent_type").equalsIgnoreCase("url")) {
                String campaignID = url.getQueryParameter("campaign");
                // The "key" query parameter holds the encrypted URL to open.
                DESEncrypter desEncrypter = new DESEncrypter("dtr18Feb2015");
                String encryptedURL = url.getQueryParameter("key");
                String decryptedURL = desEncrypter.decrypt(encryptedURL);
                // Takes the text after the first "user_id=" as the sender's id, e.g.
                // "page?user_id=42" gives "42"; the replace below swaps it for the signed-in
                // user's id, and matches only when user_id follows '?'.
                String oldUserId = decryptedURL.split("user_id=")[1];

                // Email / Message Opened Tracking
                Tracker tracker = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Message/Email")
                        .setAction("Message/Email Opened For User Id " + UtilityFunctions.campaignUserId(url))
                        .setLabel("Campaign Id " + campaignID)
                        .build());

                nameValuePairsFcm = new HashMap<String, String>();
                nameValuePairsFcm.put("user_id", userData.getString("id", ""));
                nameValuePairsFcm.put("cid", campaignID);
                nameValuePairsFcm.put("timestamp", UtilityFunctions.notificationDate());
                nameValuePairsFcm.put("result", "message_opened");

                NotificationOpenedData(nameValuePairsFcm);

                this.flag = 20;
                notificationURL = decryptedURL.replace("?user_id="+ oldUserId, "?user_id="+ userData.getString("id", ""));
            } else if (url.getQueryParameter("intent_type").equalsIgnoreCase("update")) {
                String campaignID = url.getQueryParameter("campaign");

                // Email / Message Opened Tracking
                Tracker tracker = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Message/Email")
                        .setAction("Message/Email Opened For User Id " + userData.getString("id", ""))
                        .setLabel("Campaign Id " + campaignID)
                        .build());

                nameValuePairsFcm = new HashMap<String, String>();
                nameValuePairsFcm.put("user_id", userData.getString("id", ""));
                nameValuePairsFcm.put("cid", campaignID);
                nameValuePairsFcm.put("timestamp", UtilityFunctions.notificationDate());
                nameValuePairsFcm.put("result", "message_opened");

                NotificationOpenedData(nameValuePairsFcm);
                Intent openPlayStore;
                // The market: scheme needs a store app; without one, ActivityNotFoundException
                // falls back to the web listing.
                try {
                    openPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                    startActivity(openPlayStore);
                } catch (ActivityNotFoundException anfe) {
                    openPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                    startActivity(openPlayStore);
                }
            } else {
                // Any other intent_type opens the stored Web_Uri setting, with a built-in default.
                String openLink = apiData.getString("Web_Uri", "http://app.retailhub.example/entry-point");
                this.flag = 20;
                notificationURL = openLink;
            }
        } else {
            // An ordinary launch passes displayView as a numeric string; a missing or non-numeric
            // value makes parseInt throw, the catch logs it and flag stays 0, giving the default
            // deals page.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                try {
                    this.flag = Integer.parseInt(extras.getString("displayView"));
                    if (this.flag == 31)
                        this.redirectUrl = extras.getString("redirectUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_red)));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbarprofittill);

        // Sets the hidden sHasPermanentMenuKey field to false through reflection so the overflow
        // menu is used even on devices with a hardware menu key; if the field is absent,
        // getDeclaredField throws and the exception is only logged.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.d("Exception", "Message" + ex);
        }
        if (loginType != null && loginType.equalsIgnoreCase("google")) {
            Intent signInIntent = SplashScreen.mGoogleSignInClient.getSignInIntent();

        }
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            switch (this.flag) {
                case 13:
                    displayView(1, data);
                    break;
                case 2: //Home Flag
                    displayView(2, data);
                    break;
                case 7:
                    break;
                case 31:
                    break;
                case 20: //Notification URL load
                    Bundle bundle = new Bundle();
                    Fragment notificationInstance = new DealsHomeFragment();
                    bundle.putString("key", notificationURL);
                    notificationInstance.setArguments(bundle);

                    FragmentManager fragmentNotificationManager = getSupportFragmentManager();

                    // Pops any back-stack entry under this fragment's name before adding it again
                    // under the same name, so the same entry is not stacked twice.
                    fragmentNotificationManager.popBackStack(notificationInstance.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentNotificationManager.beginTransaction().replace(R.id.frame_container, notificationInstance).addToBackStack(notificationInstance.toString()).commit();
                    System.gc();
                    break;
                default:
                    displayView(0, data);
            }
        }


    }

    public void enable_service() {
        Intent in = new Intent(getApplicationContext(), GPSService.class);
        startService(in);
    }

    /**
     * Asks for storage and camera together when either is missing; returns true only when a
     * request was made.
     */
    private boolean runtime_permission() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Permission is not granted

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_CODE:
                // Only the first result, storage, is checked; on denial it asks again at once
                // while the system still allows a rationale, and stops once the user has chosen
                // not to be asked again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    runtime_permission();
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends an analytics event, then POSTs the map as JSON with the Basic auth header to the URL
     * stored under "notication.data.url"; the call runs in the background and onCreate carries on
     * without waiting.
     */
    private void NotificationOpenedData(final Map<String, String> nameValuePairsFcm) {
        //Add user data tracking
        Tracker mTracker = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Notification")
                .setAction("Notification Opened Login")
                .setLabel("For User Id " + userData.getString("id", "0"))
                .build());

        final String URL = apiData.getString("notication.data.url", "https://api.gainledger.example/pushnotifications/add");
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        Gson gson = new Gson();
        // Produces a flat object such as
        // {"user_id":"42","cid":"7","timestamp":"...","result":"opened"}.
        final String stringJsonRequest = gson.toJson(nameValuePairsFcm);

        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, stringJsonRequest);
        Request request = new Request.Builder()
                .addHeader("Authorization", ProfitTillConstants.BASIC_AUTH)
                .url(URL)
                .post(body)
                .build();
        // OkHttp runs these callbacks on a background thread, so they do no UI work.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed call is not retried; that report is dropped.
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Log.d("Notification Opened", "Notication opened and sent to server");
                } else {
                    Log.d("ResponseCode GCM ", "" + response.code());
                }
                // The map is the same object as the nameValuePairsFcm field, so this clears the
                // field too.
                nameValuePairsFcm.clear();
                Log.e("pass 1", "connection success ");
                // Closing the response releases its connection back to the client.
                response.close();
            }
        });
    }


    /**
     * Positions 0, 1 and 2 load DealsHomeFragment with the Web_Uri, checkRegistration or webUrl
     * setting under "key"; any other position builds no fragment and only logs an error.
     */
    private void displayView(int position, Uri data) {

        Fragment fragment = null;
        Bundle bundle = new Bundle();

        Tracker mTracker = ((GoogleAnalyticsTracker) getApplicationContext()).getTracker(GoogleAnalyticsTracker.TrackerName.APP_TRACKER);
        switch (position) {
            case 0:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Menu")
                        .setAction("Deals ")
                        .setLabel("Deals Clicked")
                        .build());

                bundle.putString("key", apiData.getString("Web_Uri", "http://app.retailhub.example/entry-point"));
                if(data !=null && data.toString().contains("=")){
                    bundle.putString("redirectSdUrl", data.toString().split("=")[1]);
                }
                fragment = new DealsHomeFragment();
                fragment.setArguments(bundle);
                break;
            case 1:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Menu")
                        .setAction("home ")
                        .setLabel("home Clicked")
                        .build());

                bundle.putString("key", apiData.getString("checkRegistration", "http://app.retailhub.example/pages/checkRegistration"));
                fragment = new DealsHomeFragment();
                fragment.setArguments(bundle);
                break;
            case 2:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("RetailHub")
                        .setAction("home ")
                        .setLabel("home Clicked")
                        .build());
                bundle.putString("key", apiData.getString("webUrl", "https://www.retailhub.example"));
                fragment = new DealsHomeFragment();
                fragment.setArguments(bundle);
                break;
            default:
                break;
        }

        if (fragment != null) {
            // Sign-in is checked only when a fragment was built; with no Google account the stored
            // user data is wiped and LoginActivity replaces this activity, so back does not return
            // here.
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
            if(acct == null) {
                // commit() writes synchronously, so the data is gone before LoginActivity starts.
                userDataEditor.clear().commit();
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
                finish();
                return;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragmentManager.popBackStack(fragment.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.replace(R.id.frame_container, fragment);
            transaction.addToBackStack(fragment.toString()).commit();
            // Only a hint to the runtime; the collector may ignore it.
            System.gc();
        } else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

}
