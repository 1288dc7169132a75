/*
 * Ties OutsideCooperation to the facebook service path, the Facebook token preference and the
 * facebook name string.
 */
package melbevel.core.english.sns;

import android.app.Activity;

import melbevel.core.english.R;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;

/** Facebook: login, token check and posting. */
public class FacebookManager extends OutsideCooperation {
    public FacebookManager(Activity activity) {
        super(activity, PreferenceKey.SNS_FACEBOOK_ACESS_TOKEN, "facebook", R.string.facebook);
    }
}
