package name.raltelio.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** FileOperations that can also download files, such as map images, from a server into the cache. */
public class BitmapFetcher extends FileOperations {
	private static final BaseApp.LogState log = BaseApp.logState;
	private static final int TIMEOUT_MS = 30000;

	/** Prefix of every download URL; the file name is appended to it. May be null for a fetcher that only reads the cache. */
	protected final String baseUrl;

	public BitmapFetcher(Context context, String baseUrl) {
		super(context, null);
		this.baseUrl = baseUrl;
	}

	public CharSequence fetchBitmap(CharSequence name) {
		return fetchBitmap(name, null);
	}

	public CharSequence fetchBitmap(CharSequence name, ProgressListener listener) {
		return fetchBitmap(name, listener, null);
	}

	/**
	 * Downloads server + name and saves it in the cache under name.
	 * @param server URL prefix to fetch from, or null for this fetcher's base URL
	 * @return the path of the saved file, or null if the download or the save failed
	 */
	public CharSequence fetchBitmap(CharSequence name, ProgressListener listener, CharSequence server) {
		String url = (server != null ? server.toString() : baseUrl) + name;
		if (log.enabled) Log.d("BitmapFetcher", "fetchBitmap: " + url);
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			InputStream in = connection.getInputStream();
			try {
				CharSequence path = saveStream(name, in, listener);
				return TextUtils.isEmpty(path) ? null : path;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w("BitmapFetcher", "fetchBitmap failed for " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Fetches a JSON object over HTTP, on the calling thread.
	 * @throws IOException when the server cannot be reached or answers with an error status
	 * @throws JSONException when the answer is not a JSON object
	 */
	public static JSONObject fetchJson(String url) throws IOException, JSONException {
		HttpURLConnection connection = open(url);
		try {
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					bytes.write(buffer, 0, count);
				return new JSONObject(bytes.toString("UTF-8"));
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	public static JSONObject getJson(String url) throws IOException, JSONException {
		return fetchJson(url);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " from " + url);
		}
		return connection;
	}
}
