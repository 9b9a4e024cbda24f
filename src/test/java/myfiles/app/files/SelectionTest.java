/*
 * Drives MainActivity under Robolectric through its multi-select action mode and its unzip
 * dialogs. Each test creates files under home, starts the activity and checks rows or taps
 * entries. It then picks a menu action or a floating button and asserts on the files on disk, the
 * listed names, toasts, dialog text or the intent that was started. A pending copy or cut stays in
 * place while the test changes folder, so the order of select, tap and paste calls is what each
 * test is checking.
 */
package myfiles.app.files;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;

/**
 * The actions of the multi-select mode, and unzipping, through MainActivity.
 */
public class SelectionTest extends AppTest {

	/**
	 * Resolves the path against home and decodes the bytes with the platform default charset,
	 * which is enough for the one-letter ASCII contents the tests write.
	 */
	String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()));
	}

	@Test
	public void copyThenPasteKeepsSourceAndCutThenPasteMovesIt() throws Exception {
		file("d/x.txt", "x");
		file("a.txt", "a");
		new File(home, "to").mkdir();
		start();
		select(R.id.menu_copy, "a.txt");
		click(R.id.fab_paste);
		// Pasting a copy back into its own folder must leave the source content as it was.
		assertEquals("a", read("a.txt"));
		// With a pending copy, the paste button stays visible, so the test can navigate into "to"
		// before pasting.
		select(R.id.menu_copy, "a.txt", "d");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_paste).getVisibility());
		tap("to");
		click(R.id.fab_paste);
		// The expected order puts the folder before the file, and the second assertion shows that
		// folder contents are copied recursively.
		assertEquals(Arrays.asList("d", "a.txt"), names());
		assertEquals("x", read("to/d/x.txt"));
		// Returns to home so that the cut starts from the folder that holds a.txt.
		click(R.id.fab_back_fileparent);
		select(R.id.menu_cut, "a.txt");
		tap("d");
		click(R.id.fab_paste);
		assertEquals(Arrays.asList("a.txt", "x.txt"), names());
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void pasteReportsAFailedCopyAndKeepsTheSourceOfAFailedMove() throws Exception {
		file("d/sub/x.txt", "x");
		file("a.txt", "a");
		start();
		select(R.id.menu_copy, "a.txt");
		// Deleting the source after selecting it makes the paste fail, and the toast reports that
		// failure.
		new File(home, "a.txt").delete();
		tap("d");
		click(R.id.fab_paste);
		assertEquals("Unable to paste", toast());
		// Still inside d from the earlier tap, so "sub" is copied into itself. The next assertion
		// requires that no nested d/sub/sub is created.
		select(R.id.menu_copy, "sub");
		tap("sub");
		click(R.id.fab_paste);
		assertFalse(new File(home, "d/sub/sub").exists());
		click(R.id.fab_back_fileparent);
		// A move of a folder into itself must also fail, and the source file has to stay readable
		// at its old path.
		select(R.id.menu_cut, "sub");
		tap("sub");
		click(R.id.fab_paste);
		assertEquals("x", read("d/sub/x.txt"));
	}

	@Test
	public void pasteCancelHidesBothPasteButtons() throws Exception {
		file("a.txt", "a");
		start();
		select(R.id.menu_copy, "a.txt");
		click(R.id.fab_pastecancel);
		// Advancing the main looper by a second lets any posted or timed hiding run before the
		// visibility checks.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.fab_paste).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fab_pastecancel).getVisibility());
	}

	@Test
	public void shareSendsFilesWithFoldersFlattened() throws Exception {
		file("d/x.txt", "x");
		file("d/e/y.txt", "y");
		file("a.txt", "a");
		start();
		select(R.id.menu_share, "d", "a.txt");
		Intent sent = started();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The three items are d/x.txt, d/e/y.txt and a.txt. The folder is expanded into its files,
		// and the folder itself gets no entry.
		assertEquals(3, uris.size());
		// The folder's files come first because d was selected before a.txt.
		assertTrue(uris.get(2).toString().endsWith("/a.txt"));
	}

	@Test
	public void renameFileAndFolderEachRefusingABadName() throws Exception {
		file("a.txt", "a");
		new File(home, "d").mkdir();
		start();
		select(R.id.menu_rename, "a.txt");
		// File names may contain brackets, spaces and dots, so this rename succeeds.
		answer("b (1).txt", BUTTON_POSITIVE);
		select(R.id.menu_rename, "b (1).txt");
		// A slash is refused, and the message gives the file-name rule.
		answer("c/d", BUTTON_POSITIVE);
		assertEquals("Use only letters, digits, spaces, underscores, brackets and dots", toast());
		select(R.id.menu_rename, "d");
		// Folder names have a narrower rule: the dot that files allow is refused here.
		answer("e.f", BUTTON_POSITIVE);
		assertEquals("Use only letters, digits, spaces and underscores", toast());
		select(R.id.menu_rename, "d");
		answer("e f", BUTTON_POSITIVE);
		// The folder "d" is now "e f" and is listed before the renamed file.
		assertEquals(Arrays.asList("e f", "b (1).txt"), names());
	}

	@Test
	public void singleItemActionsAreDisabledForTwoItems() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		start();
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// Checking two rows disables the rename item, and the mode title counts the checked rows.
		assertFalse(mode().getMenu().findItem(R.id.menu_rename).isEnabled());
		assertEquals("2 selected", mode().getTitle().toString());
	}

	@Test
	public void zipTwoEntriesIntoTheListedFolder() throws Exception {
		file("d/x.txt", "x");
		file("a.txt", "a");
		start();
		select(R.id.menu_zip, "d", "a.txt");
		answer(null, BUTTON_POSITIVE);
		assertTrue(names().contains("Archive.zip"));
		try (ZipFile zip = new ZipFile(new File(home, "Archive.zip"))) {
			// Entries inside a selected folder keep the folder name as their path prefix, so x.txt
			// is stored as "d/x.txt".
			assertEquals("x", new String(zip.getInputStream(zip.getEntry("d/x.txt")).readAllBytes()));
			assertTrue(zip.getEntry("a.txt") != null);
		}
	}

	@Test
	public void tapZipUnzipsIntoTheNamedFolderAndRefusesAnEmptyName() throws Exception {
		file("d/x.txt", "x");
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(new File(home, "d").getPath()));
		// ZipUtils.zip appends the .zip extension to the given path, so this creates pack.zip.
		ZipUtils.zip(new File(home, "pack").getPath(), paths);
		start();
		tap("pack.zip");
		// The dialog suggests the archive name without its extension as the target folder.
		assertEquals("pack", ((android.widget.TextView) shadowOf(dialog()).getView()).getText().toString());
		// A name made only of a space fails the folder-name rule, and nothing is extracted.
		answer(" ", BUTTON_POSITIVE);
		assertEquals("Use only letters, digits, spaces and underscores", toast());
		tap("pack.zip");
		answer("out", BUTTON_POSITIVE);
		// The archive's own "d/" prefix is kept below the chosen folder.
		assertEquals("x", read("out/d/x.txt"));
		assertTrue(names().contains("out"));
	}

	@Test
	public void viewIntentContentUriUnzipsIntoTheListedFolder() throws Exception {
		File other = folder.newFolder("other");
		file("d/x.txt", "x");
		ZipUtils.zip(new File(other, "sent").getPath(), new ArrayList<>(Arrays.asList(new File(home, "d").getPath())));
		// The archive lies outside home, so it reaches the activity only through a Uri built by
		// FileUtils.
		Uri uri = FileUtils.getUriFromPath(new File(other, "sent.zip").getPath(), app);
		start(new Intent(Intent.ACTION_VIEW, uri, app, MainActivity.class));
		answer(null, BUTTON_POSITIVE);
		assertEquals("x", read("sent/d/x.txt"));
		// The extraction folder is named after the archive, "sent", and is created in the folder
		// being listed.
		assertEquals(Arrays.asList("d", "sent"), names());
		assertNull(toast());
	}

	@Test
	public void viewIntentFromAProviderWithoutADisplayNameAsksForTheFolderName() throws Exception {
		File other = folder.newFolder("other");
		file("d/x.txt", "x");
		ZipUtils.zip(new File(other, "sent").getPath(), new ArrayList<>(Arrays.asList(new File(home, "d").getPath())));
		Uri uri = Uri.parse("content://other.app.provider/archive");
		// The provider's cursor has only an _id column and no display-name column, so the folder
		// name must be typed in the dialog.
		MatrixCursor columns = new MatrixCursor(new String[]{"_id"});
		columns.addRow(new Object[]{1});
		// The shadow resolver takes a BaseCursor, so each call the app makes is delegated to the
		// one-row MatrixCursor.
		shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public boolean moveToFirst() { return columns.moveToFirst(); }
			@Override public int getColumnIndex(String name) { return columns.getColumnIndex(name); }
			@Override public String getString(int index) { return columns.getString(index); }
			@Override public void close() { columns.close(); }
		});
		// Serves the zip's bytes for the content Uri, because no real file stands behind it.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(new File(other, "sent.zip")));
		start(new Intent(Intent.ACTION_VIEW, uri, app, MainActivity.class));
		answer("sent", BUTTON_POSITIVE);
		assertEquals("x", read("sent/d/x.txt"));
	}

	@Test
	public void setAsHomeDirectoryThenHomeButtonListsIt() throws Exception {
		file("d/x.txt", "x");
		start();
		select(R.id.menu_setashomedirectory, "d");
		click(R.id.fab_homedirectory);
		// After d is set as home, the home button lists d instead of the original home.
		assertEquals(new File(home, "d").getPath(), path());
	}

	@Test
	public void fileHashGoesToTheClipboard() throws Exception {
		file("a.txt", "abc");
		start();
		select(R.id.menu_filehash, "a.txt");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
		// The expected value is the SHA-256 hex digest of the three bytes written above, which
		// shows that the hash covers the file content.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("SHA-256 copied to the clipboard", toast());
	}

	@Test
	public void deleteCountsOnlyCheckedItemsAndDeletesThemAfterConfirmation() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		file("d/x.txt", "x");
		start();
		// Rows are found by name through position, so the test does not depend on the sort order.
		for (String name : new String[]{"a.txt", "b.txt", "d"}) list.setItemChecked(position(name), true);
		list.setItemChecked(position("b.txt"), false);
		select(R.id.menu_delete);
		// b.txt was unchecked again, so only a.txt and d are counted.
		assertEquals("Delete 2 selected items", shadowOf(dialog()).getMessage().toString());
		answer(null, BUTTON_POSITIVE);
		assertEquals(Arrays.asList("b.txt"), names());
	}

	@Test
	public void selectAllThenDeselectAll() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		file("c.txt", "c");
		start();
		select(R.id.menu_dropdown_select, "a.txt");
		// Entry 0 of the select dropdown checks every row, and entry 1 below clears them all.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(3, list.getCheckedItemCount());
		// The action mode is still open, so no row has to be named to reach the menu again.
		select(R.id.menu_dropdown_select);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(0, list.getCheckedItemCount());
	}

}
