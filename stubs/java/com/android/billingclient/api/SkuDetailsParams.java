/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
  private List<String> skus = new ArrayList<>();
  private String type;

  public List<String> getSkusList() {
    return skus;
  }

  public String getSkuType() {
    return type;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder {
    private final SkuDetailsParams params = new SkuDetailsParams();

    public Builder setSkusList(List<String> skus) {
      params.skus = new ArrayList<>(skus);
      return this;
    }

    public Builder setType(String type) {
      params.type = type;
      return this;
    }

    public SkuDetailsParams build() {
      return params;
    }
  }
}
