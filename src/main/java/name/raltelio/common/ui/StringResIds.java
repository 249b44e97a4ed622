/*
 * Holds int constants, each named after a string.
 */
package name.raltelio.common.ui;

public final class StringResIds {
  public static final int about = 2131951616;
  public static final int log_provider = 2131951623;
}
