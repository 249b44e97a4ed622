package com.garvatec.android;

import android.content.Context;

/**
 * The licence a feature check asks: the app's ownership cache (ChannelCache).
 */
public final class Licensing {
  private Licensing() {}

  public static ChannelCache get(Context context) {
    return ChannelCache.getInstance(context);
  }
}
