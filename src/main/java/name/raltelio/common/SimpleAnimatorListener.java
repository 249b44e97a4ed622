package name.raltelio.common;

import android.animation.AnimatorListenerAdapter;

/** Animator listener with empty callbacks, to override as needed. */
public abstract class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
