/*
 * Reads the status extra without using it and closes the activity at once, without showing a
 * layout.
 */
package melbevel.core.english;

import android.os.Bundle;

public class GoogleTouchActivity extends KankoActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().getStringExtra("status");
		finish();
	}
	
}
