/*
 * Immutable width and height pair with value equality. The hash is width times 31 plus height, so
 * 2 by 3 gives 65. Only the height has a getter.
 */
package name.raltelio.common.ui;

public final class ResizeEvent {
  private final int width;
  private final int height;

  public ResizeEvent(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final int getHeight() {
    return this.height;
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof ResizeEvent) {
        ResizeEvent event = (ResizeEvent) other;
        return (this.width == event.width && this.height == event.height);
      }
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return this.width * 31 + this.height;
  }

  @Override
  public String toString() {
    return "ResizeEvent(width="
      + this.width + ", height="
      + this.height + ')';
  }
}
