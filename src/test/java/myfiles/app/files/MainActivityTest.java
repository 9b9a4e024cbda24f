/*
 * Drives MainActivity through its user-facing paths: the first listing and its row contents,
 * hidden entries, refused permission, navigation by taps and buttons, opening files, installing
 * packages, resetting home, the four sort orders, search, new folders, the SD card item, the
 * menu's external pages, the documents app button and double back. A shadow reports a second
 * external files directory for the SD card test. Each test begins in the temporary home folder
 * that AppTest sets up.
 */
package myfiles.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start, navigation, sort, search, the menu's links and back, through MainActivity.
 */
public class MainActivityTest extends AppTest {

	@Test
	public void startListsFoldersFirstThenFilesWithTheirRows() throws Exception {
		file("b.txt", "bb");
		file("A.txt", "");
		file(".hidden", "h");
		new File(home, "z").mkdir();
		start();
		assertEquals(home.getPath(), path());
		// Folders come before files, ".hidden" is left out by default, and the names are ordered
		// without regard to case: "A.txt" before "b.txt".
		assertEquals(Arrays.asList("z", "A.txt", "b.txt"), names());
		View row = list.getAdapter().getView(position("b.txt"), null, list);
		// "bb" is two bytes, and formatFileSize prints sizes under 1024 as a plain byte count.
		assertEquals("2 B", ((TextView) row.findViewById(R.id.textViewfilesize)).getText().toString());
		assertEquals("-rw-", ((TextView) row.findViewById(R.id.textViewfilepermissions)).getText().toString());
		assertEquals(FileUtils.formatDate(new File(home, "b.txt").lastModified()), ((TextView) row.findViewById(R.id.textViewfilelastmodified)).getText().toString());
		row = list.getAdapter().getView(position("A.txt"), null, list);
		// A.txt is empty, and its size view is gone rather than showing a count.
		assertEquals(View.GONE, row.findViewById(R.id.textViewfilesize).getVisibility());
	}

