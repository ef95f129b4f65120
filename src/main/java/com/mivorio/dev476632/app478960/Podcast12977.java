/*
 * Lists the episodes of a podcast playlist in a RecyclerView and drives playback, downloads and
 * playlist persistence through three services. Playback goes through a bound AudioService and
 * download state through a bound AudioCacheService. Playlist loading, expansion and saving go
 * through Podcast12977_PlaylistManager, which is started with intents and answers with local
 * broadcasts. onStart binds both services and registers four broadcast receivers, and onStop
 * undoes all of it and cancels the cache sync task, so every service, receiver and view reference
 * may be null outside that window. Context-menu rows carry their playlist position as the item id
 * and the action as the group id, and onContextItemSelected decodes both.
 */
package com.mivorio.dev476632.app478960;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Screen activity that also acts as the click listener for the player buttons and as the
 * item-click and context-menu listener for PodcastAdapter rows.
 */
@SuppressWarnings("deprecation")
public class Podcast12977 extends MivorioActivity
	implements View.OnClickListener, PodcastAdapter.OnItemClickListener, PodcastAdapter.OnItemContextMenuListener {

	/**
	 * Fixed switches for this screen: each of these helpers returns a constant, so callers get the
	 * same answer on every call.
	 */
	private static boolean canSavePosition() {
		return true;
	}

	private static boolean isPlayerVisible() {
		return false;
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	/**
	 * Yields OFF, so PlaylistManagerReceiver sets every loaded or expanded playlist to OFF and the
	 * repeat indicator in onClick always starts its cycle from OFF.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent. Android matches PendingIntents by request
	 * code and intent, ignoring extras, and flags 0 returns an existing match with its old extras,
	 * so callers must pass a request code not already in use; the download-and-play path takes one
	 * from RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist inPlaylist, int inPosition,
			String inBackupTitle, int requestCode) {
		Intent intent = createPlayIntent(context, inPlaylist, inPosition, inBackupTitle);

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService holding the track index, player type 2 and the
	 * manager's action prefix. The playlist id is added only for a non-null playlist and the title
	 * only when it is non-empty, so the receiving side must accept both extras being absent.
	 */
	private static Intent createPlayIntent(Context context, Playlist inPlaylist,
			int inPosition, String inBackupTitle) {
		//	Create an intent to start the audio service
		Intent intent = new Intent("com.mivorio.dev476632.app478960.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX", inPosition);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
		if (inPlaylist != null)
			intent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYLIST_ID", inPlaylist.id);

		intent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast12977_PlaylistManager.getActionPrefix());
		if (inBackupTitle != null && !inBackupTitle.isEmpty())
			intent.putExtra("com.mivorio.dev476632.app478960.extra.TITLE", inBackupTitle);

		//	Include an intent that can load a copy of the active playlist
		Intent loadIntent = Podcast12977_PlaylistManager.createLoadIntent(context, "Podcast12977_playlist.json");
		// The nested load request gets its own request code, so it is kept apart from the play
		// PendingIntent that wraps this intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	/**
	 * Builds the share text for one item as the title, an optional parenthesised album, artist and
	 * year, and the URI, all placed into the listening_to string. Example: title "Ep 1", album
	 * "A", artist "B", no year gives "Ep 1 (A, B) " followed by the URI. An item with no title
	 * contributes only its non-empty URI, and a null item contributes an empty track title.
	 */
	private String buildListeningToText(AudioItem inAudioItem) {
		String trackTitle = "";
		if (inAudioItem != null) {
			String title = inAudioItem.title;
			if (title != null && title.length() > 0) {
				String album = inAudioItem.album;
				String artist = inAudioItem.artist;
				String year = inAudioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of album, artist or year is
				// present, and ", " is written only between parts that exist; with only an artist
				// "B" the title becomes "Ep 1 (B)".
				if (haveAlbum || haveArtist || haveYear) {
					String infoText = title + " (";
					if (haveAlbum) {
						infoText = infoText + album;
						if (haveArtist) {
							infoText = infoText + ", " + artist;
						}
						if (haveYear) {
							// The year string is parsed by DateParser and rendered as a localised
							// abbreviated date, so the text shows a formatted date rather than the
							// raw year string.
							Date yearDate = DateParser.parse(year);
							infoText = infoText + ", " +
									DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						infoText = infoText + artist;
						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							infoText = infoText + ", " +
									DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date yearDate = DateParser.parse(year);
						infoText = infoText +
								DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					infoText = infoText + ")";
					title = infoText;
				}
				// The title is non-empty at this point because of the check above, so a single
				// space always separates it from the URI.
				if (title.length() > 0) {
					title = title + " ";
				}
				trackTitle = title + inAudioItem.uri;
			} else {
				String url = inAudioItem.uri;
				if (url != null && url.length() > 0) {
					trackTitle = inAudioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Sets the chosen item as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * held. requestCode selects the type (REQUEST_PERMISSION_*) and itemIndex the playlist
	 * position. Both are kept in pendingRequestCode and pendingItemIndex while a dialog or the
	 * system prompt is open, and -1 in both means nothing is pending. Every finished or cancelled
	 * path resets them to -1.
	 */
	private void setRingtoneWithPermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale check is true after the user has denied the permission once without
			// choosing not to be asked again, so the explanation dialog is shown first and only
			// its OK button raises the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is reused as the system request code, so
								// onRequestPermissionsResult can tell which sound type to set from
								// the code alone.
								ActivityCompat.requestPermissions(Podcast12977.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//	Cancel the request
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								//	Cancel the request
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						//	Cancel the request
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
			} else {
				// First request, or the user chose not to be asked again; in the latter case the
				// system answers at once with a denial through onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already held, so the sound is set immediately; an unknown request code
			// falls through the switch and only clears the pending state.
			switch (requestCode)
			{
			case REQUEST_PERMISSION_RINGTONE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the user to allow modifying system settings, which Android 6.0 and later grant only
	 * from a settings screen. The request is parked in the pending fields; OK opens the screen for
	 * this package and onActivityResult resumes with setRingtoneWithPermission, while Cancel, Back
	 * or touching outside clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this package, so the settings screen opens directly
						// on this app's toggle instead of the full app list.
						intent.setData(Uri.parse("package:com.mivorio.dev476632.app478960"));
						// The result comes back to onActivityResult under
						// REQUEST_PERMISSION_WRITE_SETTINGS, which rechecks canWriteSettings
						// rather than trusting the result code.
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						//	Cancel the request
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					default:
						//	Cancel the request
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//	Cancel the request
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
	}

	/**
	 * Checks run in a fixed order, each ending with a toast: storage mounted, playlist present,
	 * index valid with a non-null item, not a live stream, and telephony present when the type is
	 * a ringtone. When all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver is
	 * registered for.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs a phone radio; notification and alarm sounds are still
		// allowed on devices without telephony.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev476632.app478960.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev476632.app478960.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev476632.app478960.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, so setRingtone must only be given TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the maximum accepted age
	 * through unchanged. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter starts expandPlaylist. onCreate passes one day or 0,
	 * and onRestart passes one day.
	 */
	private void loadPlaylist(long maxPlayLastSavedAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.LOAD", null, this,
				Podcast12977_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.FILENAME", "Podcast12977_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlayLastSavedAgeMillis);

		startService(intent);
	}

	/**
	 * Builds a fresh playlist from the asset path and asks the manager to fill it from the four
	 * track resource arrays and then save it. The spinner started at the end is stopped when
	 * PLAYLIST_EXPANDED arrives or an ERROR broadcast carries ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12977_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast12977/podcast_playlist_0";
		expander.mode = Playlist.Mode.MANUAL;
		expander.order = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailClassName = "com.mivorio.dev476632.app478960.Podcast12977_Episode";
		// The intent does not carry the playlist itself; the manager gets it through its static
		// current playlist, so this must be set before the service is started.
		Podcast12977_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast12977_track_files);
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast12977_track_titles);
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast12977_track_descriptions);
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast12977_track_types);
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.FILENAME", "Podcast12977_playlist.json");
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Saves by handing the current playlist to the manager's static slot and then sending SAVE;
	 * the PLAYLIST_SAVED answer is received but needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.action.SAVE", null,
				this, Podcast12977_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.FILENAME", "Podcast12977_playlist.json");
		Podcast12977_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist, keeping
	 * the old cache source when the cache service is not bound. It then restores the scroll
	 * position and applies autoplay, which needs both a playlist and a bound audio service; when
	 * either is missing the autoplay fields are left for audioConnection to act on.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService));
		} else {
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		//	Play the selected track according to autoplay settings
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. Example: the service is playing this
				// same list, so nothing starts, yet autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// autoPlayPending is already false on this path, so returning before the reset
					// below changes nothing.
					return;
				}
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Yields SEQUENTIAL. expandPlaylist, onCreate and PlaylistManagerReceiver copy this value into
	 * the playlist, so any order held by a loaded playlist is replaced with SEQUENTIAL.
	 */
	private Playlist.Order getPlaylistOrder() {
		Playlist.Order order = Playlist.Order.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.Order.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Reads the first visible row saved by saveScrollPosition from this activity's private
	 * preferences; the default 0 scrolls to the top on the first run.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current index in this
	 * activity's preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is
	 * fully visible, for example an empty list, and that is stored as 0. commit writes
	 * synchronously, so the value is on disk before onPause returns or before a refresh replaces
	 * the list.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while the audio service is bound and playing a playlist that isSame matches with
	 * this screen's; prev/next routing and every AudioServiceReceiver broadcast depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 the WRITE_SETTINGS permission is granted at install time, so older
	 * versions always count as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is refused a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Shows the refresh spinner by expanding the refresh action view. Before onCreateOptionsMenu
	 * has found the menu item, progressWhenReady records the request instead, and
	 * onCreateOptionsMenu calls this again once the item exists; the flag is saved in the instance
	 * state so it survives recreation.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			//	Start the progress once the refresh action is available
			pending = true;
		}
		progressWhenReady = pending;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred request, so a stale
	 * flag cannot restart it on the next menu creation.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Selects the position in the playlist, looks up the same position in the adapter, and does
	 * nothing further unless both the item and the audio service exist. It then gives the service
	 * this playlist and sends PLAY with the index, and binds with the same intent if no binding is
	 * in place.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				//	Resume from the saved position
				int progress = audioCacheService.getProgress(audioItem.uri);
				// A saved position of 0 or more is sent as SEEK_TO, so playback resumes where the
				// track was left; a negative value means none was stored and the track starts from
				// the beginning.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev476632.app478960.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Clearing the cached title view forces setStatusText to look it up again on its next
			// call.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Keeps the text in statusText, which onSaveInstanceState stores, even when the layout has no
	 * track_title view to show it in.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int position) {
		return FormatUtils.formatDuration(position);
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks the disk at the path the
	 * service gives; it does file I/O, which is why CacheSyncTask calls it off the main thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each call creates and starts a new task and keeps only the newest in cacheSyncTask, which
	 * onStop cancels; execute() queues it on AsyncTask's default serial executor.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Gives newPlaylist to the audio service while keeping the service's current track. When the
	 * service already holds a playlist that differs from this screen's field by field, it
	 * continues only if isSame says that playlist is the same list as newPlaylist, and otherwise
	 * leaves the service untouched. The current index is then carried over, and the service's
	 * playback state is copied into newPlaylist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.empty();
				Playlist currentPlaylist = playlist;
				boolean equal = true;
				if (currentPlaylist != audioServicePlaylist) {
					if (currentPlaylist instanceof Playlist) {
						Playlist other = currentPlaylist;
						// Field-by-field comparison between the service's playlist and this
						// screen's current one; CompareUtils.areEqual is applied to mode, id,
						// title, folder, order, sortKey, repeat mode, source, items and detail
						// class.
						equal = CompareUtils.areEqual(audioServicePlaylist.mode, other.mode) &&
								CompareUtils.areEqual(audioServicePlaylist.id, other.id) &&
								CompareUtils.areEqual(audioServicePlaylist.title, other.title) &&
								CompareUtils.areEqual(audioServicePlaylist.folder, other.folder) &&
								CompareUtils.areEqual(audioServicePlaylist.order, other.order) &&
								CompareUtils.areEqual(audioServicePlaylist.sortKey, other.sortKey) &&
								CompareUtils.areEqual(audioServicePlaylist.repeatMode, other.repeatMode) &&
								CompareUtils.areEqual(audioServicePlaylist.source, other.source) &&
								CompareUtils.areEqual(audioServicePlaylist.items, other.items) &&
								CompareUtils.areEqual(audioServicePlaylist.detailClassName, other.detailClassName);
					} else {
						equal = false;
					}
				}
				if (!equal) {
					if (!audioServicePlaylist.isSame(newPlaylist)) {
						return;
					}

					// The index is read from the service's playlist and applied to newPlaylist,
					// which isSame has just matched. Example: the service is on index 3 and its
					// item 3 is the playing item, so newPlaylist is also set to index 3.
					int newTrackIndex = audioServicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem playingAudioItem = audioService.getCurrentItem();
						newTrackIndex = -1;
						if (playingAudioItem != null) {
							//	Firstly, try to find the playing track by comparing the AudioItem
							//	object to the tracks in the new playlist
							if (newPlaylist.items != null && playingAudioItem != null) {
								int itemCount = newPlaylist.items.size();
								for (int i = 0; i < itemCount; ++i) {
									// First match by AudioItem equality; if none is found, fall
									// back to comparing the playing item's URI, and if that also
									// fails the index stays -1 and isValidIndex below leaves the
									// current index as it was.
									if (playingAudioItem.equals(newPlaylist.items.get(i))) {
										newTrackIndex = i;
										break;
									}
								}
							}
							if (newTrackIndex == -1) {
								//	Try to find the playing track by comparing the URIs of the track
								//	objects in the new playlist with the URI of the playing track
								newTrackIndex = newPlaylist.indexOf(playingAudioItem.uri);
							}
						}
					}
					//	Update the index of the current track in the new playlist
					if (newPlaylist.isValidIndex(newTrackIndex)) newPlaylist.setCurrentIndex(newTrackIndex);
				}
				// onCreateItemContextMenu decides Play, Pause and Stop from playlist.state, so the
				// service's live state is copied in here.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Clears the fetch bookkeeping so onSaveInstanceState stops saving the pending item and a
	 * recreated activity does not fetch again. The dialog work is posted to the handler, which was
	 * created on the main thread, so it runs there whichever thread delivers the metadata.
	 */
	private void showTrackInfo(final AudioItem inAudioItem, final StreamInfo stats) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String statsText = "";
					// Both null and the StreamInfo.empty() object mean no stream statistics: only
					// the item title is shown and the shoutcast section stays hidden.
					if (stats != null && stats != StreamInfo.empty()) {
						String line_end = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							// When the stream reports a song title it goes under the item title
							// after a blank line, for example "Station", an empty line, then
							// "Song".
							trackTitle = inAudioItem.title + line_end + line_end + stats.getSongTitle();
						} else {
							trackTitle = inAudioItem.title;
						}
						statsText =
								getString(stats.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
								line_end +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
								line_end +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) +
								line_end +
								getString(R.string.metadata_max_listeners, stats.maxListeners) +
								line_end +
								getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackTitle = inAudioItem.title;
					}
					trackShoutcast = statsText;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections; only the title, stream statistics and description can show.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = inAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(inAudioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores it as REPEAT_MODE in a named
	 * preferences file. One Toast object is reused, so rapid changes replace its text instead of
	 * queueing separate toasts; a null or empty message, as sent from the options menu, shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		//	Save the new repeat mode
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev476632.app478960.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		// Both buttons share one listener that tells them apart by the which argument; Back or an
		// outside touch goes to onCancel instead.
		builder.setMessage(prompt).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * True when the URI differs from lastBadHtml, the last stream whose metadata fetch failed.
	 * Example: after a failure for URI X, a second request for X returns false and onPrepareDialog
	 * shows the dialog without fetching again.
	 */
	private boolean isNewHtml(String filename) {
		boolean isNew = false;

		if (filename != null && !filename.equals(lastBadHtml)) {
			isNew = true;
		}

		return isNew;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev476632.app478960.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev476632.app478960.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
	 * playlist, force the repeat mode and order onto it, sync it to the audio service and refresh
	 * the list; LOADED also saves it, and EXPANDED always stops the refresh spinner. NOT_LOADED
	 * starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//	Check if the playlist was playing
				boolean needToPlay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// needToPlay was taken before the playlist field is replaced, so it compares the
				// service's playlist with the old list; a service with no playlist also counts.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Order shuffleMode = getPlaylistOrder();
				//	Load the loaded playlist
				Playlist loadedPlaylist = Podcast12977_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					//	Update the audio service with the new playlist
					updateServicePlaylist(playlist);

					refreshAdapter();

					//	Save the list of tracks
					savePlaylist();

					// This only hands the playlist to the service; it does not start playback.
					if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isAutoPlayOnLoad();
					isPlayerVisible();
					canSavePosition();

					//	Playlist changed, so recreate menu to update the check marks
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//	Try to create a new playlist
				expandPlaylist();
			} else if ("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//	Check if the playlist was playing
				boolean needToPlay = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Order shuffleMode = getPlaylistOrder();
				//	Load the expanded playlist
				Playlist loadedPlaylist = Podcast12977_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					//	Update the audio service with the new playlist
					updateServicePlaylist(playlist);

					refreshAdapter();

					if (needToPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					canSavePosition();

					//	Playlist changed, so recreate menu to update the check marks
					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.dev476632.app478960.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException if the extra is not the exact name
					// of a LoadStatus constant.
					LoadStatus status = LoadStatus.valueOf(statusCode);

					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
	 * redraws all rows and rebuilds the options menu, so the current-track item's visibility
	 * follows playback. POSITION_CHANGED moves the seek bar and the time text when a seek bar
	 * exists, and ERROR puts the message into the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.mivorio.dev476632.app478960.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev476632.app478960.extra.STATE");
				intent.getIntExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 0);
				//	Refresh all visible rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				supportInvalidateOptionsMenu();
			} else if ("com.mivorio.dev476632.app478960.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev476632.app478960.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					isPlayerVisible();
				}
			} else if ("com.mivorio.dev476632.app478960.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
			} else if ("com.mivorio.dev476632.app478960.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev476632.app478960.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Keeps the list in step with the download cache. STATUS_CHANGE redraws all rows. DELETED
	 * shows a toast only when the URI belongs to this playlist. LOADED reacts only to the shared
	 * "audio_cache.dat" file or this screen's own cache file by running a cache sync and
	 * redrawing. ERROR shows any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			canSavePosition();
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev476632.app478960.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null)
						playlist.indexOf(fromUri);
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.DELETED".equals(action)) {
				//	If the deleted file matches a track in the current playlist,
				//	tell the user that the downloaded file has been deleted.
				String fromUri = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOf(fromUri) != -1) {
						Toast.makeText(Podcast12977.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast12977_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev476632.app478960.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev476632.app478960.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast12977.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on storage
	 * and with what the audio service is playing. doInBackground returns whether any record
	 * changed, and onPostExecute redraws the list only for a pass that was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object... inParams) {
			boolean updateRecyclerView = false;
			// onStop and onDestroy null the fields on the main thread while this pass runs.
			final AudioCacheService audioCacheService = Podcast12977.this.audioCacheService;
			final AudioService audioService = Podcast12977.this.audioService;

			// The playlist is read straight from the field on each use, while the two services
			// were copied into locals above.
			if (playlist != null && audioCacheService != null) {
				//	Is external memory mounted?
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since the pass only checks whether cached files
				// exist.
				boolean externalMemoryAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean cacheEnabled = NetworkUtils.canDownload();
				if (audioService != null) {
					boolean matchPlayingUri = playlist.isSame(audioService.getPlaylist());
					// When the service is on another list, matchPlayingUri is false and
					// AudioItem.empty() is used for comparison, so no row is marked as playing.
					AudioItem playingAudioItem = matchPlayingUri ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						if (isCancelled()) break;

						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean match = AudioItem.areSame(audioItem, playingAudioItem);
							if (audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// A record flagged downloaded whose file is gone, or whose storage
								// is unmounted, is marked incomplete. A record with DOWNLOADED
								// status but no flag is completed if its file exists and reset to
								// NONE if not. Example: a file deleted outside the app turns its
								// row back into a downloadable one.
								if (cacheItem.downloaded) {
									boolean fileExists = externalMemoryAvailable && cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										audioCacheService.setCompleted(fromUri, false);
										updateRecyclerView = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = externalMemoryAvailable && cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										audioCacheService.setCompleted(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									updateRecyclerView = true;
								}
								CacheItem.Status status = cacheItem.status;
								// QUEUED items are started only when NetworkUtils.canDownload()
								// allows and the item is remote and not a live stream. A PLAYING
								// or STREAMING record that is no longer the service's current item
								// is set to STOPPED.
								if (cacheEnabled && status == CacheItem.Status.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
										audioCacheService.download(audioItem.uri, false);
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									if (!matchPlayingUri || !match) {
										audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										updateRecyclerView = true;
									}
								}
							}
							// The playing row takes its status from the service whether or not it
							// had a cache record: STREAMING or PLAYING while playing, PAUSED while
							// paused, and unchanged in any other state.
							if (matchPlayingUri && match) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									}
									updateRecyclerView = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									updateRecyclerView = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no downloads are
					// started and no playback status is changed.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex)
					{
						if (isCancelled()) break;

						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean fileExists = externalMemoryAvailable && cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										audioCacheService.setCompleted(fromUri, false);
										updateRecyclerView = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = externalMemoryAvailable && cachedFileExists(cacheItem.fileName);
									if (fileExists) {
										audioCacheService.setCompleted(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									updateRecyclerView = true;
								}
							}
						}
					}
				}
			}

			return updateRecyclerView;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object inResult) {
			// doInBackground returns a boxed boolean on every path, and this cast unboxes it.
			boolean refresh = (Boolean) inResult;
			if (!isCancelled() && refresh) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int inPosition) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (inPosition < 0) return;
		Intent intent = new Intent(this, Podcast12977_Episode.class);
		// CLEAR_TOP brings an existing episode screen in this task to the front instead of
		// stacking another one, and the playlist reaches it through the manager's static slot
		// rather than the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", inPosition);
		Podcast12977_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityTracker.launch(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu inContextMenu, int inPosition) {
		// Every menu item is added with the row position as its id and the action as its group,
		// which onContextItemSelected decodes. Remote tracks not yet downloaded get the
		// download-related items; local or downloaded tracks get Play, Pause, Stop, Rewind and
		// Delete driven by playlist.state.
		if (playlist == null || !playlist.isValidIndex(inPosition)) return;
		AudioItem trackInfo = playlist.getItem(inPosition);
		if (trackInfo != null) {
			inContextMenu.setHeaderTitle(trackInfo.title);
		} else {
			inContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null) {
			boolean playing;
			if (trackInfo != null && trackInfo.isRemote() && !trackInfo.isLocal() &&
					!audioCacheService.isDownloaded(trackInfo.uri)) {
				//	Add download menu items
				if (downloadEnabled) {
					//	Disable the Download menu item if the track has been added to the download queue,
					//	is being downloaded, has been downloaded or is playing.
					boolean showDownloadMenuItem = false;
					String fromUri = trackInfo.uri;
					if (audioCacheService != null) {
						CacheItem.Status status = audioCacheService.getStatus(fromUri);
						// Download is offered only when the track is not queued, downloading,
						// downloaded or playing; Download and Play is further withheld while the
						// track is streaming.
						showDownloadMenuItem = status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
								&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
					}
					if (showDownloadMenuItem) {
						if (audioCacheService.getStatus(trackInfo.uri) != CacheItem.Status.STREAMING) {
							inContextMenu.add(GROUP_IDS_DOWNLOAD_AND_PLAY, inPosition, Menu.NONE,
									R.string.audio_context_menu_download_and_play);
						}
						inContextMenu.add(GROUP_IDS_DOWNLOAD, inPosition, Menu.NONE,
								R.string.audio_context_menu_download);
					}
				}

				//	Enable the Cancel Download menu item only while the track is being downloaded.
				boolean enableCancelDownload = false;
				String fromUri = trackInfo.uri;
				if (audioCacheService != null) {
					if (audioCacheService.getStatus(fromUri) == CacheItem.Status.DOWNLOADING)
						enableCancelDownload = true;
				}

				if (enableCancelDownload) {
					inContextMenu.add(GROUP_IDS_CANCEL_DOWNLOAD, inPosition, Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				}

				//	Enable the Stream menu item if the track is not being streamed, downloaded or played.
				boolean enableStream = false;
				fromUri = trackInfo.uri;
				if (audioCacheService != null) {
					CacheItem.Status status = audioCacheService.getStatus(fromUri);
					// Example: a track whose status is DOWNLOADING gets Cancel Download but
					// neither Stream nor any Download item.
					enableStream = status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
				}
				if (enableStream) {
					inContextMenu.add(GROUP_IDS_STREAM, inPosition, Menu.NONE,
							R.string.audio_context_menu_stream);
				}

				// A row counts as playing only when the service holds this same playlist and the
				// row is its current track.
				playing = audioService != null && playlist.isSame(audioService.getPlaylist()) &&
						playlist.isCurrent(inPosition);

				//	Add pause menu item
				if (playing && audioService.isPlaying()) {
					inContextMenu.add(GROUP_IDS_PAUSE, inPosition, Menu.NONE,
							R.string.audio_context_menu_pause);
				}
				if (playing && (audioService.isPlaying() || audioService.isPaused())) {
					//	Add stop menu item
					inContextMenu.add(GROUP_IDS_STOP, inPosition, Menu.NONE,
							R.string.audio_context_menu_stop);
					//	Add rewind menu item
					if (audioService != null && audioService.getPosition() > 0) {
						inContextMenu.add(GROUP_IDS_REWIND, inPosition, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(trackInfo.uri) > 0) {
					inContextMenu.add(GROUP_IDS_REWIND, inPosition, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}
			} else {
				playing = audioService != null && playlist.isSame(audioService.getPlaylist()) &&
						playlist.isCurrent(inPosition);
				AudioService.PlaybackState currentState = playlist.state;

				// Play is offered unless this row is the current one and the state is Playing, so
				// a paused current row offers both Play and Stop.
				if (!playing || currentState != AudioService.PlaybackState.Playing) {
					inContextMenu.add(GROUP_IDS_PLAY, inPosition, Menu.NONE,
							R.string.audio_context_menu_play);
				}

				if (playing) {
					//	Add pause menu item
					if (currentState == AudioService.PlaybackState.Playing ||
							currentState == AudioService.PlaybackState.Preparing) {
						inContextMenu.add(GROUP_IDS_PAUSE, inPosition, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					//	Add stop menu item
					if (currentState != AudioService.PlaybackState.Stopped) {
						inContextMenu.add(GROUP_IDS_STOP, inPosition, Menu.NONE,
								R.string.audio_context_menu_stop);
					}
					//	Add rewind menu item
					if (audioService != null && audioService.getPosition() > 0) {
						inContextMenu.add(GROUP_IDS_REWIND, inPosition, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(trackInfo.uri) > 0) {
					inContextMenu.add(GROUP_IDS_REWIND, inPosition, Menu.NONE,
							R.string.audio_context_menu_rewind);
				}

				if (trackInfo != null && audioCacheService.isDownloaded(trackInfo.uri)) {
					inContextMenu.add(GROUP_IDS_DELETE, inPosition, Menu.NONE,
							R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			inContextMenu.add(GROUP_IDS_SHARE,
					inPosition, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12977_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		// The parent screen counts as reachable only when ThemeChecker.hasTheme reports the
		// "material" theme for this activity.
		return parentChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PERMISSION_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				//	Cancel the request
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play gives the playlist to the service and sends PLAY for the current index, or 0
			// without a playlist. Prev and Next go to the service while it plays this list,
			// otherwise they move the local selection and redraw the rows.
			if (id == R.id.play) {
				if (audioService != null) {
					//	Set the playlist that is used to play podcast episodes
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					//	Create an intent to start the audio service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev476632.app478960.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					//	Move the current position back by one, and make that the selected item
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					//	Move the current position forward by one, and make that the selected item
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				String shuffleToastMessage;
				Playlist.Order mode = getPlaylistOrder();
				//	Toggle the shuffle mode
				if (mode == Playlist.Order.SEQUENTIAL) {
					mode = Playlist.Order.SHUFFLE;
					shuffleToastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.Order.SEQUENTIAL;
					shuffleToastMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// getRepeatMode() yields OFF, so the switch takes its OFF case and the mode set is
				// ONE_TRACK with its message.
				Playlist.RepeatMode mode = getRepeatMode();

				String modeMessage = "";
				//	Toggle the repeat mode
				switch (mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					modeMessage = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					modeMessage = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					modeMessage = getString(R.string.repeat_is_off);
					break;
				}

				//	Set and save the new repeat mode
				setRepeatMode(mode, modeMessage);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position that onCreateItemContextMenu stored. -1 and unknown
		// groups go to the superclass, while every handled group returns true even if nothing was
		// done.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Uses the bound cache service when it is available, otherwise sends a DOWNLOAD intent
			// to AudioCacheService with AUTOPLAY false. Live streams and non-remote items are
			// never downloaded.
			case GROUP_IDS_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(position);
					if (trackInfo != null && trackInfo.isRemote() && !trackInfo.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackInfo.uri, false);
						} else {
							//	Send the download request to the audio cache service
							Intent intent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", trackInfo.uri);
							intent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case GROUP_IDS_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(position);
					if (trackInfo != null && trackInfo.isRemote() && !trackInfo.type.isLiveStream()) {
						//	Try to start playing the new track when it completes downloading
						int requestId = RequestCodes.next();
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one for another track, so each download starts its own track when it is
						// finished.
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, trackInfo.title, requestId);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackInfo.uri, false, true, pendingIntent);
							} else {
								//	Send the download request to the audio cache service.
								Intent intent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", trackInfo.uri);
								intent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev476632.app478960.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							//	The pending intent was not created, so the user will have to wait until the download completes
							//	before playing the downloaded file
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case GROUP_IDS_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackInfo = playlist.getItem(position);
					if (trackInfo != null) {
						audioCacheService.cancelDownload(trackInfo.uri);
					}
				}
				break;

			case GROUP_IDS_STREAM:
				//	Fall through...
			case GROUP_IDS_PLAY:
				// Streaming and playing both go through playTrack; the audio service plays the
				// item from whatever source it has.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case GROUP_IDS_PAUSE:
				if (audioService != null) {
					// Pause and Stop act only when the chosen row is the current track in the
					// service's playlist, so a stale menu on another row does nothing.
					boolean playing = playlist != null &&
							playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (playing) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUP_IDS_STOP:
				if (audioService != null) {
					boolean playing = playlist != null &&
							playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (playing) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUP_IDS_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// A playing row is sought to 0 and its saved position cleared; any other row
					// only has its saved position cleared. Either way the rows are redrawn to show
					// the reset.
					boolean playing = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (playing) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case GROUP_IDS_DELETE:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(position);
					if (trackInfo != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(trackInfo.uri);
						} else {
							//	Send the delete request to the audio cache service
							Intent intent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev476632.app478960.extra.FROM_URI", trackInfo.uri);
							startService(intent);
						}
					}
				}
				break;

			case GROUP_IDS_SHARE:
				if (shareEnabled) {
					String shareMessage = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null) {
							String listeningToText = buildListeningToText(trackInfo);
							// Falls back to the activity's title from ActivityNames when the built
							// text is empty.
							if (listeningToText.length() == 0) {
								listeningToText = getString(R.string.listening_to,
										ActivityNames.getTitle(this, activityIndex));
							}
							shareMessage = listeningToText;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case GROUP_IDS_SET_RINGTONE:
				if (ringtoneEnabled) {
					//	Does this device have WRITE_SETTINGS permission?
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
					}
				}
				break;

			case GROUP_IDS_SET_NOTIFICATION:
				if (notificationEnabled) {
					//	Does this device have WRITE_SETTINGS permission?
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
					}
				}
				break;

			case GROUP_IDS_SET_ALARM:
				if (alarmEnabled) {
					//	Does this device have WRITE_SETTINGS permission?
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSION_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
					}
				}
				break;

			case GROUP_IDS_KNOW_MORE:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(position);
					if (trackInfo != null) {
						// The fetch itself starts in onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO, which reads pendingTrackItem.
						pendingTrackItem = trackInfo;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12977_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		//	Set a linear layout for the RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in the activity_000_classes array by comparing the package name plus
		// "." plus each entry with the class name. Example: entry "Podcast12977" matches
		// "com.mivorio.dev476632.app478960.Podcast12977"; with no match the index stays -1.
		if (activityIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String activityName = getClass().getName();
			String prefixName = getPackageName() + ".";
			int count = activityClassNames.length;
			for (int i = 0; i < count; ++i) {
				if (activityName.equals(prefixName + activityClassNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean needToLoadPlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A track-info dialog or fetch that was in progress before recreation makes the
			// playlist load regardless of its age.
			needToLoadPlaylist = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needToLoadPlaylist = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			//	Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack -1 means no autoplay; otherwise audioConnection or refreshAdapter
			// plays it, whichever first has both a playlist and the audio service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager has already expanded the playlist no load is started here; a fresh
		// start only restores the expandable and refresh flags, and a load still in progress
		// brings back the spinner.
		boolean playlistExpanded = Podcast12977_PlaylistManager.isExpanded(this);
		if (!playlistExpanded) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;
				//	Try to load the playlist saved by the PlaylistManager, then launch the PlaylistManager
				//	to expand the playlist if the load attempt failed.
				long ageInMillis = !(showingTrackInfo || needToLoadPlaylist) ? DateUtils.DAY_IN_MILLIS : 0;
				// The age is one day on a normal start and 0 when a track-info dialog or fetch is
				// being restored.
				loadPlaylist(ageInMillis);
			} else {
				//	Make a new playlist from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast12977/podcast_playlist_0";
				builder = builder.withContext(this);
				builder.mode = Playlist.Mode.MANUAL;
				builder.order = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailClassName = "com.mivorio.dev476632.app478960.Podcast12977_Episode";
				// A playlist that cannot be expanded is built in place from its asset path and
				// shown at once, without going through the manager.
				playlist = builder.build();

				//	Create a new adapter, attach it to the RecyclerView, and load the playlist
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			//	Check for the current state of the loading process
			if (Podcast12977_PlaylistManager.isLoading(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ActivityTracker.showBanner(this, contentLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
		// onPrepareDialog can fill it each time it is shown. The progress dialog's cancel aborts
		// the running metadata task and removes the dialog so it is rebuilt on its next use.
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			result = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing showingTrackInfo keeps onPrepareDialog and
							// onSaveInstanceState from treating a closed dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that can be refreshed; a spinner requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) startRefreshProgress();
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// The superclass variant receives the inflater and the populated menu for its own
		// additions.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ActivityTracker.showBanner(this, contentLayout);
	}

	@Override
	public void onDestroy() {
		// The metadata task is cancelled so it cannot call back into this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemID = item.getItemId();
		Intent intent = null;

		switch (itemID) {
		case R.id.goto_current_track:
			handled = true;

			boolean haveCurrentTrack = false;
			// The episode screen opens only when the service is playing this list and a current
			// index exists; otherwise a toast explains that there is no current track.
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSame(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (playing && currentTrackIndex != -1) {
					intent = new Intent(this, Podcast12977_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast12977_PlaylistManager.setCurrentPlaylist(playlist);
					haveCurrentTrack = true;
				}
			}

			if (haveCurrentTrack) {
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.preferences:
			handled = true;

			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.refresh:
			handled = true;

			// The scroll position is saved before expanding, because the expanded playlist
			// replaces the list and refreshAdapter restores the saved row.
			saveScrollPosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.share:
			handled = true;

			String message = "";
			// Example: now-playing text "Song" gives the listening_to text for "Song", a space and
			// the current URI; text equal to the no_track string is skipped and only the URI is
			// used.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (message.length() > 0)
						message = message + " ";
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildListeningToText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						ActivityNames.getTitle(this, activityIndex));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(intent);
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;

		case R.id.repeat_mode_off:
			// Repeat items are handled only with a playlist present; otherwise handled stays false
			// and the superclass gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			{
				Playlist.Order order = Playlist.Order.SEQUENTIAL;
			}
			break;

		case R.id.shuffle_mode_on:
			{
				Playlist.Order order = Playlist.Order.SHUFFLE;
			}
			break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		//	Save the current scroll position
		saveScrollPosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only while
		// a configuration change is tearing the activity down.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			//	Update the track information shown in the dialog
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackTitle != null && trackTitle.length() > 0) {
					titleText.setText(trackTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted because the dialog content has not been laid out
						// yet, and an immediate scrollTo would be clamped to 0.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Chooses the metadata source: live streams use StreamMetadataTask unless the last
				// fetch for the same URI failed, assets use AssetMetadataTask on a descriptor
				// opened from the playlist folder, and anything else uses UrlMetadataTask. Each
				// path ends in showTrackInfo, or in removing the progress dialog when nothing can
				// be fetched.
				final AudioItem inAudioItem = pendingTrackItem;
				if (inAudioItem != null) {
					if (inAudioItem.type.isLiveStream()) {
						if (isNewHtml(inAudioItem.uri)) {
							pendingTrackItem = inAudioItem;
							MetadataTask.Listener streamCallback = new MetadataTask.Listener() {
								@Override
								public void onMetadataLoaded(StreamInfo data) {
									// Success clears the failure mark so a later request fetches
									// again; failure records the URI so isNewHtml skips it next
									// time.
									lastBadHtml = null;
									showTrackInfo(inAudioItem, data);
								}
								@Override
								public void onMetadataFailed(StreamInfo data) {
									lastBadHtml = inAudioItem.uri;
									showTrackInfo(inAudioItem, data);
								}
							};
							StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {inAudioItem.uri});
							return;
						}
						showTrackInfo(inAudioItem, StreamInfo.empty());
						return;
					}

					pendingTrackItem = inAudioItem;
					MetadataTask.Listener callback = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(StreamInfo data) {
							showTrackInfo(inAudioItem, data);
						}
						@Override
						public void onMetadataFailed(StreamInfo data) {
							showTrackInfo(inAudioItem, data);
						}
					};

					if (inAudioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetName = inAudioItem.uri;
							String assetPath = playlist.folder;
							// Example: folder "podcast" and URI "ep1.mp3" open "podcast/ep1.mp3";
							// a null or empty folder opens the URI as given.
							String assetFile = assetPath != null && !"".equals(assetPath) ?
									assetPath + "/" + assetName : assetName;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFile)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// Removal is posted, so it runs after onPrepareDialog has returned and
							// the dialog is on screen.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
							return;
						}
					}

					UrlMetadataTask urlTask = new UrlMetadataTask(callback);
					trackInfoTask = urlTask;
					urlTask.execute(new String[] {inAudioItem.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Uses the same test as the goto_current_track handler, so the item is visible exactly
			// when pressing it would open a track.
			boolean isCurrentTrackValid = false;
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSame(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				isCurrentTrackValid = playing && currentTrackIndex != -1;
			}
			item.setVisible(isCurrentTrackValid);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage request from setRingtoneWithPermission. An empty grantResults means the
	 * request was interrupted and counts as denied. The item index comes from pendingItemIndex.
	 * The pending request is cleared on every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-synced: EXPANDED expands again and SAVED reloads with a
		// one-day limit, while any other status leaves the list as it is.
		if (playlistExpandable) {
			ActivityTracker.reset();
			LoadStatus statusCode = Podcast12977_PlaylistManager.readStatus(this);
			if (statusCode == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (statusCode == LoadStatus.SAVED) {
				//	Load saved playlist, but reject if older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		//	Save the state of the refresh action, if this is a playlist that may be refreshed
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerType is read from the preferences on every start, so a change made in
		// PodcastPreferences applies on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBindRequested blocks a second bind while a connection is still pending; both
		// flags are reset in onStop after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev476632.app478960.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev476632.app478960.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev476632.app478960.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Already bound: switch back to the shared cache file and merge this screen's cache
			// into it, as cacheConnection does on first connect.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast12977_cache.dat");
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so registrations stay paired one to one.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478960.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app478960.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app478960.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev476632.app478960.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev476632.app478960.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev476632.app478960.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev476632.app478960.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		//	Create the receiver that receives broadcasts from the SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev476632.app478960.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev476632.app478960.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev476632.app478960.Podcast12977.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12977.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist not yet saved by the manager is saved before the services are
		// released.
		if (playlistExpandable && !Podcast12977_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter loses its cache source before the service reference is dropped, so rows stop
		// querying an unbound service.
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		// The save request runs before unbinding and before the reference is nulled, since it is
		// given the current service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;

			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// -1 means no swatch colour was found, and the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request codes for the storage prompt, one per sound type, plus the code for returning from
	 * the write-settings screen.
	 */
	private final static int REQUEST_PERMISSION_RINGTONE = 1;
	private final static int REQUEST_PERMISSION_NOTIFICATION = 2;
	private final static int REQUEST_PERMISSION_ALARM = 3;
	private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids; the progress dialog's id is DIALOG_TRACK_INFO + 1, that is 3.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

	/**
	 * Context-menu group ids that onContextItemSelected switches on; each action needs a distinct
	 * value.
	 */
	private static final int GROUP_IDS_SHARE = 4;
	private static final int GROUP_IDS_SET_RINGTONE = 1;
	private static final int GROUP_IDS_SET_NOTIFICATION = 2;
	private static final int GROUP_IDS_SET_ALARM = 3;
	private static final int GROUP_IDS_DOWNLOAD = 12;
	private static final int GROUP_IDS_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_IDS_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_IDS_STREAM = 14;
	private static final int GROUP_IDS_PLAY = 15;
	private static final int GROUP_IDS_PAUSE = 16;
	private static final int GROUP_IDS_STOP = 17;
	private static final int GROUP_IDS_REWIND = 18;
	private static final int GROUP_IDS_DELETE = 19;
	private static final int GROUP_IDS_KNOW_MORE = 6;

	private static boolean downloadEnabled = true;
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Position of this class in activity_000_classes, found in onCreate; -1 until found.
	 */
	int activityIndex = -1;

	private View trackInfoView;

	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose information is being fetched; it is saved as GettingTrackInfo so a recreated
	 * activity can fetch again.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch failed, saved under LastBad7Html and compared by
	 * isNewHtml.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private int autoPlayTrack = -1;
	/**
	 * Set in onCreate to false; when true, track 0 plays as soon as a playlist and the audio
	 * service are both available.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * A spinner was requested before the refresh menu item existed; onCreateOptionsMenu starts it.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheStatusSource cacheSource;
	private PlayMode playerType = PlayMode.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Podcast12977.CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Request code and row kept while a permission dialog, the system prompt or the settings
	 * screen is open; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean retainingConfig;
	private int toolbarColor;
	private String statusText;

	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int lastSeekPosition = -536870913;
	private int savedSeekPosition = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//	Save a reference to the service.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			isPlayerVisible();

			if (playlist != null && audioService != null) {
				//	Update the service to use the same playlist
				Playlist serviceList = audioService.getPlaylist();
				// When the service already holds a non-empty playlist that isSame matches, this
				// screen adopts the service's object so both share one current index and state; a
				// service with no or an empty playlist is given this screen's list instead.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSame(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(canSavePosition());
						canSavePosition();
						PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					//	Add the local playlist to the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(canSavePosition());
				}
				canSavePosition();

				//	Scan the cache files and look for media files that have already been downloaded
				//	or are being downloaded.
				startCacheSync();

				//	Play the selected track according to autoplay settings
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the menu so goto_current_track reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//	Save a reference to the service.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and this screen's own file merged into it,
			// so records from both appear together.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast12977_cache.dat");
			canSavePosition();

			// A playlist the service already plays is marked active again now that cache data is
			// available.
			if (audioService != null && playlist != null
					&& playlist.isSame(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			//	Tell the adapter how to access download cache information
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			//	Scan the cache files and look for media files that have already been downloaded
			//	or are being downloaded.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// The adapter's cache source is cleared below, so rows stop querying the cache service
			// after it disconnects.
			cacheSource = null;
			canSavePosition();

			//	Tell the adapter not to access the cache service
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	//	Blinks the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time view and then flips the flag; starting from false,
			// the first tick hides it and the second shows it.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	//	Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself one second later only while the service is playing, so a pause or
			// stop ends the loop; a position of -1 is written to the seek bar as is and the time
			// text shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast12977.this.progressUpdater, 1000L);
					}
					return;
				}
				isPlayerVisible();
			}
		}
	};

}
