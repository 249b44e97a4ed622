/*
 * Static helpers: null-aware Cursor column reads, angle normalization, string joining, time
 * rounding, byte and hex conversion, device capability checks and small numeric helpers. Two
 * deprecated nested classes, WeakHandler and BackgroundTask, handle messages and background work
 * tied to a context or activity. Logging in them is gated by BaseApp.logState, shared with the
 * rest of the package.
 */
package name.raltelio.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.circularreveal.CircularRevealWidget;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public class Utility {
	static private final BaseApp.LogState log = BaseApp.logState;


	/**
	 * True when exactly one argument is true, the same as a != b.
	 */
	static public boolean exclusiveOr(boolean a, boolean b) {
		return (a || b) && !(a && b);
	}

	static public Long getLongOrNull(Cursor cursor, String columnName) {
		int col = cursor.getColumnIndex(columnName);
		return cursor.isNull(col) ?
				null :
				cursor.getLong(col);
	}
	static public Float getFloatOrNull(Cursor cursor, String columnName) {
		int col = cursor.getColumnIndex(columnName);
		return cursor.isNull(col) ?
				null :
				cursor.getFloat(col);
	}
	static public String getStringOrNull(Cursor cursor, String columnName) {
		int col = cursor.getColumnIndex(columnName);
		return cursor.isNull(col) ?
				null :
				cursor.getString(col);
	}


	static final public double LN2 = Math.log(2);
	static public double log2(double value) {
		return Math.log(value) / LN2;
	}

	/** Resets value to bracket low and high. Used by
	 * compass logic, for example, to convert 270 to -90. */
	static public double normalizeDegrees(double value) {
		// % keeps the sign of value, so the remainder lies in (-360, 360); anything beyond ±180
		// moves one turn back. Example: 270 gives -90, -200 gives 160, and exactly 180 stays 180.
		double remainder = value % 360;
		return Math.abs(remainder) > 180 ? remainder - Math.signum(remainder) * 360 : remainder;
	}
	static public float normalizeRadians(float value) {
		// Same folding as normalizeDegrees with 2π as the full turn, computed in float.
		float remainder = value % (float) (2 * Math.PI);
		if ( Math.abs(remainder) > Math.PI )
			remainder = (float) (remainder - Math.signum(remainder) * 2 * Math.PI);
		return remainder;
	}
	static public double normalizeRadians(double value) {
		double remainder = value % (2 * Math.PI);
		return Math.abs(remainder) > Math.PI ? remainder - Math.signum(remainder) * 2 * Math.PI : remainder;
	}

	/** Resets value to lie within [0, 360). */
	static public double normalizeDegreesPositive(double value) {
		// Example: -30 % 360 is -30, plus 360 gives 330; 720 gives 0.
		double remainder = value % 360;
		return remainder < 0 ? remainder + 360 : remainder;
	}
	static public double normalizeRadiansPositive(double value) {
		double remainder = value % (2 * Math.PI);
		return remainder < 0 ? remainder + 2 * Math.PI : remainder;
	}

	@SuppressLint("DefaultLocale")
	static public String capitalize(String s) {
		// Uppercases only the first char, using the default locale; null and empty strings are
		// returned unchanged.
		return !TextUtils.isEmpty(s) ? s.substring(0, 1).toUpperCase() + s.substring(1) : s;
	}

	/** Handler that holds its context weakly and ignores messages once the context is gone.
	 */
	@Deprecated
	static public abstract class WeakHandler<MyContext> extends Handler {
		/**
		 * A weak reference lets the context be garbage collected while messages are still queued.
		 */
		final WeakReference<MyContext> ref;

		@SuppressWarnings("WeakerAccess")
		public WeakHandler(MyContext myContext) {
			ref = new WeakReference<MyContext>(myContext);
		}

		/**
		 * Subclasses override this to drop messages while the context is still alive.
		 */
		protected boolean shouldHandle() {
			return true;
		}

		abstract protected void onMessage(MyContext context, Message msg);

		@Override
		public void handleMessage(Message msg) {
			MyContext context = ref.get();
			// Once the referent is collected, each later message is dropped without calling
			// onMessage.
			if ( context == null ) {
				if ( log.enabled )
					Log.i("Utility", "Bailing out of handleMessage for "+ this.getClass().getName());
				return;
			}
			try {
				if ( shouldHandle() )
					onMessage(context, msg);
			} catch (NullPointerException npe) {
				// A NullPointerException from onMessage is swallowed when logging is off, and
				// logged then rethrown when logging is on.
				if ( log.enabled ) {
					Log.i("Utility", "NPE in of handleMessage for "+ this.getClass().getName());
					if ( context != null )
						throw npe;
				}
			}
		}
	}


	/** Runs doInBackground on its own thread and posts progress and result to the activity's UI thread. */
	@Deprecated
	static public abstract class BackgroundTask<Params, Progress, Result>  implements Runnable{

		/**
		 * Runs on the task's own thread, not the UI thread.
		 */
		protected abstract Result doInBackground(Params... values);

		protected void onProgressUpdate(Progress... values) { }

		protected void onPostExecute(Result o) { }

		private Params[] params;
		protected Activity activity;
		private Thread thread;
		private boolean cancelled = false;
		private Result result;

		/**
		 * The thread is made here but started only by execute, so a second execute makes
		 * Thread.start throw IllegalThreadStateException.
		 */
		public BackgroundTask(Activity activity) {
			this.activity = activity;
			thread = new Thread(this);
		}

		public void execute(Params... params) {
			this.params = params;
			thread.start();
		}

		/**
		 * Each call posts a new ProgressPoster; after cancel, progress is dropped.
		 */
		public final void publishProgress(Progress... progress) {
			if ( !cancelled )
				new ProgressPoster( progress);
		}

		private class ProgressPoster implements Runnable {
			Progress[] values;

			public ProgressPoster(Progress... values) {
				this.values = values;
				// Copied to a local because run and cancel can null activity from another thread
				// between the check and the call; with no activity, progress runs on a new thread.
				Activity temp = activity;	// in case set to null
				if (temp == null) new Thread(this).start();
				else temp.runOnUiThread(this);
			}
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		}

		@Override
		public final void run() {
			// doInBackground runs to the end even after cancel; cancel only stops the result being
			// posted and, with mayInterrupt, interrupts the thread.
			this.result = doInBackground(params);
			if ( !cancelled ) {
				Activity temp = activity;	// in case set to null
				// With no activity, onPostExecute runs on this background thread.
				if (temp == null) onPostExecute(this.result);
				else temp.runOnUiThread(new ResultPoster());
			}
			// Drops the activity reference once done so the finished task no longer keeps it
			// reachable.
			activity = null;
		}

		private class ResultPoster implements Runnable {
			@Override
			public void run() {
				onPostExecute(result);
			}
		}

		public boolean cancel(boolean mayInterrupt) {
			// Returns false if already cancelled, or if the thread has not started or has
			// finished.
			if ( !cancelled && thread.isAlive() ) {
				cancelled = true;
				if (mayInterrupt) {
					thread.interrupt();
					activity = null;
				}
				return true;
			}
			else return false;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Example: join({"a", "b"}, ',') gives "a,b".
	 */
	static public String join(CharSequence[] source, char sep) {
		return join(source, String.valueOf(sep)).toString();
	}

	/**
	 * Builds recursively, copying the tail array at each level, so n items make n-1 copies and n-1
	 * nested calls; a single item is returned as the same object.
	 */
	static public CharSequence join(CharSequence[] source, CharSequence sep) {
		if ( source.length == 0 )
			return "";
		if ( source.length == 1 )
			return source[0];
		else
			return new StringBuilder(source[0])
			.append(sep)
			.append(join(  Arrays.copyOfRange(source, 1, source.length),
					sep) );
	}

	static public String join(Iterable<?> iterable, CharSequence s)
	{
		return join(iterable.iterator(), s);
	}

	public static String join(Iterator<?> iterator, CharSequence s)
	{
		if ( !iterator.hasNext() )
			return "";

		// Elements are converted with toString, so a null element throws NullPointerException.
		final StringBuilder buf = new StringBuilder( iterator.next().toString() );//toString() incase Object
		while ( iterator.hasNext() )
		{
			buf.append( s ) ;
			buf.append( iterator.next().toString() ) ;//Objects
		}

		return buf.toString() ;
	}

	static public long monthMillis = 2620800000L; /* 30.33 days in milliseconds */


	static public boolean isOnline() {
		return isUrlReachable("http://www.google.com");
	}
	/**
	 * Returns true once a connection opens; the HTTP status is not read, and an IOException such
	 * as no network gives false.
	 */
	static public boolean isUrlReachable(String URLName){
		URL url;
		try {
			url = new URL(URLName);
			HttpURLConnection urlc = (HttpURLConnection) url
					.openConnection();
			urlc.connect();
			urlc.disconnect();
			return true;

		} catch (MalformedURLException e1) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	static public Integer getIntOrNull(Cursor cursor, String columnName) {
		int col = cursor.getColumnIndex(columnName);
		return cursor.isNull(col) ?
				null
				: cursor.getInt(col);
	}


	/**
	 * getIntOrNull returns null for SQL NULL, and unboxing that into int throws
	 * NullPointerException, so the catch returns replacement for NULL as well as for cursor
	 * errors.
	 */
	static public int getIntOr(Cursor cursor, String columnName, int replacement) {
		try {
			return getIntOrNull(cursor, columnName);
		}
		catch(Throwable t) {
			return replacement;
		}
	}
	static public long getLongOr(Cursor cursor, String columnName, long replacement) {
		try {
			return getLongOrNull(cursor, columnName);
		}
		catch(Throwable t) {
			return replacement;
		}
	}

	static public float getFloatOr(Cursor cursor, String columnName, float replacement) {
		try {
			return getFloatOrNull(cursor, columnName);
		}
		catch(Throwable t) {
			return replacement;
		}
	}

	/**
	 * time is in milliseconds and interval in seconds: time 125500 with interval 60 gives 125500 /
	 * 60000 = 2, times 60000 = 120000.
	 */
	static public long floorToInterval(long time, long interval) {
		return time / (1000*interval) * 1000*interval;
	}

	static public long roundToInterval(long time, long interval) {
		// Rounds to the nearest interval: 150000 with interval 60 is 2.5, Math.round gives 3, so
		// 180000.
		return Math.round((double)time/(1000*interval)) * 1000*interval;
	}

	/** Floor of value when direction is negative, ceiling otherwise. */
	static public int roundToward(int direction, float value) {
		return (int) (direction < 0 ? Math.floor(value) : Math.ceil(value));
	}

	static public double fraction(double d) {
		// For negative input it measures up from the floor: fraction(-1.25) is -1.25 - (-2) =
		// 0.75.
		return d - Math.floor(d);
	}

	static public double roundToDecimals(double d, int count) {
		if ( Double.isNaN(d) )
			return d;

	    // Example: d 3.14159 with count 2 gives p 100, Math.round(314.159) = 314, result 3.14 as a
	    // double.
	    double p = Math.pow(10, count);
	    return Math.round(d * p) / p;
	}

	static public String charFromCode(int code) {
		return String.valueOf((char)code);
	}

	/**
	 * Each byte is XORed with the key char at i mod the key length; bytes are sign-extended first,
	 * so bytes above 0x7F give chars with high bits set, and an empty key throws
	 * ArithmeticException.
	 */
	static public String xorWithKey(byte[] text, String key) {
		StringBuilder res = new StringBuilder();

		// xor with key
		for (int i = 0; i < text.length; i++) {
			res.append( (char)(text[i]
					^ key.charAt(i % key.length())) );
		}

		return res.toString();
	}

	static public byte[] hexToBytes(String hex) {
		// Reads two hex digits per byte, high nibble first: "1f" gives (1 << 4) + 15 = 31; a
		// non-hex char reads as -1, and an odd length throws StringIndexOutOfBoundsException on
		// the last digit.
		int n = hex.length();
		byte[] out = new byte[n / 2];
		for (int i = 0; i < n; i+=2) {
			out[i/2] = (byte) ( (Character.digit(hex.charAt(i), 16) << 4)
					+ (Character.digit(hex.charAt(i+1), 16)) );
		}
		return out;
	}

	static public boolean hasLiveWallpaper(Context context) {
		// Needs both the system feature and at least one activity answering the live wallpaper
		// chooser intent.
		return context.getPackageManager().hasSystemFeature("android.software.live_wallpaper")
				&& !context.getPackageManager()
				.queryIntentActivities(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), 0).isEmpty();
	}

	static public boolean hasAppWidgets(Context context) {
		// From API 18 the app_widgets feature answers directly; below that, listed devices are
		// ruled out and others need at least one installed widget provider.
		if ( Build.VERSION.SDK_INT >= 18/*JELLY_BEAN_MR2*/ )
			return context.getPackageManager().hasSystemFeature("android.software.app_widgets");
		// && binds tighter than ||, so this reads ... || (isNook && !isNookApi14), and Nooks on
		// API 14 or later go on to the provider check.
		if ( BaseApp.isArcDevice || BaseApp.isAmazon || BaseApp.isBlackBerry || BaseApp.isNook && !BaseApp.isNookApi14 )
			return false;
		else {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			return appWidgetManager !=null && !appWidgetManager.getInstalledProviders().isEmpty();
		}
	}

	static public Locale getSupportedLocale() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		boolean supported = false;
		// Prefix match against CircularRevealWidget.languages; a default language matching no
		// entry falls back to Locale.ENGLISH, dropping any country.
		for ( String lang: CircularRevealWidget.languages )
			if ( language.startsWith(lang) ) {
				supported = true;
				break;
			}
		if ( !supported )
			locale = Locale.ENGLISH;
		return locale;
	}

	/**
	 * Parses as int but returns long; null also gives defaultValue, since Integer.parseInt throws
	 * NumberFormatException for null.
	 */
	static public long parseIntOrDefault(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static public Integer withAlpha(int color, double fractionalAlpha) {
		// The alpha of color is discarded: fractionalAlpha 0.5 gives alpha (int) 127.5 = 127.
		return Color.argb((int)(255*fractionalAlpha), Color.red(color), Color.green(color), Color.blue(color));
	}

}
