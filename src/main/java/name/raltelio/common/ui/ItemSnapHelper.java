/*
 * Snap helper that aligns the snapped item's leading edge with the list's start padding, instead
 * of centering it as LinearSnapHelper does. The alignment applies to LinearLayoutManager; other
 * layout managers fall back to the parent behaviour. findSnapView chooses the item and
 * calculateDistanceToFinalSnap gives the scroll needed to line it up.
 */
package name.raltelio.common.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;

public class ItemSnapHelper extends LinearSnapHelper {

  /**
   * Created lazily on first use and reused after that, one per axis.
   */
  private OrientationHelper verticalHelper;
  private OrientationHelper horizontalHelper;

  private OrientationHelper getHorizontalHelper(
    LayoutManager layoutManager) {
    if (horizontalHelper == null) {
      horizontalHelper = OrientationHelper.createHorizontalHelper(
        layoutManager);
    }
    return horizontalHelper;
  }

  private OrientationHelper getVerticalHelper(
    LayoutManager layoutManager) {
    if (verticalHelper == null) {
      verticalHelper = OrientationHelper.createVerticalHelper(
        layoutManager);
    }
    return verticalHelper;
  }

  @Override
  public void attachToRecyclerView(RecyclerView recyclerView) {
    super.attachToRecyclerView(recyclerView);
  }

  @Override
  public View findSnapView(LayoutManager layoutManager) {
    if (layoutManager instanceof LinearLayoutManager) {
      if (layoutManager.canScrollHorizontally()) {
        return findStartView(layoutManager, getHorizontalHelper(layoutManager));
      } else {
        return findStartView(layoutManager, getVerticalHelper(layoutManager));
      }
    } else {
      return super.findSnapView(layoutManager);
    }
  }

  /**
   * For each axis the layout can scroll, the distance is the item's decorated start minus the
   * start padding. With a start of 40 and padding of 16, the list scrolls 24. Axes that cannot
   * scroll get 0.
   */
  @Override
  public int[] calculateDistanceToFinalSnap(LayoutManager layoutManager, View targetView) {
    int[] out = new int[2];

    if (layoutManager.canScrollHorizontally()) {
      out[0] = distanceFromStart(targetView, getHorizontalHelper(layoutManager));
    } else {
      out[0] = 0;
    }

    if (layoutManager.canScrollVertically()) {
      out[1] = distanceFromStart(targetView, getVerticalHelper(layoutManager));
    } else {
      out[1] = 0;
    }

    return out;
  }

  private int distanceFromStart(View targetView, OrientationHelper helper) {
    return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
  }

  /**
   * Returns null, meaning no snap, when nothing is visible or the last item is fully shown, so the
   * list is never pulled back from its end. Otherwise it keeps the first visible item while at
   * least half of it shows. For an item 200 tall, an end edge at 120 keeps it because 120 ≥ 100,
   * while an end edge at 80 snaps to the next item.
   */
  private View findStartView(LayoutManager layoutManager, OrientationHelper helper) {
    LinearLayoutManager linearLayoutManager;
    int firstChild, lastChild;
    boolean atTail;

    if (layoutManager instanceof LinearLayoutManager) {
      linearLayoutManager = (LinearLayoutManager) layoutManager;
      firstChild = linearLayoutManager.findFirstVisibleItemPosition();
      lastChild = linearLayoutManager.findLastCompletelyVisibleItemPosition();
      atTail = lastChild == layoutManager.getItemCount() - 1;

      if (firstChild == -1 || atTail) {
        return null;
      }

      View child = layoutManager.findViewByPosition(firstChild);

      if ((helper.getDecoratedEnd(child) >= helper.getDecoratedMeasurement(child) / 2) && helper.getDecoratedEnd(child) > 0) {
        return child;
      } else {
        atTail = linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        if (atTail)
          return null;
        return layoutManager.findViewByPosition(firstChild + 1);
      }
    } else {
      return super.findSnapView(layoutManager);
    }
  }
}
