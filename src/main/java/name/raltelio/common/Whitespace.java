/*
 * Whitespace test for space, tab, newline and carriage return; a null Character also counts as
 * whitespace.
 */
package name.raltelio.common;

public final class Whitespace {
	static { new Whitespace(); }

	private Whitespace() {}

	static public final boolean isWhitespace(Character ch) {
		return (ch == null || ch == ' ' || ch == '\t' || ch == '\n' || ch =='\r') ;
	}
}
