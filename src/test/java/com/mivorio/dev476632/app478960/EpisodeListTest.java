/*
 * Robolectric tests of the episode list screen and the playlist manager behind it. Each test
 * starts from a fresh harness and a receiver that records the manager's broadcasts in order. The
 * tests then check that order, the saved load status, the file on disk and the rows the list
 * shows. Some tests start the screen against a local feed server. Others send LOAD and SAVE
 * requests straight to the manager and read the status it stores.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {
	/**
	 * Prefix shared by the manager's broadcast and request action names. The receiver filter and
	 * actions() both build on it.
	 */
	private static final String MANAGER = "com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev476632.app478960.PlaylistManager.extra.";

	private AppHarness harness;
	/**
	 * Every matching broadcast since setUp, in arrival order; tests clear it to look at one start
	 * alone.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		// A new harness per test; the receiver below registers on its application context.
		harness = new AppHarness();
		android.content.IntentFilter filter = new android.content.IntentFilter();
		// Only these five broadcast names are admitted, so every recorded intent carries the
		// MANAGER + "broadcast." prefix that actions() strips.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(MANAGER + "broadcast." + name);
		}
		// An Android filter matches an intent only if it lists every category the intent has, so
		// this lets broadcasts tagged with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before any screen starts, so the broadcasts of the very first load are caught
		// too.
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Strips the shared prefix from each recorded action. For example, a PLAYLIST_SAVED
	 * broadcast's action becomes "PLAYLIST_SAVED".
	 */
	private List<String> actions() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			names.add(intent.getAction().substring((MANAGER + "broadcast.").length()));
		}
		return names;
	}

	private Podcast12977 start() {
		Podcast12977 activity = Robolectric.buildActivity(Podcast12977.class).setup().get();
		// Settling before returning lets the load the start set off reach its broadcasts and rows
		// before a test asserts on them.
		harness.settle();
		return activity;
	}

	/**
	 * A RecyclerView has no child rows until a layout pass, so the list is measured and laid out
	 * into 1000 by 2000 first. Only the rows that fit in that box are read.
	 */
	private static List<String> rows(Podcast12977 activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); ++i) {
			titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}

	private static MenuItem refreshItem(Podcast12977 activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/**
	 * The manager keeps its last load status in storage read through the application context, so
	 * status() still works after the screen is gone.
	 */
	private LoadStatus status() {
		return Podcast12977_PlaylistManager.readStatus(harness.app);
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesThePlaylist() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("One", "Two", "Three")) {
			Podcast12977 activity = start();

			// With no saved copy, the order is: not loaded, then expanded from the feed, then
			// saved.
			assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
			assertEquals(java.util.Arrays.asList("One", "Two", "Three"), rows(activity));
			assertEquals(LoadStatus.SAVED, status());
			assertTrue(activity.getFileStreamPath("Podcast12977_playlist.json").isFile());
			AudioItem first = Podcast12977_PlaylistManager.getCurrentPlaylist().getItem(0);
			assertEquals(PodcastServer.BASE + "/episode1.mp3", first.uri);
			assertEquals("Host", first.author);
			assertEquals("Summary 1", first.summary);
			assertEquals(90, first.duration);
		}
	}

	@Test
	public void aSecondStartWithinADayLoadsTheSavedCopyWithoutFetching() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("One", "Two")) {
			// The first start is built through a controller rather than start() so that it can be
			// torn down fully before the second start.
			ActivityController<Podcast12977> first = Robolectric.buildActivity(Podcast12977.class).setup();
			harness.settle();
			first.pause().stop().destroy();
			int requests = server.requests.get();
			// Clearing the in-memory playlist forces the second start to read the saved file
			// instead of reusing what the first start left.
			Podcast12977_PlaylistManager.setCurrentPlaylist(null);
			// The list is emptied so that index 0 is the second start's first broadcast.
			broadcasts.clear();

			Podcast12977 second = start();

			// An unchanged request count shows that the second start made no feed request.
			assertEquals(requests, server.requests.get());
			assertEquals("PLAYLIST_LOADED", actions().get(0));
			assertEquals(java.util.Arrays.asList("One", "Two"), rows(second));
		}
	}

	@Test
	public void refreshFetchesTheFeedAgainWithProgressShownWhileExpanding() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("Old")) {
			Podcast12977 activity = start();
			// The server now answers with a different feed, so the refreshed rows can be told
			// apart from the first load.
			server.feed("New", "Newer");
			MenuItem refresh = refreshItem(activity);

			activity.onOptionsItemSelected(refresh);
			// The refresh item's action view stays expanded while the feed is fetched and
			// expanded, and collapses once settled.
			assertTrue(refresh.isActionViewExpanded());
			harness.settle();

			assertFalse(refresh.isActionViewExpanded());
			assertEquals(java.util.Arrays.asList("New", "Newer"), rows(activity));
		}
	}

	@Test
	public void anUnreachableFeedEndsInErrorExpandingAndStopsTheProgress() {
		// No server is opened here, so the feed cannot be reached.
		Podcast12977 activity = start();

		assertEquals(LoadStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR", actions().get(actions().size() - 1));
		assertFalse(refreshItem(activity).isActionViewExpanded());
		assertTrue(rows(activity).isEmpty());
	}

	/** Runs one request through the playlist manager, as the system would. */
	private void manager(String action, String filename, long maxAge) {
		Intent intent = new Intent(MANAGER + "action." + action, null, harness.app, Podcast12977_PlaylistManager.class);
		if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
		// A negative maxAge leaves the age extra out entirely; 0 is still sent.
		if (maxAge >= 0) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		harness.dispatch(intent);
		harness.settle();
	}

	@Test
	public void aSavedCopyOlderThanTheAgeLimitIsStaleAndAnyAgePassesWithNoLimit() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast12977/podcast_playlist_0", 0);
		Podcast12977_PlaylistManager.setCurrentPlaylist(expander.expand(new String[] { "http://h/a.mp3" },
				new String[] { "A" }, new String[] { "" }, new String[] { "remote_file" }).build());
		manager("SAVE", "list.json", -1);
		File file = harness.app.getFileStreamPath("list.json");
		// Backdates the file by 90,000,000 ms, which is 25 hours. The assert also fails the test
		// if the file system refuses the change.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));

		// 86,400,000 ms is 24 hours, which is shorter than the file's 25-hour age, so the copy
		// counts as STALE and is not loaded.
		manager("LOAD", "list.json", 86400000L);
		assertEquals(LoadStatus.STALE, status());
		assertEquals("PLAYLIST_NOT_LOADED", actions().get(actions().size() - 1));

		// A limit of 0 accepts the same 25-hour-old file as FRESH and loads it.
		manager("LOAD", "list.json", 0);
		assertEquals(LoadStatus.FRESH, status());
		assertEquals("PLAYLIST_LOADED", actions().get(actions().size() - 1));
		assertEquals("A", Podcast12977_PlaylistManager.getCurrentPlaylist().getItem(0).title);
	}

	@Test
	public void missingFilesAndFileNamesEndInTheManagersErrorStatuses() {
		manager("LOAD", "absent.json", 0);
		assertEquals(LoadStatus.NOT_FOUND, status());

		// An empty file name ends in ERROR_LOADING plus an ERROR broadcast, not in NOT_FOUND like
		// a missing file.
		manager("LOAD", "", 0);
		assertEquals(LoadStatus.ERROR_LOADING, status());
		assertEquals("ERROR", actions().get(actions().size() - 1));

		// Saving with no file name extra ends in ERROR_SAVING.
		manager("SAVE", null, -1);
		assertEquals(LoadStatus.ERROR_SAVING, status());
		assertEquals("ERROR", actions().get(actions().size() - 1));
	}

	@Test
	public void aRowShowsItsCacheStatusAndALongPressBuildsItsMenuForTheScreen() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("One", "Two")) {
			Podcast12977 activity = start();
			// Only the second episode is marked as queued, so row 1's status line must change and
			// row 0's is left unasserted.
			harness.service(AudioCacheService.class).setStatus(PodcastServer.BASE + "/episode2.mp3", CacheItem.Status.QUEUED);
			harness.settle();
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Called only for its layout pass, so getChildAt below finds the row views.
			rows(activity);
			View row = list.getChildAt(1);
			assertEquals("Waiting to download", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

			// A bare context menu for the row to fill, the same way a long press would. Its header
			// is the episode's title.
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			row.createContextMenu(menu);
			assertEquals("Two", menu.getHeaderTitle().toString());
			MenuItem share = null;
			for (int i = 0; i < menu.size(); ++i) {
				if (menu.getItem(i).getTitle().toString().equals("Share")) share = menu.getItem(i);
			}
			assertNotNull(share);
			assertEquals(1, share.getItemId());

			// Choosing Share is reported as handled and starts an ACTION_SEND intent whose text
			// names the episode.
			assertTrue(activity.onContextItemSelected(share));
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Two"));
		}
	}
}
