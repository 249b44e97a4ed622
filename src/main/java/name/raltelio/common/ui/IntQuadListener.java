/*
 * Callback that receives four int values in one call.
 */
package name.raltelio.common.ui;

public interface IntQuadListener {
  public void onIntsChanged(int val1, int val2, int val3, int val4);
}
