/*
 * Holds one shared progress dialog; cancelProgress dismisses it and clears the reference, so
 * repeat calls do nothing.
 */
package com.ralnoto.utils;

import android.app.ProgressDialog;

public class ProgressUtils {

    private static ProgressDialog progressDialog;

    public static void cancelProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
