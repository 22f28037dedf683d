/*
 * Static helpers for device identity, timestamps and campaign links, plus a per-instance cache of
 * the DeviceInformation the server receives.
 */
package com.prirovio.profittill.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.prirovio.profittill.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilityFunctions {
    /**
     * Filled on the first getDeviceInformation call and returned unchanged afterwards, so a
     * gcm_regid set on it stays for later calls on the same instance.
     */
    private DeviceInformation deviceInformation;

    public DeviceInformation getDeviceInformation(Context context) {
        if (deviceInformation == null) {
            deviceInformation = new DeviceInformation();
            deviceInformation.imei_number = getImeiNumber(context);
            deviceInformation.model = Build.MODEL;
            deviceInformation.os_version = Build.VERSION.RELEASE;
            deviceInformation.app_version = BuildConfig.VERSION_NAME;
        }
        return deviceInformation;
    }

    /** The IMEI where the system gives it to this app, else ANDROID_ID. */
    public static String getImeiNumber(Context context) {
        String imei = null;
        try {
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted, or Android 10 and above
        }
        return imei != null ? imei : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Locale.US keeps the digits ASCII on every device; the time is in the device's default time
     * zone.
     */
    public static String notificationDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The user id that a message/email link's encrypted key names. */
    public static String campaignUserId(Uri url) {
        // Decrypts the link's key parameter and returns what follows the first user_id= in the
        // text: a decrypted text ending in user_id=7 gives "7".
        return new DESEncrypter("dtr18Feb2015").decrypt(url.getQueryParameter("key")).split("user_id=")[1];
    }
}
