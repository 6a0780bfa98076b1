/*
 * Runs the setup shared by every screen in a fixed order during onCreate: the theme from the
 * launching intent, the platform onCreate, the optional window colour, the subclass's layout, then
 * the toolbar and Up arrow. Subclasses answer abstract questions that steer these steps and supply
 * the analytics strings logged on each resume. Pressing Up brings the parent named in the manifest
 * back to the front and finishes the screen. The nested helper decides from class names whether a
 * screen sits under a parent.
 */
package com.mivorio.dev453956.app919610;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the theme, sets the content view through the subclass's
 * setContentView() hook, sets up the toolbar and takes Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    // Sets the layout of the screen. Called from onCreate, before it returns.
    protected abstract void setContentView();

    // True for a screen that shows one item of a list screen.
    protected abstract boolean isDetailActivity();

    // True when the layout holds a toolbar (R.id.toolbar) to use as the action bar.
    protected abstract boolean isToolbarEnabled();

    /**
     * Both analytics strings are read only by onResume, which logs them together.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // True when Up leads to a parent screen.
    protected abstract boolean isParentReachable();

    // Simple class names of the screens listed by the parent screen.
    public abstract String[] getParentClassNamesArray();

    // True when the screen draws its window in the custom window colour.
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Called when ads may be loaded after the screen was created.
    public void onDelayedAdLoad() {
    }

    // Called once the toolbar colours are known; -1 means none.
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A list screen hands its theme on to the detail screen it opens.
        int themeId = getIntent().getIntExtra("ThemeResourceId", 0);
        // setTheme must run before super.onCreate, which builds the window from the theme in
        // effect; 0, the default when the extra is absent, keeps the manifest theme.
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            getWindow().setBackgroundDrawableResource(R.color.custom_window_color);
        }
        // The layout must be in place before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's own action bar, if there is one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Null when the theme has no action bar and no toolbar was set; the Up arrow is then
        // skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No analytics service is built in: the screen view is logged.
        Log.i("MivorioActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    // Completes a subclass's options menu; isDetail tells a detail screen from a list screen.
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is the manifest's parentActivityName, brought back to the front.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running parent instance and drops the screens
                // above it, instead of stacking a new copy.
                startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // The screen closes even when the manifest names no parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether Up can reach a parent: the screen, or for a detail screen the list screen its
     * name starts with (Podcast35871 for Podcast35871_Episode), is listed by the parent.
     */
    public static class ActivityNavigationHelper {
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            String name = activity.getClass().getSimpleName();
            for (String child : activity.getParentClassNamesArray()) {
                // Example: Podcast35871_Episode, a detail screen, is reachable when the list holds
                // Podcast35871; a list screen must match a name exactly.
                if (name.equals(child) || (activity.isDetailActivity() && name.startsWith(child + "_"))) {
                    return true;
                }
            }
            return false;
        }
    }
}
