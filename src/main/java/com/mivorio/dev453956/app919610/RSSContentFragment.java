/*
 * Shows one feed entry as a header and an HTML body. newInstance keeps every value in the
 * arguments bundle, which onCreateView and the refresh item read back, so the values are still
 * there when the system recreates the fragment. onCreateView fills the two text views, installs a
 * WebViewClient that applies the openLinkInApp choice, and renders the body against the entry's
 * link. The refresh item replaces that body with the page loaded from the link.
 */
package com.mivorio.dev453956.app919610;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One feed entry: its title, how long ago it was published and its body in a WebView. With
 * openLinkInApp, links open in that WebView and the refresh item loads the entry's link there;
 * otherwise links go to the browser.
 */
public class RSSContentFragment extends Fragment {
    private WebView webView;

    public static Fragment newInstance(String title, String link, String body, String timeAgo, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("timeAgo", timeAgo);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected is never called for the refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.subtitle)).setText(args.getString("timeAgo"));
        webView = (WebView) view.findViewById(R.id.webView1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the tapped URL itself.
                if (args.getBoolean("openLinkInApp")) {
                    return false;
                }
                // If no app can open the URL, a toast is shown instead. Returning true in both
                // cases keeps the WebView on the entry's body.
                try {
                    BrowserUtils.openUrl(getActivity(), url);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // Using the link as base URL makes relative links and images in the body resolve against
        // the entry's page.
        webView.loadDataWithBaseURL(args.getString("link"), args.getString("body"), "text/html", "utf-8", null);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // The live page replaces the rendered body; the link is read again from the arguments.
            webView.loadUrl(getArguments().getString("link"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
