/*
 * Callback with a single method that receives the new boolean state.
 */
package name.raltelio.common.ui;

public interface BooleanListener {
  public void onToggled(boolean isChecked);
}
