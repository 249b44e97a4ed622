/*
 * Builds the animator for a circular reveal. An ObjectAnimator moves the widget's RevealInfo
 * property toward the target circle, and from API 21 it is paired in an AnimatorSet with the
 * platform's clipping reveal so both run together. A companion listener forwards animation start
 * and end to the widget's reveal hooks.
 */
package app.circularreveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import app.circularreveal.CircularRevealWidget.RevealInfo;

/**
 * Builds circular reveal animators and listeners for {@link CircularRevealWidget} views.
 */
public final class CircularRevealAnimations {

  public static Animator createCircularReveal(CircularRevealWidget widget, float centerX, float centerY, float targetRadius) {
    Animator revealAnimator = ObjectAnimator.ofObject(widget,
      CircularRevealWidget.CircularRevealProperty.PROPERTY,
      CircularRevealWidget.RevealEvaluator.EVALUATOR,
      new RevealInfo(centerX, centerY, targetRadius));
    Animator animator = revealAnimator;
    // From API 21 the widget must already hold a RevealInfo, because its radius becomes the
    // platform reveal's start radius; without one this throws.
    if (Build.VERSION.SDK_INT >= 21) {
      RevealInfo revealInfo = widget.getRevealInfo();
      if (revealInfo != null) {
        float startRadius = revealInfo.radius;
        // The widget is cast to View, so it must be one, and the center is truncated to whole
        // pixels for the platform call.
        Animator revealAnimator2 =
          ViewAnimationUtils.createCircularReveal((View) widget,
            (int) centerX, (int) centerY, startRadius, targetRadius);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(revealAnimator, revealAnimator2);
        animator = animatorSet;
      } else {
        throw new IllegalStateException(
          "Caller must set a non-null RevealInfo before calling this.");
      }
    }
    return animator;
  }

  public static Animator.AnimatorListener createRevealListener(CircularRevealWidget widget) {
    return new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        widget.onRevealEnd();
      }

      @Override
      public void onAnimationStart(Animator animation) {
        widget.onRevealStart();
      }
    };
  }

}
