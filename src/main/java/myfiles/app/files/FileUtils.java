package myfiles.app.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers of MainActivity: preferences, paths, formatting, hashing and MIME types.
 */
public class FileUtils {

	/**
	 * Kept here rather than in the activity, so a new activity instance still sees the last press.
	 */
	private static long lastBackPressTime = 0;

	public static long getLastBackPressTime() {
		return lastBackPressTime;
	}

	public static void setLastBackPressTime(long time) {
		lastBackPressTime = time;
	}

	/**
	 * External storage root as an absolute path; a reset home directory goes back to this.
	 */
	public static String getDefaultHomeDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The directory set as home, or the default one until a directory is set.
	 */
	public static String getHomeDirectory(SharedPreferences prefs) {
		// The default is computed on every call and is not stored until setHomeDirectory is
		// called.
		return prefs.getString("homedirectory", getDefaultHomeDirectory());
	}

	public static void setHomeDirectory(SharedPreferences prefs, String path) {
		prefs.edit().putString("homedirectory", path).apply();
	}

	/**
	 * Stored under the key that onResume reads.
	 */
	public static void setSortOrder(SharedPreferences prefs, String sortOrder) {
		prefs.edit().putString("sortorder", sortOrder).apply();
	}

	/**
	 * Index of the n-th occurrence of substr, counting from 0; -1 when there are fewer.
	 */
	public static int ordinalIndexOf(String str, String substr, int n) {

		// Example: ordinalIndexOf("/a/b/c", "/", 2) is 4, after hits at 0 and 2. Each search
		// starts one past the last hit, so overlapping matches count. An n of 0 or less gives the
		// first hit.
		int index = str.indexOf(substr);

		while (n-- > 0 && index != -1) {
			index = str.indexOf(substr, index + 1);
		}

		return index;

	}

	/**
	 * A content Uri of the app's FileProvider from API 24 on, a file Uri before.
	 */
	public static Uri getUriFromPath(String path, Context context) {

		// Below API 24 a file Uri may be handed to other apps; from 24 on, exposing one throws
		// FileUriExposedException.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return Uri.fromFile(new File(path));
		}

		// The authority must equal the provider declared as package name + ".provider". A path
		// outside the provider's configured roots makes getUriForFile throw
		// IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(path));

	}

	public static String formatDate(long millis) {
		// Short date and time in the device locale and time zone, so expected values must come
		// from this method, not a literal.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * "512 B", "1.5 KB", "3.2 MB" and so on, in steps of 1024.
	 */
	public static String formatFileSize(long bytes) {

		// Example: 1536 divides once to 1.5 and prints "1.5 KB"; 1023 stays "1023 B". Past TB the
		// number just grows, e.g. "2048.0 TB". A negative count never divides and prints as bytes.
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = 0;

		while (value >= 1024 && unit < units.length - 1) {
			value = value / 1024;
			unit++;
		}

		// The default locale may print a comma as the decimal mark, as in "1,5 KB".
		return unit == 0 ? bytes + " B" : String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);

	}

	/**
	 * SHA-256 of the file as lower-case hex, or "" when it cannot be read.
	 */
	public static String getFileHash(String path) {

		// Read in 8 KB chunks, so a large file is never held in memory whole.
		try (InputStream in = new FileInputStream(path)) {

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int length;

			while ((length = in.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}

			StringBuilder hex = new StringBuilder();

			for (byte b : digest.digest()) {
				// %02x keeps leading zeros, so each byte gives exactly two digits and the hash 64.
				// A negative byte prints as its unsigned value, -1 as "ff".
				hex.append(String.format("%02x", b));
			}

			return hex.toString();

		} catch (Exception e) {
			// Any failure, a missing or unreadable file alike, ends here, so callers need no
			// exception handling.
			return "";
		}

	}

	/**
	 * The MIME type of the file's extension, or "" when it has none or the type is unknown.
	 */
	public static String getMimeType(String path) {

		// Only the last name segment is examined, so a dot in a directory name is never taken for
		// an extension.
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Lower-cased because the map is keyed by lower-case extensions: "PHOTO.JPG" gives
		// image/jpeg. Only the part after the last dot counts, "a.tar.gz" looks up "gz".
		String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));

		return type == null ? "" : type;

	}

}
