/*
 * Connects to the Play billing library, reports which items are owned, loads their prices and
 * periods, and runs one purchase flow at a time. connect builds the client once, and its setup
 * callback both reports the connection state and resumes any flow that was waiting for it. Owned
 * items are cached per item type, with ready marking the cache usable; a successful purchase
 * clears ready, so the next query asks the store again. A purchase flow lives in the flow fields:
 * startFlow loads the item's details if needed and then launches the flow, and endFlow reports the
 * result and clears flowItem.
 */
package name.raltelio.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import name.raltelio.common.BaseChannel;

/**
 * The Google Play channel: asks the Play store (through its billing client) which items are owned,
 * their prices, and runs the purchase flow.
 */
public class GoogleChannel extends BaseChannel implements PurchasesUpdatedListener {
	/** True once the store answered; while true, queries are answered from the last answer. */
	public boolean ready = false;

	/**
	 * Null until connect runs with a nonzero mode, and null again after release.
	 */
	private BillingClient client;
	/**
	 * The application context, so that cached timestamps can be written without keeping an
	 * activity alive.
	 */
	private Context context;
	private Listener flowListener;
	private Activity flowActivity;
	/**
	 * Non-null while a purchase flow is pending; endFlow sets it to null, so each flow reports its
	 * end once.
	 */
	private String flowItem;
	/**
	 * Item type to the set of SKUs the store reports as purchased for that type.
	 */
	private final Map<String, Set<String>> owned = new HashMap<>();
	/**
	 * SKU to store details, filled by both queryDetails and startFlow; release does not clear it.
	 */
	private final Map<String, SkuDetails> details = new HashMap<>();

	public static GoogleChannel create() {
		return new GoogleChannel();
	}

