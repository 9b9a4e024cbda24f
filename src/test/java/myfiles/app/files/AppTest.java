/*
 * Base class for Robolectric tests. Before each test it routes AsyncTask work to a paused executor
 * and points the home directory preference at a fresh temporary folder. start grants storage and
 * builds MainActivity. Each action helper (tap, click, menu, select, answer) ends with run, so
 * assertions see the list after the background work has finished. Subclasses create files under
 * home with file and read the list back by entry name.
 */
package myfiles.app.files;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the user would, on a home directory in a temporary folder, and drives
 * its tasks, list, action mode and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final PausedExecutorService executor = new PausedExecutorService();
	Application app;
	File home;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView list;

	@Before
	public void prepare() throws Exception {
		// With the executor paused, queued tasks wait until run or runAll drains them, so a test
		// can check state between queueing a task and delivering its result.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		app = RuntimeEnvironment.getApplication();
		home = folder.newFolder("home");
		// This is written before any activity is built, so the first listing is the temporary
		// folder.
		FileUtils.setHomeDirectory(app.getSharedPreferences("sharedpreffilefiles", Context.MODE_PRIVATE), home.getPath());
	}

	/** Grants storage as the user's "Allow" would, then starts the activity. */
	void start(Intent intent) {
		// Without this grant the activity asks for the permission instead, as
		// deniedStoragePermissionShowsToastAndFinishes shows.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		list = activity.findViewById(android.R.id.list);
		run();
	}

	void start() {
		start(new Intent(app, MainActivity.class));
	}

	/** Runs the queued tasks and what they post until nothing is left. */
	void run() {
		// Idling the main looper can queue more tasks, and running tasks posts results back to the
		// looper. The loop therefore stops only after a runAll pass finds nothing queued.
		do {
			ShadowLooper.idleMainLooper();
		} while (executor.runAll() > 0);
	}

	/**
	 * Parent folders are created first, so "d/e/x.txt" also makes d and d/e. The text is written
	 * in the platform's default charset.
	 */
	File file(String path, String text) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes());
		}
		return f;
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) names.add(((FileItem) list.getItemAtPosition(i)).name);
		return names;
	}

	int position(String name) {
		return names().indexOf(name);
	}

	String path() {
		return ((TextView) activity.findViewById(R.id.textViewdirectorypath)).getText().toString();
	}

	void tap(String name) {
		int p = position(name);
		// A row view is built from the adapter so the click carries a real view, as a user's tap
		// would.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		run();
	}

	void click(int viewId) {
		activity.findViewById(viewId).performClick();
		run();
	}

	void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		run();
	}

	/** Checks the named entries (the first starts the action mode), then runs an action. */
	void select(int itemId, String... names) {
		for (String name : names) list.setItemChecked(position(name), true);
		// performIdentifierAction runs the action item as if it were tapped in the action bar.
		mode().getMenu().performIdentifierAction(itemId, 0);
		run();
	}

	/** The list's multi-select action mode. */
	ActionMode mode() {
		// ListView keeps this mode in a private field, hence the reflection. The field is set once
		// the first item is checked.
		return ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the latest dialog's field and presses its button. */
	void answer(String text, int button) {
		AlertDialog dialog = dialog();
		// Casts the dialog's custom view to a TextView such as an EditText. Passing null presses
		// the button without typing anything.
		if (text != null) ((TextView) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		run();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	Intent started() {
		// Each call consumes one started intent. It returns null when none are left.
		return shadowOf(app).getNextStartedActivity();
	}

}
