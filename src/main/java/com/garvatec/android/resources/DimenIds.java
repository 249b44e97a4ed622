package com.garvatec.android.resources;

import com.garvatec.android.R;

/**
 * Resource ids of the dimensions, taken from R.
 */
public final class DimenIds {
    public static final int second_hand_stroke = R.dimen.second_hand_stroke;
}
