/*
 * Download requests run one at a time on the IntentService worker, while CANCEL intents are
 * recorded at once in onStartCommand into the shared cancelTimes map. A download checks that map
 * before it starts and after each buffer it writes, so a cancel stamped at or after the request's
 * TIMESTAMP stops it. Outcomes go out as local broadcasts built by reply.
 */
package com.mivorio.dev729177.app802314;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET (AudioCacheService.startDownload) and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast; each broadcast carries
 * the request's extras. The action CANCEL stops the downloads of FROM_URI asked for before it.
 */
public class FileDownloader extends IntentService {
	private static final String P = "com.mivorio.dev729177.app802314.";
	private static final String CANCEL = P + "FileDownloader.action.CANCEL";
	/** The time of the last CANCEL per URL. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here, on the main thread, so that the download running now sees it.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// A cancel without TIMESTAMP uses the current time, so it stops every request of that
			// URL made up to this moment.
			cancelTimes.put(intent.getStringExtra(P + "extra.FROM_URI"), intent.getLongExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents also reach this queue, but their work was already done in onStartCommand.
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
		File file = new File(intent.getStringExtra(P + "extra.TO_PATH"));
		// A request without TIMESTAMP uses 0, so any recorded cancel of the same URL, however old,
		// stops it.
		long timestamp = intent.getLongExtra(P + "extra.TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			send(reply(intent, "CANCELLED"));
			return;
		}
		send(reply(intent, "DOWNLOADING"));
		// An existing file is left untouched unless OVERWRITE is set; this ERROR follows the
		// DOWNLOADING broadcast already sent.
		if (file.exists() && !intent.getBooleanExtra(P + "extra.OVERWRITE", false)) {
			send(reply(intent, "ERROR").putExtra(P + "extra.ERROR_MESSAGE", "File exists: " + file));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// Keeps the bare, lower-case MIME type: "Audio/MPEG; charset=x" becomes "audio/mpeg",
			// and a missing header gives the string "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException("Unacceptable MIME type: " + type);
			}
			// Is -1 when the length is unknown; TOTAL_BYTES then reports 0, and the done == total
			// report never fires.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			boolean cancelled = false;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// Progress is sent at most once per 250 ms, and also when the last byte of a
					// known length arrives; since lastReport starts at 0, the first buffer always
					// reports.
					if (System.currentTimeMillis() - lastReport >= 250 || done == total) {
						lastReport = System.currentTimeMillis();
						send(reply(intent, "PROGRESS").putExtra(P + "extra.PROGRESS_BYTES", done).putExtra(P + "extra.TOTAL_BYTES", Math.max(total, 0)));
					}
					// Checked after each buffer, so a cancel takes effect within one further 8 KB
					// read.
					cancelled = isCancelled(fromUri, timestamp);
				}
			}
			if (cancelled) {
				// A cancelled download leaves no partial file behind.
				file.delete();
				send(reply(intent, "CANCELLED"));
			} else {
				send(reply(intent, "DOWNLOADED"));
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL or a non-200 status, deletes whatever is
			// at the target path before reporting.
			file.delete();
			send(reply(intent, "ERROR").putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = fromUri == null ? null : cancelTimes.get(fromUri);
		// A cancel applies only to requests stamped at or before it: with a cancel at 1200, a
		// request stamped 1000 stops and one stamped 1300 runs.
		return cancelTime != null && timestamp <= cancelTime;
	}

	private static Intent reply(Intent request, String event) {
		Intent reply = new Intent(P + "FileDownloader.broadcast." + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so listeners can tell which download the event concerns.
		return reply.putExtras(request);
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
