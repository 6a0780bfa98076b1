/*
 * Static helpers that read label resource ids and turn them into text, plus one intent builder.
 * getTitleResId feeds getTitle, which turns id 0 into an empty string instead of calling
 * getString.
 */
package com.mivorio.dev453956.app919610;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class AppInfoHelper {
    // String resource id of the app's name.
    public static int appNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String appName(Context context, int resId) {
        return context.getString(resId);
    }

    // The activity's title resource from the manifest, 0 when it has none.
    public static int getTitleResId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // The text of a title resource, "" for no resource.
    public static String getTitle(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : "";
    }

    // An intent that brings an existing screen of the class back to the front.
    public static Intent createIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // CLEAR_TOP finishes the activities above an existing instance of the class, and
        // SINGLE_TOP hands the intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
