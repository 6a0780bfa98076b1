/*
 * Base for the item detail screens: it reads the list screen's extras, builds a ViewPager with a
 * subclass-supplied adapter, and feeds that adapter the channel's items through loader 1. On the
 * first finished load it jumps once to the tapped position, and later loads leave the page alone.
 * The menu is the subclass's resource plus a share action that sends the current page's title and
 * link. When ONLY_SHOW_ITEMS_IN_FEED is set, the query keeps items whose last_update is at or
 * after a refresh date stored per channel in shared preferences.
 */
package com.mivorio.dev453956.app919610;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {

    /**
     * Both are set in onCreate; subclasses read them, as RSSClassicContentActivity does in
     * getOptionsMenuRes.
     */
    protected CursorFragmentPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    private boolean suppressAdMob;
    private boolean suppressAds;

    private Intent upIntent;

    String activityTitle = "";
    boolean openLinkInApp = false;
    int initialIndex = -1;
    /**
     * 0 when no extras arrive, or -1 when the extras lack CHANNELID.
     */
    private long channelId = 0;
    /**
     * Stays -1 without extras, so no jump happens; with extras, a missing POSITION defaults to 0.
     */
    private int position = -1;
    private boolean onlyShowFeedItems = false;

    /**
     * Example: a row with empty content and a description of "Hi" returns "Hi"; a row where all
     * three columns are null returns an empty string.
     */
    protected static String getBodyText(Cursor cursor) {
        String body = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if ((body == null) || body.equals(""))
            body = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        if ((body == null) || body.equals(""))
            body = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        if (body == null)
            body = "";

        return body;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    @Override
    public final void onPageSelected(int position) {
    }
    protected abstract ViewPager getViewPager();

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    protected abstract int getOptionsMenuRes();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = (Intent) extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString gives null for a missing title, and this fallback keeps the toolbar and
        // analytics title non-null.
        if (activityTitle == null)
            activityTitle = "";

        setToolbarTitle(activityTitle);

        viewPager = getViewPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Started after the pager and adapter exist, because onLoadFinished hands the cursor to
        // the adapter and moves the pager.
        getSupportLoaderManager().initLoader(1, null, this);

        // suppressAds skips the content ad load here and in onDelayedAdLoad; suppressAdMob is
        // passed through to AdLoader.
        if (!suppressAds)
            AdLoader.loadAdsForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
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
        String channelIdStr = Long.toString(channelId);
        String[] selectionArgs = new String[]{channelIdStr};
        String selection;

        if (onlyShowFeedItems) {
            // Refresh dates are keyed by the channel id as a decimal string, the same string used
            // as the first selection argument.
            final SharedPreferences sp = getSharedPreferences("com.mivorio.dev453956.app919610.RssRefreshDates", MODE_PRIVATE);
            String lastUpdate = null;
            if (sp != null)
                lastUpdate = sp.getString(channelIdStr, null);

            if (lastUpdate != null) {
                selection = "channel_id = ?" +
                        " AND last_update >= ?";
                selectionArgs = new String[]{channelIdStr, lastUpdate};
            } else {
                // With no stored date the query falls back to the whole channel.
                selection = "channel_id = ?";
            }
        } else {
            selection = "channel_id = ?";
        }

        return new android.support.v4.content.CursorLoader(this,
                FeedContract.ItemsContract.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
	}

    protected abstract CursorFragmentPagerAdapter createPagerAdapter();

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getOptionsMenuRes(), menu);
        // Added after the subclass menu is inflated, and handled by the R.id.share case in
        // onOptionsItemSelected.
        MenuItem shareAction = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareAction != null) {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds)
            AdLoader.loadAdsForPlacement(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object obj) {
		final Cursor cursor = (Cursor) obj;

        switch (loader.getId()) {
        case 1:
            if (pagerAdapter != null)
                pagerAdapter.swapCursor(cursor);
            // Only the first load moves to the launch position; later reloads keep the user's page.
            if ((viewPager != null) && (position >= 0)) {
                viewPager.setCurrentItem(position, false);
                position = -1;
            }
            break;
        }
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
        pagerAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
		switch(itemId) {
            case android.R.id.home:
                // With an up intent from the list screen, Up relaunches it; otherwise the
                // superclass handles home.
                if (upIntent != null) {
                    ActivityLauncher.launch(this, upIntent);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.share:
                int currentPageIndex = viewPager.getCurrentItem();

                Intent share = null;
                final Cursor cursor = pagerAdapter.getCursor();
                if ((currentPageIndex >=0 ) && (cursor != null) && cursor.getCount() > 0) {
                    // Moves the adapter's shared cursor to the visible page before reading its
                    // title and link.
                    cursor.moveToPosition(currentPageIndex);
                    final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                    share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // An empty or missing title shares only the link; otherwise the text is "title: link".
                    if ((title != null) && !title.equals(""))
                        share.putExtra(Intent.EXTRA_TEXT, title + ": " + link);
                    else
                        share.putExtra(Intent.EXTRA_TEXT, link);
                }

                // Starts the send intent without a chooser; when there is no row to share, the
                // item is still reported as handled.
                if (share != null)
                    startActivity(share);
                return true;
            default:
                return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
