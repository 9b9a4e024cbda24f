package myfiles.app.files;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app, kept out of the normal test run:
 * mvn -q test -Dtest=Start -Ddir=FOLDER lists FOLDER as the home directory, prints the path and
 * each row, and writes a screenshot of the window to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void listAndScreenshot() throws Exception {

		// The -Ddir property replaces home; without it the test's own home is listed.
		home = new File(System.getProperty("dir", home.getPath())).getAbsoluteFile();
		// Set before start so the activity opens on this folder.
		FileUtils.setHomeDirectory(app.getSharedPreferences("sharedpreffilefiles", 0), home.getPath());
		start();
		// Lets posted work run so the list is filled before it is read.
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		System.out.println(path());
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder line = new StringBuilder();
			for (int id : new int[]{R.id.textViewfilename, R.id.textViewfilelastmodified, R.id.textViewfilesize, R.id.textViewfilepermissions}) {
				TextView text = row.findViewById(id);
				// Only visible columns are printed, separated by two spaces.
				if (text.getVisibility() == View.VISIBLE) line.append(text.getText()).append("  ");
			}
			System.out.println(line.toString().trim());
		}

		View window = activity.getWindow().getDecorView();
		// Native graphics mode is what makes this drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

	}

}
