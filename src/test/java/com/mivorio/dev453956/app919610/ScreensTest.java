/*
 * Checks the root menu Activity000 and the web screens under Robolectric. The root list offers six
 * screens and starts the tapped one; a web screen loads its page from the app's assets, reloads
 * from the menu and hands tel: and mailto: links to other apps while loading web links itself; Up
 * from a top-level screen starts the root and finishes.
 */
package com.mivorio.dev453956.app919610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void rootListsTheSixScreensAndOpensTheTappedOne() {
        Activity000 root = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) root.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        // Row 3 is Website692191's title, so tapping row 3 must start that class.
        assertEquals(root.getString(R.string.Website692191_activity_title), list.getAdapter().getItem(3));

        // With a null view, position 3 and id 3, the list's item click listener runs without a
        // laid-out row.
        list.performItemClick(null, 3, 3);
        Intent started = shadowOf(root).getNextStartedActivity();
        assertEquals(Website692191.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void webScreenLoadsItsStartPageReloadsAndRoutesLinks() {
        Website692191 screen = Robolectric.buildActivity(Website692191.class).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.webView1);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("file:///android_asset/Website692191/index.html", shadowWebView.getLastLoadedUrl());
        assertEquals(screen.getString(R.string.Website692191_activity_title), screen.getSupportActionBar().getTitle());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item must call reload() once on the WebView rather than load the page again
        // by URL.
        assertEquals(1, shadowWebView.getReloadInvocations());

        WebViewClient client = shadowWebView.getWebViewClient();
        // True means the screen handled the link itself instead of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel://555 0100"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());

        // False lets the WebView load ordinary web pages in place, so no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void upFromATopLevelScreenReturnsToTheRoot() {
        Website692190 screen = Robolectric.buildActivity(Website692190.class).setup().get();
        assertEquals("file:///android_asset/Website692190/index.html", shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());

        // android.R.id.home is the menu item id of the Up button in the action bar.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
