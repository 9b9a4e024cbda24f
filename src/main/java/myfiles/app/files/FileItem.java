package myfiles.app.files;

import android.net.Uri;

/**
 * One row of the file list or the bookmark drawer, filled by the activity's tasks.
 */
public class FileItem {

	public String name;
	public String path;
	/**
	 * Permission string such as "drwx" or "-r--".
	 */
	public String permissions;
	public boolean isDirectory;
	public boolean isHidden;
	/**
	 * Bytes, as FileUtils.formatFileSize takes them.
	 */
	public long size;
	/**
	 * Milliseconds since the epoch, as FileUtils.formatDate takes them.
	 */
	public long lastModified;
	public Uri uri;
	/**
	 * Set only for bookmark entries, from Bookmark.bookmarkId.
	 */
	public long bookmarkId;

}
