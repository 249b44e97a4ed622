/* Stand-in for the Play Billing Library (com.android.billingclient:billing, v4 API), which is not on Maven Central
 * and needs the store app. Only the members GoogleChannel calls. It answers unpaid: nothing is owned and every
 * purchase flow ends without a purchase; only a test may make it answer owned, through StandInStore. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  public @interface BillingResponseCode {
    int SERVICE_DISCONNECTED = -1;
    int OK = 0;
    int USER_CANCELED = 1;
    int SERVICE_UNAVAILABLE = 2;
    int BILLING_UNAVAILABLE = 3;
    int ITEM_UNAVAILABLE = 4;
    int ERROR = 6;
    int ITEM_ALREADY_OWNED = 7;
  }

  public @interface SkuType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    private Builder() {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  private final PurchasesUpdatedListener purchasesListener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean ready;

  private BillingClient(PurchasesUpdatedListener listener) {
    purchasesListener = listener;
  }

  private static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  public void startConnection(BillingClientStateListener listener) {
    handler.post(() -> {
      ready = true;
      listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    });
  }

  public boolean isReady() {
    return ready;
  }

  public void endConnection() {
    ready = false;
  }

  public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
    handler.post(() -> {
      if (!ready) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
        return;
      }
      listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), StandInStore.purchases(skuType));
    });
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
    handler.post(() -> {
      List<SkuDetails> details = new ArrayList<>();
      for (String sku : params.getSkusList())
        details.add(new SkuDetails(sku, params.getSkuType()));
      listener.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
          ready ? details : null);
    });
  }

  /** The flow ends without a purchase: the listener hears USER_CANCELED. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (!ready)
      return result(BillingResponseCode.SERVICE_DISCONNECTED);
    handler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
    return result(BillingResponseCode.OK);
  }
}
