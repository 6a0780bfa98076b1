/*
 * Static helpers that resolve theme ids, attribute resource ids and theme colours for a context.
 * getThemeId gives an activity's theme and falls back to the application's. getThemedContext wraps
 * a context in a theme. The colour helpers read attributes from such a themed context through one
 * private reader that defaults to black.
 */
package com.mivorio.dev453956.app919610;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    // The activity's theme resource id.
    public static int getThemeId(Activity activity) {
        try {
            // An activity with no theme of its own reports 0 here, so 0 falls through to the
            // application theme.
            int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
            return theme != 0 ? theme : activity.getApplicationInfo().theme;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package manager can't find the component, the application theme is used
            // instead.
            return activity.getApplicationInfo().theme;
        }
    }

    // The resource id a theme attribute points at, 0 when the theme lacks it.
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId names the final resource;
        // resolveAttribute returns false when the theme doesn't define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // The theme's primary text colour.
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    // The colour half-way between the theme's accent colour and the given colour.
    public static int blendColor(Context themed, int color) {
        // The 0.5 ratio weights both colours equally per ARGB channel, and each channel is
        // truncated. For example, accent 0xFF0000FF blended with 0xFFFF0000 gives 0xFF7F007F. A
        // theme without colorAccent blends with black.
        return ColorUtils.blendARGB(getColor(themed, R.attr.colorAccent), color, 0.5f);
    }

    private static int getColor(Context themed, int attr) {
        // A one-element attribute array puts the value at index 0. Color.BLACK is returned when
        // the theme doesn't define it.
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, Color.BLACK);
        // TypedArray instances are pooled, so this one is recycled as soon as it has been read and
        // is not touched after.
        values.recycle();
        return color;
    }
}
