package com.garvatec.android.clock;

import android.content.Context;

/**
 * Base of the clock faces that build their hand paths in loadHands() and place extra text and an
 * icon by the sizes of {@link ExtraMetrics}.
 */
public abstract class ClockGraphics extends BaseClockGraphics {

    ClockGraphics(Context context, ClockSpecs specs) {
        super(context, specs);
    }

    /**
     * Builds the hand paths for the given hand length.
     */
    public abstract void loadHands(float handLength);

    @Override
    public void buildPaths(float radius) {
        loadHands(radius);
    }

    /**
     * Sizes for the extra text and icon drawn on the face.
     */
    public static class ExtraMetrics {
        public float textSize;
        public float iconSize;
    }
}
