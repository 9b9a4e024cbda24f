/*
 * Ties two check boxes to boolean preferences. Each box starts from its stored value or its
 * default, and every change is written back with apply. Showing hidden files defaults to off and
 * showing permissions defaults to on.
 */
package myfiles.app.files;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The two display settings that MainActivity.onResume reads, saved as soon as they change.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final SharedPreferences prefs = getSharedPreferences("sharedpreffilefiles", MODE_PRIVATE);

		bind(findViewById(R.id.checkbox_showhiddenfiles), prefs, "showhiddenfiles", false);
		bind(findViewById(R.id.checkbox_showfilepermissions), prefs, "showfilepermissions", true);

	}

	/**
	 * setChecked runs before the listener is attached, so loading the stored value does not write
	 * it straight back.
	 */
	private void bind(CheckBox checkBox, final SharedPreferences prefs, final String key, boolean defaultValue) {

		checkBox.setChecked(prefs.getBoolean(key, defaultValue));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});

	}

}
