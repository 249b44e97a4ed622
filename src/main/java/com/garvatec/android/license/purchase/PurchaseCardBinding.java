/*
 * Wraps the purchase card layout and exposes its icon, label, price, period, three feature lines,
 * buy button and card containers as typed fields. Both inflate overloads end in bind, which looks
 * up each view by ID in a fixed order. bind stops at the first missing view with a
 * NullPointerException naming that field, so every field of a built binding is non-null.
 */
package com.garvatec.android.license.purchase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.garvatec.android.R;

public final class PurchaseCardBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buy;

  @NonNull
  public final CardView card;

  @NonNull
  public final RelativeLayout cardContent;

  @NonNull
  public final TextView feature0;

  @NonNull
  public final TextView feature1;

  @NonNull
  public final TextView feature2;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView period;

  @NonNull
  public final TextView price;

  /**
   * Private so that instances come only from bind, after every view has been checked.
   */
  private PurchaseCardBinding(@NonNull FrameLayout rootView, @NonNull Button buy,
      @NonNull CardView card, @NonNull RelativeLayout cardContent, @NonNull TextView feature0,
      @NonNull TextView feature1, @NonNull TextView feature2, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull TextView period, @NonNull TextView price) {
    this.rootView = rootView;
    this.buy = buy;
    this.card = card;
    this.cardContent = cardContent;
    this.feature0 = feature0;
    this.feature1 = feature1;
    this.feature2 = feature2;
    this.icon = icon;
    this.label = label;
    this.period = period;
    this.price = price;
  }

  /**
   * The FrameLayout passed to bind, from which every other field was looked up.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so layout parameters of the layout's root element are not applied
   * to any container.
   */
  @NonNull
  public static PurchaseCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchaseCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout's root; when attachToParent is true
    // it is added to parent afterwards, which then must not be null.
    View root = inflater.inflate(R.layout.purchase_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchaseCardBinding bind(@NonNull View rootView) {
    Button buy;
    CardView card;
    RelativeLayout cardContent;
    TextView feature0;
    TextView feature1;
    TextView feature2;
    ImageView icon;
    TextView label;
    TextView period;
    TextView price;

    // Each lookup is checked right away, and the message carries the field name, not the resource
    // name, e.g. cardContent for card_content.
    buy = rootView.findViewById(R.id.buy);
    if (buy == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("buy"));
    }

    card = rootView.findViewById(R.id.card);
    if (card == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("card"));
    }

    cardContent = rootView.findViewById(R.id.card_content);
    if (cardContent == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("cardContent"));
    }

    // The three feature lines have separate IDs, and each is required.
    feature0 = rootView.findViewById(R.id.feature_0);
    if (feature0 == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("feature0"));
    }

    feature1 = rootView.findViewById(R.id.feature_1);
    if (feature1 == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("feature1"));
    }

    feature2 = rootView.findViewById(R.id.feature_2);
    if (feature2 == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("feature2"));
    }

    icon = rootView.findViewById(R.id.icon);
    if (icon == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("icon"));
    }

    label = rootView.findViewById(R.id.label);
    if (label == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("label"));
    }

    period = rootView.findViewById(R.id.period);
    if (period == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("period"));
    }

    price = rootView.findViewById(R.id.price);
    if (price == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("price"));
    }

    // The cast throws ClassCastException if the layout root is not a FrameLayout.
    return new PurchaseCardBinding((FrameLayout) rootView, buy, card, cardContent, feature0,
        feature1, feature2, icon, label, period, price);
  }
}
