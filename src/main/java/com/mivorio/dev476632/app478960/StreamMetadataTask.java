/*
 * Fetches a live stream server's statistics page over HTTP and turns its comma-separated body into
 * a StreamInfo. read builds the page address from the stream address and reads the whole body.
 * parse is static and needs no network. A status of 400 or more, an unreadable body or a
 * non-number field each end in an IOException.
 */
package com.mivorio.dev476632.app478960;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * Reads a live stream server's statistics page, 7.html beside the stream, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamMetadataTask extends MetadataTask<String> {

	public StreamMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo read(String streamUri) throws IOException {
		Uri stream = Uri.parse(streamUri);
		String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
		// The server answers with the audio stream itself unless the client looks like a browser.
		HttpURLConnection conn = HttpUtils.openConnection(page, "text/html", "Mozilla/5.0", 15000, 15000);
		String body;
		try {
			if (conn.getResponseCode() >= 400) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			// The \A delimiter matches only the start of input, so the first token is the whole
			// body, and an empty body gives "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			body = scanner.hasNext() ? scanner.next() : "";
			scanner.close();
		} finally {
			conn.disconnect();
		}
		return parse(body);
	}

	static StreamInfo parse(String html) throws IOException {
		// Tags are removed first. The limit of 7 keeps commas in the song title, so
		// "<body>12,1,30,100,25,128,A, B</body>" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// The six numbers are required and the title may be missing.
		if (fields.length < 6) {
			throw new IOException("Not a statistics page");
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// Bad numbers are reported as the same IOException as a short body, so callers handle
			// one kind of failure.
			throw new IOException("Not a statistics page", e);
		}
		info.songTitle = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}
}
