/*
 * Stand-in for play-services-ads (com.google.android.gms.ads.AdRequest), which no registry serves.
 * Only the members AdContainer calls: an empty request built by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {
  private AdRequest() {}

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
