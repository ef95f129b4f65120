/*
 * Drives the audio service under Robolectric through the list screen, the episode screen, a play
 * pending intent and direct action intents, then checks its state, position, current item and the
 * local broadcasts it sends. setUp registers three fake media files with ShadowMediaPlayer, so
 * playback of the episode URIs runs and ends in virtual time. It also records every state, track,
 * position and error broadcast in arrival order, and assertions mostly read the latest entries.
 * Helpers build playlists of remote files at those URIs, advance the main looper and settle the
 * harness, and send actions straight to the service. Tests that need the list screen to expand a
 * feed run a PodcastServer inside try-with-resources.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix of the broadcast actions the service sends; setUp subscribes to four of them and
	 * lastIndexOf matches against it.
	 */
	private static final String BROADCAST = "com.mivorio.dev476632.app478960.broadcast.";
	/**
	 * Prefix of intent extras, used both for extras sent to the service and for extras read off
	 * its broadcasts.
	 */
	private static final String EXTRA = "com.mivorio.dev476632.app478960.extra.";

	private AppHarness harness;
	private AudioService service;
	/**
	 * Matching broadcasts in arrival order; since tests read the last entry, the order of the
	 * preceding actions decides which intent gets asserted.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		harness = new AppHarness();
		// Tests query this service instance directly as well as through its broadcasts.
		service = harness.service(AudioService.class);
		for (int i = 1; i <= 3; ++i) {
			// MediaInfo(10000, 0) gives episodes 1 to 3 a duration of 10000 ms with no preparation
			// delay, which is why the repeat test idles 10500 ms to pass the end of a track.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + name);
		}
		// A filter must hold every category an intent carries, so adding the default category lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * These same strings key the fake media registered in setUp, so only episodes 1 to 3 can play.
	 */
	private static String uri(int episode) {
		return PodcastServer.BASE + "/episode" + episode + ".mp3";
	}

	/**
	 * Descriptions come from an array of nulls. For example, playlist(2) holds uri(1) and uri(2)
	 * at indices 0 and 1, so track index i plays episode i+1.
	 */
	private static Playlist playlist(int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; ++i) {
			files[i] = uri(i + 1);
			titles[i] = "Episode " + (i + 1);
			types[i] = "remote_file";
		}
		return new Playlist.PlaylistExpander("Podcast12977/podcast_playlist_0", 0)
				.expand(files, titles, new String[count], types).build();
	}

	/**
	 * Moves virtual time so shadow playback and posted timers advance by millis, then settles the
	 * harness so the work this triggers catches up.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		harness.settle();
	}

	/**
	 * Settling right after the dispatch lets the service's broadcasts arrive before the test
	 * asserts.
	 */
	private void send(String action, int track) {
		harness.dispatch(new Intent("com.mivorio.dev476632.app478960.audio.action." + action, null, harness.app,
				AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
		harness.settle();
	}

	/**
	 * The activity reads the current playlist, so it must be set before the activity is built;
	 * track selects which item the screen shows.
	 */
	private Podcast12977_Episode episodeScreen(Playlist playlist, int track) {
		Podcast12977_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast12977_Episode screen = Robolectric.buildActivity(Podcast12977_Episode.class,
				new Intent(harness.app, Podcast12977_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
		harness.settle();
		return screen;
	}

	/**
	 * Lets tests check which actions a context menu currently offers.
	 */
	private static List<String> titles(ContextMenuBuilder menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); ++i) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	@Test
	public void streamFromTheListPlaysTheRowAndOffersPauseAndStopForIt() throws Exception {
		// The list screen loads its rows from /feed.xml, so the server must be up while the
		// activity is built and the action runs.
		try (PodcastServer server = new PodcastServer().feed("One", "Two")) {
			Podcast12977 list = Robolectric.buildActivity(Podcast12977.class).setup().get();
			harness.settle();
			RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
			// Measuring and laying out creates the recycler's children; without it getChildAt has
			// nothing to return. Child 1 is the row for "Two", whose enclosure is uri(2).
			recycler.measure(0, 0);
			recycler.layout(0, 0, 1000, 1000);
			ContextMenuBuilder menu = new ContextMenuBuilder(list);
			recycler.getChildAt(1).createContextMenu(menu);
			// Before anything plays, the row offers Stream but not Pause.
			assertTrue(titles(menu).contains("Stream"));
			assertFalse(titles(menu).contains("Pause"));

			list.onContextItemSelected(menu.getItem(titles(menu).indexOf("Stream")));
			harness.settle();

			assertTrue(service.isPlaying());
			assertTrue(service.isStreaming());
			assertEquals(uri(2), service.getCurrentItem().uri);
			// The latest broadcast is expected to be the state change, carrying player type 2
			// together with isStreaming.
			Intent state = broadcasts.get(broadcasts.size() - 1);
			assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
			assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);

			// A fresh builder is needed because the old one still holds the earlier items; while
			// the row plays it offers Pause and Stop.
			menu = new ContextMenuBuilder(list);
			recycler.getChildAt(1).createContextMenu(menu);
			assertTrue(titles(menu).containsAll(java.util.Arrays.asList("Pause", "Stop")));
		}
	}

	@Test
	public void aRowPausedFromTheListStreamsOnFromWhereItPaused() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("One", "Two")) {
			Podcast12977 list = Robolectric.buildActivity(Podcast12977.class).setup().get();
			harness.settle();
			harness.pick(list, AppHarness.row(list, 0), "Stream");
			// Four seconds of virtual playback; the check below only requires 3000 ms, leaving a
			// second of slack.
			idle(4000);
			harness.pick(list, AppHarness.row(list, 0), "Pause");
			int pausedAt = service.getPosition();
			assertTrue(pausedAt >= 3000);

			harness.pick(list, AppHarness.row(list, 0), "Stream");
			assertTrue(service.isPlaying());
			// Resuming must restart within 1100 ms of the paused spot, so a restart from 0 fails
			// when pausedAt is at least 3000.
			assertTrue("at " + service.getPosition(), Math.abs(service.getPosition() - pausedAt) < 1100);
		}
	}

	@Test
	public void theEpisodeStatusFollowsThePlayerAfterAPause() {
		Podcast12977_Episode screen = episodeScreen(playlist(2), 0);
		TextView status = (TextView) screen.findViewById(R.id.status_text);
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		screen.findViewById(R.id.pause).performClick();
		harness.settle();
		// The status text follows the player after each click, so every click is settled before it
		// is read.
		assertEquals("Paused", status.getText().toString());

		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertEquals("Streaming", status.getText().toString());

		// Stop is reached through the buttons' context menu; afterwards the status is blank and
		// Stream is offered again.
		harness.pick(screen, screen.findViewById(R.id.buttons), "Stop");
		assertEquals("", status.getText().toString());
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.findViewById(R.id.buttons).createContextMenu(menu);
		assertTrue(titles(menu).contains("Stream"));
	}

	@Test
	public void theEpisodeScreenPausesAndResumesAtTheSavedPosition() {
		Podcast12977_Episode screen = episodeScreen(playlist(2), 0);
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertTrue(service.isPlaying());
		idle(4000);

		screen.findViewById(R.id.pause).performClick();
		harness.settle();
		assertTrue(service.isPaused());
		int pausedAt = service.getPosition();
		assertTrue(pausedAt >= 3000);
		// Three more seconds while paused must leave the position exactly where it was.
		idle(3000);
		assertEquals(pausedAt, service.getPosition());

		screen.findViewById(R.id.play).performClick();
		harness.settle();
		assertTrue(service.isPlaying());
		assertTrue(Math.abs(service.getPosition() - pausedAt) < 1100);
	}

	@Test
	public void theListsOptionsMenuSetsTheRepeatModeAndStopsThePlayer() throws Exception {
		// A track is already playing before the list opens, so the Stop item has a player to stop.
		service.setPlaylist(playlist(1));
		send("PLAY", 0);
		Podcast12977 list;
		// The server is closed once the activity is set up, because the later menu actions need no
		// network.
		try (PodcastServer server = new PodcastServer().feed("One")) {
			list = Robolectric.buildActivity(Podcast12977.class).setup().get();
			harness.settle();
		}
		android.view.Menu menu = ((android.support.v7.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu();

		// A handled item returns true, and the chosen mode reaches both the service's playlist and
		// shared preferences under REPEAT_MODE.
		assertTrue(list.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev476632.app478960.SoundBoardActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

		list.onOptionsItemSelected(menu.findItem(R.id.stop));
		harness.settle();

		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATE"));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist playlist = playlist(2);
		service.setPlaylist(playlist);

		// With ONE_TRACK, 10500 ms passes the 10000 ms end of track 0 and playback restarts at
		// index 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 0);
		idle(10500);
		assertTrue(service.isPlaying());
		assertEquals(0, service.trackIndex);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, the end of track 0 moves to index 1 and broadcasts TRACK_CHANGED naming it;
		// one more track length ends the last track and stops.
		idle(10500);
		assertEquals(1, service.trackIndex);
		assertEquals(1, broadcasts.get(lastIndexOf("TRACK_CHANGED")).getIntExtra(EXTRA + "TRACK_INDEX", -1));
		idle(10500);
		assertTrue(service.isStopped());

		// With ALL_TRACKS, ending the last track at index 1 wraps to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 1);
		idle(10500);
		assertTrue(service.isPlaying());
		assertEquals(0, service.trackIndex);
	}

	/**
	 * Returns the index of the newest broadcast with this action, or -1 when there is none, in
	 * which case the caller's broadcasts.get throws.
	 */
	private int lastIndexOf(String name) {
		for (int i = broadcasts.size() - 1; i >= 0; --i) {
			if ((BROADCAST + name).equals(broadcasts.get(i).getAction())) return i;
		}
		return -1;
	}

	@Test
	public void aDragOnTheEpisodeSeekBarSeeksThePlayingTrackOrKeepsThePositionForTheNextPlay() {
		Playlist playlist = playlist(2);
		Podcast12977_Episode screen = episodeScreen(playlist, 0);
		screen.findViewById(R.id.play).performClick();
		harness.settle();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);

		// Calls the listener as a user drag (fromUser true) to 7000 ms; while track 0 plays, the
		// player must land within 100 ms of it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		harness.settle();
		assertTrue("at " + service.getPosition(), Math.abs(service.getPosition() - 7000) < 100);

		// This second screen shows track 1, which is not playing. Dragging its bar must not switch
		// tracks, but it stores 5000 ms as the saved progress for uri(2) in the cache service.
		Podcast12977_Episode other = episodeScreen(playlist, 1);
		SeekBar otherBar = (SeekBar) other.findViewById(R.id.seekbar);
		shadowOf(otherBar).getOnSeekBarChangeListener().onProgressChanged(otherBar, 5000, true);
		assertEquals(0, service.trackIndex);
		assertEquals(5000, harness.service(AudioCacheService.class).getProgress(uri(2)));
	}

	@Test
	public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlaysTheTrack() {
		// The playlist is saved through the manager service and the current playlist is then
		// cleared, so the pending intent must load it from the saved file before it can play.
		Playlist playlist = playlist(3);
		Podcast12977_PlaylistManager.setCurrentPlaylist(playlist);
		harness.dispatch(new Intent("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.SAVE", null,
				harness.app, Podcast12977_PlaylistManager.class)
				.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.FILENAME", "Podcast12977_playlist.json"));
		harness.settle();
		Podcast12977_PlaylistManager.setCurrentPlaylist(null);

		// Index 2 with title "Episode 3" selects the third track, uri(3).
		PendingIntent play = Podcast12977.createPlayPendingIntent(harness.app, playlist, 2, "Episode 3", 7);
		try {
			play.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent fails the test instead of passing silently.
			throw new AssertionError(e);
		}
		harness.settle();

		assertTrue(service.isPlaying());
		assertEquals(uri(3), service.getCurrentItem().uri);
		assertEquals(playlist.id, service.getPlaylist().id);
	}

	@Test
	public void aPlayThatAwaitsTheListPlaysItOnceTheFeedIsExpanded() throws Exception {
		try (PodcastServer server = new PodcastServer().feed("One", "Two")) {
			// The PLAY with a playlist id and track 1 arrives before any list screen exists; the
			// service must hold it until the screen expands the feed, then play the second
			// episode.
			harness.dispatch(new Intent("com.mivorio.dev476632.app478960.audio.action.PLAY", null, harness.app,
					AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1)
					.putExtra(EXTRA + "PLAYLIST_ID", playlist(1).id));
			Robolectric.buildActivity(Podcast12977.class).setup();
			harness.settle();

			assertTrue(service.isPlaying());
			assertEquals(uri(2), service.getCurrentItem().uri);
		}
	}

	@Test
	public void aTrackThatCannotPlayReachesTheEpisodeScreenAsAnError() {
		// Unlike uri(1) to uri(3), this URI has no media info registered in setUp; the test
		// expects playing it to stop the service, broadcast ERROR with a message, and show Error
		// on the screen.
		Playlist playlist = new Playlist.PlaylistExpander("Podcast12977/podcast_playlist_0", 0)
				.expand(new String[] { "http://localhost:18476/unknown.mp3" }, new String[] { "Bad" },
						new String[1], new String[] { "remote_file" }).build();
		Podcast12977_Episode screen = episodeScreen(playlist, 0);
		screen.findViewById(R.id.play).performClick();
		harness.settle();

		assertTrue(service.isStopped());
		assertTrue(broadcasts.get(lastIndexOf("ERROR")).hasExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("Error", ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
	}
}
