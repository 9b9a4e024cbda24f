package myfiles.app.files;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the store's billing screen, which is not rebuilt here: it only says that payment
 * is not available in this build. Nothing is bought and no paid state exists.
 */
public class PaymentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows only the layout's text; nothing is bought and no result is set.
		setContentView(R.layout.activity_payment);
	}

}
