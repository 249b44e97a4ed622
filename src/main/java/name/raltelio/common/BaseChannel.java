package name.raltelio.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * A sales channel: it asks a store which items the user owns and reports each item's state to a
 * Listener. Item states: 2 owned, 3 not owned, 4 the store could not be asked, 5 the state is not
 * known yet. Confirmed ownership is kept as a time stamp (see getCached), so a later cold start can
 * decide ownership before the store answers.
 */
public abstract class BaseChannel {
	public static final int STATE_OWNED = 2, STATE_NOT_OWNED = 3, STATE_UNAVAILABLE = 4, STATE_UNKNOWN = 5;

	/** 0: the store is never asked (every item answers STATE_UNKNOWN); 1: the store is asked. */
	public static int mode = 0;

	private static final String CACHE_NAME = "channel_cache";

	public interface Listener {
		boolean isActive();

		void onStateChanged(boolean connected);

		void onItemState(String item, int state);

		void onItemDetail(String item, int responseCode);
	}

	/** A store item type ("subs" or "inapp") with its item codes. */
	public static class ItemList {
		public final String type;
		public final String[] items;

		public ItemList(String type, String[] items) {
			this.type = type;
			this.items = items;
		}
	}

	/**
	 * Follows a purchase flow started from an Activity: it lasts as long as the Activity, passes
	 * each item state on to the Listener that connected the channel, and tells the user when a
	 * purchase failed.
	 */
	public class ChannelListener implements Listener {
		private final Activity activity;

		public ChannelListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean isActive() {
			return !activity.isFinishing();
		}

		@Override
		public void onStateChanged(boolean connected) {
			if (listener != null)
				listener.onStateChanged(connected);
		}

		@Override
		public void onItemState(String item, int state) {
			if (listener != null)
				listener.onItemState(item, state);
		}

		@Override
		public void onItemDetail(String item, int responseCode) {
			if (isActive() && responseCode != 0 && responseCode != 1)
				Toast.makeText(activity, R.string.purchase_fail, Toast.LENGTH_LONG).show();
			if (listener != null)
				listener.onItemDetail(item, responseCode);
		}
	}

	/** The listener given to connect; it receives every item state. */
	protected Listener listener;

	/**
	 * The term of an item in months: codes ending in "month" are monthly subscriptions, codes ending
	 * in "year" yearly ones; anything else is a one-off purchase, held for 100 years.
	 */
	public static int getTerm(String item) {
		if (item.endsWith("month"))
			return 1;
		if (item.endsWith("year"))
			return 12;
		return 1200;
	}

	/** The stored value for key (a Long time stamp), or null when none is stored. */
	public static Object getCached(Context context, String key) {
		SharedPreferences cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		return cache.contains(key) ? cache.getLong(key, 0) : null;
	}

	public static void putCached(Context context, String key, long value) {
		context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
	}

	public static void clearCached(Context context, String key) {
		context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
	}

	/** The key under which the confirmation time of item is stored. */
	public static String cacheKey(String item) {
		return "widget_hash_" + item.hashCode() + getTerm(item);
	}
}
