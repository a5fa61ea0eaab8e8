package com.allefen.soyluna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from the status page its server keeps beside it,
 * http://host:port/7.html, whose body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the song title may itself hold commas). On failure the callback gets onError(url, code) and
 * then onLoaded(StreamInfo.empty()), so the info dialog still opens.
 */
public class StreamInfoTask extends InfoTask<String, StreamInfo>
{
	// Error codes. -1 and -3 will fail the same way again; -2 may pass on a later try.
	/** The page is not a status line ("bad HTML"). */
	static final int ERROR_BAD_HTML = -1;
	/** No connection, an HTTP error status, or the read broke off. */
	static final int ERROR_CONNECTION = -2;
	/** The stream URL cannot be parsed. */
	static final int ERROR_BAD_URL = -3;

	/**
	 * Results of the fetch, on the main thread.
	 */
	public interface FileLoadCallback
	{
		void onLoaded(StreamInfo info);

		/**
		 * @param url the stream URL that was passed to execute
		 */
		void onError(String url, int code);
	}

	private final FileLoadCallback callback;
	private String url;
	private int errorCode;

	public StreamInfoTask(final FileLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamInfo doInBackground(final String... urls) {
		this.url = urls[0];
		URL page;
		try {
			URL stream = new URL(this.url);
			page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			this.errorCode = ERROR_BAD_URL;
			return null;
		}
		String html;
		try {
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
				html = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			this.errorCode = ERROR_CONNECTION;
			return null;
		}
		StreamInfo info = parse(html);
		if (info == null) {
			this.errorCode = ERROR_BAD_HTML;
		}
		return info;
	}

	/**
	 * The statistics in the page's body, or null when the body is not the seven fields.
	 */
	static StreamInfo parse(final String html) {
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return null;
		}
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo(fields[6]);
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return info;
	}

	@Override
	protected void onPostExecute(final StreamInfo info) {
		if (info != null) {
			this.callback.onLoaded(info);
		} else {
			this.callback.onError(this.url, this.errorCode);
			this.callback.onLoaded(StreamInfo.empty());
		}
	}
}
