/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
  public @interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String sku;

  Purchase(String sku) {
    this.sku = sku;
  }

  public ArrayList<String> getSkus() {
    return new ArrayList<>(Collections.singletonList(sku));
  }

  public int getPurchaseState() {
    return PurchaseState.PURCHASED;
  }
}
