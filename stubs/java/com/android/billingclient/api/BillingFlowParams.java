/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

public final class BillingFlowParams {
  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setSkuDetails(SkuDetails skuDetails) {
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams();
    }
  }
}
