package myfiles.app.files;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The bookmarks behind the drawer: one table of paths, each with its own id.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {

	public BookmarkDatabase(Context context) {
		// Version 1 of bookmarks.db; onUpgrade runs only once this number is raised above the
		// stored one.
		super(context, "bookmarks.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY aliases the rowid, so SQLite gives each insert an id above every id
		// present, which keeps ordering by id equal to insertion order.
		db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, path TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addBookmark(String path) {

		ContentValues values = new ContentValues();
		values.put("path", path);
		// No uniqueness check: adding the same path twice gives two rows with different ids.
		// insert reports failure by returning -1 rather than throwing.
		getWritableDatabase().insert("bookmarks", null, values);

	}

	/**
	 * True only when a row with that id was removed.
	 */
	public boolean deleteBookmark(long bookmarkId) {
		return getWritableDatabase().delete("bookmarks", "id = ?", new String[]{Long.toString(bookmarkId)}) > 0;
	}

	/**
	 * All bookmarks in the order they were added.
	 */
	public ArrayList<Bookmark> getBookmarks(SharedPreferences prefs) {

		ArrayList<Bookmark> result = new ArrayList<>();

		// Try-with-resources closes the cursor even when reading throws.
		try (Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"id", "path"}, null, null, null, null, "id")) {

			while (cursor.moveToNext()) {
				Bookmark bookmark = new Bookmark();
				// Column indexes follow the projection order above: 0 is id, 1 is path.
				bookmark.bookmarkId = cursor.getLong(0);
				bookmark.filePath = cursor.getString(1);
				result.add(bookmark);
			}

		}

		return result;

	}

}
