/*
 * Tracks the highest feature level the user owns by mapping purchased item codes to numeric levels
 * in an in-memory cache. The constructor connects the billing channel with this object as its
 * listener. On connect it queries the subscription and one-off codes from resource arrays. Each
 * item-state callback updates the cache, and when the highest level changes it posts an
 * OwnershipEvent on EventBus and as a broadcast. Gate checks first fill a nearly empty cache from
 * locally stored purchase times, then compare the needed level's absolute value with the highest
 * owned level, which is never below 3.
 */
package com.garvatec.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.BaseChannel;
import name.raltelio.common.Utility;
import name.raltelio.common.billing.GoogleChannel;

import com.garvatec.android.resources.ArrayIds;

import org.greenrobot.eventbus.EventBus;

/**
 * Caches ownership-check results per level in a SparseBooleanArray.
 */
public abstract class CachedOwnership implements ClockMarker, BaseChannel.Listener {
  /**
   * Keyed by level, not item code, so items of the same level share one entry; updates synchronize
   * on the cache itself.
   */
  final OwnershipCache cache = new OwnershipCache();
  protected final GoogleChannel channel = GoogleChannel.create();

  protected final Context context;
  @SuppressLint("StaticFieldLeak")
  protected static ChannelCache instance = null;
  public static boolean enabled = true;

  static {
    BaseChannel.mode = 1;
  }

  CachedOwnership(Context context) {
    this.context = context.getApplicationContext();

    enabled &= true;
    if (enabled)
      channel.connect(this.context, this);
  }

  protected List<BaseChannel.ItemList> buildItemLists() {
    List<BaseChannel.ItemList> itemLists = new ArrayList<>();

    itemLists.add(new BaseChannel.ItemList("subs",
        context.getResources().getStringArray(ArrayIds.item_codes_subscription)));

    itemLists.add(new BaseChannel.ItemList("inapp",
        context.getResources().getStringArray(ArrayIds.item_codes_one_off)));

    return itemLists;
  }

  static class OwnershipCache extends SparseBooleanArray {
    int store(String sku, boolean config_setting) {
      final int key = levelOf(sku);
      // The new value is ORed with the stored one, so once a level is marked owned, a later false
      // for it leaves it owned.
      put(key, config_setting || get(key));
      return key;
    }

    boolean lookup(final String sku) {
      return get(levelOf(sku));
    }
  }

  static int levelOf(String item) {
    // Uses the text before the first underscore: "5_year" gives 5 and "play_x" gives
    // Integer.MAX_VALUE. "n", "live" and "upgrade" give one less than that, and any other
    // non-number gives 0.
    switch (item.split("_")[0]) {
      case "n":
      case "live":
        return Integer.MAX_VALUE - 1;
      case "upgrade":
        return Integer.MAX_VALUE - 1;
      case "play":
        return Integer.MAX_VALUE;

      default:
        try {
          return Integer.parseInt(item.split("_")[0]);
        } catch (NumberFormatException e) {
          return 0;
        }
    }
  }

  protected int currentMaxLevel() {
    // Owned levels below 3 never lower the result, and with nothing owned the result is 3.
    int max = 3;

    synchronized (cache) {
      for (int i = cache.size() - 1; i >= 0; i--) {
        if (cache.valueAt(i)) {
          max = Math.max(max, cache.keyAt(i));
        }
      }
    }
    return max;
  }

  private void broadcastOwnershipChange(final int level) {
    OwnershipEvent event = new OwnershipEvent(level);
    EventBus.getDefault().post(event);
    context.sendBroadcast(new Intent().setClassName(context, "com.garvatec.android.OwnershipReceiver")
            .putExtra(OwnershipEvent.class.getCanonicalName(), event));
  }

  public boolean isAllowed(int neededLevel) {
    if (!CachedOwnership.enabled)
      return true;

    // More than one cached entry is taken to mean the cache is filled; otherwise the stored
    // subscription states are read and cached first.
    if (cache.size() > 1)
      return Math.abs(neededLevel) <= currentMaxLevel();

    // Nothing cached in memory yet: fill the cache from the stored subscription states
    int max = 3;
    String[] skus = context.getResources().getStringArray(ArrayIds.item_codes_subscription);
    for (String sku : skus) {
      Boolean owned = readCachedState(sku);
      synchronized (cache) {
        if (owned != null && owned)
          max = Math.max(max, cache.store(sku, true));
        else
          cache.store(sku, false);
      }
    }
    // The sign of the needed level is ignored, so -4 and 4 both need level 4, which fails when
    // nothing above 3 is owned.
    return Math.abs(neededLevel) <= max;
  }

  /** The same gate as isAllowed, under the names its callers use. */
  public boolean hasFeature(int neededLevel) {
    return isAllowed(neededLevel);
  }

  public boolean isOwned(int neededLevel) {
    return isAllowed(neededLevel);
  }

  /** A level allows as many places as its number: count places need level count. */
  public boolean isLocationCountAllowed(int count) {
    return isAllowed(count);
  }

  public void refresh(Context context) {
    reload(context);
  }

  /**
   * Serializable so it can travel as an Intent extra as well as an EventBus event.
   */
  public static final class OwnershipEvent implements Serializable {
    final int level;

    protected OwnershipEvent(final int level) {
      this.level = level;
    }

    public boolean allows(final int neededLevel) {
      return Math.abs(neededLevel) <= level;
    }
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public void onStateChanged(boolean connected) {
    if (connected) {
      pushItemsToChannel();
    }
  }

  @Override
  public synchronized void onItemState(String item, int state) {
    // The highest level is compared before and after the update, so an event goes out only when
    // that level changes.
    int before = currentMaxLevel();
    synchronized (cache) {
      Boolean cached = readCachedState(item);
      // State 3 drops the stored timestamp and stores false. States 4 and 5 reuse the stored state
      // and are ignored when none exists. Any other state counts as owned only when it is 2.
      if (state == 3) {
        BaseChannel.clearCached(context, "widget_hash_" + item.hashCode() + BaseChannel.getTerm(item));
        cache.store(item, false);
      } else if (state == 4 || state == 5) {
        if (cached == null)
          return;
        cache.store(item, cached);
      } else {
        cache.store(item, state == 2);
      }
    }
    int after = currentMaxLevel();
    if (before != after)
      broadcastOwnershipChange(after);
  }

  @Override
  public void onItemDetail(String s, int i) {}

  public void reload(Context context) {
    if (CachedOwnership.enabled) {
      channel.ready = false;

      pushItemsToChannel();
    }
  }

  private void pushItemsToChannel() {
    List<BaseChannel.ItemList> itemLists = buildItemLists();
    BaseChannel.ItemList[] itemLists1 = new BaseChannel.ItemList[itemLists.size()];
    itemLists.toArray(itemLists1);
    channel.queryPurchases(itemLists1);
  }

  private Boolean readCachedState(String sku) {
    int level = BaseChannel.getTerm(sku);
    Long found = (Long) BaseChannel.getCached(context, "widget_hash_" + sku.hashCode() + level);
    // Owned while the stored purchase time is younger than the item's term from getTerm in months;
    // for example, with term 3 it stays owned until 3 * monthMillis have passed. No stored time
    // gives null.
    return found == null ? null : (System.currentTimeMillis() - found) < level * Utility.monthMillis;
  }
}