	@Test
	public void hiddenEntriesAreListedInRedOnlyWithTheSetting() throws Exception {
		file(".hidden", "h");
		app.getSharedPreferences("sharedpreffilefiles", 0).edit().putBoolean("showhiddenfiles", true).apply();
		start();
		View row = list.getAdapter().getView(position(".hidden"), null, list);
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.textViewfilename)).getCurrentTextColor());
	}

	@Test
	public void deniedStoragePermissionShowsToastAndFinishes() {
		// No grant is made here, so the activity requests storage with code 111.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Storage permission denied", toast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapEntersFolderAndParentAndHomeButtonsGoBack() throws Exception {
		file("d/e/x.txt", "x");
		file("a.txt", "a");
		start();
		// Only the executor is run, not the main looper, so the check below sees the list while
		// the task has finished but its result is still queued.
		list.performItemClick(null, position("d"), 0);
		executor.runAll();
		// The list view throws on its next layout when its adapter's count changed unannounced.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		run();
		tap("e");
		assertEquals(new File(home, "d/e").getPath(), path());
		assertEquals(Arrays.asList("x.txt"), names());
		click(R.id.fab_back_fileparent);
		assertEquals(new File(home, "d").getPath(), path());
		click(R.id.fab_homedirectory);
		assertEquals(home.getPath(), path());
	}

	@Test
	public void tapFileOpensViewerOrTextChooserAndRefusesUnreadable() throws Exception {
		file("a.txt", "a");
		file("b.unknownext", "b");
		// A symbolic link to a path that does not exist is listed but cannot be read, which gives
		// the "Not readable" case.
		Files.createSymbolicLink(new File(home, "gone").toPath(), new File(home, "nowhere").toPath());
		ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter text = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
		text.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
		start();
		tap("a.txt");
		Intent opened = started();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());
		// The "content" scheme means getUriFromPath took the FileProvider branch.
		assertEquals("content", opened.getData().getScheme());
		tap("b.unknownext");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		tap("gone");
		assertEquals("Not readable", toast());
		assertEquals(null, started());
	}

	@Test
	public void tapApkAsksForUnknownSourcesThenInstalls() throws Exception {
		file("app.apk", "apk");
		start();
		tap("app.apk");
		// The first tap, made while installs from unknown sources are not allowed, opens the
		// settings screen. Once the shadow allows package installs, the same tap sends the install
		// intent.
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		tap("app.apk");
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, started().getAction());
	}

	@Test
	public void longPressHomeResetsChangedHomeDirectory() {
		start();
		activity.findViewById(R.id.fab_homedirectory).performLongClick();
		// Confirming the dialog restores the default directory in both the listing and the stored
		// preference.
		answer(null, android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(FileUtils.getDefaultHomeDirectory(), path());
		assertEquals(FileUtils.getDefaultHomeDirectory(), FileUtils.getHomeDirectory(app.getSharedPreferences("sharedpreffilefiles", 0)));
	}

	@Test
	public void sortDialogAppliesEachOrder() throws Exception {
		// Sizes are 5, 1 and 3 bytes, with modification times of 3000, 1000 and 2000 seconds.
		file("b", "12345").setLastModified(3000000);
		file("a", "1").setLastModified(1000000);
		file("c", "123").setLastModified(2000000);
		new File(home, "z").mkdir();
		new File(home, "z").setLastModified(0);
		start();
		// Traced against the files above: item 0 is newest first (b, c, a), item 1 is by name,
		// item 2 is largest first (5, 3, 1 bytes), and item 3 puts the folder z before the files.
		String[][] orders = {{"b", "c", "a", "z"}, {"a", "b", "c", "z"}, {"b", "c", "a", "z"}, {"z", "a", "b", "c"}};
		for (int i = 0; i < 4; i++) {
			click(R.id.fab_sort);
			shadowOf(dialog()).clickOnItem(i);
			run();
			assertEquals(Arrays.asList(orders[i]), names());
		}
		// The last choice made, item 3, is the one left stored under "sortorder".
		assertEquals("orderbydefault", app.getSharedPreferences("sharedpreffilefiles", 0).getString("sortorder", ""));
	}

	@Test
	public void searchFiltersByNameAndSearchIntentFillsTheField() throws Exception {
		file("Notes.txt", "");
		file("photo.png", "");
		start();
		// searchView is a private field. setQuery with submit false still fires the text listener,
		// which filters by name ignoring case: "NOT" matches "Notes.txt".
		SearchView search = ReflectionHelpers.getField(activity, "searchView");
		search.setQuery("NOT", false);
		executor.runAll();
		assertEquals(list.getCount(), list.getAdapter().getCount());
		run();
		assertEquals(Arrays.asList("Notes.txt"), names());
		search.setQuery("", false);
		run();
		assertEquals(2, names().size());
		// An ACTION_SEARCH intent sent to the running activity copies its query into the search
		// field and filters the list with it.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pho"));
		run();
		assertEquals("pho", search.getQuery().toString());
		assertEquals(Arrays.asList("photo.png"), names());
	}

	@Test
	public void makeDirectoryWithAcceptedAndRefusedNames() {
		start();
		menu(R.id.menu_item_mkdir);
		answer("New folder_1", android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("New folder_1"), names());
		menu(R.id.menu_item_mkdir);
		// "a.b" contains a dot, so it is refused with a toast and no folder is made.
		answer("a.b", android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals("Use only letters, digits, spaces and underscores", toast());
		assertFalse(new File(home, "a.b").exists());
	}

	/** A device whose second external files directory, on a removable card, is volume. */
	@Implements(className = "android.app.ContextImpl")
	public static class SecondVolume extends ShadowContextImpl {
		/**
		 * Static so the test can set it after the activity exists. It is set back to null before
		 * the final assertion so the shadow returns to default behaviour.
		 */
		static File volume;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// Returns the primary directory followed by volume, making volume the second entry.
			return volume == null ? super.getExternalFilesDirs(type) : new File[]{getExternalFilesDir(type), volume};
		}
	}

	@Test
	@Config(shadows = SecondVolume.class)
	public void sdCardItemEnabledOnlyWithSecondVolumeAndListsItsRoot() throws Exception {
		start();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// Each call builds a fresh MenuBuilder so the item's enabled state reflects the volumes at
		// that moment.
		assertFalse(menu.findItem(R.id.menu_item_sdcard).isEnabled());
		SecondVolume.volume = folder.newFolder("Android", "data", "myfiles.app.files", "files");
		activity.onCreateOptionsMenu(menu = new MenuBuilder(activity));
		assertTrue(menu.findItem(R.id.menu_item_sdcard).isEnabled());
		menu(R.id.menu_item_sdcard);
		String volume = SecondVolume.volume.getPath();
		SecondVolume.volume = null;
		// Keeps the volume path up to its third slash. For /a/b/Android/data/... the expected
		// listing is /a/b.
		assertEquals(volume.substring(0, volume.indexOf('/', volume.indexOf('/', 1) + 1)), path());
	}

	@Test
	public void rateAppAndPartnerLinksOpenTheirPages() {
		start();
		menu(R.id.menu_item_rateapp);
		// The rate item opens the store page for the app's own package.
		assertEquals("market://details?id=myfiles.app.files", started().getDataString());
		menu(R.id.menu_item_digitalnotary);
		// The partner item opens its web page as a VIEW intent.
		assertEquals("https://partner-service.example", started().getDataString());
	}

	@Test
	public void documentsUiButtonShownOnlyWhenThatAppHasALauncher() {
		start();
		// With no launcher activity in the documents package, the button is gone. After one is
		// registered, a second start builds a new activity that shows it.
		assertEquals(View.GONE, activity.findViewById(R.id.fab_launchdocumentsui).getVisibility());
		ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.LauncherActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, launcher);
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_launchdocumentsui).getVisibility());
		click(R.id.fab_launchdocumentsui);
		assertEquals("com.android.documentsui", started().getComponent().getPackageName());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		start();
		// Resetting the static time means an earlier test's press cannot count as the first one.
		// The first press only shows a toast, and the second one right after finishes the
		// activity.
		FileUtils.setLastBackPressTime(0);
		activity.onBackPressed();
		assertEquals("Press back again to exit", toast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

}
