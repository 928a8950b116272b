/*
 * Single-method callback interface that receives an Activity through onActivity.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    public void onActivity(Activity activity);
}
