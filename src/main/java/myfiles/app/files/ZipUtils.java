package myfiles.app.files;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips selected paths into one archive and extracts archives from a path or a Uri.
 */
public class ZipUtils {

	/**
	 * Writes archivePath + ".zip". Entries are named relative to each item's parent, so a
	 * selected directory keeps its own name and everything below it.
	 */
	public static void zip(String archivePath, ArrayList<String> paths) throws IOException {

		// ".zip" is appended here, so callers pass the name without it; an existing archive of
		// that name is overwritten.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archivePath + ".zip"))) {

			for (String path : paths) {
				File file = new File(path);
				// Example: selecting directory /sdcard/d holding x.txt gives entries "d/" and
				// "d/x.txt". Two selected items with the same name give a duplicate entry, which
				// ZipOutputStream rejects with a ZipException.
				addEntry(out, file, file.getName());
			}

		}

	}

	private static void addEntry(ZipOutputStream out, File file, String entryName) throws IOException {

		if (file.isDirectory()) {

			// The trailing "/" marks a directory entry, so empty directories survive extraction.
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();

			for (File child : file.listFiles()) {
				addEntry(out, child, entryName + "/" + child.getName());
			}

		} else {

			out.putNextEntry(new ZipEntry(entryName));

			try (InputStream in = new FileInputStream(file)) {
				// Each source file is closed before the next entry starts.
				copy(in, out);
			}

			out.closeEntry();

		}

	}

	/**
	 * False on any failure; files written before the failure stay in destFolder.
	 */
	public static boolean unzip(String zipPath, String destFolder) {

		try (InputStream in = new FileInputStream(zipPath)) {
			return extract(in, destFolder);
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Reads the archive through the ContentResolver, so content and file Uris both work.
	 */
	public static boolean unzipUri(Context context, Uri uri, String destFolder) {

		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return extract(in, destFolder);
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Creates destFolder and every folder and file of the archive inside it.
	 */
	private static boolean extract(InputStream in, String destFolder) throws IOException {

		File dest = new File(destFolder);
		// The result is not checked: an existing folder is fine, and the final isDirectory check
		// decides success.
		dest.mkdirs();

		try (ZipInputStream zip = new ZipInputStream(in)) {

			ZipEntry entry;

			while ((entry = zip.getNextEntry()) != null) {

				File target = new File(dest, entry.getName());

				if (entry.isDirectory()) {
					target.mkdirs();
				} else {

					// Parents are created because an archive may hold files without entries for
					// their directories.
					target.getParentFile().mkdirs();

					try (OutputStream out = new FileOutputStream(target)) {
						// ZipInputStream returns -1 at the end of the current entry, so copy stops
						// there and the loop goes on to the next one.
						copy(zip, out);
					}

				}

			}

		}

		// Also true for an archive with no entries, as long as destFolder exists.
		return dest.isDirectory();

	}

	private static void copy(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[8192];
		int length;

		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}

	}

}
