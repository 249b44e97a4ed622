package com.garvatec.android;

import android.content.Context;

/**
 * The app's ownership singleton under the name settings screens use: ChannelCache.
 */
public final class TerraTimeOwnership {
  private TerraTimeOwnership() {}

  public static ChannelCache getInstance(Context context) {
    return ChannelCache.getInstance(context);
  }
}
