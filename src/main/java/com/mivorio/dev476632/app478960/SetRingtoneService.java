package com.mivorio.dev476632.app478960;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies a track's audio to the shared ringtone, notification or alarm folder, adds it to the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR
 * (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev476632.app478960.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			if (item == null) {
				throw new IOException(getString(R.string.error_invalid_parameters));
			}
			Uri uri = store(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the audio into the shared folder of its sound type through the media store, or as a
	 * file that the media store is told of before Android 10, and returns its address.
	 */
	@SuppressWarnings("deprecation")
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = URLUtil.guessFileName(item.uri, null, "audio/mpeg");
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store refused " + name);
			}
			copy(item, folder, getContentResolver().openOutputStream(uri));
			return uri;
		}
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		file.getParentFile().mkdirs();
		copy(item, folder, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		// Without a media store the file itself is the sound.
		return uri != null ? uri : Uri.fromFile(file);
	}

	/**
	 * Copies the audio from the assets, a local file, the audio cache when the episode is
	 * downloaded, or else its address; closes the output.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection conn = null;
		try {
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else if (item.isRemote()) {
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				if (cache != null && cache.isDownloaded(item.uri)) {
					in = new FileInputStream(cache.getFilePath(item.uri));
				} else {
					conn = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
					if (conn.getResponseCode() >= 400) {
						throw new IOException("HTTP error " + conn.getResponseCode());
					}
					in = conn.getInputStream();
				}
			} else {
				in = new FileInputStream(Uri.parse(item.uri).getPath());
			}
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
			if (conn != null) conn.disconnect();
		}
	}
}
