package com.prirovio.profittill.Utils;

/** The device's facts as the server's devices/add-new takes them (sent as JSON by Gson). */
public class DeviceInformation {
    String imei_number;
    String model;
    String os_version;
    String app_version;
    String gcm_regid;

    public void setGcm_regid(String gcm_regid) {
        this.gcm_regid = gcm_regid;
    }
}
