package name.raltelio.common;

import android.animation.AnimatorListenerAdapter;

/** Animator listener for callers that only override onAnimationEnd. */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
}
