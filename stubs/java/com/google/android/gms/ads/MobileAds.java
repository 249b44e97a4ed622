/*
 * Stand-in for play-services-ads (com.google.android.gms.ads.MobileAds), which no registry serves.
 * Only the member AdContainer calls. No ad network is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  private MobileAds() {}

  /** The stand-in has no SDK to start. */
  public static void initialize(Context context, String appId) {
  }
}
