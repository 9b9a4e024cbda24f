package myfiles.app.files;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Short help on taps, long presses, the buttons, the search and the drawer.
 */
public class HelpActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All help text comes from the layout; none is set in code.
		setContentView(R.layout.activity_help);
	}

}
