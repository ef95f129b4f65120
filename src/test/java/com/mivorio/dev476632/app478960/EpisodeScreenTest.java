/*
 * Robolectric tests of the episode detail screen, and of the list's menu items and preferences
 * that lead to it or act on playback. setUp serves a two-episode feed and starts the list. openRow
 * then clicks a list row and builds the detail screen from the exact intent the list asked to
 * start. Playback tests make every media source look playable through the media player shadow.
 * Some also advance the main looper's clock to let playback time pass.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	private AppHarness harness;
	private PodcastServer server;
	/**
	 * The list's controller is kept so that tests can pause, stop and restart the list around the
	 * detail screen.
	 */
	private ActivityController<Podcast12977> listController;
	private Podcast12977 list;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		server = new PodcastServer().feed("One", "Two");
		listController = Robolectric.buildActivity(Podcast12977.class).setup();
		list = listController.get();
		harness.settle();
	}

	@After
	public void tearDown() {
		// The server is opened in setUp rather than in try-with-resources, so it is closed here
		// after every test.
		server.close();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks row `row` on the list and checks that the resulting start targets the episode screen.
	 * It then builds that screen from the same intent, so any extras the list set reach it. Rows
	 * only exist after a layout, hence the measure and layout into 1000 by 1000 first.
	 */
	private ActivityController<Podcast12977_Episode> openRow(int row) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 1000);
		recycler.getChildAt(row).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast12977_Episode.class.getName(), open.getComponent().getClassName());
		ActivityController<Podcast12977_Episode> controller = Robolectric.buildActivity(Podcast12977_Episode.class, open).setup();
		harness.settle();
		return controller;
	}

	private static void playableEpisodes() {
		// Every data source reports a 100,000 ms duration and no preparation delay, so the shadow
		// media player can prepare and play any episode URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
	}

	@Test
	public void tappingARowShowsThatEpisodesDetails() {
		Podcast12977_Episode screen = openRow(1).get();

		assertEquals("Two", text(screen, R.id.title_text));
		assertEquals("2 of 2", text(screen, R.id.track_text));
		assertEquals("About Two", text(screen, R.id.description_text));
		// The feed's duration is 90 seconds. It is shown as 1:30, and the seek bar's maximum is
		// the same length in milliseconds, 90,000.
		assertEquals("1:30", text(screen, R.id.time_total));
		assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		String date = text(screen, R.id.date_text);
		assertFalse(date.isEmpty());
		// The shown date must be non-empty and must not be this raw RFC 822 text.
		assertNotEquals("Tue, 01 Dec 2026 10:00:00 GMT", date);
	}

	@Test
	public void anEmptyDescriptionReadsAsNone() {
		// The same episode URL is served with an empty description element, and refreshing through
		// the list's menu loads this feed in place of the default one.
		server.serve("/feed.xml", "application/rss+xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
				+ "<title>Test</title><item><title>Quiet</title><description></description><enclosure url=\""
				+ PodcastServer.BASE + "/episode1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes());
		list.onOptionsItemSelected(AppHarness.menu(list).findItem(R.id.refresh));
		harness.settle();

		assertEquals("No description", text(openRow(0).get(), R.id.description_text));
	}

	@Test
	public void aScreenLeftBeforeItsServicesConnectLetsThemGo() {
		// Bound connections are counted first, so the check below compares against what the list
		// already holds.
		int bound = shadowOf(harness.app).getBoundServiceConnections().size();
		// the connections are still on their way when the screen stops
		Robolectric.buildActivity(Podcast12977_Episode.class,
				new Intent(harness.app, Podcast12977_Episode.class).putExtra("TRACK_INDEX", 0)).create().start().stop();
		// Settling after the stop lets the pending binds complete; an equal count afterwards means
		// the screen released every one.
		harness.settle();

		assertEquals(bound, shadowOf(harness.app).getBoundServiceConnections().size());
	}

	@Test
	public void aNewIntentAndASavedStateShowTheirEpisode() {
		ActivityController<Podcast12977_Episode> controller = openRow(0);
		// No settle is needed here: the title switches to the second episode as soon as the new
		// intent is delivered.
		controller.newIntent(new Intent(harness.app, Podcast12977_Episode.class).putExtra("TRACK_INDEX", 1));
		assertEquals("Two", text(controller.get(), R.id.title_text));

		// Recreating the screen keeps track 1 rather than falling back to the launch intent's
		// track 0.
		controller.recreate();
		harness.settle();
		assertEquals("Two", text(controller.get(), R.id.title_text));
	}

	@Test
	public void eachShareSendsTheListeningToText() {
		list.onOptionsItemSelected(AppHarness.menu(list).findItem(R.id.share));
		Intent listShare = shadowOf(list).getNextStartedActivity();
		assertEquals("text/plain", listShare.getType());
		assertEquals("Listening to Podcast", listShare.getStringExtra(Intent.EXTRA_TEXT));

		Podcast12977_Episode screen = openRow(1).get();
		screen.onOptionsItemSelected(AppHarness.menu(screen).findItem(R.id.share));
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and end of the episode share text are fixed: title, author and summary
		// open it, and the episode URL closes it.
		assertTrue(text, text.startsWith("Listening to Two (Host, Summary 2, "));
		assertTrue(text, text.endsWith(") " + PodcastServer.BASE + "/episode2.mp3"));
	}

	@Test
	public void goToCurrentTrackOpensThePlayingEpisodeOrSaysThereIsNone() {
		MenuItem listItem = AppHarness.menu(list).findItem(R.id.goto_current_track);
		list.onOptionsItemSelected(listItem);
		// With nothing playing, the item shows a toast instead of opening a screen.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		playableEpisodes();
		// Streaming row 1 makes it the playing track.
		harness.pick(list, AppHarness.row(list, 1), "Stream");
		listItem = AppHarness.menu(list).findItem(R.id.goto_current_track);
		assertTrue(listItem.isVisible());
		list.onOptionsItemSelected(listItem);
		// From the list, the item opens the episode screen on the playing track's index.
		assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		Podcast12977_Episode screen = openRow(0).get();
		assertEquals("One", text(screen, R.id.title_text));
		// On an episode screen already open on another track, the same item switches that screen
		// to the playing track.
		screen.onOptionsItemSelected(AppHarness.menu(screen).findItem(R.id.goto_current_track));
		assertEquals("Two", text(screen, R.id.title_text));
	}

	@Test
	public void backOnTheListThePlayingEpisodeStaysCurrent() {
		playableEpisodes();
		ActivityController<Podcast12977_Episode> episode = openRow(0);
		// The list is stopped first, so playback starts only from the episode screen.
		listController.pause().stop();
		episode.get().findViewById(R.id.play).performClick();
		harness.settle();

		episode.pause().stop().destroy();
		listController.restart().resume();
		harness.settle();

		// After the list comes back, row 0's menu offers Pause, and choosing it pauses the
		// service. The track started from the episode screen is still the one the list acts on.
		harness.pick(list, AppHarness.row(list, 0), "Pause");
		assertTrue(harness.service(AudioService.class).isPaused());
	}

	@Test
	public void thePreferencesScreenShowsAndKeepsThePlayMode() {
		list.onOptionsItemSelected(AppHarness.menu(list).findItem(R.id.preferences));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference(PodcastPreferencesFragment.DEFAULT_PLAY_MODE);
		assertEquals("Stream", playMode.getSummary().toString());
		// With no stored value, the play mode defaults to streaming.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(prefs));

		playMode.setValue("DOWNLOAD"); // as the list's dialog does on a choice
		assertEquals("Download, then play", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));

		// The home button on the preferences screen finishes it.
		prefs.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void withTheDownloadPlayModeThePlayButtonDownloadsThenPlaysTheEpisode() {
		playableEpisodes();
		// DOWNLOAD is written before the episode screen opens, so the play button reads it from
		// the start.
		android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
				.putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE, "DOWNLOAD").commit();
		// A 1000-byte body is enough for the cache to store the episode, and the media info
		// provider makes it playable.
		server.serve("/episode1.mp3", "audio/mpeg", new byte[1000]);
		Podcast12977_Episode screen = openRow(0).get();

		screen.findViewById(R.id.play).performClick();
		harness.settle();

		assertTrue(harness.service(AudioCacheService.class).isDownloaded(PodcastServer.BASE + "/episode1.mp3"));
		assertTrue(harness.service(AudioService.class).isPlayingCached());
	}

	private void idle(long millis) {
		// Advances the main looper's clock by millis and runs what falls due, then settles
		// whatever that work queued.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		harness.settle();
	}

	@Test
	public void aRewindWhilePausedIsWhereTheNextPlayStarts() {
		playableEpisodes();
		// a player's seek completes a moment after seekTo returns
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setSeekDelay(100));
		harness.pick(list, AppHarness.row(list, 0), "Stream");
		Podcast12977_Episode screen = openRow(0).get();
		AudioService service = harness.service(AudioService.class);
		// About four seconds of playback pass before the pause, so the later position check can
		// tell a rewind from a resume.
		idle(4000);
		screen.findViewById(R.id.pause).performClick();
		harness.settle();

		screen.onOptionsItemSelected(AppHarness.menu(screen).findItem(R.id.rewind));
		// 200 ms is longer than the 100 ms seek delay, so the rewind's seek has finished before
		// play is pressed.
		idle(200);
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		idle(1000);

		assertTrue(service.isPlaying());
		// Resuming from the pause point, some four seconds in, would put the position well past
		// 2000 ms. A position below that shows the next play started from the rewound spot.
		assertTrue("at " + service.getPosition(), service.getPosition() < 2000);
	}
}
