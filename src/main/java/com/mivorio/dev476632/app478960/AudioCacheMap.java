package com.mivorio.dev476632.app478960;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, one CacheItem per address, in a cache folder on external storage. It
 * holds at most maxSize records: the one used least recently is dropped, and its file deleted,
 * when another is added. Every change is told to the status listener.
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onFileDeleted(String anURI, String filepath, boolean deleted);
	}

	/** A shared map that is never written to; the service replaces it with its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FORMAT_VERSION = 1;

	DeleteListener deleteListener;
	CacheStatusSource.StatusListener statusListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
	}

	public synchronized boolean contains(String anURI) {
		return anURI != null && items.containsKey(anURI);
	}

	public synchronized CacheItem getItem(String anURI) {
		CacheItem item = anURI != null ? items.get(anURI) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String anURI) {
		return getItem(anURI).status;
	}

	public synchronized boolean isDownloaded(String anURI) {
		return getItem(anURI).downloaded;
	}

	public synchronized int getProgress(String anURI) {
		return getItem(anURI).progress;
	}

	public void setStatus(String anURI, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = edit(anURI);
			if (item == null) return;
			item.status = status;
		}
		changed(anURI);
	}

	public void setDownloaded(String anURI, boolean downloaded) {
		synchronized (this) {
			CacheItem item = edit(anURI);
			if (item == null) return;
			item.downloaded = downloaded;
		}
		changed(anURI);
	}

	public void setProgress(String anURI, int progress) {
		synchronized (this) {
			CacheItem item = edit(anURI);
			if (item == null) return;
			item.progress = progress;
		}
		changed(anURI);
	}

	public void setProgressAndStatus(String anURI, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = edit(anURI);
			if (item == null) return;
			item.progress = progress;
			item.status = status;
		}
		changed(anURI);
	}

	/**
	 * The path of an address's file, or of a file name given instead of an address, in the cache
	 * folder; empty when neither names a file.
	 */
	public synchronized String getFilePath(String anURI) {
		CacheItem item = anURI != null ? items.get(anURI) : null;
		String name = item != null ? item.fileName : anURI;
		if (name == null || name.length() == 0) {
			return "";
		}
		return new File(getDirectory(), name).getPath();
	}

	public void setFilePath(String anURI, String path) {
		synchronized (this) {
			CacheItem item = edit(anURI);
			if (item == null) return;
			item.fileName = new File(path).getName();
		}
		changed(anURI);
	}

	public String getDirectory() {
		return StorageHelper.getAudioCacheDirectory().getPath();
	}

	/** A short key made from the address, which file names start with. */
	public String getKey(String anURI) {
		return anURI == null ? "" : Integer.toHexString(anURI.hashCode());
	}

	/**
	 * A new file path for the address: the key and the name the address suggests, so that
	 * episodes with the same file name on different servers do not collide.
	 */
	public String newFilePath(String anURI) {
		String name = URLUtil.guessFileName(anURI, null, "audio/mpeg");
		return new File(getDirectory(), getKey(anURI) + "_" + name).getPath();
	}

	/**
	 * Takes over the other map's records for addresses this one lacks, and its downloaded files
	 * where this one has none.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
					put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the records to the file, through a temporary file so that a failed write leaves the
	 * old file whole.
	 */
	synchronized void save(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			out.writeInt(FORMAT_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Cannot write " + file);
		}
	}

	/**
	 * Adds the records a file written by save holds; a missing file throws
	 * FileNotFoundException.
	 */
	synchronized void load(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			if (in.readInt() != FORMAT_VERSION) {
				throw new IOException("Unknown audio cache format");
			}
			for (int count = in.readInt(); count > 0; --count) {
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.downloaded = in.readBoolean();
				try {
					item.status = CacheItem.Status.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException(e);
				}
				item.progress = in.readInt();
				put(uri, item);
			}
		} finally {
			in.close();
		}
	}

	private CacheItem edit(String anURI) {
		if (this == EMPTY || anURI == null || anURI.length() == 0) {
			return null;
		}
		CacheItem item = items.get(anURI);
		if (item == null) {
			item = new CacheItem();
			put(anURI, item);
		}
		return item;
	}

	private void put(String anURI, CacheItem item) {
		items.put(anURI, item);
		while (items.size() > maxSize) {
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			items.remove(eldest.getKey());
			CacheItem dropped = eldest.getValue();
			if (dropped.downloaded && dropped.fileName.length() > 0) {
				File file = new File(getDirectory(), dropped.fileName);
				if (file.exists() && deleteListener != null) {
					deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), file.delete());
				}
			}
		}
	}

	private void changed(String anURI) {
		CacheStatusSource.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(anURI, getStatus(anURI));
		}
	}
}
