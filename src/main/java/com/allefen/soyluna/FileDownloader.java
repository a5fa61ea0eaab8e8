/*
 * Downloads one URL to one file per request on the IntentService worker thread, so requests run
 * one after another in the order they arrive. onHandleIntent checks the HTTP status and MIME type,
 * copies the body to disk in 8 KB chunks and sends local broadcasts built by broadcastIntent. A
 * CANCEL works in two steps: onStartCommand marks its URI as soon as it arrives, the copy loop of
 * any download of that URI sees the mark, and onHandleIntent clears the mark once the CANCEL
 * itself comes off the queue.
 */
package com.allefen.soyluna;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every report carries FROM_URI and TO_PATH and echoes
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService
{
	/**
	 * URIs whose downloads are cancelled. A CANCEL request adds its URI as soon as it arrives, so
	 * the running download and the ones queued before the request stop. When the request itself
	 * is handled, after those, the URI is removed again.
	 */
	private static final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each request arrives, ahead of the queue, so a download of
		// this URI that is already running sees the mark.
		if (intent != null && "com.allefen.soyluna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
			if (uri != null) {
				FileDownloader.cancelledUris.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String uri = intent.getStringExtra("com.allefen.soyluna.extra.FROM_URI");
		// Reached only after every request queued before this CANCEL has ended, so clearing the
		// mark here lets later downloads of the same URI run.
		if ("com.allefen.soyluna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (uri != null) {
				FileDownloader.cancelledUris.remove(uri);
			}
			return;
		}
		final File file = new File(intent.getStringExtra("com.allefen.soyluna.extra.TO_PATH"));
		// Without OVERWRITE an existing file counts as downloaded.
		if (!intent.getBooleanExtra("com.allefen.soyluna.extra.OVERWRITE", false) && file.exists()) {
			this.broadcast("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADED", intent);
			return;
		}
		this.broadcast("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			final String accept = intent.getStringExtra("com.allefen.soyluna.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode gives -1 for a reply that is not valid HTTP, which also falls
			// outside 200..299 and is reported as ERROR.
			final int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// The MIME type is compared without its parameters, such as "; charset=utf-8".
			final String contentType = connection.getContentType();
			final String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.allefen.soyluna.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				this.broadcastError(intent, "Unacceptable MIME type " + mimeType);
				return;
			}
			// getContentLength is -1 when the server sends no length, and TOTAL_BYTES then carries
			// -1.
			final long total = connection.getContentLength();
			long done = 0;
			// Because this starts at 0, the first chunk always sends PROGRESS, since the clock is
			// far past 500 ms.
			long lastProgress = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Checked before each write, so a cancel stops the copy within one 8192-byte
					// chunk, and the chunk just read is not written.
					if (FileDownloader.cancelledUris.contains(uri)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// PROGRESS goes out at most twice a second.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						final Intent progress = this.broadcastIntent("com.allefen.soyluna.FileDownloader.broadcast.PROGRESS", intent);
						progress.putExtra("com.allefen.soyluna.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.allefen.soyluna.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			// The loop may have ended early because of a cancel, so the partial file is removed
			// and CANCELLED is sent instead of DOWNLOADED.
			if (FileDownloader.cancelledUris.contains(uri)) {
				file.delete();
				this.broadcast("com.allefen.soyluna.FileDownloader.broadcast.CANCELLED", intent);
				return;
			}
			this.broadcast("com.allefen.soyluna.FileDownloader.broadcast.DOWNLOADED", intent);
		}
		catch (Exception ex) {
			file.delete();
			this.broadcastError(intent, ex.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Builds a report for the request: FROM_URI and TO_PATH let receivers match it to their
	 * download, AUTOPLAY reads as false when the request had none, and AUTOPLAY_INTENT is copied
	 * only when present.
	 */
	private Intent broadcastIntent(final String action, final Intent request) {
		final Intent intent = new Intent(action);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.allefen.soyluna.extra.FROM_URI", request.getStringExtra("com.allefen.soyluna.extra.FROM_URI"));
		intent.putExtra("com.allefen.soyluna.extra.TO_PATH", request.getStringExtra("com.allefen.soyluna.extra.TO_PATH"));
		intent.putExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.allefen.soyluna.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY", request.getBooleanExtra("com.allefen.soyluna.extra.AUTOPLAY", false));
		final Parcelable autoplayIntent = request.getParcelableExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			intent.putExtra("com.allefen.soyluna.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		return intent;
	}

	private void broadcast(final String action, final Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(this.broadcastIntent(action, request));
	}

	/**
	 * ERROR reports add a readable message, such as "HTTP 404 Not Found" for a 404 reply, or the
	 * exception's text.
	 */
	private void broadcastError(final Intent request, final String message) {
		final Intent intent = this.broadcastIntent("com.allefen.soyluna.FileDownloader.broadcast.ERROR", request);
		intent.putExtra("com.allefen.soyluna.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
