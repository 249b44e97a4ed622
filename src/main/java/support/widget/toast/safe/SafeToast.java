package support.widget.toast.safe;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts that may be made from any context, also from an activity that is finishing: the toast
 * is made with the application context, so it neither holds the activity nor needs its window.
 */
public final class SafeToast {

  private SafeToast() {
  }

  public static Toast makeText(Context context, CharSequence text, int duration) {
    return Toast.makeText(context.getApplicationContext(), text, duration);
  }

  public static Toast makeText(Context context, int resId, int duration) {
    return makeText(context, context.getResources().getText(resId), duration);
  }
}
