package name.raltelio.common.ui.buttons;

import android.view.View;

import androidx.annotation.NonNull;

import name.raltelio.common.ui.R;

/**
 * Typed reference to the button_panel layout, bound where a screen includes it.
 */
public final class ButtonPanelBinding {
  @NonNull
  private final View rootView;

  private ButtonPanelBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public static ButtonPanelBinding bind(@NonNull View rootView) {
    // Required view: the panel is its positive button at least.
    if (rootView.findViewById(R.id.positive_button) == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("positiveButton"));
    }
    return new ButtonPanelBinding(rootView);
  }
}
