package app.circularreveal.contract;

/**
 * Base of {@link CircularRevealContract}; no member of it is called anywhere.
 */
public interface BaseRevealContract {
}
