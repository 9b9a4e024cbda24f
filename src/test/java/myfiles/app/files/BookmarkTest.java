/*
 * Tests the bookmarks drawer end to end. Entries are bookmarked through the list's action mode,
 * the drawer is opened with the home menu item, and its rows are read back as FileItem names.
 * settle advances time in 16 ms frames so the drawer's animation finishes before its open state or
 * the title is checked.
 */
package myfiles.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The bookmarks drawer, on the real SQLite database.
 */
public class BookmarkTest extends AppTest {

	ListView drawerList;

	/** Lets the drawer's open or close animation run to its end. */
	void settle() {
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout_filesbookmarks);
		// 100 frames of 16 ms give 1.6 s of simulated time, and computeScroll moves the drawer one
		// step for each frame.
		for (int i = 0; i < 100; i++) {
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
		run();
	}

	List<String> bookmarked() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < drawerList.getCount(); i++) names.add(((FileItem) drawerList.getItemAtPosition(i)).name);
		return names;
	}

	void openDrawer() {
		menu(android.R.id.home);
		settle();
		drawerList = activity.findViewById(R.id.listview_drawer_filesbookmarks);
	}

	@Test
	public void bookmarkedEntriesOpenFromTheDrawerWhichSwapsTheTitle() throws Exception {
		file("d/x.txt", "x");
		file("a.txt", "a");
		start();
		select(R.id.menu_bookmark, "d", "a.txt");
		openDrawer();
		// While the drawer is open the action bar reads "Bookmarks". It returns to "My Files" once
		// a drawer entry is tapped and the drawer closes.
		assertEquals("Bookmarks", activity.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("d", "a.txt"), bookmarked());
		// Row 0 is the folder d. Tapping it lists d and closes the drawer.
		drawerList.performItemClick(null, 0, 0);
		settle();
		assertEquals(new File(home, "d").getPath(), path());
		assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout_filesbookmarks)).isDrawerOpen(GravityCompat.START));
		assertEquals("My Files", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void longPressDeletesABookmarkAndAGonePathIsDroppedOnTap() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		file("c.txt", "c");
		start();
		select(R.id.menu_bookmark, "a.txt", "b.txt", "c.txt");
		openDrawer();
		// A long press on row 1, b.txt, opens a confirmation dialog, and its positive button
		// removes the bookmark.
		drawerList.getOnItemLongClickListener().onItemLongClick(drawerList, null, 1, 1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run();
		assertEquals(Arrays.asList("a.txt", "c.txt"), bookmarked());
		// a.txt is deleted from disk while still bookmarked, so the next tap on row 0 finds a
		// missing path.
		new File(home, "a.txt").delete();
		drawerList.performItemClick(null, 0, 0);
		run();
		assertEquals("The path does not exist", toast());
		assertEquals(Arrays.asList("c.txt"), bookmarked());
		// Reading the table directly shows the row was deleted, not only dropped from the drawer.
		// getBookmarks does not use its prefs argument, so null is passed.
		assertEquals(1, new BookmarkDatabase(activity).getBookmarks(null).size());
	}

}
