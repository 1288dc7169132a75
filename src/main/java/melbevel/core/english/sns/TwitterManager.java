/*
 * Ties OutsideCooperation to the twitter service path, the Twitter token preference and the
 * twitter name string.
 */
package melbevel.core.english.sns;

import android.app.Activity;

import melbevel.core.english.R;
import melbevel.core.english.model.KankoPreferences.PreferenceKey;

/** Twitter: login, token check and posting. */
public class TwitterManager extends OutsideCooperation {
    public TwitterManager(Activity activity) {
        super(activity, PreferenceKey.SNS_TWITTER_ACCESS_TOKEN, "twitter", R.string.twitter);
    }
}
