package name.raltelio.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings({ "UnusedDeclaration", "WeakerAccess" })
public class FileOperations
{
	private static final BaseApp.LogState config = BaseApp.logState;

	public String name;
	public String externalPath;
	public String cachePath;

	// Per-path reference counts. Each entry's object is also the monitor that serialises every
	// write and read of that one path. The entry is dropped once its count returns to zero.
	private static final ConcurrentHashMap<String, RefCount>  activeWrites = new ConcurrentHashMap<>();

	// True until the first constructor has done the media wait. After that, later instances skip
	// the wait.
	private static boolean sdCardChecked = true;
	private static Lock lock = new ReentrantLock();
	public boolean useExternalStorage ;

	// isCancelled is polled after each chunk written by saveStreamTo. onProgress receives the
	// running total in kilobytes, e.g. 20480 bytes gives 20.0.
	public interface ProgressListener
	{
		boolean isCancelled();
		void onProgress(float kb);
	}

	public FileOperations(Context context, String name)
	{
		cachePath = null;
		// Separate external storage is used only when it is not emulated on top of internal
		// storage. Lines below can still switch this on or off.
		useExternalStorage = !Environment.isExternalStorageEmulated();

		// first disk access is delayed until the SD card is fully unlocked
		lock.lock();
		try
		{
			// Polls every 250 ms while the card is still being checked, for at most 15 s. An
			// interrupt ends the wait early.
			if(sdCardChecked)
			{
				long start = System.currentTimeMillis();
				while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING))
				{
					if ((System.currentTimeMillis() - start) > 15000)
					{
						Log.w("FileOperations", "...gave up waiting");
						break;
					}

					try
					{
						Log.w("FileOperations", "Waiting for SD card to mount...");
						Thread.sleep(250);
					}
					catch (InterruptedException ignored) { break; }
				}

				sdCardChecked = false;
			}
		}
		finally
		{
			lock.unlock();
		}

		this.name = name;
		Context appContext = context.getApplicationContext();
		File internalDir = appContext.getCacheDir();
		if (internalDir != null)
		{
			cachePath = internalDir.getPath();
		}
		else
		{
			// Without an internal cache folder, external storage is the only place left. cachePath
			// stays null here.
			useExternalStorage = true;
		}

		if (useExternalStorage)
		{
			File dataDir = StorageDir.obtain(appContext);
			if (dataDir == null)
			{
				useExternalStorage = false;
			}
			else
			{
				externalPath = dataDir.getAbsolutePath();
				lock.lock();	// only one thread clears the cache at a time
				try
				{
					// The flag file lives in the internal cache. When it is missing, the external
					// cache is wiped and the flag is recreated. This repeats whenever the internal
					// cache loses the flag. clearDirectory with null filters removes files, but
					// File.delete leaves non-empty subfolders in place.
					if ((internalDir != null) && internalDir.exists())
					{
						File cacheFlag = new File(internalDir.getAbsolutePath(), ".cacheflag");
						if (!cacheFlag.exists())
						{
							if(config.enabled) Log.d("FileOperations", "Clearing cache");
							if (dataDir.exists())
							{
								clearDirectory(dataDir.getPath(), null, null);
							}
							try
							{
								//noinspection ResultOfMethodCallIgnored
								cacheFlag.createNewFile();
							}
							catch (IOException ignored) { /* ignore failures here */ }
						}
					}
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Delays execution of a loading operation until the SD card becomes available, or gives up after a while.
	 *
	 * Only call this from BACKGROUND threads -- it sleeps the thread
	 */
	public void waitForSdCard()
	{
		// Returns at once when external storage is not in use.
		if (!useExternalStorage || (externalPath == null))
		{
			return;
		}

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File externalDir = new File(externalPath);
			int i = 1;	// careful, waits for sum of integer 1..n == (n^2 + n)/2, up to 45 seconds total
			while (!externalDir.exists() && (i <= 9) && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTABLE) && !Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
			{
				if(config.enabled) Log.i("FileOperations", "waitForSD waiting, media state = " + Environment.getExternalStorageState());
				try
				{
					Thread.sleep(1000 * i);
					i++;
				}
				catch (InterruptedException ignored) { break; }
			}
		}
	}

	/**
	 * Ensures the directory exists. Creates it if necessary.
	 *
	 * @param path the folder; if it is not an existing folder, its parent folder is used.
	 * @return <strong>true</strong> if the folder already exists,
	 * or if it was successfully created, false otherwise.
	 */
	public static boolean ensureDirectory(File path)
	{
		// Anything that is not an existing directory, including a missing path, is treated as a
		// file, and its parent folder is created instead.
		if (!path.isDirectory())
		{
			path = path.getParentFile();
		}

		if (path.exists() || path.mkdirs())
		{
			// Put in a .nomedia file so directories we create to store
			// thumbnails will not show up in the Gallery.
			File noMediaFile = new File(path.getAbsolutePath(), ".nomedia");
			if (!noMediaFile.exists())
			{
				try
				{
					//noinspection ResultOfMethodCallIgnored
					noMediaFile.createNewFile();
				}
				catch (IOException ignored) { /* ignore failures here */ }
			}
			return true;
		}
		return false;
	}

	/**
	 * Cleans up path, i.e. removes path.<br><br>
	 * If this is a folder, recursively removes directory.
	 *
	 * @param path The object to be removed. Can be either a folder or a file.
	 * @return <strong>true</strong> if the requested path was completely removed.
	 */
	public static boolean deletePath(CharSequence path)
	{
		return deleteRecursively(new File(path.toString()));
	}

	/**
	 * Removes files from a directory, except those accepted by the exception filter.
	 *
	 * @param path           the name of the directory to clear
	 * @param clearFilter    cache-clearing filter, files for which it returns <code>true</code> will be removed (or may be null)
	 * @param exceptionFilter exception filter (may be null)
	 * @return <code>true</code> if any listed file was kept because the exceptionFilter accepted it
	 */
	public boolean clearDirectory(String path, FilenameFilter clearFilter, FilenameFilter exceptionFilter)
	{
		// Returns false for a null path. It also returns false when nothing was kept by
		// exceptionFilter.
		boolean fallback = false;
		if (null == path)
		{
			return fallback;
		}

		File folder = new File(path);
		// A null clearFilter lists every entry. list returns null when the path is not a readable
		// directory, and then nothing is deleted.
		String[] filesToDelete = folder.list(clearFilter);
		if (null != filesToDelete)
		{
			for (String file : filesToDelete)
			{
				// Entries with empty names are never kept, even if exceptionFilter accepts them.
				if ((file.length() > 0) && (exceptionFilter != null) && exceptionFilter.accept(folder, file)) fallback = true;
				else
				{
					if(config.enabled) Log.v("FileOperations", "clearing " + file + " from " + path);
					//noinspection ResultOfMethodCallIgnored
					new File(path, file).delete();
				}
			}
		}
		return fallback;
	}

	/**
	 * Looks recursively through a path for the first file that matches a filter and is not empty.
	 *
	 * @param path  may be a file or folder
	 * @param filter decides which files match
	 * @return the path of the first matching file, or null if no matching files
	 */
	public String findFileIn(String path, FilenameFilter filter)
	{
		return TextUtils.isEmpty(path) ? null : findFirstMatch(new File(path), filter);
	}

	// Deletes children before the folder itself, because a non-empty folder cannot be deleted. A
	// path that does not exist counts as success.
	public static boolean deleteRecursively(File path)
	{
		boolean success = true;
		if (path.exists())
		{
			if (path.isDirectory())
			{
				String prefix = path.getAbsolutePath() + File.separator;
				for (String subFile : path.list())
				{
					if (deletePath(prefix + subFile) && success)
					{
						success = true;
					}
					else
					{
						success = false;
					}
				}
			}
			// path.delete() is evaluated first, so removal is still attempted after a child
			// failed. The result stays false in that case.
			success = path.delete() && success;
		}
		return success;
	}

	/**
	 * @param fileName the last path segment(s), which can begin with an absolute / but can't start with a relative ./ or .\
	 * @return the concatenation of dirName, a File.separator if dirName doesn't already end with one, and fileName
	 */
	public StringBuilder joinPath(CharSequence dirName, CharSequence fileName)
	{
		// e.g. "/a" and "b.png" give "/a/b.png". "/a/" and "b.png" give the same result.
		StringBuilder buffer = new StringBuilder(dirName);
		if (!buffer.toString().endsWith(File.separator))
		{
			buffer.append(File.separatorChar);
		}
		return buffer.append(fileName);
	}

	/**
	 * @param fileName the last path segment(s), which can begin with an absolute / but can't start with a relative ./ or .\
	 * @return the path to the saved bitmap (including external or internal storage, as required), or empty if the bitmap could not be saved. If the bitmap is null, nothing is saved, and this method returns empty.
	 */
	public CharSequence saveBitmap(CharSequence fileName, Bitmap bitmap)
	{
		// Tries external storage first. Internal storage is used only when the external save
		// returned empty.
		CharSequence returnPath = "";
		if (useExternalStorage && (externalPath != null))
		{
			returnPath = saveBitmapTo(externalPath, fileName, bitmap);
		}

		if (TextUtils.isEmpty(returnPath))
		{
			returnPath = saveBitmapTo(cachePath, fileName, bitmap);
		}
		return returnPath;
	}

	/**
	 * @param dirName  the absolute path of the parent directory (without trailing / or \)
	 * @param fileName the last path segment(s), which can begin with an absolute / but can't start with a relative ./ or .\
	 * @return the path to the saved bitmap, or empty if the bitmap could not be saved. If the bitmap is null, nothing is saved, and this method returns empty.
	 */
	public synchronized CharSequence saveBitmapTo(CharSequence dirName, CharSequence fileName, Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return "";
		}

		StringBuilder path = joinPath(dirName, fileName);
		String pathString = path.toString();

		File folder = new File(pathString);
		try
		{
			boolean success = false;
			if (!ensureDirectory(folder))
			{
				path.setLength(0);
			}
			else
			{
				// The count is raised under the map lock. A concurrent remove only happens at
				// count zero, so the entry fetched on the next line cannot vanish while this call
				// holds it.
				synchronized (activeWrites)
				{
					if (activeWrites.containsKey(pathString))
					{
						++(activeWrites.get(pathString).count);
					}
					else
					{
						activeWrites.put(pathString, new RefCount());
					}
				}

				// Only calls for the same path wait on each other. Other paths proceed in
				// parallel.
				synchronized (activeWrites.get(pathString))
				{
					try
					{
						FileOutputStream out = new FileOutputStream(pathString);
						try
						{
							// Only names ending in "jpg" are saved as JPEG at quality 90.
							// Everything else becomes PNG, whose quality argument the platform
							// ignores because PNG is lossless.
							if (pathString.endsWith("jpg"))
							{
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
							}
							else
							{
								bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
							}
							out.flush();
							// Forces the bytes to storage before the path lock is released, so a
							// reader that takes the lock next sees the complete file.
							out.getFD().sync();
							success = true;
						}
						finally
						{
							out.close();
						}
					}
					finally
					{
						--(activeWrites.get(pathString).count);
					}
				}
				synchronized (activeWrites)
				{
					if (activeWrites.get(pathString).count == 0)
					{
						activeWrites.remove(pathString);
					}
				}
			}
			File result = new File(pathString);
			// Checked even after a successful compress, because compress can leave an empty file
			// behind.
			if (result.length() == 0)
			{
				Log.w("FileOperations", "saveBitmap: Bitmap.compress() created a zero-length file at " + path);
				path.setLength(0);
			}
			else if (!success)
			{
				Log.w("FileOperations", "saveBitmap interrupted while writing " + path);
				path.setLength(0);
			}
			else if(config.enabled) Log.d("FileOperations", "saveBitmap: " + result.length() + "b to " + path);
		}
		catch (Exception ignored)
		{
			Log.w("FileOperations", "Error saving " + path + " in saveBitmap: " + ignored.toString());
			// path still holds the full file name here, so the partial file is removed before the
			// result is emptied.
			deletePath(path);
			path.setLength(0);
		}
		return path;
	}

	/**
	 * @return the path to the saved file (including external or internal storage, as required), or null or empty if the InputStream can't be saved.
	 */
	protected CharSequence saveStream(CharSequence fileName, InputStream inputStream, ProgressListener listener)
	{
		if(config.enabled) Log.d("FileOperations", "saveStream 1: " + fileName);

		CharSequence returnPath = null;
		{
			// mark lets up to 1048576 bytes be re-read for retries. A longer stream makes reset
			// throw, and that ends in the catch below with an empty result.
			BufferedInputStream BufferedInputStream = new BufferedInputStream(inputStream, 8092);
			BufferedInputStream.mark(1048576);
			if(config.enabled) Log.v("FileOperations", "saveStream 1: after init");

			try
			{
				if(useExternalStorage)
				{
					// Up to 5 attempts. An empty result from saveStreamTo means an I/O failure and
					// goes straight to the internal fallback. An empty file is deleted by
					// validateFileSize and retried after rewinding.
					for (int tries = 0; tries < 5; ++tries)
					{
						returnPath = saveStreamTo(externalPath, fileName, BufferedInputStream, listener);
						if(config.enabled) Log.v("FileOperations", "saveStream 1: after SD saveStream 2");
						if (TextUtils.isEmpty(returnPath))
						{
							break;
						}
						returnPath = validateFileSize(returnPath, 0);
						if(config.enabled) Log.v("FileOperations", "saveStream 1: after SD confirmFileOK");
						if (!TextUtils.isEmpty(returnPath))
						{
							break;
						}
						Log.w("FileOperations", "Unsuccessful write of " + fileName + ", retrying");
						BufferedInputStream.reset();
						Thread.sleep(100);
					}
				}

				// fall back to internal storage
				if (TextUtils.isEmpty(returnPath))
				{
					// The external attempts consumed the stream, so it is rewound before writing
					// internally.
					BufferedInputStream.reset();
					if(config.enabled) Log.v("FileOperations", "saveStream 1: after internal reset");
					for (int tries = 0; tries < 5; ++tries)
					{
						returnPath = saveStreamTo(cachePath, fileName, BufferedInputStream, listener);
						if(config.enabled) Log.v("FileOperations", "saveStream 1: after internal saveStream 2");

						if (TextUtils.isEmpty(returnPath))
						{
							break;
						}
						returnPath = validateFileSize(returnPath, 0);
						if(config.enabled) Log.v("FileOperations", "saveStream 1: after internal confirmFileOK");

						if (!TextUtils.isEmpty(returnPath))
						{
							break;
						}
						Log.w("FileOperations", "Unsuccessful write of " + fileName + ", retrying");
						BufferedInputStream.reset();
						Thread.sleep(100);
					}
				}

				BufferedInputStream.close();
				if(config.enabled) Log.v("FileOperations", "saveStream: after close");
			}
			catch (Exception ignored)
			{
				ignored.printStackTrace();
				if (!TextUtils.isEmpty(returnPath))
				{
					deletePath(returnPath);
				}
				// Failure is reported as an empty builder rather than null.
				returnPath = new StringBuilder();
			}
		}
		return returnPath;
	}

	/**
	 * @param fileName the last path segment(s), which can begin with an absolute / but can't start with a relative ./ or .\
	 * @return the path to the saved file, or null if the InputStream can't be saved.
	 */
	protected CharSequence saveStreamTo(CharSequence dirName, CharSequence fileName, InputStream inputStream, ProgressListener listener)
	{
		File file = new File(dirName + File.separator + fileName);
		if(config.enabled) Log.d("FileOperations", "saveStream 2: " + file);
		String pathString = file.toString();

		CharSequence result = null;
		try
		{
			// file is not an existing directory, so ensureDirectory creates its parent folder.
			if (ensureDirectory(file))
			{
				synchronized (activeWrites) {
					if (activeWrites.containsKey(pathString)) {
						++(activeWrites.get(pathString).count);
					} else {
						activeWrites.put(pathString, new RefCount());
					}
				}

				synchronized (activeWrites.get(pathString)) {
					try {
						FileOutputStream outputStream = new FileOutputStream(file);
						try {
							int written = 0;
							int sizeRead;
							byte[] buffer = new byte[10240];
							do {
								sizeRead = inputStream.read(buffer);
								if (sizeRead > 0) {
									outputStream.write(buffer, 0, sizeRead);
									if (null != listener) {
										// Cancellation throws an IOException, so the catch below
										// deletes the partial file. Without a listener the copy
										// cannot be cancelled.
										if (listener.isCancelled()) {
											throw new IOException("Interrupted by listener");
										}
										written += sizeRead;
										listener.onProgress((float) written / 1024);
									}
								}
							} while (sizeRead != -1);
							outputStream.flush();
							outputStream.getFD().sync();
						} finally {
							outputStream.close();	// flush() called by close(), but not sync()
						}
					} finally {
						--(activeWrites.get(pathString).count);
					}
				}

				synchronized (activeWrites) {
					if (activeWrites.get(pathString).count == 0) {
						activeWrites.remove(pathString);
					}
				}
				result = pathString;
			}
		}
		catch (IOException e1)
		{
			Log.w("FileOperations", "Error with " + file + " in saveStream: " + e1.toString());
			//noinspection ResultOfMethodCallIgnored
			deleteRecursively(file);
			result = null;
		}

		return result;
	}

	/**
	 * @param fileName an absolute path, or else a file name to look for in the cache folders
	 * @return the loaded bitmap, or null if loading fails
	 */
	@TargetApi(11)
	public Bitmap loadBitmap(CharSequence fileName, boolean mutable, BitmapFactory.Options optionsParam)
	{
		if (TextUtils.isEmpty(fileName))
		{
			return null;
		}
		String name = fileName.toString();
		if(config.enabled) Log.d("FileOperations", "loadBitmap: " + name + "; heap memory before loading: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
		Bitmap bitmap = null;
		boolean undecodable = false;

		// A relative name is looked up by suffix across the cache folders, external first.
		if (!name.startsWith(File.separator))
		{
			name = findFileNamed(name);
			if(TextUtils.isEmpty(name))
			{
				return null;
			}
		}

		try
		{
			if(BaseApp.sdkVersion < 11) System.gc();
			synchronized (activeWrites)
			{
				if (activeWrites.containsKey(name))
				{
					++(activeWrites.get(name).count);
				}
				else
				{
					activeWrites.put(name, new RefCount());
				}
			}

			synchronized (activeWrites.get(name))
			{
				try
				{
					FileInputStream fileInputStream = new FileInputStream(name);
					try
					{
						FileDescriptor descriptor = fileInputStream.getFD();
						// Flushes any buffered data for this file to storage before decoding it.
						descriptor.sync();
						bitmap = BitmapFactory.decodeFileDescriptor(descriptor, null, (optionsParam == null) ? new BitmapOptions() : optionsParam);
						undecodable = (bitmap == null) && ((optionsParam == null) || !optionsParam.inJustDecodeBounds);
						// The immutable decoded bitmap is recycled and replaced. The result is
						// null if the copy fails.
						if(mutable) bitmap = makeMutable(bitmap, true);
					}
					finally
					{
						//noinspection ThrowFromFinallyBlock
						fileInputStream.close();	// closing FileInputStream also closes FileDescriptor
					}
				}
				finally
				{
					--(activeWrites.get(name).count);
				}
			}
			synchronized (activeWrites)
			{
				if (activeWrites.get(name).count == 0)
				{
					activeWrites.remove(name);
				}
			}
		}
		catch (Exception e)
		{
			Log.w("FileOperations", "Error opening " + name + " for reading: " + e.toString());
			bitmap = null;
		}
		// A bitmap loaded from outside the external cache folder is copied into it.
		if((bitmap != null) && (externalPath != null) && useExternalStorage && !name.contains(externalPath))
		{
			String fileTag = new File(name).getName();
			if(saveBitmapTo(externalPath, fileTag, bitmap).length() > 0)	// only remove from internal cache when copy was successful
			{
				if(config.enabled) Log.v("FileOperations", "loadBitmap: clearing from internal storage " + name);
				// Clears internal entries that share the text before the first underscore. For
				// example, "tile_mdpi.png" clears every entry starting with "tile".
				clearDirectory(cachePath, new PrefixFilter(fileTag.split("_")[0]), null);
			}
		}
		// A file that fails to decode is deleted so that later searches do not find it again.
		if(undecodable) deletePath(name);
		return bitmap;
	}

	public static class BitmapOptions extends BitmapFactory.Options
	{
		/**
		 * 32 KB decode buffer. A sample size of 1 decodes at full resolution.
		 */
		public BitmapOptions()
		{
			// temporary buffer for the decoder
			inTempStorage = new byte[32 * 1024];

			inPurgeable = true;
			inInputShareable = true;

			inSampleSize = 1;
		}
	}

	// Matches when the full path ends with fileName.
	public String findFileNamed(CharSequence fileName)
	{
		FilenameFilter filter = new SimpleNameFilter(fileName.toString());
		return findFile(filter);
	}

	/**
	 * Searches the external cache folder first (when it is used), then the internal cache folder.
	 */
	public String findFile(FilenameFilter filter)
	{
		String fallback;
		if (useExternalStorage && (externalPath != null))
		{
			fallback = findFileIn(externalPath, filter);
		}
		else
		{
			fallback = null;
		}

		if (TextUtils.isEmpty(fallback))
		{
			fallback = findFileIn(cachePath, filter);
		}
		if(config.enabled) Log.v("FileOperations", "looking for [" + filter + "], found [" + fallback + "]");
		return fallback;
	}

	// Depth-first, in the order listFiles returns entries. The first match ends the search.
	private String findFirstMatch(File path, FilenameFilter filter)
	{
		String filePath = null;
		if (path.isDirectory())
		{
			try
			{
				File[] fileList = path.listFiles();
				for(File folderFile : fileList)
				{
					filePath = findFirstMatch(folderFile, filter);
					if (!TextUtils.isEmpty(filePath))
					{
						break;
					}
				}
			}
			catch (NullPointerException ignored)
			{
				// Directory listing failed.
			}
		}
		else if(filter.accept(path.getParentFile(), path.getName()))
		{
			// validateFileSize deletes a matching file that is empty.
			filePath = java.util.Objects.toString(validateFileSize(path.getAbsolutePath(), 0), null);
		}

		return filePath;
	}

	public CharSequence validateFileSize(CharSequence path, int minimumSize)
	{
		boolean empty;
		CharSequence status = path;
		if (TextUtils.isEmpty(status))
		{
			return null;
		}
		try
		{
			FileInputStream fileInputStream = new FileInputStream(path.toString());
			try
			{
				fileInputStream.getFD().sync();
				// available reports the bytes left in the freshly opened file. A file is rejected
				// when that is less than or equal to minimumSize, so 0 rejects only empty files.
				empty = (fileInputStream.available() <= minimumSize);
			}
			finally
			{
				fileInputStream.close();
			}
		}
		catch (Exception e)
		{
			Log.i("FileOperations", "Error opening " + path + " for reading: " + e.toString());
			// Unreadable files are treated as empty and deleted as well.
			empty = true;
		}

		if (empty)
		{
			deletePath(path);
			status = null;
		}
		return status;
	}

	/**
	 * @param prefix: directory path, relative to cacheDir
	 */
	public FileOperations clearAll(String prefix)
	{
		clearByFilter(prefix, (FilenameFilter) null);
		return this;
	}

	/**
	 * @param prefix: directory path with prefix, relative to cacheDir
	 */
	public FileOperations clearByName(String prefix, String suffix)
	{
		// Only the last path segment of suffix is matched.
		String[] path = suffix.split(File.separator);
		if(path.length > 1) suffix = path[path.length - 1];

		// treat "" as a request to clear all files in the folder
		FilenameFilter filter = suffix.equals("") ? null : new SimpleNameFilter(suffix);

		clearByFilter(prefix, filter);
		return this;
	}

	/**
	 * @param prefix: directory path, relative to cacheDir
	 * @param age delete files older than this in milliseconds
	 */
	public FileOperations clearOlderThan(String prefix, long age)
	{
		clearByFilter(prefix, new FileAgeFilter(age));
		return this;
	}

	/**
	 * @param prefix: directory path (with prefix), relative to cacheDir
	 */
	public FileOperations clearByFilter(String prefix, FilenameFilter filter)
	{
		// The last segment becomes the name prefix, e.g. "thumbs/icon" gives "icon". The earlier
		// segments form the subfolder. A single segment clears in the cache roots.
		String[] prefixSegments = prefix.split("/");
		String category = "";
		if (prefixSegments.length > 1)
		{
			prefix = prefixSegments[prefixSegments.length - 1];
			prefixSegments[prefixSegments.length - 1] = "";
			category = ("/" + Utility.join(prefixSegments, '/')).replace("//", "/");
		}
		clearInDirectories(category, new PrefixFilter(prefix), filter);
		return this;
	}

	/**
	 * @param prefix directory path, relative to the cache folders
	 * @param filter filter matching entries in the directory
	 * @param exceptionFilter filter matching entries to keep (may be null)
	 * @return this
	 */
	protected FileOperations clearInDirectories(String prefix, FilenameFilter filter, FilenameFilter exceptionFilter)
	{
		// clearDirectory returns true only when the exception filter kept something. With a null
		// exception filter, the internal folder is always cleared with the same filters.
		if ((externalPath == null) || !clearDirectory(externalPath + prefix, filter, exceptionFilter))
		{
			clearDirectory(cachePath + prefix, filter, exceptionFilter);
		}
		else if(exceptionFilter != null)
		{
			clearDirectory(cachePath + prefix, filter, exceptionFilter);
		}
		else if (!prefix.equals(""))
		{
			clearDirectory(cachePath + prefix, new SimpleNameFilter(""), null);
		}
		return this;
	}

	/**
	 * @return a mutable version of the specified bitmap, or NULL if the source is null, empty, or out of memory for the copy operation. BE SURE TO RECYCLE the source bitmap after replacing it with the result, but you might not always want to if the source is ordinarily immutable.
	 */
	public Bitmap makeMutable(Bitmap bitmap, boolean recycleBeforeReturning)
	{
		if (!BitmapUtils.isUsable(bitmap))
		{
			return null;
		}
		else if (bitmap.isMutable())
		{
			// Returned as is, with no copy and no recycling.
			return bitmap;
		}

		try
		{
			Bitmap result = bitmap.copy(bitmap.getConfig(), true);
			if (result == null)
			{
				// A null copy is handled like an allocation failure, taking the file-backed route
				// below.
				throw new OutOfMemoryError("mutate: allocation failed in Bitmap.copy()");
			}
			else if (recycleBeforeReturning)
			{
				bitmap.recycle();
			}
			return result;
		}
		catch (OutOfMemoryError e)
		{
			Bitmap result = null;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap.Config config = bitmap.getConfig();
			File tempFile = null;
			File cache = new File(cachePath);
			try
			{
				tempFile = File.createTempFile(Long.toString(System.nanoTime()), null, cache);
				tempFile.deleteOnExit();
				RandomAccessFile file = new RandomAccessFile(tempFile, "rw");
				FileChannel channel = file.getChannel();

				// The pixels are staged in a memory-mapped temp file so the heap holds only one
				// bitmap. For example, 1000×800 ARGB_8888 has 4000 row bytes, giving 3,200,000
				// bytes.
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);
				bitmap.copyPixelsToBuffer(buffer);  // need to recycle bitmap to make room on the heap
				// Recycling before allocating the result is what frees the heap room. Without it,
				// both bitmaps are live at once.
				if (recycleBeforeReturning)
				{
					bitmap.recycle();
				}
				result = Bitmap.createBitmap(width, height, config);
				buffer.position(0);
				result.copyPixelsFromBuffer(buffer);

				channel.close();
				file.close();
			}
			catch (Exception | OutOfMemoryError e1)
			{
				Log.w("FileOperations", "Error in mutate: " + e1.toString());
				result = null;
			}
			finally
			{
				if (tempFile != null)
				{
					tempFile.delete();
				}
			}
			return result;
		}
	}

	// Compares against the whole path, so "" matches every entry.
	public static class SimpleNameFilter implements FilenameFilter
	{
		private final String suffix;

		public SimpleNameFilter(CharSequence suffix)
		{
			this.suffix = suffix.toString();
		}

		@Override
		public boolean accept(File dir, String name)
		{
			File path = new File(dir, name);
			return path.getPath().endsWith(suffix);
		}

		@Override
		public String toString()
		{
			return "SimpleNameFilter.[" + suffix + "]";
		}
	}

	// Compares against the name only, so "" matches every entry.
	public static class PrefixFilter implements FilenameFilter
	{
		private final String prefix;

		public PrefixFilter(CharSequence prefix)
		{
			this.prefix = prefix.toString();
		}

		@Override
		public boolean accept(File dir, String name)
		{
			return name.startsWith(prefix);
		}

		@Override
		public String toString()
		{
			return "PrefixFilter.[" + prefix + "]";
		}
	}

	// matches files that share a name's prefix up to and including its last underscore
	public static class FallbackFilter implements FilenameFilter
	{
		private final String prefix;

		public FallbackFilter(String prefix)
		{
			// reduces prefix "data/whatever/whatever" to basename only, in case the filter is used to search directories
			String[] path = prefix.split(File.separator);
			if(path.length > 1) prefix = path[path.length - 1];

			// reduces prefix "xxx.jpg" to just the noun/filename part
			String[] suffix = prefix.split("\\.");
			// Strips only the last extension: "a.b.jpg" gives "a.b".
			if(suffix.length > 1) prefix = prefix.substring(0, prefix.length() - (suffix[suffix.length - 1].length() + 1));

			// reduces prefix "xxx_mdpi" to just "xxx_"
			String[] noSuffix = prefix.split("_");
			// e.g. "tile_mdpi" gives "tile_". A name without an underscore reduces to "", which
			// matches everything.
			String suffixStr = noSuffix[noSuffix.length - 1];
			prefix = prefix.substring(0, prefix.length() - suffixStr.length());
			Log.i("FileOperations", "falling back from " + prefix + suffixStr + " to " + prefix);
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String name)
		{
			return name.startsWith(prefix);
		}

		@Override
		public String toString()
		{
			return "FallbackFilter.[" + prefix + "]";
		}
	}

	// Accepts files modified at or after the cutoff, which is fixed when the filter is built. As
	// an exception filter it keeps newer files, so older ones are cleared. A missing file reports
	// 0 and counts as old.
	public static class FileAgeFilter implements FilenameFilter
	{
		private final long cutoffTime;

		public FileAgeFilter(long ageMsecs)
		{
			cutoffTime = System.currentTimeMillis() - ageMsecs;
		}

		@Override
		public boolean accept(File dir, String name)
		{
			File path = new File(dir, name);
			return path.lastModified() >= cutoffTime;
		}

		@Override
		public String toString()
		{
			return "FileAgeFilter.[" + new Date(cutoffTime) + "]";
		}
	}

	public static class StorageDir extends File
	{
		public StorageDir(File dir, String name)
		{
			super(dir, name);
		}

		private static String externalCachePath(Context context)
		{
			return "/Android/data/" + context.getPackageName() + "/cache";
		}

		/**
		 * @return File object for the external cache dir, or null if the system reports none
		 */
		public static StorageDir obtain(Context context)
		{
			// On SDK 8 and later, a null cache folder means no external storage and returns null.
			// An empty path falls through to the fixed location below.
			if(BaseApp.sdkVersion >= 8)
			{
				File path = context.getExternalCacheDir();
				if(path == null) return null;
				else if(!path.getAbsolutePath().equals("")) return new StorageDir(path, "");
			}

			StorageDir dataDir = new StorageDir(Environment.getExternalStorageDirectory(), externalCachePath(context));
			if (!dataDir.exists())
			{
				//noinspection ResultOfMethodCallIgnored
				dataDir.mkdirs();
			}
			if (!dataDir.exists() && config.enabled)
			{
				Log.e("FileOperations", "Unable to create external storage dir. Have you requested WRITE_EXTERNAL_STORAGE in your manifest?");
			}
			// Returned even if the folder could not be created.
			return dataDir;
		}
	}

	private static class RefCount
	{
		/**
		 * Starts at 1 for the caller that creates the entry.
		 */
		private int count = 1;
	}
}
