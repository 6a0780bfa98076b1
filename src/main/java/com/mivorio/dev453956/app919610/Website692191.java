/*
 * An Android screen that hosts one WebView showing a bundled asset page, a saved session or a
 * default URL, and hands links with special schemes to other apps. onCreate sets up the view's
 * settings, chrome client, URL client and download listener, then picks the content to load.
 * WebUrlClient decides for each navigation whether the view loads it or another app opens it, and
 * keeps the last handled URL in lastUrl so that an about:blank navigation can replay it.
 * ChromeClient stores a pending geolocation callback and origin before asking for location
 * permissions, and onRequestPermissionsResult answers that callback and clears both fields. The
 * loading flag and refreshItem tie page start and finish events to the menu's refresh action view,
 * whichever of the two exists first.
 */
package com.mivorio.dev453956.app919610;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Website692191 extends MivorioActivity
{
	// Request code for use with requestPermissions
	private static final int PERMISSIONS_REQUEST_CODE = 1;
	// Permissions required for location
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so every instance of this screen shares one helper; it is read only in
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityNavigationHelper appHelper = new MivorioActivity.ActivityNavigationHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once and keeps any value
	 * already set.
	 */
	int themeId=-1;
	WebView webView;
	private int pendingIndex = -1;
	/**
	 * Read only in handleUrl; while false, sms and smsto links go to openIntentUri and the
	 * external-browser branch is skipped.
	 */
	private boolean useExternalBrowser = false;
	/**
	 * Set true on page start and false on page finish; onCreateOptionsMenu reads it so a load that
	 * began before the menu existed still expands the refresh item.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every
	 * geolocation prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four settings together in onCreate: built-in zoom, zoom support, overview mode and
	 * wide viewport.
	 */
	private boolean zoomEnabled = true;
	
	// Pending geolocation callback
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Pairs with pendingGeoCallback; both are set when a prompt needs permissions, and the result
	 * handler uses them only when both are non-null.
	 */
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; a
	 * missing method or one that throws is ignored, and nothing happens while webView is still
	 * null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Method not available on this WebView, ignore
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu item, which is why
	 * onCreateOptionsMenu calls it again when a load is already running.
	 */
	protected final void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website692191_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		
		return appHelper.isReachable(this, "material" ) ;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Don't do anything here except call through to super
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(themeId == -1) themeId = ThemeUtils.getThemeId(this);
		setToolbarTitle(R.string.Website692191_activity_title);
		
		// The CookieSyncManager instance must exist before the getInstance calls in onResume,
		// onPause and onPageFinished; getInstance throws IllegalStateException if createInstance
		// has not run.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebUrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name; for a package com.example it becomes
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Both calls below exist only from API 21, so older devices keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed http and https content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow third-party cookies for Lollipop or later
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT>7) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
											  String contentDisposition, String mimetype,
											  long contentLength) {
				// A download is offered to any app that handles this URL and MIME type; if none
				// exists, BrowserUtils.openUrl opens the URL instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException ex){
					BrowserUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, so the check below tests for both
		// null and empty.
		String page = "";
		Intent intent = getIntent();
		if (intent!=null){
			page = intent.getStringExtra("com.mivorio.dev453956.app919610.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String url = "file:///android_asset/Website692191" + page;
			webView.loadUrl(url);
		} else if(savedInstanceState != null){
			// A page named in the intent wins over saved state, and the default URL loads only on
			// a fresh start with neither.
			webView.restoreState(savedInstanceState);
		} else {
			// Otherwise load the default content
			webView.loadUrl(getString(R.string.Website692191_webview_content));
		}

		// Handle ad loading
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page start and finish events can expand or collapse this item later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again when the base class signals a delayed ad load.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, false);
	}
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the base class tears the activity down.
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first; the activity handles the key only when there is no
		// page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the screen is paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CODE:
				// With no pending geolocation request, this case has no break and falls through to
				// default, so the base class handles the result.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allGranted = true;
					// An empty result array, as after an interrupted request, counts as a denial.
					if (grantResults.length > 0) {
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					} else {
						allGranted = false;
					}
					// The third argument false asks WebView not to remember the decision; clearing
					// both fields keeps a later result from reusing this callback.
					pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which runs only when no page extra is present.
		webView.saveState(outState);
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {

		/**
		 * Grants twice the estimated size whatever the current quota is; an estimate of 5 MB
		 * yields a 10 MB quota.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// 2x increase
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Check if we already have permission (for M and later)
				if (ContextCompat.checkSelfPermission(Website692191.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website692191.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both location permissions are held, so the origin is allowed at once without
					// retaining the decision.
					callback.invoke(origin,true,false);
				} else {
					// Stored so the permission result handler or the rationale dialog listeners
					// can answer this prompt later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// Check if we should show rationale
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website692191.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website692191.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// A rationale is shown when the system says so for either permission; OK
						// then requests both together.
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website692191.this, locationPermissions, PERMISSIONS_REQUEST_CODE);
										break;

									case Dialog.BUTTON_NEGATIVE:
										// Cancel denies the stored callback and requests no
										// permission.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with back or an outside tap also denies
								// the origin.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website692191.this)
								.setMessage(text)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener);
						android.support.v7.app.AlertDialog dialog = b.create();
						dialog.show();
					} else {
						// No rationale - just request
						ActivityCompat.requestPermissions(Website692191.this, locationPermissions, PERMISSIONS_REQUEST_CODE);
					}
				}
			} else {
				// Geolocation is off for this screen, so every prompt is denied without asking the
				// user.
				callback.invoke(origin,false,false);
			}
		}

	}

	private final class WebUrlClient extends WebViewClient {
		/**
		 * The last URL this client handled or recorded; about:blank navigations replay it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI, then starts the intent BrowserUtils builds for the scheme; any
		 * exception shows a toast and returns false.
		 */
		private boolean openIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent smsIntent = BrowserUtils.createSchemeIntent(uri, scheme);
				startActivity(smsIntent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Try to handle the supplied Uri as an external link. Return false if it's not handled, meaning the URL should be loaded into the webview
		 */
		private boolean handleUrl(WebView urlView, Uri startingUri)
		{
			// Save the original scheme
			String originalScheme = startingUri.getScheme();
			// The full string form is used for the exact asset and about:blank comparisons below.
			String url = startingUri.toString();

			// First check for links that are opened by another app
			if (UriUtils.opensInExternalApp(startingUri)) {
				// Links for external apps are checked before any scheme test; a failure only shows
				// a toast, and the link still counts as handled, so the WebView never loads it.
				if(BrowserUtils.openInExternalApp(Website692191.this, startingUri)) {
					// Opened successfully
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(startingUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = startingUri.toString();
				return true;
			}
			else
			if ("tel".equals(originalScheme)) {
				// Open the dialler with the specified number
				openIntent(Intent.ACTION_DIAL, UriIntents.prepareUri(UriUtils.getPhoneUri(startingUri), 5432), R.string.dialer_not_available);
				// Indicate that it's been handled
				return true;
			}
			else if (!useExternalBrowser && ("sms".equals(originalScheme) || "smsto".equals(originalScheme)))
			{
				// Reached only while useExternalBrowser is false; otherwise sms links fall through
				// to the external-browser branch.
				openIntentUri(UriIntents.prepareUri(startingUri, 5432), originalScheme);
				return true;
			}
			else if ("mailto".equals(originalScheme))
			{
				openIntent(Intent.ACTION_VIEW, UriIntents.prepareUri(startingUri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(originalScheme))
			{
				openIntent(Intent.ACTION_VIEW, UriIntents.prepareUri(startingUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(originalScheme))
			{
				openIntent(Intent.ACTION_VIEW, UriIntents.prepareUri(startingUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(originalScheme))
			{
				openIntent(Intent.ACTION_VIEW, UriIntents.prepareUri(startingUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useExternalBrowser)
			{
				// Open the link in the external browser
				Uri processedUri = null;
				// Declared outside the try so the catch block can report the processed form when
				// processing succeeded but opening failed.
				String uriString = null;
				try {
					// Some links still load in the webview
					if (UriUtils.shouldLoadInWebView(startingUri)) {
						// Returning false lets the WebView itself load this link even in
						// external-browser mode.
						lastUrl = url;
						return false;
					}

					processedUri = UriIntents.prepareExternalUri(startingUri);
					uriString = processedUri.toString();

					try {
						BrowserUtils.openUrl(urlView.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				} catch (Exception ex) {
					// The message depends on how far processing got; once processedUri exists,
					// lastUrl takes the processed string and the method returns early, and every
					// path here returns true.
					String msg;
					if (UriUtils.shouldLoadInWebView(startingUri)) {
						msg = getString(R.string.failed_to_open_url, UriUtils.formatDisplayString(UriUtils.getDisplayString(startingUri)));
					} else if (processedUri != null) {
						msg = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(processedUri));
						lastUrl = uriString;
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						return true;
					} else {
						msg = getString(R.string.failed_to_open_url, UriUtils.getDisplayString(startingUri));
					}

					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			
			// An exact match with the asset webkit folder loads inside the view without updating
			// lastUrl.
			if ("file:///android_asset/webkit/".equals(url))
			{
				// One of the assets so take the url
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Re-handle the last URL if it used a special scheme
				Uri lastUri = Uri.parse(lastUrl);
				// about:blank replays lastUrl; if lastUrl was "tel:123", the dialler opens again,
				// while an ordinary URL is reloaded in the view, and lastUrl is never set to
				// about:blank itself.
				boolean hasCustomScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// The same schemes handleUrl routes to other apps, plus the mivorio scheme.
					hasCustomScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)
					;
				}
				if (hasCustomScheme)
				{
					// Process the previous Uri again
					handleUrl(urlView, lastUri);
					return true;
				}
				else
				{
					// Load the previous url into the webview
					urlView.loadUrl(lastUrl);
					return true;
				}
			}
			// Ordinary URLs are recorded and returned false so the WebView loads them.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI, then starts an activity for the action; an errorMsgResId of 0
		 * suppresses the toast on failure, and handleUrl ignores the result and reports the link
		 * as handled.
		 */
		private boolean openIntent(String action, Uri uri, int errorMsgResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMsgResId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clearing the flag first means a menu created after this point does not expand the
			// refresh item.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes the cookies from this page load to storage once the page finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Expands the refresh item now if the menu exists; otherwise onCreateOptionsMenu does
			// it using the flag.
			loading = true;
			showRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * API 24 and later call this overload and older releases call the string one below; both
		 * end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView urlView, WebResourceRequest request) {

			return handleUrl(urlView, request.getUrl());

		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView urlView, String url) {
			// A null or empty URL is swallowed rather than loaded, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			// Convert the url to a uri
			Uri startingUri = Uri.parse(url);
			return handleUrl(urlView, startingUri);
		}
	}
}