	/**
	 * The listener is replaced even when the method returns early, so a repeated call only swaps
	 * listeners.
	 */
	public void connect(Context context, Listener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		if (mode == 0 || client != null)
			return;
		client = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				boolean connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
				if (GoogleChannel.this.listener != null && GoogleChannel.this.listener.isActive())
					GoogleChannel.this.listener.onStateChanged(connected);
				// Resumes a flow that launchPurchaseFlow started before the client existed.
				if (flowItem != null)
					startFlow();
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Unlike setup, a disconnection is reported whether or not the listener is active.
				if (GoogleChannel.this.listener != null)
					GoogleChannel.this.listener.onStateChanged(false);
			}
		});
	}

	private boolean connected() {
		return client != null && client.isReady();
	}

	/**
	 * Reports the state of every item in the lists to the listener: owned items get their
	 * confirmation time stored. Before the store is connected nothing is reported (the connection
	 * reports it); with the store off every item is unknown.
	 */
	public void queryPurchases(ItemList... itemLists) {
		if (listener == null)
			return;
		for (ItemList list : itemLists) {
			if (mode == 0) {
				for (String item : list.items)
					listener.onItemState(item, STATE_UNKNOWN);
			} else if (ready && owned.containsKey(list.type)) {
				reportOwned(list, owned.get(list.type));
			} else if (connected()) {
				client.queryPurchasesAsync(list.type, (billingResult, purchases) -> {
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						for (String item : list.items)
							listener.onItemState(item, STATE_UNAVAILABLE);
						return;
					}
					Set<String> items = new HashSet<>();
					// Only PURCHASED purchases count, so a pending purchase shows as not owned.
					for (Purchase purchase : purchases)
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
							items.addAll(purchase.getSkus());
					owned.put(list.type, items);
					ready = true;
					reportOwned(list, items);
				});
			}
		}
	}

	private void reportOwned(ItemList list, Set<String> items) {
		for (String item : list.items) {
			// Reporting stops partway through the list if the listener becomes inactive.
			if (listener == null || !listener.isActive())
				return;
			if (items.contains(item)) {
				putCached(context, cacheKey(item), System.currentTimeMillis());
				listener.onItemState(item, STATE_OWNED);
			} else
				listener.onItemState(item, STATE_NOT_OWNED);
		}
	}

	/** Loads price and period of the items; the listener hears onItemDetail(item, responseCode) for each. */
	public void queryDetails(ItemList... itemLists) {
		// Without a connection, each item hears SERVICE_DISCONNECTED at once.
		if (!connected()) {
			for (ItemList list : itemLists)
				for (String item : list.items)
					if (listener != null)
						listener.onItemDetail(item, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
			return;
		}
		for (ItemList list : itemLists) {
			// One request per list, since a details query takes a single item type.
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
					.setSkusList(Arrays.asList(list.items)).setType(list.type).build();
			client.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
				if (skuDetailsList != null)
					for (SkuDetails skuDetails : skuDetailsList)
						details.put(skuDetails.getSku(), skuDetails);
				// An item missing from details hears ITEM_UNAVAILABLE. An item loaded by an
				// earlier query gets this query's response code, even if this query did not return
				// it.
				for (String item : list.items)
					if (listener != null && listener.isActive())
						listener.onItemDetail(item, details.containsKey(item)
								? billingResult.getResponseCode() : BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
			});
		}
	}

	/** The store's price text for item, or null before its details are loaded. */
	public String getPrice(String item) {
		SkuDetails skuDetails = details.get(item);
		return skuDetails == null ? null : skuDetails.getPrice();
	}

	/** The subscription period of item in months (0 for a one-off item), or -1 before its details are loaded. */
	public int getPeriod(String item) {
		SkuDetails skuDetails = details.get(item);
		if (skuDetails == null)
			return -1;
		// An empty period means a one-off item. Any period string other than the three listed,
		// such as "P1Y", maps to 12.
		switch (skuDetails.getSubscriptionPeriod()) {
			case "":
				return 0;
			case "P1M":
				return 1;
			case "P3M":
				return 3;
			case "P6M":
				return 6;
			default:
				return 12;
		}
	}

	/**
	 * Starts the store's purchase flow for item. The flow listener hears the item state when it is
	 * bought, and onItemDetail(item, responseCode) when the flow ends.
	 */
	public void launchPurchaseFlow(Activity activity, Listener flowListener, String item) {
		// Stored so the flow can continue after a connection or a details load; calling again
		// before a flow ends replaces it.
		this.flowActivity = activity;
		this.flowListener = flowListener;
		this.flowItem = item;
		if (mode == 0) {
			endFlow(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
		} else if (client == null)
			connect(activity, listener);
		else if (connected())
			startFlow();
	}

	private void startFlow() {
		SkuDetails skuDetails = details.get(flowItem);
		if (skuDetails != null) {
			BillingResult result = client.launchBillingFlow(flowActivity,
					BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
			// An OK launch leaves the flow pending until onPurchasesUpdated ends it.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
				endFlow(result.getResponseCode());
			return;
		}
		// Items for which getTerm gives 1200 are looked up as one-off items; all others as
		// subscriptions.
		String type = getTerm(flowItem) == 1200 ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(flowItem)).setType(type).build();
		client.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
			if (skuDetailsList != null)
				for (SkuDetails found : skuDetailsList)
					details.put(found.getSku(), found);
			// The flow was ended or released while the query was running, so the result is
			// dropped.
			if (flowItem == null)
				return;
			// Recursing runs at most one more time, because the details are now cached and
			// startFlow takes its first branch.
			if (details.containsKey(flowItem))
				startFlow();
			else
				endFlow(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
		});
	}

	private void endFlow(int responseCode) {
		String item = flowItem;
		Listener target = flowListener;
		// Cleared before the listener is called, so a listener that starts a new flow from
		// onItemDetail keeps its new flowItem.
		flowItem = null;
		if (target != null && item != null)
			target.onItemDetail(item, responseCode);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
					continue;
				for (String item : purchase.getSkus()) {
					putCached(context, cacheKey(item), System.currentTimeMillis());
					if (flowListener != null)
						flowListener.onItemState(item, STATE_OWNED);
				}
			}
			// The cached owned sets lack the new purchase, so the next queryPurchases asks the
			// store instead.
			ready = false;
		}
		// Called for every response, including a cancelled purchase; without a pending flow
		// nothing is reported.
		endFlow(billingResult.getResponseCode());
	}

	/** The store page of another app. */
	public Intent buildMarketIntent(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	/**
	 * Afterwards connect can build a new client, because client is null again.
	 */
	public void release() {
		if (client != null)
			client.endConnection();
		client = null;
		listener = null;
		flowListener = null;
		flowActivity = null;
		flowItem = null;
	}

	@Override
	public String toString() {
		return "google";
	}
}
