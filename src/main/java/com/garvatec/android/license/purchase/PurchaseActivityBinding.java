/*
 * Wraps the purchase screen layout and gives typed access to its views. Both inflate overloads end
 * in bind, which looks up each view by ID. bind throws NullPointerException when a required view
 * is missing, while the button panel and toolbar may be absent, leaving toolbar null.
 */
package com.garvatec.android.license.purchase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.garvatec.android.R;

import name.raltelio.common.ui.buttons.ButtonPanelBinding;

public final class PurchaseActivityBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutRoot;

  @NonNull
  public final LinearLayout purchaseArea;

  /**
   * Null when the layout has no toolbar view, so callers must check it before use.
   */
  @Nullable
  public final Toolbar toolbar;

  private PurchaseActivityBinding(@NonNull LinearLayout rootView, @Nullable ButtonPanelBinding buttonPanel,
      @NonNull LinearLayout layoutRoot, @NonNull LinearLayout purchaseArea, @Nullable Toolbar toolbar) {
    this.rootView = rootView;
    this.layoutRoot = layoutRoot;
    this.purchaseArea = purchaseArea;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PurchaseActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PurchaseActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached so that bind receives the layout's own root rather than the
    // parent; attaching is done by hand afterwards, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.purchase_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PurchaseActivityBinding bind(@NonNull View rootView) {
    View buttonPanel;
    ButtonPanelBinding binding_buttonPanel;
    LinearLayout layoutRoot;
    LinearLayout purchaseArea;
    Toolbar toolbar;

    // Optional view
    buttonPanel = rootView.findViewById(R.id.button_panel);
    // The panel is bound only when it is found, so a layout without it still binds.
    binding_buttonPanel = buttonPanel == null ? null : ButtonPanelBinding.bind(buttonPanel);

    // Required views
    layoutRoot = rootView.findViewById(R.id.layout_root);
    if (layoutRoot == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("layoutRoot"));
    }

    purchaseArea = rootView.findViewById(R.id.purchase_area);
    if (purchaseArea == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("purchaseArea"));
    }

    // Optional view
    toolbar = rootView.findViewById(R.id.toolbar);

    // The root must itself be a LinearLayout, or the cast throws ClassCastException.
    return new PurchaseActivityBinding((LinearLayout) rootView, binding_buttonPanel, layoutRoot, purchaseArea, toolbar);
  }
}
