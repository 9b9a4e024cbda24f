/*
 * Reads a file name and some text and, when the save button is pressed, writes the text as UTF-8
 * into a new file of that name inside the directory stored under "currentfile". If that key is not
 * set, it uses the home directory instead. An empty name or an existing file only shows a toast
 * and keeps the screen open. A failed write also shows a toast, and a successful write finishes
 * the activity.
 */
package myfiles.app.files;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a new text file into the directory MainActivity listed last.
 */
public class NewFileActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newfile);

		// This is the same preferences file that SettingsActivity uses and that the tests write
		// the home directory into.
		final SharedPreferences prefs = getSharedPreferences("sharedpreffilefiles", MODE_PRIVATE);
		final EditText nameInput = findViewById(R.id.edittext_newfilename);
		final EditText textInput = findViewById(R.id.edittext_newfiletext);

		findViewById(R.id.button_savenewfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Trimming makes a name of only spaces count as empty: "  " becomes "" and takes
				// the first branch below.
				String name = nameInput.getText().toString().trim();
				// The File is built before the name is checked, but it is only used once the name
				// is known to be non-empty.
				File file = new File(prefs.getString("currentfile", FileUtils.getHomeDirectory(prefs)), name);

				if (name.length() == 0) {
					Toast.makeText(NewFileActivity.this, R.string.newfilenameempty, Toast.LENGTH_SHORT).show();
				} else if (file.exists()) {
					Toast.makeText(NewFileActivity.this, R.string.newfileexists, Toast.LENGTH_SHORT).show();
				} else {

					// Opening the FileOutputStream creates the file. If creating or writing fails,
					// the catch shows a toast and the screen stays open.
					try (OutputStream out = new FileOutputStream(file)) {
						out.write(textInput.getText().toString().getBytes(StandardCharsets.UTF_8));
						finish();
					} catch (Exception e) {
						Toast.makeText(NewFileActivity.this, R.string.unabletocreatefile, Toast.LENGTH_SHORT).show();
					}

				}

			}
		});

	}

}
