/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

public final class BillingResult {
  private int responseCode;

  public int getResponseCode() {
    return responseCode;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private int responseCode;

    public Builder setResponseCode(int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    public BillingResult build() {
      BillingResult result = new BillingResult();
      result.responseCode = responseCode;
      return result;
    }
  }
}
