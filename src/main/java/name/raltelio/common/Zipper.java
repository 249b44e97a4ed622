/*
 * Writes a zip archive at the given path with one entry per input file, skipping and logging any
 * file not found. Entries are named by the part after the last slash, so two inputs with the same
 * base name give a duplicate entry, which ZipOutputStream rejects with ZipException.
 */
package name.raltelio.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

public class Zipper {
	static private final BaseApp.LogState log = BaseApp.logState;

	// Zip files into the archive, skipping any that are missing
	@SneakyThrows
	static public void zip(String zip, String... files) {
		// SneakyThrows lets checked IOExceptions, such as failing to create the archive, propagate
		// without a throws clause.
		FileOutputStream dest = new FileOutputStream(zip);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		try {
			byte data[] = new byte[2048];
			for ( String filename: files ) {
				if ( log.enabled )
					Log.v("Zipper", "zip, adding: "+ filename);
				try {
					FileInputStream fi = new FileInputStream(filename);
					BufferedInputStream origin = new BufferedInputStream(fi, 2048);

					// Taking the part after the last slash drops folders: "/a/b/c.txt" becomes
					// entry "c.txt".
					ZipEntry entry = new ZipEntry(filename.substring(filename.lastIndexOf("/")+1));
					out.putNextEntry(entry);
					int count;

					while ( (count = origin.read(data, 0, 2048)) != -1)
						out.write(data, 0, count);
					origin.close();
				} catch (FileNotFoundException fnf) {
					if ( log.enabled )
						Log.w("Zipper", "zip, not found:"+ filename);
				}
			}
		}
		finally {
			// Closing out also closes the buffered stream and the FileOutputStream beneath it.
			out.close();
		}
	}
}
