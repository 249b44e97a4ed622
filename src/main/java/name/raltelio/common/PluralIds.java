/*
 * Plurals resource ids kept as constant numbers, one field per plural.
 */
package name.raltelio.common;

/** Plurals resource IDs. */
@SuppressWarnings("SpellCheckingInspection")
public final class PluralIds {
	/**
	 * These are literal numbers, not R fields as in DimenIds, so each must equal the id the build
	 * gives that plural.
	 */
	public static final int
		year = 2131623963,
		year_only = 2131623964,
		day = 2131623940,
		day_present = 2131623941,
		hour = 2131623942,
		minute = 2131623962,
		app = 2131623936,
		app_only = 2131623937,
		auto_silence_summary = 2131623938;
}
