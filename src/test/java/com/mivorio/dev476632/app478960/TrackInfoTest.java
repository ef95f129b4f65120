/*
 * Tests the track info dialog for a live-stream row and the ringtone service, using a
 * PodcastServer on loopback. listWithStream saves a one-item live-stream playlist through the
 * playlist manager service and opens the list screen on it. trackInfo then triggers the info
 * action and polls until an AlertDialog appears. The first two tests differ only in whether the
 * server answers the statistics page at /7.html. The ringtone test records the service's result
 * broadcasts and reads the stored alarm sound back through the content resolver.
 */
package com.mivorio.dev476632.app478960;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The live-stream URL, with its path kept exactly as written.
	 */
	private static final String STREAM = PodcastServer.BASE + "/;stream.mp3";
	private final AppHarness harness = new AppHarness();

	/** The list screen showing one live stream, loaded from a saved playlist. */
	private Podcast12977 listWithStream() {
		// The current playlist must be set before the SAVE dispatch, because that dispatch writes
		// it to the file the list screen loads.
		Podcast12977_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast12977/podcast_playlist_0", 0)
				.expand(new String[] { STREAM }, new String[] { "Radio" }, new String[] { "Live" },
						new String[] { "live_stream" }).build());
		harness.dispatch(new Intent("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.SAVE", null,
				harness.app, Podcast12977_PlaylistManager.class)
				.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.FILENAME", "Podcast12977_playlist.json"));
		harness.settle();
		Podcast12977 list = Robolectric.buildActivity(Podcast12977.class).setup().get();
		harness.settle();
		return list;
	}

	/** Asks for the track info of row 0 as a "know more" menu item would, and waits for the lookup. */
	private View trackInfo(Podcast12977 list) throws InterruptedException {
		// The lookup needs real time as well as settling, so the loop settles and sleeps 20 ms up
		// to 100 times (about two seconds), stopping once an appcompat AlertDialog is the latest
		// dialog.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 0, 0, "Track info"));
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); ++i) {
			harness.settle();
			Thread.sleep(20);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.findViewById(R.id.scrollview);
	}

	@Test
	public void aLiveStreamsStatisticsPageFillsTheTrackInfoDialog() throws Exception {
		try (PodcastServer server = new PodcastServer()) {
			// The expected results show how this stats line is read: listeners 5, peak 10, maximum
			// 100, unique 4 and bitrate 128. The song title "Artist - Song, Live" keeps its own
			// comma.
			server.serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Artist - Song, Live</body></html>".getBytes());
			View info = trackInfo(listWithStream());

			assertEquals("Radio\n\nArtist - Song, Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
			// Only the start and end are checked, leaving the lines between them free.
			assertTrue(stats, stats.startsWith("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 10\n"));
			assertTrue(stats, stats.endsWith("Maximum listeners: 100\nBitrate: 128 kbit/s"));
		}
	}

	@Test
	public void aFailedLookupShowsTheTitleAlone() throws Exception {
		try (PodcastServer server = new PodcastServer()) {
			// With no /7.html answer the server returns 404, so the dialog shows the title alone,
			// hides the stats view and shows the description "Live".
			View info = trackInfo(listWithStream());

			assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("Live", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		}
	}

	@Test
	public void theRingtoneServiceSetsTheEpisodeAsTheChosenSound() throws Exception {
		// Collects both success and error broadcasts in order; the first entry answers the first
		// dispatch and the second entry answers the second.
		final List<Intent> results = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478960.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev476632.app478960.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		try (PodcastServer server = new PodcastServer()) {
			// After the service runs, the default alarm sound must point at a copy holding these 4
			// bytes.
			server.serve("/tone.mp3", "audio/mpeg", new byte[] { 1, 2, 3, 4 });
			AudioItem tone = new AudioItem(PodcastServer.BASE + "/tone.mp3", "Tone", AudioItem.Type.REMOTE_FILE);
			// AUDIO_ITEM is the item to fetch and RINGTONE_TYPE selects which default sound to
			// set, here the alarm.
			harness.dispatch(new Intent(harness.app, SetRingtoneService.class)
					.putExtra("com.mivorio.dev476632.app478960.SetRingtoneService.AUDIO_ITEM", tone)
					.putExtra("com.mivorio.dev476632.app478960.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
			// The server closes after settle returns, so the download must finish inside that
			// call.
			harness.settle();
		}

		// If the first result is ERROR instead of RINGTONE_SET, its message becomes the failure
		// text.
		assertTrue(results.get(0).getStringExtra("com.mivorio.dev476632.app478960.SetRingtoneService.ERROR_MESSAGE"), results.get(0).getAction().endsWith("RINGTONE_SET"));
		android.net.Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_ALARM);
		assertTrue(String.valueOf(alarm), alarm != null);
		java.io.InputStream copy = harness.app.getContentResolver().openInputStream(alarm);
		// Reads up to 16 bytes and expects exactly 4; when nothing is available, -1 makes the
		// assertion fail.
		assertEquals(4, copy.available() > 0 ? copy.read(new byte[16]) : -1);
		copy.close();

		// An intent with no extras must produce an ERROR broadcast as the second result.
		harness.dispatch(new Intent(harness.app, SetRingtoneService.class));
		harness.settle();
		assertTrue(results.get(1).getAction().endsWith("ERROR"));
	}
}
