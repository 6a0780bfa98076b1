/*
 * ViewPager subclass that changes only the check deciding whether a horizontal drag goes to a
 * child or to the pager.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

// A pager of pages with WebViews: a WebView that can still scroll sideways takes the drag first.
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof WebView) {
            // This uses the same direction rule as ViewPager's own check. checkV is ignored, and a
            // WebView that can still scroll keeps the drag instead of paging.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
