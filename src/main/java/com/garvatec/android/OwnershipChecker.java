package com.garvatec.android;

import android.content.Context;

/**
 * Asks the store again for what the user owns (ChannelCache.refresh), for callers outside an Activity.
 */
public final class OwnershipChecker {
  private OwnershipChecker() {}

  public static void refresh(Context context) {
    ChannelCache.getInstance(context).refresh(context);
  }
}
