package com.apptimize;

import android.content.Context;

/**
 * The application's Context, through which the SDK's parts reach the system services.
 */
final class ContextServices {
    private final Context appContext;

    private ContextServices(Context appContext) {
        this.appContext = appContext;
    }

    /** @return the services of the application that the given Context belongs to */
    static ContextServices from(Context context) {
        Context appContext = context.getApplicationContext();
        return new ContextServices(appContext != null ? appContext : context);
    }
}
