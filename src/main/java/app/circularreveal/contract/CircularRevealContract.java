/*
 * Declares a reveal contract that adds no members to BaseRevealContract.
 */
package app.circularreveal.contract;

public interface CircularRevealContract extends BaseRevealContract {
}
