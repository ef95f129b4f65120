/*
 * Drives episode downloads end to end under Robolectric. A local PodcastServer serves a feed of
 * two episodes but audio for only the first. AppHarness binds the app's services and runs the
 * services the app starts. Each test acts through the list's context menu, the episode screen, or
 * AudioCacheService directly. It then checks cache status, files on disk, row text and toasts.
 * Downloads run on worker threads, so each action is followed by settle before anything is
 * asserted, and each test starts from the fresh harness and list screen that setUp builds.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String EPISODE = PodcastServer.BASE + "/episode1.mp3";
	/**
	 * 300000 zero bytes; the first test checks that the stored file has exactly this length.
	 */
	private static final byte[] AUDIO = new byte[300000];

	private AppHarness harness;
	private PodcastServer server;
	private ActivityController<Podcast12977> controller;
	private Podcast12977 list;

	@Before
	public void setUp() throws Exception {
		harness = new AppHarness();
		// Only the first episode's audio is served, so a download of the second gets the 404 that
		// the HTTP error test expects.
		server = new PodcastServer().feed("One", "Two").serve("/episode1.mp3", "audio/mpeg", AUDIO);
		// what an older version kept in the list screen's own cache file
		AudioCacheMap older = new AudioCacheMap(10, null);
		// The second episode's position of 4000 is written only to the older file, so finding it
		// again later proves that the file was read.
		older.setProgress(PodcastServer.BASE + "/episode2.mp3", 4000);
		older.save(harness.app.getFileStreamPath("Podcast12977_cache.dat"));
		controller = Robolectric.buildActivity(Podcast12977.class).setup();
		list = controller.get();
		// Lets the screen bind its services and load the feed before any test acts.
		harness.settle();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private AudioCacheService cache() {
		return harness.service(AudioCacheService.class);
	}

	/** Long-presses the list row and picks the item with that title. */
	private void pick(int row, String title) {
		harness.pick(list, AppHarness.row(list, row), title);
	}

	private String rowStatus(int row) {
		return ((TextView) AppHarness.row(list, row).findViewById(android.R.id.text2)).getText().toString();
	}

	@Test
	public void downloadStoresTheEpisodeAndTheRowSaysSo() {
		pick(0, "Download");

		assertTrue(cache().isDownloaded(EPISODE));
		assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(EPISODE));
		assertEquals(AUDIO.length, new File(cache().getFilePath(EPISODE)).length());
		assertEquals("Downloaded", rowStatus(0));
	}

	@Test
	public void downloadAndPlayStartsPlaybackFromTheCachedFile() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		pick(0, "Download and play");

		AudioService player = harness.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertTrue(player.isPlayingCached());
		assertEquals(EPISODE, player.getCurrentItem().uri);
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		server.answer("/episode1.mp3", 200, "audio/mpeg", new byte[1500000], 100);
		cache().download(EPISODE, false);
		// download queues a started-service intent. Dispatching it by hand, rather than calling
		// settle, starts the download without waiting for it to end.
		Intent download = shadowOf(harness.app).getNextStartedService();
		harness.dispatch(download);
		// Polls for at most about 2 seconds (100 rounds of 20 ms), running the main looper so that
		// status updates posted to it arrive.
		for (int i = 0; i < 100 && cache().getStatus(EPISODE) != CacheItem.Status.DOWNLOADING; ++i) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		pick(0, "Cancel download");

		assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(EPISODE));
		assertFalse(cache().isDownloaded(EPISODE));
		assertFalse(new File(cache().getFilePath(EPISODE)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTellsTheUser() {
		pick(0, "Download");
		// The path is taken before the delete so that the file can be checked afterwards.
		String path = cache().getFilePath(EPISODE);

		pick(0, "Delete download");

		assertFalse(new File(path).exists());
		assertFalse(cache().isDownloaded(EPISODE));
		assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheIsSavedAndLoadedAgainAndAnOlderScreenFileIsFoldedIn() throws Exception {
		pick(0, "Download");
		// After a download the older screen file is gone, since its entries now live in the shared
		// cache file.
		assertFalse(harness.app.getFileStreamPath("Podcast12977_cache.dat").exists());
		// Destroying the screen and settling lets the cache write audio_cache.dat before the
		// restart.
		controller.pause().stop().destroy();
		harness.settle();
		assertTrue(harness.app.getFileStreamPath("audio_cache.dat").isFile());

		// Drops the in-memory cache so that the restarted services have to load it from the saved
		// file.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// A second harness stands for a new process, with new service instances.
		AppHarness restarted = new AppHarness();
		Robolectric.buildActivity(Podcast12977.class).setup();
		restarted.settle();

		AudioCacheService cache = restarted.service(AudioCacheService.class);
		assertTrue(cache.isDownloaded(EPISODE));
		assertEquals(4000, cache.getProgress(PodcastServer.BASE + "/episode2.mp3"));
	}

	@Test
	public void aDownloadAskedForBeforeTheCacheIsBoundIsRecorded() {
		controller.pause().stop().destroy();
		harness.settle();
		AudioCacheService.registerCache("audio_cache.dat", null);
		AppHarness restarted = new AppHarness();
		// The download intent reaches the service before any screen has bound to it. The test then
		// checks that the download still happens once the list screen binds.
		restarted.dispatch(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, restarted.app, AudioCacheService.class)
				.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", EPISODE));
		Robolectric.buildActivity(Podcast12977.class).setup();
		restarted.settle();

		assertTrue(restarted.service(AudioCacheService.class).isDownloaded(EPISODE));
	}

	@Test
	public void anHtmlAnswerOrAnHttpErrorEndsInAnErrorThatTheScreenShows() {
		// An HTML answer at the audio address must be rejected by its content type, not stored.
		server.serve("/episode1.mp3", "text/html; charset=utf-8", "<html>Sign in</html>".getBytes());
		pick(0, "Download");
		assertEquals(CacheItem.Status.ERROR, cache().getStatus(EPISODE));
		assertEquals("Unacceptable content-type.", ShadowToast.getTextOfLatestToast());
		assertFalse(cache().isDownloaded(EPISODE));

		pick(1, "Download");
		assertEquals(CacheItem.Status.ERROR, cache().getStatus(PodcastServer.BASE + "/episode2.mp3"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP error 404"));
	}

	@Test
	public void withoutANetworkNoDownloadStarts() {
		ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The request count is noted so the test can show that no HTTP request was made.
		int requests = server.requests.get();

		assertFalse(cache().download(EPISODE, false));
		harness.settle();

		assertEquals(CacheItem.Status.NONE, cache().getStatus(EPISODE));
		assertEquals(requests, server.requests.get());
		// No foreground notification means the service never went to the foreground for a
		// download.
		assertNull(shadowOf(cache()).getLastForegroundNotification());
	}

	@Test
	public void theEpisodeScreenShowsDownloadProgressThenTheDownloadedStatus() {
		// another episode plays meanwhile; its position is not this episode's
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		pick(1, "Stream");
		// Advances the main looper 3 seconds so that the other episode's playback reaches the
		// position checked below.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
		list.onItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		Podcast12977_Episode screen = Robolectric.buildActivity(Podcast12977_Episode.class, open).setup().get();
		harness.settle();
		final TextView status = (TextView) screen.findViewById(R.id.status_text);
		final List<String> seen = new ArrayList<String>();
		// An intent that carries a category matches only a filter listing it, so the default
		// category is added here.
		IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478960.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the status text at each progress broadcast, catching the passing
				// "Downloading" text before it turns into the final status.
				seen.add(status.getText().toString());
			}
		}, filter);

		MenuItem download = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.download);
		assertTrue(download.isVisible());
		screen.onOptionsItemSelected(download);
		harness.settle();

		assertTrue(seen.get(0).startsWith("Downloading "));
		assertTrue(seen.get(0).contains(" of "));
		assertEquals("Downloaded", status.getText().toString());
		assertFalse(download.isVisible());
		// The download did not disturb the other episode's playback.
		assertTrue(harness.service(AudioService.class).getPosition() >= 3000);
		// The playing episode's position was not stored as progress for the downloaded one.
		assertEquals(0, cache().getProgress(EPISODE));
	}

	/**
	 * Opens the episode screen the way a tap on the list row does.
	 */
	private Podcast12977_Episode episode(int row) {
		list.onItemClick(row);
		Podcast12977_Episode screen = Robolectric.buildActivity(Podcast12977_Episode.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		harness.settle();
		return screen;
	}

	@Test
	public void theEpisodeScreenDeletesADownloadedEpisode() {
		pick(0, "Download");
		String path = cache().getFilePath(EPISODE);
		Podcast12977_Episode screen = episode(0);

		MenuItem delete = AppHarness.menu(screen).findItem(R.id.delete);
		assertTrue(delete.isVisible());
		screen.onOptionsItemSelected(delete);
		harness.settle();

		assertFalse(new File(path).exists());
		assertTrue(AppHarness.menu(screen).findItem(R.id.download).isVisible());
	}

	@Test
	public void anEpisodeScreenOpenedWhileTheCacheLoadsUpdatesItsMenuOnceLoaded() {
		pick(0, "Download");
		Playlist playlist = Podcast12977_PlaylistManager.getCurrentPlaylist();
		controller.pause().stop().destroy();
		harness.settle();

		AudioCacheService.registerCache("audio_cache.dat", null);
		AppHarness restarted = new AppHarness();
		// The playlist is restored and the episode screen opened directly at index 0 before the
		// cache has loaded. The screen's menu must then catch up once loading ends.
		Podcast12977_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast12977_Episode screen = Robolectric.buildActivity(Podcast12977_Episode.class,
				new Intent(restarted.app, Podcast12977_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
		restarted.settle();

		assertTrue(restarted.service(AudioCacheService.class).isDownloaded(EPISODE));
		assertFalse(AppHarness.menu(screen).findItem(R.id.download).isVisible());
	}

	@Test
	public void aDeleteThatFailsIsShownOnTheEpisodeScreen() {
		pick(0, "Download");
		File file = new File(cache().getFilePath(EPISODE));
		// a folder that holds a file cannot be deleted
		assertTrue(file.delete() && file.mkdir() && new File(file, "kept").mkdir());
		Podcast12977_Episode screen = episode(0);

		// The delete is offered in the context menu of the screen's buttons view.
		harness.pick(screen, screen.findViewById(R.id.buttons), "Delete download");

		assertEquals("Error: Unable to delete " + file.getPath(),
				((TextView) screen.findViewById(R.id.status_text)).getText().toString());
	}
}
