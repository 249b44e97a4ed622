package name.raltelio.common.astro;

/**
 * An astronomical event seen from the Earth: the time it peaks, and where the bodies stand
 * relative to each other then (for an eclipse, the Moon's offset from the centre of the shadow,
 * in degrees).
 */
public abstract class AstroEvent {
    public EclipseCoords coords;
    public long peakTime;
}
