/*
 * Helpers that hand a link to another app through ACTION_VIEW or ACTION_SENDTO intents. When no
 * app accepts the link, openUrl throws and openInExternalApp returns false.
 */
package com.mivorio.dev453956.app919610;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserUtils {
    // Opens a URL in the app that views it; throws ActivityNotFoundException when there is none.
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; without the flag startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Opens a link that another app handles; false when no app takes it.
    public static boolean openInExternalApp(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // The intent that sends a message to an sms: or smsto: link.
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
