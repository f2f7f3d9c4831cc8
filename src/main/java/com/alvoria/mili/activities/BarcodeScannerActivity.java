package com.alvoria.mili.activities;

import android.content.Intent;
import android.os.Bundle;

import com.alvoria.mili.R;

/**
 * The barcode button's screen. The camera and its decoder belong to the device, which this build
 * does not have: the code they read arrives through handleDecode, or, when the screen is started
 * with a code already read, through the extra EXTRA_SCAN_RESULT. The screen then searches items
 * for that code in Explorer_Activity and closes.
 */
public class BarcodeScannerActivity extends MiliBaseActivity {

	public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_scanner_activity);

		String code = getIntent().getStringExtra(EXTRA_SCAN_RESULT);
		if (code != null && code.length() > 0) {
			handleDecode(code);
		}
	}

	/**
	 * Called with the text of a decoded barcode.
	 */
	public void handleDecode(String code) {
		Intent intent = new Intent(this, Explorer_Activity.class);
		intent.putExtra("title", code);
		intent.putExtra("category_id", -1L);
		intent.putExtra("keyword", code);
		intent.putExtra("type", 5);
		intent.putExtra("mail", -1);
		startActivity(intent);
		finish();
	}
}
