package com.prirovio.profittill.Constants;

import android.util.Base64;

public class ProfitTillConstants {
    // Authorization for the notification-data server (notication.data.url)
    public static final String BASIC_AUTH = "Basic " + Base64.encodeToString("profittill:notifications".getBytes(), Base64.NO_WRAP);
}
