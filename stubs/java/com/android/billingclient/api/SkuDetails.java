/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

/** The stand-in store has no prices: each item is priced in ISO 4217 "XXX" (no currency). */
public class SkuDetails {
  private final String sku, type;

  SkuDetails(String sku, String type) {
    this.sku = sku;
    this.type = type;
  }

  public String getSku() {
    return sku;
  }

  public String getType() {
    return type;
  }

  public String getPrice() {
    return "XXX 0.00";
  }

  /** ISO 8601 period: P1M or P1Y from the item code, empty for a one-off item. */
  public String getSubscriptionPeriod() {
    if (!BillingClient.SkuType.SUBS.equals(type))
      return "";
    return sku.endsWith("month") ? "P1M" : "P1Y";
  }
}
