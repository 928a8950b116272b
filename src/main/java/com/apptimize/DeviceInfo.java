package com.apptimize;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * What the SDK reports of the device: model, maker, OS level and locale, read again on refresh.
 */
class DeviceInfo {
    private final Context context;
    private String model;
    private String manufacturer;
    private int sdkLevel;
    private Locale locale;

    DeviceInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        refresh();
    }

    synchronized void refresh() {
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        sdkLevel = Build.VERSION.SDK_INT;
        Configuration configuration = context.getResources().getConfiguration();
        locale = configuration.getLocales().get(0);
    }
}
