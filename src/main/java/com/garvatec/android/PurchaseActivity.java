/*
 * Shows purchase cards for the items that would raise the user's ownership level. onCreate shows a
 * loading text and connects the channel. When the channel reports it is connected, the item lists
 * are built from the ownership cache and their details are queried. Each detail reply is counted,
 * and a card is added for each item that loaded successfully and is not yet allowed. After the
 * last reply, the status is hidden and the starting card is highlighted, or a message explains why
 * no card is shown. An owned item's card is removed. The lists shown and cards are parallel by
 * index.
 */
package com.garvatec.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import com.garvatec.android.license.purchase.PurchaseActivityBinding;
import com.garvatec.android.license.purchase.PurchaseCardBinding;

import name.raltelio.common.BaseChannel;
import name.raltelio.common.billing.GoogleChannel;

/**
 * The purchase screen (action com.garvatec.android.ACTION_SHOW_PITCH): one card per item that
 * would raise the ownership level, with its price, period, three features and a buy button. The
 * extra starting_tab (a level, or a negative feature level, or none) picks the card shown first.
 */
public class PurchaseActivity extends AppCompatActivity implements BaseChannel.Listener {
  private final GoogleChannel channel = GoogleChannel.create();
  private PurchaseActivityBinding binding;
  private ChannelCache ownership;
  private TextView status;
  /**
   * answered counts replies, loaded counts replies with code 0, and itemCount is the size of the
   * pending query, or 0 when no query is pending.
   */
  private int neededLevel, answered, loaded, itemCount;
  private final List<String> shown = new ArrayList<>();
  private final List<PurchaseCardBinding> cards = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = PurchaseActivityBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    if (binding.toolbar != null) {
      setSupportActionBar(binding.toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    setTitle(R.string.purchase_title);
    // abs turns a negative feature level into a level; a missing extra gives 0.
    neededLevel = Math.abs(getIntent().getIntExtra("starting_tab", 0));
    ownership = ChannelCache.getInstance(this);
    status = new TextView(this);
    status.setText(R.string.loading_purchase_items);
    binding.purchaseArea.addView(status);
    // The result arrives in onStateChanged.
    channel.connect(this, this);
  }

  @Override
  protected void onDestroy() {
    channel.release();
    super.onDestroy();
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  public boolean isActive() {
    return !isFinishing();
  }

  @Override
  public void onStateChanged(boolean connected) {
    if (!connected) {
      // Without a connection, nothing is queried and the error text stays.
      status.setText(R.string.cant_load_purchase_items);
      return;
    }
    List<BaseChannel.ItemList> lists = ownership.buildItemLists();
    // The counters are reset on each connection, so a reconnect starts a fresh count.
    itemCount = 0;
    for (BaseChannel.ItemList list : lists)
      itemCount += list.items.length;
    answered = 0;
    loaded = 0;
    channel.queryDetails(lists.toArray(new BaseChannel.ItemList[0]));
  }

  @Override
  public void onItemDetail(String item, int responseCode) {
    if (itemCount == 0) {
      // The end of a purchase flow (ChannelListener): the card stays until the item is owned.
      return;
    }
    answered++;
    if (responseCode == 0)
      loaded++;
    // A successful reply adds a card only for an item not already shown and whose level the cache
    // does not yet allow.
    if (responseCode == 0 && !shown.contains(item) && !ownership.isAllowed(CachedOwnership.levelOf(item)))
      addCard(item);
    // For example, with 3 items queried, the summary below runs only on the third reply.
    if (answered < itemCount)
      return;
    // Resetting marks that no query is pending, so later calls return early at the check above.
    itemCount = 0;
    // If 3 replies all loaded but every item was already allowed, the no-upgrades text is shown;
    // if only 2 loaded, the load error is shown instead.
    if (!cards.isEmpty()) {
      status.setVisibility(View.GONE);
      showStartingCard();
    } else if (loaded == answered)
      status.setText(R.string.no_upgrades);
    else
      status.setText(R.string.cant_load_purchase_items);
  }

  /** An item bought in the flow: the ownership cache hears it, and its card goes. */
  @Override
  public void onItemState(String item, int state) {
    // The cache hears every state, whether or not a card exists for the item.
    ownership.onItemState(item, state);
    int index = shown.indexOf(item);
    // The same index is removed from the view and from both lists, which keeps the lists aligned.
    if (state == BaseChannel.STATE_OWNED && index >= 0) {
      binding.purchaseArea.removeView(cards.get(index).getRoot());
      cards.remove(index);
      shown.remove(index);
    }
  }

  private void addCard(String item) {
    PurchaseCardBinding card = PurchaseCardBinding.inflate(getLayoutInflater(), binding.purchaseArea, true);
    int level = CachedOwnership.levelOf(item);
    int[] features;
    // Three tiers: up to 5, 6 to 10, and above 10; a level of 7, for example, gets the level-10
    // card.
    if (level <= 5) {
      card.label.setText(R.string.purchase_level_5);
      features = new int[] {R.string.pitch_locations_5, R.string.pitch_ad_free, R.string.pitch_live_layers};
    } else if (level <= 10) {
      card.label.setText(R.string.purchase_level_10);
      features = new int[] {R.string.pitch_from_5, R.string.pitch_locations_10, R.string.pitch_alarms};
    } else {
      card.label.setText(R.string.purchase_level_unlimited);
      features = new int[] {R.string.pitch_from_10, R.string.pitch_locations_unlimited, R.string.pitch_from_pro};
    }
    card.feature0.setText(features[0]);
    card.feature1.setText(features[1]);
    card.feature2.setText(features[2]);
    card.price.setText(channel.getPrice(item));
    // A positive month count is shown as a subscription period, and anything else as a one-time
    // purchase.
    int months = channel.getPeriod(item);
    if (months > 0)
      card.period.setText(getString(R.string.sub_period, months));
    else
      card.period.setText(R.string.purchase_once);
    card.buy.setOnClickListener(v -> channel.launchPurchaseFlow(this, channel.new ChannelListener(this), item));
    // shown and cards grow together, so index i names the item of card i.
    shown.add(item);
    cards.add(card);
  }

  /** The first card whose level allows the level asked for is marked and scrolled to. */
  private void showStartingCard() {
    for (int i = 0; i < cards.size(); i++) {
      // Cards appear in reply order, not sorted by level; with a needed level of 7 and cards of
      // levels 5 and 10, the level-10 card is chosen. If no card qualifies, none is highlighted.
      if (CachedOwnership.levelOf(shown.get(i)) >= neededLevel) {
        PurchaseCardBinding card = cards.get(i);
        card.card.setCardBackgroundColor(getResources().getColor(R.color.purchase_card_highlight, getTheme()));
        // Requesting a 1x1 rectangle at the card's top-left scrolls that corner into view.
        card.getRoot().requestRectangleOnScreen(new android.graphics.Rect(0, 0, 1, 1));
        return;
      }
    }
  }
}
