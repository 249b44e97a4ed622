/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in store's account: empty (unpaid) unless a test calls setOwned. Not part of the real library. */
public final class StandInStore {
  private static final Map<String, Set<String>> owned = new HashMap<>();

  private StandInStore() {}

  /** For tests only: the store answers that sku (of type "subs" or "inapp") was bought. */
  public static synchronized void setOwned(String skuType, String sku) {
    owned.computeIfAbsent(skuType, t -> new HashSet<>()).add(sku);
  }

  /** Back to unpaid. */
  public static synchronized void clear() {
    owned.clear();
  }

  static synchronized List<Purchase> purchases(String skuType) {
    List<Purchase> list = new ArrayList<>();
    Set<String> items = owned.get(skuType);
    if (items != null)
      for (String sku : items)
        list.add(new Purchase(sku));
    return list;
  }
}
