/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stand-in store's account: empty (unpaid) unless a test calls setOwned. Not part of the real library. */
public final class StandInStore {
  private static final Map<String, Map<String, Long>> owned = new HashMap<>();

  private StandInStore() {}

  /** For tests only: the store answers that sku (of type "subs" or "inapp") was bought at purchaseTime. */
  public static synchronized void setOwned(String skuType, String sku, long purchaseTime) {
    owned.computeIfAbsent(skuType, t -> new HashMap<>()).put(sku, purchaseTime);
  }

  /** Back to unpaid. */
  public static synchronized void clear() {
    owned.clear();
  }

  static synchronized List<Purchase> purchases(String skuType) {
    List<Purchase> list = new ArrayList<>();
    Map<String, Long> items = owned.get(skuType);
    if (items != null)
      for (Map.Entry<String, Long> e : items.entrySet())
        list.add(new Purchase(e.getKey(), e.getValue()));
    return list;
  }
}
