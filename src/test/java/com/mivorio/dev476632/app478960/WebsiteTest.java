/*
 * Tests an activity that shows bundled asset pages in a WebView, using Robolectric's
 * ShadowWebView. The test pulls out the web client, chrome client and download listener the
 * activity installs and calls them directly to simulate page events, link clicks, downloads and
 * geolocation prompts. start builds a new activity and keeps its controller, so one test can save
 * instance state and restore it into later activities. Started activities, toasts and dialogs are
 * read from Robolectric shadows to check how the screen responded.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The default page; a NAVIGATION_PAGE path resolves inside the same asset folder, so
	 * "/about.html" becomes .../about.html.
	 */
	private static final String HOME = "file:///android_asset/Website_1586784824_40de60e611/index.html";

	private final AppHarness harness = new AppHarness();
	/**
	 * Holds only the most recent start, and is used to save instance state.
	 */
	private ActivityController<Website_1586784824_40de60e611> controller;

	private Website_1586784824_40de60e611 start(Intent intent) {
		controller = Robolectric.buildActivity(Website_1586784824_40de60e611.class, intent).setup();
		return controller.get();
	}

	private static WebView web(Website_1586784824_40de60e611 screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	/**
	 * Tests call this client's callbacks directly instead of loading real pages.
	 */
	private static WebViewClient client(Website_1586784824_40de60e611 screen) {
		return shadowOf(web(screen)).getWebViewClient();
	}

	@Test
	public void theScreenLoadsItsPageOrTheNavigationPageWhichWinsOverSavedState() {
		Website_1586784824_40de60e611 screen = start(new Intent());
		assertEquals(HOME, shadowOf(web(screen)).getLastLoadedUrl());

		// Pushing a history entry makes getUrl return that URL, so the saved state carries it and
		// a screen restored from the state shows it again.
		shadowOf(web(screen)).pushEntryToHistory("https://example.org/a");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Website_1586784824_40de60e611 restored = Robolectric.buildActivity(Website_1586784824_40de60e611.class)
				.setup(state).get();
		assertEquals("https://example.org/a", web(restored).getUrl());

		// When the intent carries both saved state and a navigation page, the navigation page is
		// loaded.
		Intent page = new Intent().putExtra("com.mivorio.dev476632.app478960.NAVIGATION_PAGE", "/about.html");
		Website_1586784824_40de60e611 navigated = Robolectric.buildActivity(Website_1586784824_40de60e611.class, page)
				.setup(state).get();
		assertEquals("file:///android_asset/Website_1586784824_40de60e611/about.html",
				shadowOf(web(navigated)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPageWithProgressWhileLoadingAndBackWalksHistory() {
		Website_1586784824_40de60e611 screen = start(new Intent());
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The refresh item's action view is expanded as progress while a page loads and collapsed
		// when it finishes.
		client(screen).onPageStarted(web(screen), "https://example.org/page", null);
		assertTrue(refresh.isActionViewExpanded());
		client(screen).onPageFinished(web(screen), "https://example.org/page");
		assertFalse(refresh.isActionViewExpanded());

		// Refresh reloads the page the client last reported, not a URL loaded directly on the view
		// afterwards.
		web(screen).loadUrl("https://example.org/other");
		screen.onOptionsItemSelected(refresh);
		assertEquals("https://example.org/page", shadowOf(web(screen)).getLastLoadedUrl());

		shadowOf(web(screen)).setCanGoBack(true);
		// When history allows, back consumes the key and calls goBack once.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web(screen)).getGoBackInvocations());

		WebView gone = web(screen);
		// After the render process is gone, back no longer reaches the old view, so its goBack
		// count stays at 1.
		client(screen).onRenderProcessGone(gone, null);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(gone).getGoBackInvocations());
	}

	@Test
	public void aFailedLoadOfTheCurrentPageShowsBlankAndOffersRetry() {
		Website_1586784824_40de60e611 screen = start(new Intent());
		client(screen).onPageStarted(web(screen), "https://example.org/page", null);
		// An error for a URL other than the one loading shows no dialog.
		client(screen).onReceivedError(web(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/other");
		assertEquals(null, ShadowDialog.getLatestDialog());

		// An error for the loading URL blanks the view and shows a retry dialog, whose positive
		// button reloads the failed URL once the main looper runs.
		client(screen).onReceivedError(web(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/page");
		assertEquals("about:blank", shadowOf(web(screen)).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("https://example.org/page", shadowOf(web(screen)).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheAppsForTheirSchemesAndOrdinaryLinksLoadInPlace() {
		Website_1586784824_40de60e611 screen = start(new Intent());
		WebViewClient client = client(screen);

		// tel: links open the dialer with the URI unchanged.
		assertTrue(client.shouldOverrideUrlLoading(web(screen), "tel:+15551234"));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15551234", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web(screen), "about:blank"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());

		// mailto: views, smsto: sends, and a custom scheme is handed out with its URI unchanged.
		assertTrue(client.shouldOverrideUrlLoading(web(screen), "mailto:a@example.org"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(web(screen), "smsto:5551234"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(web(screen), "mivorio://open/podcast"));
		assertEquals("mivorio://open/podcast", shadowOf(screen).getNextStartedActivity().getDataString());

		// Plain https returns false, so the WebView loads the page itself.
		assertFalse(client.shouldOverrideUrlLoading(web(screen), "https://example.org/next"));

		// checkActivities(true) makes startActivity throw when nothing resolves the intent, and
		// the screen turns that into a toast for the geo: link.
		shadowOf(harness.app).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web(screen), "geo:0,0?q=Berlin"));
		assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadGoesToAnAppForItsTypeElseIsOpenedExternally() {
		Website_1586784824_40de60e611 screen = start(new Intent());
		// A download with a known MIME type starts a view intent carrying that type.
		shadowOf(web(screen)).getDownloadListener().onDownloadStart("https://example.org/a.mp3", "agent", "", "audio/mpeg", 10);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals("audio/mpeg", view.getType());

		// With activity checks on and only the chooser resolvable, an unknown type ends in a
		// chooser, started through the application rather than the screen.
		shadowOf(harness.app).checkActivities(true);
		shadowOf(harness.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER),
				new android.content.pm.ResolveInfo());
		shadowOf(web(screen)).getDownloadListener().onDownloadStart("https://example.org/b.bin", "agent", "", "x/unknown", 10);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(harness.app).getNextStartedActivity().getAction());
	}

	@Test
	public void geolocationIsRefusedInThisBuildAndAPermissionResultAnswersAPendingPrompt() throws Exception {
		Website_1586784824_40de60e611 screen = start(new Intent());
		// A one-element array, so the lambda can record the answer.
		final Boolean[] allowed = new Boolean[1];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
		// With geolocation off, the prompt is answered false at once.
		shadowOf(web(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org", callback);
		assertEquals(Boolean.FALSE, allowed[0]);

		// The flag is private with no setter here, so reflection turns it on. The prompt then
		// waits until a result for request code 1, with both location permissions granted, answers
		// it true.
		java.lang.reflect.Field enabled = Website_1586784824_40de60e611.class.getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		enabled.set(screen, true);
		shadowOf(web(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org", callback);
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED });
		assertEquals(Boolean.TRUE, allowed[0]);
	}
}
