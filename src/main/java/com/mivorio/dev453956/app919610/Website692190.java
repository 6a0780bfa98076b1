/*
 * Shows one web page in a WebView inside a toolbar activity, loading a bundled asset page named by
 * an intent extra, else restored state, else a URL from string resources. The inner WebViewClient
 * routes navigation: schemes such as tel, mailto, geo, market and sms go to other apps through
 * intents, ordinary links load in place, and the last handled URL is kept in currentUrl so a later
 * about:blank can be resolved. The inner WebChromeClient grows storage quotas and handles
 * geolocation prompts, parking the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it with request code 1. Lifecycle overrides pause and
 * resume the WebView and cookie syncing, and the refresh menu item doubles as a loading spinner
 * driven by page start and finish.
 */
package com.mivorio.dev453956.app919610;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website692190 extends MivorioActivity {

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils only while it still holds -1.
     */
    int themeId = -1;

    /**
     * Both location permissions are requested together under request code 1, and the grant counts
     * only if every returned result is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private int lastRequestCode = -1;
    /**
     * When true, sms and smsto links skip their dedicated branch in shouldHandleUrl and take the
     * general external path, where links UriUtils rejects for the WebView are opened outside it.
     */
    private boolean externalUrlHandling = false;
    /**
     * Set on page start and cleared on page finish, so onCreateOptionsMenu can show the spinner if
     * the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and prompt handling; while false,
     * every geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings at once in onCreate.
     */
    private boolean zoomEnabled = true;

    WebView webView;

    /**
     * Holds a geolocation request while the runtime permission is being asked;
     * onRequestPermissionsResult answers it and then sets both fields back to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Null until the options menu is inflated; the spinner helpers check for null because page
     * callbacks can arrive before the menu exists.
     */
    MenuItem refreshItem;

    private static final ActivityNavigationHelper parentChecker = new ActivityNavigationHelper();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Calls a WebView lifecycle method by reflection, ignoring it where unavailable.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // getMethod finds only public no-argument methods. An exception thrown inside the
                // invoked method arrives as InvocationTargetException and is dropped like a
                // missing method.
                final Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website692190_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.themeId == -1) this.themeId = ThemeUtils.getThemeId(this);

        this.setToolbarTitle(R.string.Website692190_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later reach through
        // getInstance, so it must happen before any of them can run.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first navigation already
        // passes through them.
        webView.setWebChromeClient(new MivorioWebChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new MivorioWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web database files go under the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these settings are available.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(
                    webView, true);
        }


        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom stays on, but setDisplayZoomControls(false) hides the on-screen buttons,
        // leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an app matching the MIME type. If none is found, the URL
                // is opened through BrowserUtils instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    BrowserUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageToShow = "";
        Intent i = getIntent();
        if (i != null) {
            pageToShow = i.getStringExtra("com.mivorio.dev453956.app919610.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is absent, so both null and empty fall back
        // to restore or the default URL.
        if (pageToShow == null || pageToShow.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                final String url = this.getString(R.string.Website692190_webview_content);
                webView.loadUrl(url);
            }

        } else {
            final String url = "file:///android_asset/Website692190" + pageToShow;
            webView.loadUrl(url);
        }
        // The same ad load runs again in onDelayedAdLoad.
        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    private final class MivorioWebViewClient extends WebViewClient {
        /**
         * Last URL handled or allowed to load; the about:blank branch of shouldHandleUrl uses it
         * to re-dispatch or reload.
         */
        String currentUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the spinner and flushes cookies to storage once each page completes.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync(); 
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showRefreshSpinner();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload used on API 24 and later; both overloads funnel into
         * shouldHandleUrl, where true keeps the WebView from loading the URL.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri u = request.getUrl();
            return shouldHandleUrl(view, u);
        }

        /**
         * Checks run in a fixed order and the first match wins. For example, an https link with
         * externalUrlHandling false passes every scheme test, reaches the final else, records
         * currentUrl and returns false, so the WebView loads it.
         */
        private boolean shouldHandleUrl(WebView view, Uri u) {

            final String urlScheme = u.getScheme();
            final String urlText = u.toString();
            // Tested before any scheme check. A failed external open only shows a toast, and true
            // is still returned, so the WebView never loads the link.
            if (UriUtils.opensInExternalApp(u)) {
                if (!BrowserUtils.openInExternalApp(Website692190.this, u)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(u)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = u.toString();
                return true;
            }
            if ("tel".equals(urlScheme)) {
                // The link is first converted by UriUtils.getPhoneUri, then sent with ACTION_DIAL,
                // which opens the dialer without placing the call.
                startIntentWithFallback(Intent.ACTION_DIAL, UriIntents.prepareUri(UriUtils.getPhoneUri(u), 5432), R.string.dialer_not_available);
                return true;
            }

            // With externalUrlHandling on, this branch is skipped and sms links fall to the
            // external-handling block below.
            if (!externalUrlHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                openIntentUri(UriIntents.prepareUri(u, 5432), urlScheme);
                return true;
            }

            if ("mailto".equals(urlScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.prepareUri(u, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(urlScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.prepareUri(u, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(urlScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.prepareUri(u, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(urlScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriIntents.prepareUri(u, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that should not stay in the WebView are handed to another app.
            if (externalUrlHandling) {
                // Any exception thrown while preparing or opening the external URI leaves the try;
                // the code after it picks a toast and still returns true. viewUrl stays null if
                // preparation itself failed.
                Uri viewUrl = null;
                try {
                    if (!UriUtils.shouldLoadInWebView(u)) {
                        viewUrl = UriIntents.prepareExternalUri(u);
                    } else {
                        currentUrl = urlText;
                        return false;
                    }
                    String viewUrlString = viewUrl.toString();
                    try {
                        BrowserUtils.openUrl(view.getContext(), viewUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = viewUrlString;
                    return true;
                } catch (Exception ignored) {

                }
                // After a failure, links meant for the WebView and unprepared links record the
                // original text, while a prepared viewUrl is recorded instead; every path here
                // returns true.
                final boolean loadsInWebView = UriUtils.shouldLoadInWebView(u);
                if (loadsInWebView) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.getDisplayString(u))), Toast.LENGTH_SHORT).show();
                } else if (viewUrl != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(viewUrl)), Toast.LENGTH_SHORT).show();
                    currentUrl = viewUrl.toString();
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(u)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = urlText;
                return true;
            }
            // The bundled webkit asset URL falls through to the final return false without
            // updating currentUrl.
            if ("file:///android_asset/webkit/".equals(urlText)) {
            } else if ("about:blank".equalsIgnoreCase(urlText)) {
                // A blank page after a custom-scheme link: handle the last link again or reload it.
                final Uri realUrl = Uri.parse(this.currentUrl);
                // If currentUrl holds one of these schemes, the last link is sent through
                // shouldHandleUrl again; otherwise the WebView reloads currentUrl. Either way the
                // blank navigation itself is consumed.
                boolean hasCustomScheme = false;
                if (realUrl != null) {
                    final String realScheme = realUrl.getScheme();
                    hasCustomScheme = "mivorio".equals(realScheme) || "tel".equals(realScheme)
                            || "mailto".equals(realScheme) || "geo".equals(realScheme)
                            || "market".equals(realScheme) || "vnd.youtube".equals(realScheme)
                            || "sms".equals(realScheme) || "smsto".equals(realScheme);
                }
                if (hasCustomScheme) {
                    // The recursive call's result is ignored; the blank page is always consumed.
                    shouldHandleUrl(view, realUrl);
                    return true;
                } else {
                    view.loadUrl(currentUrl);
                    return true;
                }
            } else {
                currentUrl = urlText;
                return false;
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String raw) {
            // An empty or null URL is consumed and stored as currentUrl instead of being parsed.
            if (raw == null || raw.equals("")) {
                currentUrl = raw;
                return true;
            }
            final Uri u = Uri.parse(raw);
            return shouldHandleUrl(view, u);
        }

        /**
         * Records currentUrl before trying, so the about:blank branch can find it even if the
         * start fails. Any exception shows the fallback text unless the resource id is 0, and
         * false is returned, which callers ignore.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackStringResource) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackStringResource != 0) {
                    android.widget.Toast.makeText(getApplicationContext(), fallbackStringResource, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Same pattern as startIntentWithFallback, but the intent comes from
         * BrowserUtils.createSchemeIntent and the failure text is fixed.
         */
        private boolean openIntentUri(Uri smsUrl, String urlScheme) {
            currentUrl = smsUrl.toString();
            try {
                final Intent intent = BrowserUtils.createSchemeIntent(smsUrl, urlScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    private final class MivorioWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice estimatedDatabaseSize, e.g. 1048576 becomes 2097152. The other size arguments
            // are ignored.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website692190.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website692190.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website692190.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website692190.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies at once; OK starts the system request, whose
                                // answer reaches onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website692190.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }

                            }
                        };

                        // Dismissing the dialog without a button, for example with back, also
                        // denies the origin so the page is not left waiting.
                        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website692190.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(dialogCancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website692190.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be built after a page has started loading, so the spinner state is restored
        // here.
        if (pageLoading) {
            this.showRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate into the same layout.
        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT, false);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs.
        this.webView.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when no history remains does the key reach
        // the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted, which shows the spinner, so no spinner call is
                // needed here.
                if (this.webView != null) this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing; onResume does the
        // reverse.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 1 with a parked request is handled here. The grant needs a non-empty array
        // with every entry granted: {GRANTED, DENIED} gives false, and an empty array from an
        // interrupted request also gives false.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The parked callback is answered once and both fields are cleared so a later result
            // cannot reuse them.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no page extra is given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
}
