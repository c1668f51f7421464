package com.mivorio.dev729177.app802314;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the status of a live stream's SHOUTcast server: execute(String streamUrl) reads
 * <scheme>://<host>:<port>/7.html, whose body is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * On failure the callback gets onMetadataError(streamUrl, code) and then ShoutcastInfo.empty(),
 * so that a waiting dialog always closes. A TrackInfoChangeListener gets the status, or null (with
 * the stream URL as html when the page is bad, codes -1 and -3).
 */
public class MetadataFetchTask2 extends TrackInfoTask {

	public interface MetadataCallback {
		void onShoutcastInfo(ShoutcastInfo info);

		/** url is the stream URL the task was given; see the ERROR_ codes. */
		default void onMetadataError(String url, int code) {
		}
	}

	/** The page is there but its line is short or garbled: do not ask again. */
	static final int ERROR_BAD_PAGE = -1;
	/** The server could not be reached or the read failed. */
	static final int ERROR_NETWORK = -2;
	/** The server answers the page with an HTTP error: it has no status page, do not ask again. */
	static final int ERROR_NO_PAGE = -3;
	/** The server did not answer in time. */
	static final int ERROR_TIMEOUT = -4;
	/** The stream URL is not a URL. */
	static final int ERROR_BAD_URL = -5;

	/** SHOUTcast v1 servers send the status line only to browsers. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
	private static final int TIMEOUT_MS = 10000;

	private String requestedUrl;

	public MetadataFetchTask2(MetadataCallback callback) {
		super(callback);
	}

	public MetadataFetchTask2(TrackInfoChangeListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		requestedUrl = (String) params[0];
		URL statusUrl;
		try {
			URL streamUrl = new URL(requestedUrl);
			statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			return ERROR_BAD_URL;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ERROR_NO_PAGE;
			}
			ShoutcastInfo info = parse(read(connection.getInputStream()));
			return info != null ? info : ERROR_BAD_PAGE;
		} catch (SocketTimeoutException e) {
			return ERROR_TIMEOUT;
		} catch (IOException e) {
			return ERROR_NETWORK;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Parses a /7.html page; v1 servers wrap the line in HTML tags. The song title is everything
	 * after the sixth comma, commas included. Null when the line is short or a number is garbled.
	 */
	static ShoutcastInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (callback instanceof TrackInfoChangeListener) {
			boolean badPage = result.equals(ERROR_BAD_PAGE) || result.equals(ERROR_NO_PAGE);
			((TrackInfoChangeListener) callback).trackInfoChanged(null,
					result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null, requestedUrl, badPage ? requestedUrl : null);
			return;
		}
		MetadataCallback metadataCallback = (MetadataCallback) callback;
		if (result instanceof ShoutcastInfo) {
			metadataCallback.onShoutcastInfo((ShoutcastInfo) result);
		} else {
			metadataCallback.onMetadataError(requestedUrl, (Integer) result);
			metadataCallback.onShoutcastInfo(ShoutcastInfo.empty());
		}
	}
}
