/*
 * Shows a toast only when enough time has passed since the last toast this class showed, using one
 * timer shared by all callers.
 */
package melbevel.core.english.util;

import android.content.Context;
import android.widget.Toast;

public class ToastWithTimer {

	// 時間(ms)
	private static final int LENGTH_LONG_TIME = 4000;
	private static final int LENGTH_SHORT_TIME = 2000;

	//Data
	private static long mTimer = 0;

	public static void show(Context context, int res_id, int duration){

		long now_ms = System.currentTimeMillis();
		long diff_ms = now_ms - mTimer;

		// Example: a LENGTH_SHORT call 1500 ms after the last toast shown is dropped. The first
		// call shows because the timer starts at 0.
		if(diff_ms > getMargin(duration)){ // 前回表示からの時間が時間(ms)を超えていたら表示する

			Toast.makeText( context.getApplicationContext(), res_id, duration).show();
			mTimer = System.currentTimeMillis(); // 時間更新

		}

	}

	private static int getMargin(int duration){

		if(duration == Toast.LENGTH_LONG){
			return LENGTH_LONG_TIME;
		}

		else if(duration == Toast.LENGTH_SHORT){
			return LENGTH_SHORT_TIME;
		}

		else{
			// Any other duration value gets that number plus 500 ms as its gap.
			return (duration + 500);
		}

	}

}
