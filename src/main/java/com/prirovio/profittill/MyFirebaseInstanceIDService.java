/*
 * Reacts to a new Firebase Cloud Messaging registration token by marking it as not yet sent in the
 * "User_Data" preferences. When a user id is stored there, it also posts the device details with
 * that token to the backend. onTokenRefresh opens both preference files and the editor that the
 * asynchronous callback in sendRegistrationToServer later writes through, so that callback depends
 * on onTokenRefresh having run first. On a 200 reply the returned device id is saved and the sent
 * flag becomes "true". On a network failure or any other status the flag stays "false".
 */
package com.prirovio.profittill;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.prirovio.profittill.Utils.UtilityFunctions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";


    /**
     * Preference handles and editors are fields so the OkHttp callback can keep writing through
     * the same editor after onTokenRefresh has returned.
     */
    SharedPreferences userData;
    SharedPreferences.Editor userDataEditor;
    SharedPreferences apiData;
    SharedPreferences.Editor apiSettingsEditor;


    @Override
    public void onTokenRefresh() {
        apiData = getApplicationContext().getSharedPreferences("API_Data", MODE_PRIVATE);
        userData = getApplicationContext().getSharedPreferences("User_Data", MODE_PRIVATE);
        userDataEditor = userData.edit();
        apiSettingsEditor = apiData.edit();
        // Get updated InstanceID token.
       String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The flag is reset and committed before any network work, so a later failure leaves it
        // saying the token has not reached the server.
        userDataEditor.putString("fcm_token_sent", "false");
        userDataEditor.commit();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // The token is only sent to the server once a user is logged in.
        try {
            // An empty stored id means no user is logged in; the token is then only logged and the
            // flag stays "false".
            if(userData.getString("id", "").equals("")){
                Log.d(TAG, "Refreshed token: " + refreshedToken);
            }else{
                sendRegistrationToServer(refreshedToken, getApplicationContext());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the device information together with the new FCM token to the server
     * and stores the returned device id.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token, Context mContext) throws IOException {

        userData = mContext.getApplicationContext().getSharedPreferences("User_Data", mContext.getApplicationContext().MODE_PRIVATE);
        apiData = mContext.getApplicationContext().getSharedPreferences("API_Data", mContext.getApplicationContext().MODE_PRIVATE);
        try {
            UtilityFunctions utilityFunctions = new UtilityFunctions();
           // The token is stored on the object getDeviceInformation returns, but the body below
           // comes from a second call to that method, so the request carries the token only if
           // both calls yield the object that holds it.
           utilityFunctions.getDeviceInformation(mContext.getApplicationContext()).setGcm_regid(token);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            Gson gson = new Gson();

            OkHttpClient client = new OkHttpClient();
            // Gson serializes the device information into the JSON body, and the stored "token"
            // preference goes in the Auth-Token header, empty when none is saved.
            RequestBody body = RequestBody.create(mediaType, gson.toJson(utilityFunctions.getDeviceInformation(mContext.getApplicationContext())));
            Request request = new Request.Builder()
                    .addHeader("Auth-Token",userData.getString("token", ""))
                            .url("https://app.smartdukaan.com/apis/devices/add-new")
                            .post(body)
                            .build();

            // enqueue runs the call on an OkHttp worker thread, so this method returns before the
            // server answers and the callbacks run off the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(response.code() == 200){
                        // The body can only be read once.
                        String responseBody = response.body().string();
                        try {

                            // The body must be a JSON object with a string "response" field; if it
                            // is not, the exception is printed and no device id is saved, yet the
                            // token is still marked as sent.
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String mobileDeviceId = jsonObject.getString("response");
                            userDataEditor.putString("mobileDeviceId",mobileDeviceId);
                        }
                        catch (JSONException err){
                            err.printStackTrace();
                        }


                        userDataEditor.putString("fcm_token_sent", "true");
                        // One commit writes both the device id and the sent flag together.
                        userDataEditor.commit();
                            Log.d("TAG", ""+responseBody);
                    }
                    // The response is closed for every status, not only after a 200.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }



    }



}
