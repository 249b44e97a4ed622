/*
 * Stand-in for play-services-ads (com.google.android.gms.ads.AdView), which no registry serves.
 * A view that takes no room until an ad is loaded; loadAd then shows an empty banner of the
 * standard 320x50 dp size. No ad network is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  private static final int BANNER_HEIGHT_DP = 50;

  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /** Shows the empty banner: the view takes the banner height. */
  public void loadAd(AdRequest request) {
    setMinimumHeight(Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density));
    requestLayout();
  }
}
