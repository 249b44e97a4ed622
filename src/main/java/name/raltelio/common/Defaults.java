/*
 * Mutable global defaults of 2 channels and a 16000 sample rate, read by any class that uses them.
 */
package name.raltelio.common;

public class Defaults {
	public static int channels = 2;
	public static int sampleRate = 16000;
}
