package com.mivorio.dev476632.app478960;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class HttpUtils {

	/**
	 * Told of a download's size and progress; answering true from onProgress stops it.
	 */
	interface DownloadListener {
		int getProgressInterval();

		boolean onProgress(long progress);

		void setTotalBytes(long length);
	}

	private HttpUtils() {
	}

	/**
	 * Opens a GET connection that follows redirects, with the given Accept header and user agent
	 * when they are set.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	/**
	 * True when the answer's content type, without parameters such as charset, is one of the
	 * listed types.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptableMimeTypes) {
		String contentType = conn.getContentType();
		if (contentType == null) {
			return false;
		}
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String unacceptable : unacceptableMimeTypes) {
			if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the answer's body to the file, reporting progress every getProgressInterval() bytes
	 * and at the end. An HTTP error or a connection that ends before the announced length throws
	 * IOException; a cancel returns early. Either way the partial file is removed.
	 */
	static void download(HttpURLConnection conn, File file, DownloadListener listener) throws IOException {
		try {
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP error " + code + " " + conn.getResponseMessage());
			}
			long total = conn.getContentLengthLong();
			if (listener != null) {
				listener.setTotalBytes(Math.max(total, 0));
			}
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			long written = 0;
			long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					written += n;
					if (written >= nextReport) {
						if (listener.onProgress(written)) {
							return;
						}
						nextReport = written + listener.getProgressInterval();
					}
				}
				if (total > 0 && written < total) {
					throw new IOException("Connection closed after " + written + " of " + total + " bytes");
				}
				complete = listener == null || !listener.onProgress(written);
			} finally {
				out.close();
				in.close();
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			conn.disconnect();
		}
	}
}
