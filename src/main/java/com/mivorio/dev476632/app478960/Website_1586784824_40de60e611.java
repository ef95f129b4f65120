/*
 * An activity that shows one web page in a WebView, configures it, and decides where each link
 * goes. PageClient tracks the page being shown and the last link it handled. It sends phone, mail,
 * map, store, video and other non-web links to outside apps and lets the WebView load ordinary
 * pages. On a failed main-page load it swaps in about:blank and offers a retry dialog.
 * ChromeClient answers geolocation prompts and stores the callback and origin in fields, which
 * onRequestPermissionsResult completes under request code 1. The lifecycle methods pause and
 * resume the WebView and cookie sync and keep a resumed flag that gates the offline dialog.
 */
package com.mivorio.dev476632.app478960;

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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1586784824_40de60e611 extends MivorioActivity {
	/**
	 * Shared by every instance; isParentReachable uses it to test for the "material" theme.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Answers storage-quota requests and geolocation prompts from page scripts on behalf of the
	 * activity.
	 */
	final class ChromeClient extends WebChromeClient
	{
		public final void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page estimates, so an estimate of 5 MB yields a 10 MB
			// quota; currentQuota and totalQuota are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// geolocationEnabled starts false, and while it is false every prompt is denied at
			// once.
			if (geolocationEnabled)
			{
				// Both fine and coarse location must already be granted; the final false means
				// WebView does not retain the answer.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website_1586784824_40de60e611.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) &&
						(android.support.v4.content.ContextCompat.checkSelfPermission(Website_1586784824_40de60e611.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED))
					callback.invoke(origin, true, false);
				else
				{
					// Kept in fields so the dialog listeners and onRequestPermissionsResult can
					// answer later; a second prompt arriving first overwrites them.
					locationCallback = callback;
					locationOrigin = origin;

					// The rationale dialog is shown only when the system reports that either
					// permission should be explained, typically after an earlier denial.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1586784824_40de60e611.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website_1586784824_40de60e611.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult, or the stored callback is
										// never answered.
										ActivityCompat.requestPermissions(Website_1586784824_40de60e611.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or an outside tap counts as a denial, so
						// the page is not left waiting for an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website_1586784824_40de60e611.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else
						ActivityCompat.requestPermissions(Website_1586784824_40de60e611.this, locationPermissions, 1);
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	final class PageClient extends WebViewClient
	{
		/**
		 * Last URL the override logic handled or launched; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		public final void onLoadResource(WebView view, String url)
		{
		}

		public final void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag that onCreateOptionsMenu reads and collapses the refresh
			// action view that onPageStarted expanded.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();

			// Clearing history when about:blank finishes removes the placeholder from back
			// navigation, so the back key leaves the activity rather than stepping through it.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is not stored, so refresh and the retry dialog reload the real page and
			// not the placeholder.
			if (!url.equals("about:blank"))
				currentUrl = url;

			loading = true;
			startRefreshAnimation();
		}

		/**
		 * Each onReceivedError overload, for newer and older platform levels, sends the failing
		 * URL to showOfflineDialog.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			String failingUrl = request.getUrl().toString();
			showOfflineDialog(view, failingUrl);
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showOfflineDialog(view, failingUrl);
		}

		/**
		 * Returning true tells WebView the crash is handled; nulling webView makes the null checks
		 * elsewhere skip the dead view.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}

			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * A null or empty URL is consumed by returning true, so nothing loads, and it is still
		 * recorded in lastUrl.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if ((url == null) || (url.equals("")))
			{
				lastUrl = url;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load.
		 * Checks run in a fixed order: custom schemes, then tel, sms/smsto, mailto, geo, market
		 * and vnd.youtube, then everything else.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecker.isCustomScheme(uri))
			{
				if (!IntentHelper.tryOpenUri(Website_1586784824_40de60e611.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
			}
			else
			{
				// For example, "tel:555" becomes a DIAL intent, and a missing dialer shows a
				// toast. The launch result is ignored and the method still returns true at the
				// end.
				if ("tel".equals(scheme))
					launchActionForUri("android.intent.action.DIAL", UriBuilder.buildUriWithCode(UriChecker.toPhoneUri(uri), 5432), R.string.dialer_not_available);
				else if ((!handleCustomSchemes) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
					launchIntentForUri(UriBuilder.buildUriWithCode(uri, 5432), scheme);
				else if ("mailto".equals(scheme))
					launchActionForUri("android.intent.action.VIEW", UriBuilder.buildUriWithCode(uri, 5418), R.string.no_email_clients_configured);
				else if ("geo".equals(scheme))
					launchActionForUri("android.intent.action.VIEW", UriBuilder.buildUriWithCode(uri, 5418), R.string.no_app_found_to_open_map_location);
				else if ("market".equals(scheme))
					launchActionForUri("android.intent.action.VIEW", UriBuilder.buildUriWithCode(uri, 5432), R.string.no_app_found_to_open_market_link);
				else if ("vnd.youtube".equals(scheme))
					launchActionForUri("android.intent.action.VIEW", UriBuilder.buildUriWithCode(uri, 5383), R.string.no_app_found_to_open_url);
				else
				{
					// handleCustomSchemes starts false, so this branch runs only once it has been
					// set true.
					if (handleCustomSchemes)
					{
						Uri fallbackUri = null;
						String fallbackUrl = null;
						try
						{
							// A URI the checker flags as unsupported is handed back to the WebView
							// to load.
							if (UriChecker.isUnsupported(uri))
							{
								lastUrl = url;
								return false;
							}

							// The fallback is opened externally. A missing app shows a toast, but
							// the link still counts as handled.
							fallbackUri = UriBuilder.buildFallbackUri(uri);
							fallbackUrl = fallbackUri.toString();
							try {
								IntentHelper.openUrlExternally(view.getContext(), fallbackUrl);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = fallbackUrl;
							return true;
						}
						catch (Exception e)
						{
							// Any failure falls through to the error message below
						}

						// Reached only after an exception. If a fallback was built before the
						// failure, its display URL is shown and recorded; otherwise the original
						// URI is reported.
						if (UriChecker.isUnsupported(uri))
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						else if (fallbackUri != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
							lastUrl = fallbackUrl;
							return true;
						}
						else
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

						lastUrl = url;
						return true;
					}

					// This exact asset URL is always loaded inside the WebView.
					if ("file:///android_asset/webkit/".equals(url))
						return false;
					// about:blank, such as the placeholder loaded by showOfflineDialog, replays
					// lastUrl. A recognised scheme goes back through this method; for example,
					// lastUrl "mailto:x" reopens the mail app. Any other URL is loaded in the
					// WebView.
					if ("about:blank".equalsIgnoreCase(url))
					{
						Uri previousUri = Uri.parse(lastUrl);
						String previousScheme = previousUri.getScheme();
						boolean previousSchemeRecognized = ("mivorio".equals(previousScheme)) ||
								("tel".equals(previousScheme)) ||
								("mailto".equals(previousScheme)) ||
								("geo".equals(previousScheme)) ||
								("market".equals(previousScheme)) ||
								("vnd.youtube".equals(previousScheme)) ||
								("sms".equals(previousScheme)) ||
								("smsto".equals(previousScheme));
						if (previousSchemeRecognized)
							handleUrlOverride(view, previousUri);
						else
							view.loadUrl(lastUrl);

						return true;
					}

					// Ordinary http, https and file pages are recorded and then loaded by the
					// WebView.
					lastUrl = url;
					return false;
				}
			}
			// Every external-scheme branch ends here, so the link is consumed even when its launch
			// failed.
			return true;
		}

		/**
		 * Records lastUrl before trying so an about:blank replay can retry it. An errorMessage of
		 * 0 suppresses the toast, and any launch exception becomes a false return.
		 */
		private boolean launchActionForUri(String action, Uri uri, int errorMessage)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				Website_1586784824_40de60e611.this.startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Like launchActionForUri, but IntentHelper builds the intent from the URI and scheme, and
		 * failures always show the generic message.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Website_1586784824_40de60e611.this.startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Errors for URLs other than currentUrl, such as subresources, are ignored. The error page
		 * is replaced with about:blank first. The dialog is skipped while paused or finishing,
		 * since it would have no visible window; Retry reloads currentUrl.
		 */
		private void showOfflineDialog(final WebView view, String url)
		{
			if ((currentUrl == null) || (!currentUrl.equals(url)))
				return;

			view.loadUrl("about:blank");

			if (!resumed)
				return;

			if (isFinishing())
				return;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1586784824_40de60e611.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Fine before coarse; onRequestPermissionsResult treats the pair as granted only if every
	 * result is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	int pageIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	private int pendingCode = -1;
	/**
	 * While false, sms and smsto go to launchIntentForUri and the fallback branch in
	 * handleUrlOverride is skipped.
	 */
	private boolean handleCustomSchemes = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * This single flag drives four zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = false;
	/**
	 * True between onResume and onPause; showOfflineDialog reads it before building a dialog.
	 */
	private boolean resumed;
	/**
	 * URL of the last non-blank page start, used by refresh and by the offline dialog.
	 */
	private String currentUrl;
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection and ignores any
	 * reflection failure. It does nothing once a render crash has nulled webView.
	 */
	private void callWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website_1586784824_40de60e611_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return themeChecker.hasTheme(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * CookieSyncManager.createInstance must run before any getInstance call, such as those in
	 * onPageFinished and onResume.
	 */
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setToolbarTitle(R.string.Website_1586784824_40de60e611_activity_title);

		CookieSyncManager.createInstance(this);

		this.webView = ((WebView)findViewById(R.id.webView1));

		this.webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new PageClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Points WebView databases at the app's private databases directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins are switched on only above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// With zoomEnabled false, pinch zoom, overview mode and wide viewport are all off;
		// on-screen zoom buttons are hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an external app rather than the web view
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype,
				long contentLength) {
				 		// Asks an app to view the download by URL and MIME type; if none exists,
				 		// the URL is opened externally.
				 		Intent i = new Intent(Intent.ACTION_VIEW);
				 		i.setDataAndType(Uri.parse(url), mimetype);
				 		try {
				 			startActivity(i);
				 		} catch (ActivityNotFoundException e) {
							IntentHelper.openUrlExternally(webView.getContext(), url);
				 		}
				 }
				});
		
		String pageUri = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			String pageName = intent.getStringExtra("com.mivorio.dev476632.app478960.NAVIGATION_PAGE");
			if ((pageName != null) && (!pageName.equals("")))		
				pageUri = "file:///android_asset/Website_1586784824_40de60e611" + pageName;
		}
		if (!pageUri.equals(""))
			webView.loadUrl(pageUri);
		else
		{
			if (bundle != null)
				webView.restoreState(bundle);
			else
				webView.loadUrl(getString(R.string.Website_1586784824_40de60e611_webview_content));
		}
	}

	/**
	 * The menu can be created after a page has started loading, so the refresh animation is
	 * started here if loading is already set.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	}

	public void onDestroy()
	{
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key walks WebView history before leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refresh prefers currentUrl because after an error the WebView shows about:blank, and
	 * reload() would only reload the placeholder.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.refresh)
		{
			if (webView != null)
			{
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clearing resumed stops a late load error from opening a dialog while the activity is in the
	 * background.
	 */
	public void onPause()
	{
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	/**
	 * Permission is granted only if the result array is non-empty and every entry is granted, so
	 * an interrupted request with empty results is a denial. The fields are cleared so a later
	 * code-1 result with nothing pending goes to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if ((requestCode == 1) && (locationCallback != null) && (locationOrigin != null))
		{
			boolean granted = false;
			if (grantResults.length > 0)
			{
				granted = true;
				for (int result : grantResults)
					granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			locationCallback.invoke(locationOrigin, granted, false);
			locationCallback = null;
			locationOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * The WebView's history and page are saved into the same bundle that onCreate passes to
	 * restoreState.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Supplies the layout in which onCreate looks up R.id.webView1.
	 */
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
}
