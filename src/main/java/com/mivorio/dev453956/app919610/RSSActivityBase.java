/*
 * Drives a feed's item list screen: it resolves the feed URL to a channel row, decides whether the
 * feed needs fetching, starts RssService for a fetch, and shows that channel's items through
 * loader 1. Two broadcast receivers follow the fetch, one for the starting action and one for the
 * processed action, and both match on this screen's URL. Together they expand or collapse the
 * refresh action view, and when a fetch ends they stamp last_update with the current time, which
 * the five-minute check in loadFeed reads later. The receivers and the service are torn down in
 * onPause and set up again in onResume. Item taps open the detail screen or a browser, and shares
 * go through a chooser.
 */
package com.mivorio.dev453956.app919610;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, CardRecyclerAdapter.OnItemClickListener, CardRecyclerAdapter.OnItemShareListener {
    /**
     * Set by this screen's onCreate. Both receivers match broadcast URLs against this value.
     */
    private String feedUrl;
    /**
     * Resource id of the title passed to the detail screen; -1 means unset, and onCreate fills it
     * only while it is still -1, so a value set before then is kept.
     */
    int titleResId = -1;

    /**
     * Id of this feed's channel row, parsed from the insert result in loadFeed; stays -1 until
     * loadFeed finds the row, and scopes both the item loader and the last_update writes.
     */
    private long channelId = -1;
    /**
     * Non-null from the moment loadFeed starts a fetch until the matching processed broadcast or
     * onPause unregisters it; loadFeed returns early while it is set, so a second fetch cannot
     * start meanwhile.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand the
     * item once it has been found.
     */
    private boolean refreshPending;

    /**
     * The null guard means the call from onCreate and the call from the onResume that follows
     * register only one receiver.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            final IntentFilter startFilter = new IntentFilter("com.mivorio.dev453956.app919610.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    protected abstract int getLinkAction();

    @Override
    public final void onItemClick(Cursor cursor, int position) {
        if (position >= 0) {
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            // Any value other than the three LinkAction constants leaves intent null, so the tap
            // does nothing.
            switch (getLinkAction()) {
                // Both in-app cases open the detail screen and differ only in OPEN_LINK_IN_APP,
                // which RSSContentActivity stores in openLinkInApp.
                case LinkAction.OPEN_DETAIL:
                    intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case LinkAction.OPEN_IN_APP:
                    intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case LinkAction.OPEN_EXTERNAL:
                    try {
                        // intent stays null on this path, so none of the extras below are built.
                        BrowserUtils.openUrl(this, link);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(RSSActivityBase.this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            if (intent != null) {
                // These are the extras RSSContentActivity.onCreate reads; POSITION is the tapped
                // row's index, which the detail pager jumps to on its first finished load.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppInfoHelper.getTitle(this, titleResId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                // With false, the detail screen queries items with the same channel_id selection
                // and null sort order as this list does.
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());

                try {
                    ActivityLauncher.launch(RSSActivityBase.this, intent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        }
    }

    //only load the feed if it hasn't been updated in the last 5 minutes, unless forced
    public final void loadFeed(boolean forceLoad) {
        //don't load it if it is currently loading
        if (responseReceiver != null) {
            return;
        }

        final String url = feedUrl;

        // A null or empty URL stops here with no channel row, no receiver and no fetch.
        if (url == null || url.equals(""))
            return;

        final ContentResolver contentResolver = getContentResolver();

        // The channel row is inserted with the URL as both title and link, and the channel id is
        // parsed from the uri the insert returns.
        final ContentValues values = new ContentValues();
        values.put("title", url);
        values.put("link", url);
        final Uri uri = contentResolver.insert(FeedContract.ChannelsContract.CONTENT_URI, values);

        boolean upToDate = true;
        final String currentTime = DateParser.now();

        // If this query finds no row, upToDate stays true and no fetch starts; channelId also
        // keeps its earlier value.
        final Cursor c = contentResolver.query(uri, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            channelId = ContentUris.parseId(uri);

            //see if there's anything saved for the lastupdate field
            if (!forceLoad) {
                final String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                if (lastUpdate == null || lastUpdate.equals("")) {
                    upToDate = false;
                } else {
                    final Date lastUpdateDate = DateParser.parse(lastUpdate);
                    if (lastUpdateDate == null) {
                        upToDate = false;
                    } else {
                        final Calendar cal = Calendar.getInstance();
                        cal.setTime(lastUpdateDate);
                        // Example: a last_update of 10:00 gives a next update at 10:05; at 10:04
                        // that is still ahead of now, so the feed counts as up to date, while at
                        // 10:06 it is behind and a fetch starts. Equal times count as up to date.
                        cal.add(Calendar.MINUTE, 5);
                        final Date nextUpdateDate = cal.getTime();
                        final Date currentDate = DateParser.parse(currentTime);
                        if ((nextUpdateDate == null) || (currentDate == null))
                            upToDate = false;
                        else {
                            upToDate = (nextUpdateDate.compareTo(currentDate) >= 0);
                        }
                    }
                }
            } else {
                upToDate = false;
            }
            c.close();
        }
        if (upToDate) {
            unregisterResponseReceiver();
        } else {
            // Only an automatic load calls onFeedLoading; a forced load from the refresh menu
            // skips that hook.
            if (!forceLoad)
                onFeedLoading();
            final IntentFilter responseFilter = new IntentFilter("com.mivorio.dev453956.app919610.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered before startService, so the receiver is already in place for any
            // processed broadcast the fetch sends.
            responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, responseFilter);

            //clear out the last update field
            final ContentValues updateValues = new ContentValues();
            // Clearing last_update marks the feed stale until the processed broadcast writes a new
            // time; if onPause stops the fetch first, the empty value makes the next
            // loadFeed(false) fetch again.
            updateValues.put("last_update", "");
            contentResolver.update(FeedContract.ChannelsContract.CONTENT_URI, updateValues, "_id=?", new String[]{channelId + ""});

            // The service gets the same URL that both receivers compare against feedUrl.
            final Intent intent = new Intent(this, RssService.class);
            intent.putExtra("URL", url);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", supportsMedia());
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(intent);
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // "title: link", or just the link for an entry without a title, as the item pager shares.
            String content = link;
            if ((title != null) && !title.equals(""))
                content = title + ": " + content;
            share.putExtra(Intent.EXTRA_TEXT, content);
            // The chooser asks for a target app each time, while the detail screen's share starts
            // its intent directly.
            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        }
    }

    protected abstract boolean supportsMedia();

    protected abstract String getFeedType();

    protected abstract String getFeedTitle();

    protected abstract void onFeedStopped();

    protected abstract void onFeedLoading();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getFeedTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getFeedType();
    }

    /**
     * Receives the starting action registered in registerStartReceiver and expands the refresh
     * view only for this screen's URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            if ((url != null) && url.equals(feedUrl)) {
                showRefreshItem();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String url = intent.getStringExtra("URL");
            final boolean isStarting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev453956.app919610.intent.action.FEED_STARTING")) {
                showRefreshItem();
            } else
                //if we get back the right url and the status is not isStarting, then stop showing the refresh
                if ((url != null) && url.equals(feedUrl)) {
                    // A processed broadcast flagged STARTING keeps the refresh view shown; any
                    // other one for this URL ends the fetch.
                    if (isStarting) {
                        showRefreshItem();
                    } else {
                        hideRefreshItem();

                        // Clearing responseReceiver here is what lets the next loadFeed start a
                        // new fetch.
                        unregisterResponseReceiver();

                        final String currentTime = DateParser.now();

                        final ContentResolver contentResolver = getContentResolver();
                        final ContentValues updateValues = new ContentValues();
                        // The five-minute check in loadFeed reads this timestamp on the next
                        // resume.
                        updateValues.put("last_update", currentTime);
                        contentResolver.update(FeedContract.ChannelsContract.CONTENT_URI, updateValues, "_id=?", new String[]{channelId + ""});
                    }
                }
        }
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract int getThemeResourceId();

    /**
     * Does nothing when no receiver is registered; setting the field to null reopens loadFeed.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * onFeedStopped runs even when the menu item is missing, so subclasses hear of every stop,
     * including the one in each onPause.
     */
    protected final void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onFeedStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before loadFeed and the URL check below, both of which read the field.
        feedUrl = getFeedUrl();

        if (titleResId == -1)
            titleResId = AppInfoHelper.getTitleResId(this);

        // registerStartReceiver and loadFeed run here and again in onResume; the null guard and
        // the in-flight check keep the second calls from duplicating either.
        registerStartReceiver();
        // Runs before initLoader so channelId is set by the time onCreateLoader builds its
        // selection.
        loadFeed(false);

        if ((feedUrl != null) && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String[] projection = {"_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"};
        // Uses channelId as loadFeed resolved it.
        String[] selectionArgs = new String[]{Long.toString(channelId)};
        return new android.support.v4.content.CursorLoader(this,
                FeedContract.ItemsContract.CONTENT_URI,
                projection,
                "channel_id = ?",
                selectionArgs,
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        // Replays a showRefreshItem call that arrived before the menu existed.
        if (refreshPending)
            showRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        final Cursor cursor = (Cursor) data;

        switch (loader.getId()) {
            case 1:
                swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Forced: skips the five-minute check and onFeedLoading, but still returns early while
            // a fetch is in flight.
            loadFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are dropped here and recreated by onResume.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshItem();
        // A fetch cut off here never stamps last_update, so onResume's loadFeed(false) sees the
        // cleared value and fetches again.
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        loadFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Values returned by getLinkAction that pick what onItemClick does.
     */
    public static final class LinkAction {
        public static final int OPEN_DETAIL = 1;
        public static final int OPEN_IN_APP = 2;
        public static final int OPEN_EXTERNAL = 3;

        private static final int[] VALUES = new int[] {OPEN_DETAIL, OPEN_IN_APP, OPEN_EXTERNAL};
        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] getValues() {
            return VALUES.clone();
        }

        protected LinkAction() {
        }
    }
}
