/*
 * Shows a channel's items one per page, each as an RSSContentFragment built from the item's title,
 * link, body text and relative publish time. The options menu depends on the page on screen: the
 * refresh variant appears only when links open in the app and that item has a link.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each page is built from whatever row the cursor is on when createFragment is called.
     */
    public final class ClassicContentAdapter extends CursorFragmentPagerAdapter {
        public ClassicContentAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public Fragment createFragment(final Cursor cursor) {
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // The body falls back from content to description to summary, then to an empty string.
            final String body = getBodyText(cursor);

            String timeAgo = "";
            final String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // timeAgo stays empty when pubdate is missing, empty or cannot be parsed.
            if ((pubDateStr != null) && !pubDateStr.equals("")) {
                final Date pubDate = DateParser.parse(pubDateStr);
                final Date currentDate = new Date();
                if (pubDate != null)
                    timeAgo = DateParser.formatTimeAgo(pubDate, currentDate);
            }

            // openLinkInApp comes from the launching intent's OPEN_LINK_IN_APP extra.
            return RSSContentFragment.newInstance(title, link, body, timeAgo, openLinkInApp);
        }
    }

    @Override
    protected int getOptionsMenuRes() {
        String link = "";
        final Cursor cursor = pagerAdapter.getCursor();
        if ((cursor != null) && (viewPager != null)) {
            // This moves the adapter's shared cursor to the visible page, and later readers of
            // that cursor see this position. An empty cursor has no such row; the link stays empty.
            if (cursor.moveToPosition(viewPager.getCurrentItem()))
                link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        //in classic view, only show the refresh option if the link opens in-app
        //and there is a link available
        if ((!openLinkInApp) || (link == null) || (link.equals("")))
            return R.menu.rss_content_options_menu_no_refresh;

        return R.menu.rss_content_options_menu;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
    
    @Override
    protected final ViewPager getViewPager() {
        // The layout's pager must be a WebViewPager, or this cast throws.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final CursorFragmentPagerAdapter createPagerAdapter() {
        return new ClassicContentAdapter(RSSClassicContentActivity.this, getSupportFragmentManager());
    }
}
