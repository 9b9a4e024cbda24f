/*
 * Shows one directory of the device's file system at a time, runs file operations on entries
 * chosen in it, and keeps a drawer of bookmarks beside it. ListDirectoryTask reads a directory on
 * a background thread into FileItem entries and copies them into allFiles, the unfiltered listing,
 * and displayedFiles, the list the adapter draws; SearchTask narrows displayedFiles from allFiles
 * and SortTask reorders it. The multi-choice action mode turns checked rows into a comma-separated
 * string of positions, which parseIndices and selectedPaths later resolve against displayedFiles,
 * so those positions hold only while that list is unchanged. Copy and cut store paths in
 * copiedPaths or cutPaths until the paste button runs CopyTask or MoveTask against
 * currentDirectory, which each successful listing sets and saves in the preferences as
 * "currentfile". onStart asks for storage permission and starts the first listing, and onResume
 * rereads the saved directory, sort order and display settings.
 */
package myfiles.app.files;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Long work runs in AsyncTask subclasses: each creates its ProgressDialog when it is constructed
 * on the UI thread, shows it in onPreExecute, works in doInBackground and dismisses it in
 * onPostExecute, where the result reaches the views. Tasks that change the file system refresh the
 * view by starting a new ListDirectoryTask rather than editing displayedFiles themselves.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * The activity itself, kept in a field so anonymous listeners and inner tasks can pass it
	 * where an Activity or Context is expected.
	 */
	private final Activity activity = this;
	/**
	 * Directory of the last successful listing; ListDirectoryTask.onPostExecute sets and saves it,
	 * and onCreate and onResume read it back from "currentfile". Paste, mkdir, zip and URI unzips
	 * all write into it.
	 */
	private String currentDirectory = "";
	/**
	 * One of "orderbylastmodified", "orderbyname", "orderbysize" or "orderbydefault"; the sort
	 * dialog saves it through FileUtils.setSortOrder and onCreate and onResume read it from
	 * "sortorder". The default order puts directories before files, each group by name.
	 */
	private String sortOrder = "orderbydefault";
	private SharedPreferences prefs;
	/**
	 * Read from "showfilepermissions" in onResume; FileListAdapter shows or hides each row's
	 * permission string by it.
	 */
	private boolean showPermissions;
	/**
	 * Accepts only letters, combining marks, digits, connector punctuation such as "_" and space
	 * separators, so dots and path separators are refused: "my_folder 2" passes, while "a.b" and
	 * "a/b" do not. Used for new folder, archive, unzip folder and directory names.
	 */
	private String nameFilterPattern = "^[\\p{M}\\p{L}\\p{N}\\p{Pc}\\p{Zs}]*$";
	/**
	 * Adds opening and closing brackets and the dot to the characters of nameFilterPattern, so a
	 * file rename such as "report (1).txt" passes; the separator "/" is still refused.
	 */
	private String renameFilterPattern = "^[\\p{M}\\p{L}\\p{N}\\p{Pc}\\p{Ps}\\p{Pe}\\p{Zs}.]*$";
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Index 0 holds the "showhiddenfiles" setting as last read, which ListDirectoryTask filters
	 * by; index 1 holds the value the listing was last refreshed for. Both start false, and
	 * onResume reruns onStart when they differ.
	 */
	private boolean[] hiddenFilesState = new boolean[2];
	/**
	 * True between onCreateActionMode and onDestroyActionMode. The back-to-parent, home, home
	 * long-press and sort buttons do nothing while it is set, so they cannot replace the listing
	 * under the checked positions.
	 */
	private boolean actionModeActive = false;
	/**
	 * Set by onStart when a view intent's URI has a host that does not contain the app package
	 * name; onStop then finishes the activity, and each onStart resets it first.
	 */
	private boolean finishOnStop = false;
	/**
	 * Used by the filehash operation to put the computed hash on the primary clip.
	 */
	private ClipboardManager clipboard;
	/**
	 * Width in pixels of the default display, set in onCreate and on configuration change;
	 * showBookmarks sizes the drawer list to three quarters of it.
	 */
	private int screenWidth;
	/**
	 * The adapter holds this same list object, so this code changes it only in place, with clear
	 * and addAll followed by notifyDataSetChanged. Positions from the list view's checked items
	 * and clicks index into it.
	 */
	private ArrayList<FileItem> displayedFiles = new ArrayList<>();
	/**
	 * The full listing of currentDirectory as last loaded; SearchTask always filters from this
	 * copy, so each query starts from all entries rather than from the previous query's matches.
	 */
	private ArrayList<FileItem> allFiles = new ArrayList<>();
	/**
	 * Entries shown in the drawer, filled by LoadBookmarksTask; RemoveBookmarkTask removes by
	 * position in this list after deleting the database row by the entry's bookmarkId.
	 */
	private ArrayList<FileItem> bookmarks = new ArrayList<>();
	private FileListAdapter fileAdapter;
	private SearchView searchView;
	private TextView pathView;
	/**
	 * Scratch list that collectShareUris appends to while walking one shared directory; the share
	 * operation clears it before each directory and copies it into shareUris only when the walk
	 * reports success.
	 */
	private ArrayList<Uri> dirShareUris = new ArrayList<>();
	/**
	 * Every URI for one share intent, passed as its EXTRA_STREAM list.
	 */
	private ArrayList<Uri> shareUris = new ArrayList<>();
	/**
	 * Paths chosen with copy or cut. Choosing either clears both lists first, and the paste tasks
	 * and the paste-cancel button clear both afterwards, so at most one list holds paths when
	 * paste is pressed.
	 */
	private ArrayList<String> copiedPaths = new ArrayList<>();
	private ArrayList<String> cutPaths = new ArrayList<>();

	/**
	 * Turns the string built by joinCheckedIndices back into positions, for example "0,3,7" into
	 * {0, 3, 7}. String.split drops trailing empty pieces, so "1," gives {1}; an empty string
	 * gives one empty piece, which Integer.parseInt rejects with NumberFormatException.
	 */
	private int[] parseIndices(String indicesCommaSeparated) {
		String[] indices = indicesCommaSeparated.split(",");
		int[] fileIndices = new int[indices.length];

		for (int i = 0; i < indices.length; i++) {
			fileIndices[i] = Integer.parseInt(indices[i]);
		}

		return fileIndices;
	}

	/**
	 * Joins the positions whose value is true. The array can also hold false entries for rows
	 * checked and then unchecked, and the comma test looks at the array's last slot rather than
	 * the last true one: {1: true, 4: false} gives "1,", which parseIndices still reads as {1},
	 * while {1: false, 4: true} gives "4".
	 */
	private String joinCheckedIndices(SparseBooleanArray checkedItems) {

		String indicesCommaSeparated = "";
		for (int i = 0; i < checkedItems.size(); i++) {
			if (checkedItems.valueAt(i)) {
				indicesCommaSeparated += Integer.toString(checkedItems.keyAt(i));
				if (i + 1 != checkedItems.size()) indicesCommaSeparated += ",";
			}
		}

		return indicesCommaSeparated;
	}

	/**
	 * Resolves positions to paths in displayedFiles, keeping only entries whose permission string
	 * contains "r" (such as "drw-" or "-r--"), so the result can be shorter than the position
	 * list. Callers that need exactly one item test size() == 1, which also turns away a single
	 * unreadable pick.
	 */
	private ArrayList<String> selectedPaths(String indicesCommaSeparated) {

		ArrayList<String> result = new ArrayList<>();
		int[] fileIndices = parseIndices(indicesCommaSeparated);

		for (int i = 0; i < fileIndices.length; i++) {
			if (displayedFiles.get(fileIndices[i]).permissions.contains("r")) {
				result.add(displayedFiles.get(fileIndices[i]).path);
			}
		}

		return result;
	}

	/**
	 * Creates the destination directory if needed and copies each child through copyPath,
	 * recursing into subdirectories. Gives false if any child failed; an exception also stops the
	 * rest of this directory.
	 */
	private boolean copyDirectory(File source, File destination) {

		boolean result = false;

		try {

			// A directory copied into one of its own subdirectories would copy its copy again.
			if (destination.getCanonicalPath().startsWith(source.getCanonicalPath() + File.separator)) {
				return false;
			}

			// The mkdir result is not checked; if the directory cannot be made, each child copy
			// fails and the result becomes false.
			if (!destination.exists()) {
				destination.mkdir();
			}

			// list() gives null on an unreadable directory; the resulting exception ends the copy
			// of this directory with false.
			result = true;
			for (String f : source.list()) {
				// copyPath is called before "&& result" so every child is still copied after an
				// earlier one failed; with the operands swapped, a false result would skip the
				// remaining children.
				result = copyPath(new File(source, f), new File(destination, f)) && result;
			}

		} catch (Exception e) {
			result = false;
		}

		return result;

	}

	/**
	 * Streams the file in 1 KB chunks. Errors leave a partial or empty destination and give false.
	 */
	private boolean copyFile(File source, File destination) {

		boolean result = false;
		InputStream in = null;
		OutputStream out = null;

		try {

			in = new FileInputStream(source);
			// FileOutputStream truncates an existing destination, so pasting over a file of the
			// same name replaces its content.
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[1024];
			int length;

			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}

			// result turns true only after the last chunk is written and flushed, so any read or
			// write exception leaves it false.
			out.flush();
			result = true;

		} catch (Exception e) {
		} finally {
			// Both streams are closed after an exception as well, and errors while closing do not
			// change the result already set.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e2) {
			}
		}

		return result;

	}

	/**
	 * Dispatches to a directory or a file copy depending on the source type and gives its result.
	 */
	private boolean copyPath(File source, File destination) {

		try {

			// isDirectory is false for a path that does not exist, so a missing source goes to
			// copyFile, whose FileInputStream fails and gives false.
			if (source.isDirectory()) {
				return copyDirectory(source, destination);
			} else {
				return copyFile(source, destination);
			}

		} catch (Exception e) {
		}

		return false;

	}

	/**
	 * Walks the directory tree and appends a URI for each readable regular file to dirShareUris,
	 * recursing into readable subdirectories and ignoring their results. Gives true once the top
	 * directory's loop ends without an exception, and also for a missing or unreadable directory,
	 * which adds nothing; an exception after some URIs were added gives false with those URIs
	 * still in dirShareUris.
	 */
	private boolean collectShareUris(File directory) {

		boolean result = false;

		try {

			if (directory.exists() && directory.canRead()) {
				File[] objs = directory.listFiles();

				for (int i = 0; i < objs.length; i++) {

					File item = objs[i];

					if (item.canRead()) {

						if (item.isDirectory()) {
							collectShareUris(item);
						} else {

							Uri uri = null;

							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
								uri = Uri.fromFile(item);
							} else {
								uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", item);

							}

							dirShareUris.add(uri);

						}

					}

				}
			}

			result = true;

		} catch (Exception e) {
		}

		return result;

	}

	/**
	 * Deletes children before their directory because File.delete refuses a non-empty directory.
	 * Failures are silent: if listFiles gives null for a directory, the exception skips that
	 * directory's own delete, while its parent goes on with the other children, since each child
	 * call has its own try.
	 */
	void deleteRecursively(File f) {

		try {

			if (f.isDirectory()) {
				for (File child : f.listFiles()) {
					deleteRecursively(child);
				}
			}
			f.delete();
		} catch (Exception e) {
		}

	}

	/**
	 * Asks for a folder name and extracts the archive at filePath into that folder beside the
	 * archive, in the archive's parent directory rather than in currentDirectory.
	 */
	private void showUnzipDialog(final String filePath) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.unzipfiles));

		final File file = new File(filePath);

		final EditText input = new EditText(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		// The suggested name is the text before the first dot: "photos.backup.zip" gives "photos",
		// and ".hidden.zip" gives an empty field, which the OK check then refuses.
		input.setText(file.getName().contains(".") ? file.getName().split("\\.")[0] : file.getName());

		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String folderName = input.getText().toString().trim();

				// The name is trimmed, must be non-empty and must match nameFilterPattern; since
				// that pattern refuses "/" and ".", the destination is always a direct child of
				// the archive's directory.
				if (folderName.length() > 0 && folderName.matches(nameFilterPattern) ) {

					String destFolderPath = file.getParent() + File.separator + folderName;
					new UnzipTask().execute(filePath, destFolderPath);

				} else {
					Toast.makeText(activity, R.string.unzipfilenamecheck, Toast.LENGTH_LONG).show();
				}

			}
		});

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create();
		builder.show();

	}

	/**
	 * Same dialog for an archive given by URI, as from another app's view intent; the folder is
	 * created in currentDirectory, and the URI goes to UnzipUriTask as a string because the task
	 * takes String parameters.
	 */
	private void showUnzipDialog(final Uri uri) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.unzipfiles));

		final EditText input = new EditText(activity);
		// getFileNameFromUri calls equalsIgnoreCase on the scheme it is given, so it needs a
		// non-null scheme; for a content URI the name comes from the provider's display-name
		// column.
		String fileName = getFileNameFromUri(uri, uri.getScheme());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		// getFileNameFromUri can return null (no display name, or another scheme); the field then
		// starts empty.
		input.setText(fileName != null && fileName.contains(".") ? fileName.split("\\.")[0] : fileName);

		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String folderName = input.getText().toString().trim();

				if (folderName.length() > 0 && folderName.matches(nameFilterPattern) ) {

					String destFolderPath = currentDirectory + File.separator + folderName;
					new UnzipUriTask().execute(uri.toString(), destFolderPath);

				} else {
					Toast.makeText(activity, R.string.unzipfilenamecheck, Toast.LENGTH_LONG).show();
				}

			}
		});

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create();
		builder.show();

	}

	/**
	 * Asks for the archive name for the positions in indices, pre-filled with the "compress"
	 * string. The typed name is used as the archive's file name in currentDirectory as it stands;
	 * no extension is added here, and nameFilterPattern refuses the dot that a typed ".zip" would
	 * need.
	 */
	private void showZipDialog(final String indices) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.zipfiles));

		final EditText input = new EditText(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		input.setText(R.string.compress);

		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String fileName = input.getText().toString().trim();

				if (fileName.length() > 0 && fileName.matches(nameFilterPattern)) {
					// The positions string reaches the task unchanged and is resolved against
					// displayedFiles only when the task runs.
					new FileOperationTask().execute("zip", indices, fileName);
				} else {
					Toast.makeText(activity, R.string.zipfilenamecheck, Toast.LENGTH_LONG).show();
				}

			}
		});

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create();
		builder.show();

	}

	@Override
	public void onBackPressed() {

		// Example: a press at 10000 ms stores that time and shows the toast; a next press at 11500
		// ms is 1500 ms later, under 2000, so the activity closes, while a next press at 12500 ms
		// would store the new time and toast again.
		long currentMilli = System.currentTimeMillis();

		// a second back press within two seconds leaves the activity
		if (currentMilli - FileUtils.getLastBackPressTime() < 2000) {
			super.onBackPressed();
		} else {
			FileUtils.setLastBackPressTime(currentMilli);
			Toast.makeText(activity, R.string.pressbacktwicetoexit, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Recomputes screenWidth for the new display size and reloads the bookmarks, so showBookmarks
	 * rebuilds the drawer list at three quarters of the new width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;

		new LoadBookmarksTask().execute();
	}

	/**
	 * Wires the floating buttons, the multi-choice file list and the bookmarks drawer; the
	 * listeners installed here share the state fields above rather than holding their own copies.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The getSupportActionBar() result is checked for null before each use and called twice in a
		// row.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// The keys this class reads from the private preferences file "sharedpreffilefiles" are
		// "currentfile", "sortorder", "showfilepermissions" and "showhiddenfiles"; FileUtils gets
		// the same preferences for the home directory.
		prefs = getSharedPreferences("sharedpreffilefiles", MODE_PRIVATE);
		// The first listing starts in onStart, before onResume reads these again.
		currentDirectory = prefs.getString("currentfile", FileUtils.getHomeDirectory(prefs));
		sortOrder = prefs.getString("sortorder", "orderbydefault");
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;

		ListView listViewFiles = findViewById(android.R.id.list);

		pathView = findViewById(R.id.textViewdirectorypath);
		final FloatingActionButton pasteButton = findViewById(R.id.fab_paste);
		final FloatingActionButton pasteCancelButton = findViewById(R.id.fab_pastecancel);

		// Cancelling a paste forgets both path lists and hides both buttons; nothing on disk
		// changes.
		pasteCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				copiedPaths.clear();
				cutPaths.clear();

				pasteButton.hide();
				pasteCancelButton.hide();

			}
		});

		// copiedPaths is tested first, though copy and cut each clear the other list, so only one
		// can be non-empty. The buttons hide right away, while the path lists are cleared only
		// when the task finishes.
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {

					if (copiedPaths.size() > 0)
						new CopyTask().execute();
					else if (cutPaths.size() > 0)
						new MoveTask().execute();
					else
						Toast.makeText(activity, R.string.nofiletopaste, Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
				}

				pasteButton.hide();
				pasteCancelButton.hide();

			}
		});

		final FloatingActionButton documentsUiButton = findViewById(R.id.fab_launchdocumentsui);

		try {

			// The button that opens the system documents app is shown only when a launch intent
			// for "com.android.documentsui" exists; the click handler looks it up again before
			// starting it.
			Intent documentsui = activity.getPackageManager().getLaunchIntentForPackage("com.android.documentsui");

			if (documentsui != null) {
				documentsUiButton.show();
			} else {
				documentsUiButton.hide();
			}

		} catch (Exception e) {
		}

		documentsUiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent documentsui = activity.getPackageManager().getLaunchIntentForPackage("com.android.documentsui");
				if (documentsui != null) startActivity(documentsui);

			}
		});

		FloatingActionButton backFileButton = findViewById(R.id.fab_back_fileparent);

		backFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// navigateToParent works from currentDirectory and skips parents that cannot be
				// read.
				if (!actionModeActive) {
					navigateToParent();
				}

			}
		});

		FloatingActionButton homeButton = findViewById(R.id.fab_homedirectory);

		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (!actionModeActive) {
					new ListDirectoryTask().execute(FileUtils.getHomeDirectory(prefs));
				}

			}
		});

		FloatingActionButton sortButton = findViewById(R.id.fab_sort);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			sortButton.setCompatElevation(15);
		}

		// During action mode it returns false, so the long click is not consumed. Otherwise it
		// offers to reset the home directory only when the saved home differs, ignoring case, from
		// FileUtils.getDefaultHomeDirectory, and it consumes the long click either way.
		homeButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				if (!actionModeActive) {

					if (!FileUtils.getDefaultHomeDirectory().equalsIgnoreCase(FileUtils.getHomeDirectory(prefs))) {

						new AlertDialog.Builder(activity)
						   .setTitle(R.string.resetdefaulthomedirectoryquestion)
						   .setNegativeButton(android.R.string.cancel, null)
						   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(DialogInterface dialog, int which) {
								   new FileOperationTask().execute("resetdefaulthomedirectory");
							   }
						   }).create().show();

					}

					return true;
				} else {
					return false;
				}

			}
		});

		// Each choice saves the new order and runs SortTask on the displayed list; the directory
		// is not read again, so a search filter in effect stays applied.
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (actionModeActive) {
					return;
				}

				final CharSequence[] items = {getString(R.string.orderbylastmodified),
											  getString(R.string.orderbyname),
											  getString(R.string.orderbysize),
											  getString(R.string.orderbydefault)};

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The case numbers follow the order of the items above: 0 last modified, 1
						// name, 2 size, 3 default. Cancelling the dialog changes nothing.
						switch (which) {
							case 0:
								sortOrder = "orderbylastmodified";
								FileUtils.setSortOrder(prefs, sortOrder);
								new SortTask().execute();
								break;
							case 1:
								sortOrder = "orderbyname";
								FileUtils.setSortOrder(prefs, sortOrder);
								new SortTask().execute();
								break;
							case 2:
								sortOrder = "orderbysize";
								FileUtils.setSortOrder(prefs, sortOrder);
								new SortTask().execute();
								break;
							case 3:
								sortOrder = "orderbydefault";
								FileUtils.setSortOrder(prefs, sortOrder);
								new SortTask().execute();
								break;
						}
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), null);

				builder.create();
				builder.show();

			}
		});

		fileAdapter = new FileListAdapter(activity, R.layout.filelistrow, displayedFiles);
		// In modal multiple-choice mode a long press on a row starts the action mode handled by
		// the listener below, and further taps toggle rows.
		listViewFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listViewFiles.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
				switch (item.getItemId()) {

					case R.id.menu_copy:
						copiedPaths.clear();
						cutPaths.clear();
						// Checked positions are read before actionMode.finish(), since ending a
						// modal action mode clears the list's choices. selectedPaths resolves them
						// at once, so the paths to paste no longer depend on the listing.
						SparseBooleanArray checkedItems = listViewFiles.getCheckedItemPositions();
						String indices = joinCheckedIndices(checkedItems);
						copiedPaths = selectedPaths(indices);
						actionMode.finish();
						// The paste buttons are shown after finishing the mode because
						// onCreateActionMode hides them when a selection starts.
						pasteButton.show();
						pasteCancelButton.show();
						return true;
					case R.id.menu_cut:
						cutPaths.clear();
						copiedPaths.clear();
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						cutPaths = selectedPaths(indices);
						actionMode.finish();
						pasteButton.show();
						pasteCancelButton.show();
						return true;
					// Share takes the positions as a string; FileOperationTask resolves them
					// against displayedFiles on its background thread.
					case R.id.menu_share:
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						new FileOperationTask().execute("share", indices);
						actionMode.finish();
						return true;
					// Rename needs exactly one checked item that is also readable; otherwise the
					// toast appears and no dialog opens.
					case R.id.menu_rename:
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						ArrayList<String> paths = selectedPaths(indices);
						if (paths.size() == 1) {
							showRenameDialog(paths.get(0));
						} else {
							Toast.makeText(activity, R.string.filenotreadableorwriteable, Toast.LENGTH_SHORT).show();
						}
						actionMode.finish();
						return true;
					// The dialog stays open after the mode finishes and keeps its own copy of the
					// positions string.
					case R.id.menu_zip:
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						showZipDialog(indices);
						actionMode.finish();
						return true;
					// The item must be a single readable directory; the task checks that again
					// before saving it as home.
					case R.id.menu_setashomedirectory:
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						paths = selectedPaths(indices);
						if (paths.size() == 1) {
							File pf = new File(paths.get(0));
							if (pf.isDirectory() && pf.canRead()) {
								new FileOperationTask().execute("homedirectory", paths.get(0));
							} else {
								Toast.makeText(activity, R.string.filenotdirectory, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, R.string.filenotdirectory, Toast.LENGTH_SHORT).show();
						}
						actionMode.finish();
						return true;
					// Bookmarks are added for every checked position through parseIndices, without
					// the readable filter that selectedPaths applies.
					case R.id.menu_bookmark:
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						new FileOperationTask().execute("bookmark", indices);
						actionMode.finish();
						return true;
					// The hash needs exactly one checked, readable regular file;
					// FileUtils.getFileHash runs in the task and the result goes to the clipboard.
					case R.id.menu_filehash:

						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						paths = selectedPaths(indices);
						if (paths.size() == 1) {
							File fh = new File(paths.get(0));
							if (fh.isFile() && fh.canRead()) {
								new FileOperationTask().execute("filehash", paths.get(0));
							} else {
								Toast.makeText(activity, R.string.needstobefile, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, R.string.needstobefile, Toast.LENGTH_SHORT).show();
						}
						actionMode.finish();
						return true;

					// The confirmation states the number of checked rows; the positions are
					// captured in deleteIndices for the dialog's listener, and the mode finishes
					// at once whether or not the user confirms.
					case R.id.menu_delete:
						checkedItems = listViewFiles.getCheckedItemPositions();
						indices = joinCheckedIndices(checkedItems);
						final String deleteIndices = indices;
						// The list's checked item count, since checkedItems also keeps positions
						// that were checked and then unchecked.
						int selected = listViewFiles.getCheckedItemCount();
						String msg = String.format(Locale.getDefault(), "%s %d %s", getString(R.string.delete), selected, getString(R.string.selecteditems));
						if (selected > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(getString(R.string.delete));
							builder.setMessage(msg);
							builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new FileOperationTask().execute("delete", deleteIndices);
								}
							});
							builder.setNegativeButton(getString(R.string.cancel), null);
							builder.create();
							builder.show();
						}
						actionMode.finish();
						return true;
					// Select all and deselect all check or uncheck every row of the list; the
					// action mode is not finished, so the user can go on to choose an action.
					case R.id.menu_dropdown_select:
						final CharSequence options[] = {getString(R.string.selectall), getString(R.string.deselectall)};
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setItems(options, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int count = listViewFiles.getCount();
								switch (which) {
									case 0:
										for (int i = 0; i < count; i++) {
											listViewFiles.setItemChecked(i, true);
										}
										break;
									case 1:
										for (int i = 0; i < count; i++) {
											listViewFiles.setItemChecked(i, false);
										}
										break;
								}
							}
						});
						builder.setNegativeButton(getString(R.string.cancel), null);
						builder.create();
						builder.show();
						return true;
				}

				return true;

			}

			// Marks action mode active and hides the paste buttons for the time of the selection;
			// returning true lets the mode start.
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				actionModeActive = true;
				MenuInflater inflater = actionMode.getMenuInflater();
				inflater.inflate(R.menu.menu_main_multipleselection, menu);
				if (pasteButton.getVisibility() != View.GONE) pasteButton.hide();
				if (pasteCancelButton.getVisibility() != View.GONE) pasteCancelButton.hide();
				return true;
			}

			// Clearing the flag lets the navigation and sort buttons act again.
			public void onDestroyActionMode(ActionMode actionMode) {
				actionModeActive = false;
			}

			// The mode's title shows the current checked count followed by the "selected" string.
			// The three single-item actions share one null test on renameItem, and each gets both
			// its enabled state and a styled title.
			public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {

				actionMode.setTitle(listViewFiles.getCheckedItemCount() + " " + getString(R.string.selected));

				MenuItem renameItem = actionMode.getMenu().findItem(R.id.menu_rename);
				MenuItem filehashItem = actionMode.getMenu().findItem(R.id.menu_filehash);
				MenuItem homedirectoryItem = actionMode.getMenu().findItem(R.id.menu_setashomedirectory);
				SpannableString s = null;

				// single-item actions are greyed out when more than one item is checked
				if (renameItem != null) {
					if (listViewFiles.getCheckedItemCount() < 2) {
						renameItem.setEnabled(true);
						s = new SpannableString(getString(R.string.rename));
						s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.primarytextcolor)), 0, s.length(), 0);
						renameItem.setTitle(s);
						filehashItem.setEnabled(true);
						s = new SpannableString(getString(R.string.filehash));
						s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.primarytextcolor)), 0, s.length(), 0);
						filehashItem.setTitle(s);
						homedirectoryItem.setEnabled(true);
						s = new SpannableString(getString(R.string.setashomedirectory));
						s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.primarytextcolor)), 0, s.length(), 0);
						homedirectoryItem.setTitle(s);
					} else {
						renameItem.setEnabled(false);
						s = new SpannableString(getString(R.string.rename));
						s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.grey)), 0, s.length(), 0);
						s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
						renameItem.setTitle(s);
						filehashItem.setEnabled(false);
						s = new SpannableString(getString(R.string.filehash));
						s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.grey)), 0, s.length(), 0);
						s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
						filehashItem.setTitle(s);
						homedirectoryItem.setEnabled(false);
						s = new SpannableString(getString(R.string.setashomedirectory));
						s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.grey)), 0, s.length(), 0);
						s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
						homedirectoryItem.setTitle(s);
					}
				}

			}

			// Returning false tells the framework the menu was not changed here.
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}

		});

		listViewFiles.setAdapter(fileAdapter);
		// Taps open an entry: readable directories are listed, and readable files go to
		// OpenFileTask, which runs here on the UI thread because run() is called directly rather
		// than on a new thread.
		listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				if (displayedFiles.get(position).permissions.contains("r")) {
					if (displayedFiles.get(position).isDirectory) {
						new ListDirectoryTask().execute(displayedFiles.get(position).path);
					} else {
						new OpenFileTask(displayedFiles.get(position)).run();
					}
				} else {
					Toast.makeText(activity, R.string.filenotreadable, Toast.LENGTH_SHORT).show();
				}
			}
		});

		final CharSequence bookmarksTitle = getString(R.string.bookmarks);
		final CharSequence appNameTitle = getString(R.string.app_name);

		drawerLayout = findViewById(R.id.drawer_layout_filesbookmarks);
		// The overridden onDrawerClosed and onDrawerOpened methods swap the action bar title between
		// the app name and "Bookmarks" as the drawer changes state.
		drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if (getSupportActionBar() != null) getSupportActionBar().setTitle(appNameTitle);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (getSupportActionBar() != null) getSupportActionBar().setTitle(bookmarksTitle);
			}
		};
		// Registering the toggle as a drawer listener makes its title changes happen; onPostCreate
		// syncs its icon and onOptionsItemSelected forwards menu taps to it.
		drawerLayout.addDrawerListener(drawerToggle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);

		try {

			// The SD card item starts disabled and is enabled only when getExternalFilesDirs
			// reports a second, non-null directory. Everything here sits in one try, so a failure
			// partway still leaves the inflated menu shown.
			MenuItem sdcardMenuItem = menu.findItem(R.id.menu_item_sdcard);
			sdcardMenuItem.setEnabled(false);

			final SpannableString s;

			SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
			// Kept in a field because onStart, onNewIntent and clearSearchQuery read or reset its
			// query; it stays null until this method has run.
			searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

			if (searchManager != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			}

			File[] storage = getExternalFilesDirs(null);

			// a second external files dir means a removable card is mounted
			if ((storage != null && storage.length > 1 && storage[1] != null)) {

				sdcardMenuItem.setEnabled(true);
				s = new SpannableString(getString(R.string.sdcard));
				s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.primarytextcolor)), 0, s.length(), 0);
				sdcardMenuItem.setTitle(s);

			} else {

				sdcardMenuItem.setEnabled(false);
				s = new SpannableString(getString(R.string.sdcard));
				s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.grey)), 0, s.length(), 0);
				s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
				sdcardMenuItem.setTitle(s);

			}

			searchView.setIconifiedByDefault(true);
			// Each text change searches at once: an empty query relists currentDirectory,
			// restoring the full listing, and any other text is lowercased for SearchTask, which
			// lowercases names too, so "Rep" matches "report.txt".
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {

					if (newText.isEmpty()) {
						new ListDirectoryTask().execute(currentDirectory);
					} else {
						new SearchTask().execute(newText.toLowerCase());
					}

					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Returning true marks the submit as handled, so the SearchView does not start
					// a search intent of its own; typing has already filtered the list.
					return true;
				}
			});

		} catch (Exception e) {
		}

		return true;

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// A search intent delivered to this running activity puts its query in the search view;
		// setQuery goes through the text listener and so starts the filtering.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			searchView.setQuery(query, false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = 0;

		try {
			id = item.getItemId();
		} catch (Exception e) {
		}

		// The drawer toggle handles the home button; each time it does, the bookmarks are reloaded
		// from the database so the drawer shows current entries.
		if (drawerToggle.onOptionsItemSelected(item)) {

			new LoadBookmarksTask().execute();
			return true;

		} else if (id == R.id.menu_item_payment) {

			Intent intent = new Intent(this, PaymentActivity.class);
			startActivity(intent);
			return true;

		} else if (id == R.id.menu_item_rateapp) {

			// The rating link depends only on Build.MANUFACTURER; a failure to start the store
			// activity is ignored, and this branch then goes on to super.onOptionsItemSelected.
			boolean amazonInstalled = Build.MANUFACTURER.equalsIgnoreCase("amazon");

			try {

				Intent intent = null;

				if (amazonInstalled) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/Example-Files/dp/AMAZON_APP_ID"));
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=myfiles.app.files"));
				}

				 startActivity(intent);

			 } catch (Exception e) {}

		} else if (id == R.id.menu_item_mkdir) {

			// The mkdir dialog targets currentDirectory as it is when the item is tapped.
			try {
				showMkdirDialog(currentDirectory);
			} catch (Exception e) {
			}

		} else if (id == R.id.menu_item_newfile) {

			// NewFileActivity gets the boolean extra "newfile" set to true.
			Intent intent = new Intent(this, NewFileActivity.class);
			intent.putExtra("newfile", true);
			startActivity(intent);
			return true;

		} else if (id == R.id.menu_item_sdcard) {

			// Index 1 of getExternalFilesDirs is the app's directory on the second storage volume;
			// the menu item is enabled only when that entry existed at menu creation. The path is
			// cut before the separator that FileUtils.ordinalIndexOf finds with ordinal 2, and
			// that prefix is listed.
			File[] fl = getExternalFilesDirs(null);

			if (fl[1] != null) {

				int index = FileUtils.ordinalIndexOf(fl[1].getAbsolutePath(), File.separator, 2);
				String path = fl[1].getAbsolutePath().substring(0, index);
				new ListDirectoryTask().execute(path);

			}

			return true;

		} else if (id == R.id.menu_item_settings) {

			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;

		} else if (id == R.id.menu_item_digitalnotary) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://partner-service.example"));
			startActivity(intent);
			return true;

		} else if (id == R.id.menu_item_help) {

			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);

		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Syncing after the activity's state is restored makes the toggle icon match whether the
	 * drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * Code 111 matches the storage request in onStart. When granted, the current directory is
	 * listed; when denied, the activity closes after a toast; an empty result array, as from a
	 * cancelled request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 111:
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new ListDirectoryTask().execute(currentDirectory);
				} else if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					Toast.makeText(this, R.string.permissiontostoragedenied, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Rereads values that may have been written to the preferences while the activity was
		// paused; currentDirectory can thus point elsewhere than the shown listing until the next
		// listing.
		currentDirectory = prefs.getString("currentfile", FileUtils.getHomeDirectory(prefs));
		sortOrder = prefs.getString("sortorder", "orderbydefault");
		showPermissions = prefs.getBoolean("showfilepermissions", true);

		// reload the listing when the hidden-files setting changed
		hiddenFilesState[0] = prefs.getBoolean("showhiddenfiles", false);
		// On first resume with hidden files enabled, index 0 becomes true while index 1 is still
		// false, so index 1 is set to true and onStart runs again, listing with hidden entries
		// included; later resumes rerun it only when the setting flips.
		if (hiddenFilesState[0] != hiddenFilesState[1]) {
			hiddenFilesState[1] = hiddenFilesState[0];
			onStart();
		}

	}

	@Override
	protected void onStart() {

		super.onStart();

		finishOnStop = false;

		// Runtime permission checks apply above API 22; on older versions the listing starts at
		// once.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// With a non-empty search query and a loaded listing, the search is rerun instead
				// of relisting, so coming back to the activity keeps the filter.
				if (searchView != null && searchView.getQuery().toString().length() > 0 && allFiles.isEmpty() == false) {
					new SearchTask().execute(searchView.getQuery().toString().toLowerCase());
				} else {
					new ListDirectoryTask().execute(currentDirectory);
				}
			} else {
				// The answer arrives in onRequestPermissionsResult with request code 111.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
			}

		} else {
			if (searchView != null && searchView.getQuery().toString().length() > 0 && allFiles.isEmpty() == false) {
				new SearchTask().execute(searchView.getQuery().toString().toLowerCase());
			} else {
				new ListDirectoryTask().execute(currentDirectory);
			}
		}

		Intent intent = getIntent();

		// A view intent with data is handled here: content URIs go straight to the unzip dialog,
		// file URIs are first turned into a URI by FileUtils.getUriFromPath, and any other scheme
		// only shows an error toast.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {

			// The intent is handled once, so a later onStart does not ask again.
			setIntent(new Intent());
			Uri uri = intent.getData();

			String scheme = uri.getScheme();

			if (scheme != null && scheme.equalsIgnoreCase("content")) {

				// finishOnStop is set when the URI names a host that does not contain this app's
				// package name, so leaving the activity after that unzip ends it.
				if (uri != null && uri.getHost() != null && uri.getHost().contains("myfiles.app.files") == false) {
					finishOnStop = true;
				}

				showUnzipDialog(uri);

			} else if (scheme != null && scheme.equalsIgnoreCase("file")) {

				if (uri != null && uri.getHost() != null && uri.getHost().contains("myfiles.app.files") == false) {
					finishOnStop = true;
				}

				String uriPath = uri.getPath();

				if (uriPath != null) {
					showUnzipDialog(FileUtils.getUriFromPath(uriPath, activity));
				}

			} else {
				Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Finishing here closes the activity after it was opened for such an intent; onStart
		// clears the flag first, so a normal return does not finish it.
		if (finishOnStop) activity.finish();

	}

	/**
	 * Moves to the nearest readable ancestor, doing nothing at "/" or with an empty path. Example:
	 * in "/storage/emulated/0" with "/storage/emulated" unreadable and "/storage" readable, the
	 * loop steps once to "/storage/emulated" and then "/storage" is listed. Reaching "/" lists "/"
	 * itself; more than six unreadable levels, or a missing directory on the way, relists
	 * currentDirectory.
	 */
	private void navigateToParent() {

		if (currentDirectory.length() > 0 && currentDirectory.equalsIgnoreCase(File.separator) == false) {

			try {

				File currentDir = new File(currentDirectory);

				int count = 0;
				Boolean cont = true;
				Boolean foundParentFile = false;

				// climb past unreadable parents, giving up after a few levels
				while (!currentDir.getParentFile().canRead()) {
					count = count + 1;
					currentDir = currentDir.getParentFile();
					if (currentDir.getAbsolutePath().equalsIgnoreCase(File.separator)) {
						foundParentFile = true;
						break;
					}

					if (currentDir.exists() == false || count > 6) {
						cont = false;
						break;
					}

				}

				if (foundParentFile) {

					// If "/" cannot be listed, ListDirectoryTask falls back to the home directory.
					new ListDirectoryTask().execute(currentDir.getAbsolutePath());

				} else if (cont == false) {

					new ListDirectoryTask().execute(currentDirectory);

				} else {

					new ListDirectoryTask().execute(currentDir.getParent());

				}

			} catch (Exception e) {
			}

		}

	}

	public String getFileNameFromUri(Uri uri, String uriScheme) {

		String result = null;

		if (uriScheme.equalsIgnoreCase("content")) {

			// The cursor is closed in finally, also when moveToFirst or getString throws.
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);

			try {

				// getColumnIndex gives -1 when the provider has no DISPLAY_NAME column, and the
				// result then stays null.
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}

			} finally {

				if (cursor != null) {
					cursor.close();
				}

			}

		} else if (uriScheme.equalsIgnoreCase("file")) {

			result = uri.getPath();

			if (result != null) {
				int cut = result.lastIndexOf(File.separator);

				if (cut != -1) {
					result = result.substring(cut + 1);
				}

			}

		}

		return result;

	}

	/**
	 * Called after each successful listing. setQuery goes through the text listener, whose
	 * empty-query branch lists currentDirectory once more; the length test limits that to the case
	 * where a query was present.
	 */
	private void clearSearchQuery() {

		if (searchView != null && searchView.getQuery().toString().length() > 0) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
		}

	}

	/**
	 * Asks for a new directory name under path; the name must be non-empty after trimming and
	 * match nameFilterPattern, so it cannot contain a dot or a separator.
	 */
	private void showMkdirDialog(final String path) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.mkdir));

		final EditText input = new EditText(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		input.setText("");

		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String dirName = input.getText().toString().trim();

				if (dirName.length() > 0 && dirName.matches(nameFilterPattern) ) {

					new MkdirTask().execute(path, dirName);

				} else {
					Toast.makeText(activity, R.string.dirnameerror, Toast.LENGTH_LONG).show();
				}

			}
		});

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create();
		builder.show();

	}

	/**
	 * Renames the item at path inside its own parent directory. Whether it is a directory is read
	 * once when the dialog opens and picks the pattern: "notes (v2).txt" is accepted for a file
	 * and refused for a directory.
	 */
	private void showRenameDialog(final String path) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.renamefilename));

		final EditText input = new EditText(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		File selectedFile = new File(path);
		final boolean isDirectory = selectedFile.isDirectory();
		input.setText(selectedFile.getName());

		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String selectedFileName = input.getText().toString().trim();

				// file names may also contain dots and brackets, directory names may not
				if (isDirectory == false) {

					if (selectedFileName.length() > 0 && selectedFileName.matches(renameFilterPattern) ) {

						new FileOperationTask().execute("rename", path, selectedFileName);

					} else {
						Toast.makeText(activity, R.string.renamefileerror, Toast.LENGTH_LONG).show();
					}

				} else {

					if (selectedFileName.length() > 0 && selectedFileName.matches(nameFilterPattern) ) {

						new FileOperationTask().execute("rename", path, selectedFileName);

					} else {
						Toast.makeText(activity, R.string.renamedirerror, Toast.LENGTH_LONG).show();
					}

				}

			}
		});

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.create();
		builder.show();

	}

	/**
	 * Copies every path in copiedPaths into currentDirectory under its own name. An empty list
	 * still gives true, and the listing is then just refreshed.
	 */
	private class CopyTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Created with the task on the UI thread; shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		ProgressDialog progressDialog = new ProgressDialog(activity);

		protected Boolean doInBackground(final String... args) {

			boolean result = false;

			try {

				File targetDirectory = new File(currentDirectory);

				// Fails if the target is not a writable directory or any item failed to copy.
				if (targetDirectory.isDirectory() && targetDirectory.canWrite()) {

					result = true;

					if (copiedPaths.size() > 0) {

						for (String p : copiedPaths) {

							File from = new File(p);
							// An item pasted into its own directory is already there; copying it
							// onto itself would empty it.
							File to = new File(targetDirectory, from.getName());

							if (to.getCanonicalFile().equals(from.getCanonicalFile()) == false) {
								// Same ordering as in copyDirectory: copyPath is evaluated first
								// so a failure does not stop the later items.
								result = copyPath(from, to) && result;
							}

						}

					}

				}

			} catch (Exception e) {
				result = false;
			}

			return result;

		}

		protected void onPostExecute(Boolean result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result) {
				new ListDirectoryTask().execute(currentDirectory);
			} else {
				Toast.makeText(activity, R.string.unabletopastefile, Toast.LENGTH_SHORT).show();
			}

			// Both lists are cleared after success and after failure, so a paste runs at most once
			// for a selection.
			copiedPaths.clear();
			cutPaths.clear();

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.pastingfile));
			progressDialog.show();
		}

	}

	/**
	 * Moves cutPaths into the current directory. Items that are not both readable and writable are
	 * skipped without notice; a failed copy keeps its source and fails the move.
	 */
	private class MoveTask extends AsyncTask<String, Integer, Boolean> {

		ProgressDialog progressDialog = new ProgressDialog(activity);

		protected Boolean doInBackground(final String... args) {

			boolean result = false;

			try {

				File targetDirectory = new File(currentDirectory);

				if (targetDirectory.isDirectory() && targetDirectory.canWrite()) {

					result = true;

					if (cutPaths.size() > 0) {

						for (String p : cutPaths) {

							File from = new File(p);

							if (from.canRead() && from.canWrite()) {

								File to = new File(targetDirectory, from.getName());

								// fall back to copy and delete when a plain rename fails
								boolean renamed = from.renameTo(to);
								// renameTo fails across mount points, such as from internal
								// storage to an SD card, which is when the copy route is taken.
								if (!renamed) {
									// The source is deleted only after a complete copy.
									if (copyPath(from, to)) {
										// deleteRecursively reports nothing, so a source that
										// cannot be fully removed after a successful copy still
										// counts as moved.
										deleteRecursively(from);
									} else {
										result = false;
									}
								}

							}

						}

					}

				}

			} catch (Exception e) {
				result = false;
			}

			return result;

		}

		protected void onPostExecute(Boolean result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result) {
				new ListDirectoryTask().execute(currentDirectory);
			} else {
				Toast.makeText(activity, R.string.unabletopastefile, Toast.LENGTH_SHORT).show();
			}

			// Cleared either way, so a failed move is not repeated by a second paste.
			cutPaths.clear();
			copiedPaths.clear();

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.pastingfile));
			progressDialog.show();
		}

	}

	/**
	 * Newest first: comparing entries modified at 200 and 100 gives -1, so the 200 entry comes
	 * first; equal times give 0.
	 */
	private class ModifiedComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			return object2.lastModified < object1.lastModified ? -1 : object2.lastModified == object1.lastModified ? 0 : 1;
		}
	}

	/**
	 * Ascending by name ignoring case, so "apple", "Banana", "cherry" keep that order.
	 */
	private class NameComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			return (object1.name.compareToIgnoreCase(object2.name));
		}
	}

	/**
	 * Largest first; directories carry size 0 from the listing and therefore sort after every
	 * non-empty file.
	 */
	private class SizeComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			return object2.size < object1.size ? -1 : object2.size == object1.size ? 0 : 1;
		}
	}

	/**
	 * Draws FileItem rows for both the file list and the bookmarks drawer. It keeps the list it
	 * was given and reads rows from it directly, so edits of that list appear after
	 * notifyDataSetChanged.
	 */
	private class FileListAdapter extends ArrayAdapter<FileItem> {

		private Activity activity;
		private ArrayList<FileItem> entries;
		private int layoutResourceId;

		public FileListAdapter(Activity activity, int layoutResourceId, ArrayList<FileItem> entries) {

			super(activity, layoutResourceId, entries);

			this.activity = activity;
			this.entries = entries;
			this.layoutResourceId = layoutResourceId;

		}

		/**
		 * Holds the row's child views in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			ImageView icon;
			TextView name;
			TextView modified;
			TextView size;
			TextView permissions;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			// The fresh holder is used only for a newly inflated row; a recycled row takes its
			// holder from the tag.
			ViewHolder holder = new ViewHolder();

			if (row == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, null);
				holder.icon = row.findViewById(R.id.imageviewfileicon);
				holder.name = row.findViewById(R.id.textViewfilename);
				holder.modified = row.findViewById(R.id.textViewfilelastmodified);
				holder.permissions = row.findViewById(R.id.textViewfilepermissions);
				holder.size = row.findViewById(R.id.textViewfilesize);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.icon.setImageDrawable(entries.get(position).isDirectory ? activity.getDrawable(R.drawable.ic_action_folder) : activity.getDrawable(R.drawable.ic_action_files));
			// Hidden entries are drawn in red, the rest in black.
			holder.name.setTextColor(Color.parseColor(entries.get(position).isHidden ? "#FF0000" : "#000000"));
			holder.name.setText(entries.get(position).name);
			// A lastModified of 0, which File.lastModified gives when the time cannot be read,
			// leaves the date blank.
			holder.modified.setText(entries.get(position).lastModified > 0 ? FileUtils.formatDate(entries.get(position).lastModified) : "");

			// A size of 0 hides the size view, so directories, stored with size 0, and empty files
			// show no size.
			if (entries.get(position).size > 0) {
				holder.size.setVisibility(View.VISIBLE);
				holder.size.setText(FileUtils.formatFileSize(entries.get(position).size));
			} else {
				holder.size.setText("");
				holder.size.setVisibility(View.GONE);
			}

			if (showPermissions) {
				holder.permissions.setVisibility(View.VISIBLE);
				holder.permissions.setText(entries.get(position).permissions);
			} else {
				holder.permissions.setVisibility(View.GONE);
			}

			return row;

		}

	}

	/**
	 * Runs one operation named by args[0]: "share", "delete", "bookmark" and "zip" take a
	 * positions string in args[1], zip also the archive name in args[2]; "rename" takes a path and
	 * a new name; "filehash" and "homedirectory" take a path; "resetdefaulthomedirectory" takes
	 * nothing. doInBackground returns the operation name on success and "" otherwise, and
	 * onPostExecute picks the follow-up from that.
	 */
	private class FileOperationTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog = new ProgressDialog(activity);

		protected String doInBackground(final String... args) {

			// Stays "" unless a branch completes, so an exception or an unknown operation name
			// both end in the "action not completed" toast.
			String operator = "";

			try {

				if (args[0].equalsIgnoreCase("share")) {

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("*/*");

					dirShareUris.clear();
					shareUris.clear();

					int[] fileIndices = parseIndices(args[1]);

					for (int i = 0; i < fileIndices.length; i++) {

						if (displayedFiles.get(fileIndices[i]).permissions.contains("r")) {

							String path = displayedFiles.get(fileIndices[i]).path;

							if (displayedFiles.get(fileIndices[i]).isDirectory) {

								// Cleared before each directory so shareUris receives only this
								// walk's URIs; a walk that reports failure adds none of them.
								dirShareUris.clear();
								boolean entered = collectShareUris(new File(path));
								if (entered) shareUris.addAll(dirShareUris);

							} else {

								File file = new File(path);
								Uri uri = null;

								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
									uri = Uri.fromFile(file);
								} else {
									uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
								}

								shareUris.add(uri);

							}

						}

					}

					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
					startActivity(intent);
					// Success returns "share", which onPostExecute treats as needing no follow-up.
					operator = args[0];

				} else if (args[0].equalsIgnoreCase("delete")) {

					// Only readable entries are deleted, and a selection with none of them leaves
					// operator empty; individual delete failures are not reported.
					ArrayList<String> paths = selectedPaths(args[1]);

					if (paths.size() > 0) {

						for (String path : paths) {
							deleteRecursively(new File(path));
						}

						operator = args[0];

					}

				} else if (args[0].equalsIgnoreCase("bookmark")) {

					int[] indices = parseIndices(args[1]);
					// Each checked entry's path is added through BookmarkDatabase, which is closed
					// afterwards; the drawer is not reloaded here.
					BookmarkDatabase bookmarkDB = new BookmarkDatabase(activity);

					for (int i = 0; i < indices.length; i++) {
						bookmarkDB.addBookmark(displayedFiles.get(indices[i]).path);
					}

					bookmarkDB.close();
					operator = args[0];

				} else if (args[0].equalsIgnoreCase("zip")) {

					ArrayList<String> paths = selectedPaths(args[1]);
					// The archive goes to currentDirectory under the typed name; success means
					// only that ZipUtils.zip returned without throwing.
					ZipUtils.zip(currentDirectory + File.separator + args[2], paths);

					operator = args[0];

				} else if (args[0].equalsIgnoreCase("rename")) {

					File selectedFile = new File(args[1]);

					// The item must be writable; the new File keeps the old parent, so the rename
					// cannot move the item to another directory, and a false renameTo leaves
					// operator empty.
					if (selectedFile.canWrite()) {

						File renamedFile = new File(selectedFile.getParent(), args[2]);

						if (selectedFile.renameTo(renamedFile)) {
							operator = args[0];
						}

					}

				} else if (args[0].equalsIgnoreCase("filehash")) {

					String hash = FileUtils.getFileHash(args[1]);

					// An empty hash string counts as failure; the clip is set only when the
					// clipboard service was found in onCreate.
					if (hash.length() > 0) {

						ClipData clip = ClipData.newPlainText("text", hash);

						if (clipboard != null) {
							clipboard.setPrimaryClip(clip);
							operator = args[0];
						}

					}

				} else if (args[0].equalsIgnoreCase("homedirectory")) {

					File directoryFile = new File(args[1]);

					// Checked again because the directory may have changed since it was picked; on
					// success the home is saved through FileUtils.setHomeDirectory without
					// relisting.
					if (directoryFile.canRead() && directoryFile.isDirectory()) {

						FileUtils.setHomeDirectory(prefs, args[1]);
						operator = args[0];

					}

				} else if (args[0].equalsIgnoreCase("resetdefaulthomedirectory")) {

					// The home directory is set back to the default, and onPostExecute then lists
					// it.
					FileUtils.setHomeDirectory(prefs, FileUtils.getDefaultHomeDirectory());
					operator = args[0];

				}

			} catch (Exception e) {
			}

			return operator;

		}

		protected void onPostExecute(String result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// delete, zip and rename relist currentDirectory, filehash shows a toast, the reset
			// lists the new home, and share, bookmark and homedirectory finish silently.
			if (result.length() > 0) {

				if (result.equalsIgnoreCase("delete")) {

					new ListDirectoryTask().execute(currentDirectory);

				} else if (result.equalsIgnoreCase("zip")) {

					new ListDirectoryTask().execute(currentDirectory);

				} else if (result.equalsIgnoreCase("rename")) {

					new ListDirectoryTask().execute(currentDirectory);

				} else if (result.equalsIgnoreCase("filehash")) {

					Toast.makeText(activity, R.string.toasthashcopiedtoclipboard, Toast.LENGTH_SHORT).show();

				} else if (result.equalsIgnoreCase("resetdefaulthomedirectory")) {

					new ListDirectoryTask().execute(FileUtils.getHomeDirectory(prefs));

				}

			} else {
				Toast.makeText(activity, R.string.actionnotcompleted, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.processing));
			progressDialog.show();
		}

	}

	/**
	 * Reads the bookmarks from BookmarkDatabase and builds one FileItem per saved path with the
	 * same fields as ListDirectoryTask plus bookmarkId. Hidden entries are not filtered out, and a
	 * path that no longer exists still gets an entry: not a directory, permissions "----", size 0
	 * and lastModified 0.
	 */
	private class LoadBookmarksTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {

		ProgressDialog progressDialog = new ProgressDialog(activity);

		protected ArrayList<FileItem> doInBackground(final String... args) {

			ArrayList<FileItem> result = null;

			try {

				BookmarkDatabase bookmarkDB = new BookmarkDatabase(activity);
				ArrayList<Bookmark> bookmarks = bookmarkDB.getBookmarks(prefs);
				bookmarkDB.close();
				result = new ArrayList<>();

				for (Bookmark b : bookmarks) {

					FileItem entry = new FileItem();
					File f = new File(b.filePath);

					entry.name = f.getName();
					entry.path = f.getAbsolutePath();
					entry.isHidden = f.isHidden();
					entry.bookmarkId = b.bookmarkId;

					// permission string such as "drwx" or "-r--"
					if (f.isDirectory()) {
						entry.permissions = "d";
						entry.isDirectory = true;
						entry.size = 0;
					} else {
						entry.permissions = "-";
						entry.size = f.length();
					}

					if (f.canRead()) {
						entry.permissions = entry.permissions + "r";
					} else {
						entry.permissions = entry.permissions + "-";
					}

					if (f.canWrite()) {
						entry.permissions = entry.permissions + "w";
					} else {
						entry.permissions = entry.permissions + "-";
					}

					if (f.canExecute()) {
						entry.permissions = entry.permissions + "x";
					} else {
						entry.permissions = entry.permissions + "-";
					}

					entry.lastModified = f.lastModified();
					entry.uri = Uri.fromFile(f);
					result.add(entry);

				}

			} catch (Exception e) {
				// Any exception drops the whole list, and onPostExecute shows the load-error
				// toast.
				result = null;
			}

			return result;

		}

		protected void onPostExecute(ArrayList<FileItem> bookmarks) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (bookmarks != null) {

				// The field gets a copy for RemoveBookmarkTask, while the drawer adapter gets the
				// task's own list; both hold the same entries in the same order, so a position
				// means the same bookmark in each.
				MainActivity.this.bookmarks.clear();
				MainActivity.this.bookmarks.addAll(bookmarks);

				showBookmarks(bookmarks);

			} else {
				Toast.makeText(activity, R.string.unabletoloadbookmarks, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.fetchingbookmarks));
			progressDialog.show();
		}

	}

	/**
	 * Opens one entry: zip archives go to the unzip dialog, APK files on Android 8.0 and later go
	 * to the package installer, and other files go to a viewer by MIME type. It is a Runnable that
	 * callers run directly, so it works on the UI thread.
	 */
	class OpenFileTask implements Runnable {

		private FileItem fileItem;

		public OpenFileTask(FileItem fi) {
			fileItem = fi;
		}

		public void run() {

			try {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				String mimeType = FileUtils.getMimeType(fileItem.path);

				// FileUtils.getMimeType decides the branch; an empty type means no known type, and
				// a null one would end in the catch with the error toast.
				if (mimeType.length() > 0 && mimeType.equalsIgnoreCase("application/zip")) {

					showUnzipDialog(fileItem.path);
					return;

				} else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && mimeType.length() > 0 && mimeType.equalsIgnoreCase("application/vnd.android.package-archive"))) {

					// Without permission to install unknown apps, the user is sent to this app's
					// settings page for that permission, and nothing is installed on this tap.
					if (getPackageManager().canRequestPackageInstalls() == false) {

						Toast.makeText(activity, R.string.permissionunknownsources, Toast.LENGTH_LONG).show();
						startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getApplicationContext().getPackageName())));

					}

					else {

						Intent apkintent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
						Uri apkuri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(fileItem.path));
						apkintent.setDataAndType(apkuri, mimeType);
						// The read grant lets the installer open the FileProvider URI.
						apkintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(apkintent);

					}

					return;

				}

				else if (mimeType.length() > 0) {

					 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						 intent.setDataAndType(fileItem.uri, mimeType);
					 } else {

						 Uri providerUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(fileItem.path));
						 intent.setDataAndType(providerUri, mimeType);
						 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					 }

				}

				if (mimeType.length() > 0 && intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {

					 // no handler for the type: offer a chooser treating it as text
					 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

						 intent.setDataAndType(fileItem.uri, "text/*");

					 } else {

						 Uri providerUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(fileItem.path));
						 intent.setDataAndType(providerUri, "text/*");
						 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					 }

					Intent chooserIntent = Intent.createChooser(intent, getString(R.string.pickapplication));
					startActivity(chooserIntent);

				}

			} catch (Exception e) {
				// Any failure here, including a path FileProvider cannot map, shows the load-error
				// toast.
				Toast.makeText(activity, R.string.unabletoloadfile, Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Reads one directory into FileItem entries and sorts them in doInBackground, then swaps them
	 * into displayedFiles and allFiles in onPostExecute. Returns the path actually listed, or ""
	 * when nothing could be listed.
	 */
	private class ListDirectoryTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
		// filled on the background thread and handed to the adapter's list in onPostExecute
		ArrayList<FileItem> listed = new ArrayList<>();

		protected String doInBackground(final String... args) {

			String returnedPath = "";

			try {

				String directoryPath = args[0];

				// A null or empty path means the home directory from FileUtils.getHomeDirectory.
				if (directoryPath == null || directoryPath.length() <= 0) {
					directoryPath = FileUtils.getHomeDirectory(prefs);
				}

				File fileObj = new File(directoryPath);
				// listFiles gives null both for a path that is not a directory and for one that
				// cannot be read; either way the home directory is tried next.
				File[] listFile = fileObj.listFiles();

				// unreadable directory: fall back to the home directory
				if (listFile == null) {

					directoryPath = FileUtils.getHomeDirectory(prefs);
					fileObj = new File(directoryPath);
					listFile = fileObj.listFiles();

					// Returning "" makes onPostExecute show the load-error toast and keep the
					// current listing.
					if (listFile == null) {
						return "";
					}

				}

				int numberOfFiles = listFile.length;
				ArrayList<FileItem> isDirectoryList = new ArrayList<>();
				ArrayList<FileItem> isDocumentsList = new ArrayList<>();

				for (int index = 0; index < numberOfFiles; index++) {

					File f = listFile[index];

					// Hidden entries are kept only when hiddenFilesState[0], the setting read in
					// onResume, is true.
					if (f.isHidden() == false || hiddenFilesState[0]) {

						FileItem entry = new FileItem();

						entry.name = f.getName();
						entry.path = f.getAbsolutePath();
						entry.isHidden = f.isHidden();

						// permission string such as "drwx" or "-r--"
						if (f.isDirectory()) {
							entry.permissions = "d";
							entry.isDirectory = true;
							entry.size = 0;
						} else {
							entry.permissions = "-";
							entry.size = f.length();
						}

						if (f.canRead()) {
							entry.permissions = entry.permissions + "r";
						} else {
							entry.permissions = entry.permissions + "-";
						}

						if (f.canWrite()) {
							entry.permissions = entry.permissions + "w";
						} else {
							entry.permissions = entry.permissions + "-";
						}

						if (f.canExecute()) {
							entry.permissions = entry.permissions + "x";
						} else {
							entry.permissions = entry.permissions + "-";
						}

						entry.lastModified = f.lastModified();
						entry.uri = Uri.fromFile(f);

						// Only the default order keeps files apart; for the other orders
						// isDirectoryList holds every entry and is sorted as one list.
						if (sortOrder.equalsIgnoreCase("orderbydefault") && f.isDirectory() == false) {
							isDocumentsList.add(entry);
						} else {
							isDirectoryList.add(entry);
						}

					}

				}

				// default order: directories by name, then files by name
				if (sortOrder.equalsIgnoreCase("orderbydefault")) {

					// Example: "b" (directory), "A.txt" (file) and "a" (directory) become "a", "b"
					// and then "A.txt"; NameComparator ignores case within each group.
					if (isDirectoryList.size() > 0) Collections.sort(isDirectoryList, new NameComparator());
					if (isDocumentsList.size() > 0) Collections.sort(isDocumentsList, new NameComparator());
					if (isDocumentsList.size() > 0) isDirectoryList.addAll(isDocumentsList);

				}

				if (isDirectoryList.size() > 0) {

					// The switch has no "orderbydefault" case, so the default order built above is
					// left as it is.
					switch (sortOrder) {

						case "orderbylastmodified":
							Collections.sort(isDirectoryList, new ModifiedComparator());
							break;
						case "orderbyname":
							Collections.sort(isDirectoryList, new NameComparator());
							break;
						case "orderbysize":
							Collections.sort(isDirectoryList, new SizeComparator());
							break;

					}

					listed.addAll(isDirectoryList);

				}

				// Set only after the loop finished without an exception, so a failure partway
				// returns "" and leaves the old listing shown.
				returnedPath = directoryPath;

			} catch (Exception e) {
			}

			return returnedPath;

		}

		protected void onPostExecute(String returnedPath) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (returnedPath.length() > 0) {

				// The path that was listed becomes currentDirectory and is saved, so after a
				// fallback it is the home directory rather than the path asked for.
				currentDirectory = returnedPath;

				displayedFiles.clear();
				displayedFiles.addAll(listed);

				// allFiles receives the same unfiltered listing for later searches.
				allFiles.clear();
				allFiles.addAll(displayedFiles);

				pathView.setText(currentDirectory);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("currentfile", currentDirectory);

				editor.apply();

				fileAdapter.notifyDataSetChanged();
				// Any open search is cleared after the new listing is in place.
				clearSearchQuery();

			} else {
				Toast.makeText(MainActivity.this, R.string.unabletoloaddirectory, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.fetchingfiles));
			progressDialog.show();
		}

	}

	/**
	 * Creates one directory named args[1] inside args[0], which must be a writable directory;
	 * mkdir gives false when the name already exists. onPostExecute relists currentDirectory,
	 * which is the parent the menu passes.
	 */
	private class MkdirTask extends AsyncTask<String, Integer, Boolean> {

		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

		protected Boolean doInBackground(final String... args) {

			boolean result = false;

			try {

				File parentDir = new File(args[0]);

				if (parentDir.isDirectory() && parentDir.canWrite()) {

					String dirName = args[1];

					File newDir = new File(parentDir.getAbsolutePath(), dirName);
					result = newDir.mkdir();

				}

			} catch (Exception e) {
			}

			return result;

		}

		protected void onPostExecute(Boolean createSuccess) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (createSuccess) {
				new ListDirectoryTask().execute(currentDirectory);
			} else {
				Toast.makeText(MainActivity.this, R.string.unabletocreatedirectory, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.creatingdirectory));
			progressDialog.show();
		}

	}

	/**
	 * Filters allFiles by a lowercase substring of the entry names and shows the matches in the
	 * current sort order.
	 */
	private class SearchTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
		// copies taken on the UI thread; the matches go to the adapter's list in onPostExecute
		ArrayList<FileItem> searched = new ArrayList<>(allFiles);
		/**
		 * matches starts as the displayed list, so when allFiles is empty the test below fails and
		 * the displayed entries are shown again unchanged.
		 */
		ArrayList<FileItem> matches = new ArrayList<>(displayedFiles);

		protected String doInBackground(final String... args) {

			String query = "";

			try {

				query = args[0];

				// Example: with "Report.pdf" and "notes.txt" and the query "rep", matches becomes
				// just "Report.pdf".
				if (searched.size() > 0 & query.length() > 0) {

					matches.clear();

					for (FileItem fi : searched) {

						if (fi.name.toLowerCase().contains(query)) {
							matches.add(fi);
						}

					}

				}

			} catch (Exception e) {
				// An exception returns "", and onPostExecute then shows the filter-error toast
				// instead of changing the list.
				query = "";
			}

			return query;

		}

		protected void onPostExecute(String query) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (query.length() > 0) {
				displayedFiles.clear();
				displayedFiles.addAll(matches);
				// SortTask then orders the matches by the current sortOrder.
				new SortTask().execute();
			} else {
				Toast.makeText(MainActivity.this, R.string.unabletofilterdirectory, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.searchingdirectory));
			progressDialog.show();
		}

	}

	/**
	 * Re-sorts a copy of displayedFiles with the current order, then puts it back and refreshes
	 * the adapter.
	 */
	private class SortTask extends AsyncTask<String, Integer, String> {

		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
		/**
		 * Snapshot taken on the UI thread when the task is created, so doInBackground sorts a
		 * private copy.
		 */
		ArrayList<FileItem> sorted = new ArrayList<>(displayedFiles);

		protected String doInBackground(final String... args) {

			String result = "";

			try {

				// An empty list still counts as done.
				if (sorted.size() > 0) {

					switch (sortOrder) {

						case "orderbylastmodified":
							Collections.sort(sorted, new ModifiedComparator());
							break;
						case "orderbyname":
							Collections.sort(sorted, new NameComparator());
							break;
						case "orderbysize":
							Collections.sort(sorted, new SizeComparator());
							break;
						// Collections.sort is stable, so sortDirectoriesFirst can sort by name
						// once and then split by type, keeping the name order within each group.
						case "orderbydefault":
							sortDirectoriesFirst();
							break;

					}

				}

				result = "sortdone";

			} catch (Exception e) {
				result = "";
			}

			return result;

		}

		protected void onPostExecute(String result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result.length() > 0) {
				displayedFiles.clear();
				displayedFiles.addAll(sorted);
				fileAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(MainActivity.this, R.string.unabletosortdirectory, Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Example: "b.txt", "Docs" (directory), "a.txt" and "apps" (directory) sort by name to
		 * "a.txt", "apps", "b.txt", "Docs", then split into "apps", "Docs" followed by "a.txt",
		 * "b.txt".
		 */
		private void sortDirectoriesFirst() {

			ArrayList<FileItem> directoryFront = new ArrayList<>();
			ArrayList<FileItem> otherBack = new ArrayList<>();

			if (sorted.size() > 0) {

				Collections.sort(sorted, new NameComparator());

				for (FileItem fi : sorted) {

					if (fi.isDirectory) {
						directoryFront.add(fi);
					} else {
						otherBack.add(fi);
					}

				}

				directoryFront.addAll(otherBack);

				sorted.clear();
				sorted.addAll(directoryFront);

			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.fetchingfiles));
			progressDialog.show();
		}

	}

	/**
	 * Deletes the bookmark at a drawer position: the database row by bookmarkId first, then the
	 * entry in the bookmarks field, then it redraws the drawer. It runs directly on the caller's
	 * thread, and a position outside the list throws and shows the same toast as a failed delete.
	 */
	class RemoveBookmarkTask implements Runnable {

		private int position;

		public RemoveBookmarkTask(int position) {
			this.position = position;
		}

		public void run() {

			BookmarkDatabase bookmarkDB = null;

			try {

				bookmarkDB = new BookmarkDatabase(activity);
				boolean deleted = bookmarkDB.deleteBookmark(bookmarks.get(position).bookmarkId);

				if (deleted) {
					bookmarks.remove(position);
					showBookmarks(bookmarks);
				} else {
					Toast.makeText(activity, R.string.unabledeletebookmark, Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				Toast.makeText(activity, R.string.unabledeletebookmark, Toast.LENGTH_SHORT).show();
			} finally {
				// The database is closed on every path out of the try.
				if (bookmarkDB != null) bookmarkDB.close();
			}

		}

	}

	/**
	 * Extracts the archive at args[0] into the folder at args[1] through ZipUtils.unzip; an
	 * exception counts as failure, and success relists currentDirectory.
	 */
	private class UnzipTask extends AsyncTask<String, Integer, Boolean> {

		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

		protected Boolean doInBackground(final String... args) {

			Boolean result = false;

			try {
				result = ZipUtils.unzip(args[0], args[1]);
			} catch (Exception e) {
			}

			return result;

		}

		protected void onPostExecute(Boolean unzipSuccess) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (unzipSuccess) {
				new ListDirectoryTask().execute(currentDirectory);
			} else {
				Toast.makeText(MainActivity.this, R.string.problemunzip, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.unzippingfile));
			progressDialog.show();
		}

	}

	/**
	 * Same as UnzipTask for an archive given as a URI string in args[0], which ZipUtils.unzipUri
	 * reads with the activity as context.
	 */
	private class UnzipUriTask extends AsyncTask<String, Integer, Boolean> {

		ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

		protected Boolean doInBackground(final String... args) {

			Boolean result = false;

			try {
				Uri uri = Uri.parse(args[0]);
				result = ZipUtils.unzipUri(activity, uri, args[1]);
			} catch (Exception e) {
			}

			return result;

		}

		protected void onPostExecute(Boolean unzipSuccess) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (unzipSuccess) {
				new ListDirectoryTask().execute(currentDirectory);
			} else {
				Toast.makeText(MainActivity.this, R.string.problemunzip, Toast.LENGTH_SHORT).show();
			}

		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.unzippingfile));
			progressDialog.show();
		}

	}

	/**
	 * Puts the given bookmarks in the drawer list with a fresh FileListAdapter and new click
	 * handlers on each call.
	 */
	private void showBookmarks(final ArrayList<FileItem> bookmarks) {

		final ListView bookmarksListView = findViewById(R.id.listview_drawer_filesbookmarks);
		ViewGroup.LayoutParams params = bookmarksListView.getLayoutParams();
		// Example: a screen 1080 pixels wide gives a drawer list 810 pixels wide.
		params.width = (int) (screenWidth * 0.75);
		bookmarksListView.setSelector(R.color.transparent);
		bookmarksListView.setLayoutParams(params);
		bookmarksListView.setAdapter(new FileListAdapter(activity, R.layout.filelistrow, bookmarks));

		bookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {

					// Existence is checked on disk when tapped, while the permission test uses the
					// string built when the bookmarks were loaded.
					if (new File(bookmarks.get(position).path).exists()) {

						if (bookmarks.get(position).permissions.contains("r")) {

							if (bookmarks.get(position).isDirectory) {
								new ListDirectoryTask().execute(bookmarks.get(position).path);
							} else {
								new OpenFileTask(bookmarks.get(position)).run();
							}

						} else {
							Toast.makeText(activity, R.string.filenotreadable, Toast.LENGTH_SHORT).show();
						}

						// The drawer closes for any existing entry, readable or not; for a missing
						// path it stays open.
						drawerLayout.closeDrawer(bookmarksListView);

					} else {

						// the bookmarked path is gone, so drop the bookmark
						new RemoveBookmarkTask(position).run();
						Toast.makeText(activity, R.string.filepathdoesnotexists, Toast.LENGTH_SHORT).show();

					}

				} catch (Exception e) {
					Toast.makeText(activity, R.string.filepathdoesnotexists, Toast.LENGTH_SHORT).show();
				}

			}
		});

		bookmarksListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.deletebookmark));
				// The message shows the name from the bookmarks field, which holds the same
				// entries in the same order as the list this drawer was given.
				builder.setMessage(MainActivity.this.bookmarks.get(position).name);

				builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position is final so the dialog's listener deletes the row that was
						// long-pressed.
						new RemoveBookmarkTask(position).run();
					}

				});

				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.create();
				builder.show();

				return true;

			}

		});

	}

}
