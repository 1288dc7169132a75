/*
 * Shows the app information screen; tapping the latest-version row opens the download address in
 * an external viewer.
 */
package melbevel.core.english;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class KankoAppInfo extends KankoActivity {
	private static String URL_DOWNLOAD = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.kanko_app_info);
		
		RelativeLayout verifyLatestVersion = (RelativeLayout) findViewById(R.id.verify_latest_version);
		verifyLatestVersion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The address is read from resources on each tap and kept in a static field.
				URL_DOWNLOAD = getResources().getString(R.string.URL_DOWNLOAD);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_DOWNLOAD));
				startActivity(intent);
			}
		});

	}
}
