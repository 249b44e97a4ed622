package name.raltelio.common;

import android.content.Context;

/** Locations in the file cache, as FileOperations prefixes relative to the cache folders. */
public class FileLocations {
	/** Temporary files: names starting with "temp_" in the cache folders, cleared when the app starts. */
	public static class Default {
		public static String get(Context context) {
			return "temp_";
		}
	}
}
