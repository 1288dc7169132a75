/*
 * Ties OutsideCooperation to the mixi service path, the Mixi token preference and the mixi name
 * string.
 */
package melbevel.core.english.sns;

import android.app.Activity;

import melbevel.core.english.R;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;

/** Mixi: login, token check and posting. */
public class MixiManager extends OutsideCooperation {
    public MixiManager(Activity activity) {
        super(activity, PreferenceKey.SNS_MIXI_ACCESS_TOKEN, "mixi", R.string.mixi);
    }
}
