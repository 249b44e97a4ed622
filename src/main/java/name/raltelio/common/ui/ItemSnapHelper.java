package name.raltelio.common.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;
import androidx.recyclerview.widget.n;

public class ItemSnapHelper extends n {

  private OrientationHelper verticalHelper;
  private OrientationHelper horizontalHelper;

  private OrientationHelper getHorizontalHelper(
    LayoutManager layoutManager) {
    if (horizontalHelper == null) {
      horizontalHelper = OrientationHelper.a(
        layoutManager);
    }
    return horizontalHelper;
  }

  private OrientationHelper getVerticalHelper(
    LayoutManager layoutManager) {
    if (verticalHelper == null) {
      verticalHelper = OrientationHelper.b(
        layoutManager);
    }
    return verticalHelper;
  }

  @Override
  public void a(RecyclerView recyclerView) {
    super.a(recyclerView);
  }

  @Override
  public View c(LayoutManager layoutManager) {
    if (layoutManager instanceof LinearLayoutManager) {
      if (layoutManager.a()) {
        return findStartView(layoutManager, getHorizontalHelper(layoutManager));
      } else {
        return findStartView(layoutManager, getVerticalHelper(layoutManager));
      }
    } else {
      return super.c(layoutManager);
    }
  }

  @Override
  public int[] a(LayoutManager layoutManager, View targetView) {
    int[] out = new int[2];

    if (layoutManager.a()) {
      out[0] = distanceFromStart(targetView, getHorizontalHelper(layoutManager));
    } else {
      out[0] = 0;
    }

    if (layoutManager.b()) {
      out[1] = distanceFromStart(targetView, getVerticalHelper(layoutManager));
    } else {
      out[1] = 0;
    }

    return out;
  }

  private int distanceFromStart(View targetView, OrientationHelper helper) {
    return helper.d(targetView) - helper.f();
  }

  private View findStartView(LayoutManager layoutManager, OrientationHelper helper) {
    LinearLayoutManager linearLayoutManager;
    int firstChild, lastChild;
    boolean atTail;

    if (layoutManager instanceof LinearLayoutManager) {
      linearLayoutManager = (LinearLayoutManager) layoutManager;
      firstChild = linearLayoutManager.G();
      lastChild = linearLayoutManager.H();
      atTail = lastChild == layoutManager.j() - 1;

      if (firstChild == -1 || atTail) {
        return null;
      }

      View child = layoutManager.c(firstChild);

      if ((helper.a(child) >= helper.b(child) / 2) && helper.a(child) > 0) {
        return child;
      } else {
        atTail = linearLayoutManager.H() == layoutManager.j() - 1;
        if (atTail)
          return null;
        return layoutManager.c(firstChild + 1);
      }
    } else {
      return super.c(layoutManager);
    }
  }
}
