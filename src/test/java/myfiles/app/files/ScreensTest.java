/*
 * Opens each secondary screen the way a user reaches it. Each test starts MainActivity, picks a
 * menu item, checks that the started intent names the expected class, stops MainActivity and
 * builds the target from that intent. back restarts and resumes MainActivity and runs its tasks,
 * so tests can check that the list reflects changes made on the screen. The help and payment tests
 * read the first text found by descending into the content view.
 */
package myfiles.app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Settings, new file, help and payment, each opened from MainActivity's menu.
 */
public class ScreensTest extends AppTest {

	/** Picks the menu item, then shows the screen it starts in place of MainActivity. */
	<T extends Activity> T open(int itemId, Class<T> screen) {
		start();
		menu(itemId);
		Intent intent = started();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Pausing and stopping first matches the screen covering MainActivity, so back goes
		// through restart and resume as it would on a device.
		controller.pause().stop();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	void back() {
		// After the restart, the settings changed on the other screen show in the reloaded
		// listing.
		controller.restart().resume();
		run();
	}

	@Test
	public void settingsShowHiddenFilesAndHidePermissionsInTheList() throws Exception {
		file(".hidden", "h");
		file("a.txt", "a");
		Activity settings = open(R.id.menu_item_settings, SettingsActivity.class);
		// Each click flips a box from its default: hidden files on, permissions off.
		settings.findViewById(R.id.checkbox_showhiddenfiles).performClick();
		settings.findViewById(R.id.checkbox_showfilepermissions).performClick();
		back();
		assertEquals(Arrays.asList(".hidden", "a.txt"), names());
		// Child 0 is the ".hidden" row, and its permissions view is gone once the setting is off.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.textViewfilepermissions).getVisibility());
	}

	@Test
	public void newFileIsWrittenIntoTheListedFolderAndNeedsAName() throws Exception {
		file("old.txt", "old");
		NewFileActivity newFile = open(R.id.menu_item_newfile, NewFileActivity.class);
		EditText name = newFile.findViewById(R.id.edittext_newfilename);
		// With no name typed, the save is refused. old.txt is then refused as taken, and its
		// content is checked unchanged at the end.
		newFile.findViewById(R.id.button_savenewfile).performClick();
		assertEquals("Enter a file name", toast());
		name.setText("old.txt");
		newFile.findViewById(R.id.button_savenewfile).performClick();
		assertEquals("A file with this name already exists", toast());
		name.setText("note.txt");
		((EditText) newFile.findViewById(R.id.edittext_newfiletext)).setText("hello");
		newFile.findViewById(R.id.button_savenewfile).performClick();
		assertTrue(newFile.isFinishing());
		// The new file holds exactly the typed text.
		assertEquals("hello", new String(Files.readAllBytes(new File(home, "note.txt").toPath())));
		back();
		// After returning, the new file is listed by name before old.txt.
		assertEquals(Arrays.asList("note.txt", "old.txt"), names());
		assertEquals("old", new String(Files.readAllBytes(new File(home, "old.txt").toPath())));
	}

	/** The text that a screen shows. */
	String shown(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		// Follows only the first child at each level, down to the first TextView.
		return shown(((ViewGroup) view).getChildAt(0));
	}

	@Test
	public void helpExplainsTapsLongPressesButtonsSearchAndDrawer() {
		String help = shown(open(R.id.menu_item_help, HelpActivity.class).findViewById(android.R.id.content));
		for (String word : new String[]{"Tap a folder", "Long press", "Sort", "Search", "bookmarks drawer"}) {
			// Each phrase is checked on its own, and the phrase is the failure message.
			assertTrue(word, help.contains(word));
		}
	}

	@Test
	public void paymentSaysItIsNotAvailable() {
		Activity payment = open(R.id.menu_item_payment, PaymentActivity.class);
		assertEquals("Payment is not available in this build.", shown(payment.findViewById(android.R.id.content)));
	}

}
