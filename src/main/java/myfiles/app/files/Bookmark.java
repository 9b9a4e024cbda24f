package myfiles.app.files;

/**
 * One stored bookmark, as BookmarkDatabase reads it.
 */
public class Bookmark {

	/**
	 * Row id from the table's INTEGER PRIMARY KEY; deleteBookmark takes this value.
	 */
	public long bookmarkId;
	public String filePath;

}
