/*
 * Starts a screen from the given activity as it is, adding no flags and doing no checks.
 */
package com.mivorio.dev453956.app919610;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    // Starts a screen; ActivityNotFoundException reaches the caller.
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
