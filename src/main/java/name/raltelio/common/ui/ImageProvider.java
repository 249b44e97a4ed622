/*
 * Content provider whose only working operation is openFile. Delete, insert, query, update and
 * getType all return 0 or null. openFile treats the URI's path as a file path on the device and
 * opens that file read-only after three checks. The method is synchronized, so concurrent opens
 * run one at a time.
 */
package name.raltelio.common.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import name.raltelio.common.BaseApp;

/**
 * Opens PNG and JPEG files, read-only, from the path of the requested URI.
 */
public class ImageProvider extends ContentProvider {
  /**
   * Shared flag from the app class that turns the debug logging below on or off.
   */
  private static final BaseApp.LogState logState = BaseApp.logState;

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException {
    String path=uri.getPath();
    if (path == null) {
      throw new FileNotFoundException("Null path supplied to " + getClass());
    }
    // The extension check is case-sensitive, so ".PNG" and ".jpeg" are rejected.
    if (!path.endsWith(".png") && !path.endsWith(".jpg")) {
      throw new FileNotFoundException("Non-image path supplied to " + getClass());
    }
    if (logState.enabled) Log.d("ImageProvider","openFile started, path = " + path);
    // A path with no slash is refused before any file is opened.
    if (!path.contains("/")) {
      throw new FileNotFoundException("No parameters supplied to " + getClass());
    }
    String pathInfo = path;
    URI imageUri = new File(pathInfo).toURI();
    // The file is opened read-only whatever mode the caller asked for. A missing file surfaces as
    // FileNotFoundException.
    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(imageUri), ParcelFileDescriptor.MODE_READ_ONLY);
    if (logState.enabled) Log.d("ImageProvider","openFile finished, URI = " + imageUri);
    return pfd;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    return 0;
  }
}
