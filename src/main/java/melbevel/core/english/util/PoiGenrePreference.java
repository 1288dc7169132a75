/*
 * Stores per-genre on/off flags, keyed by genre code, in a private preferences file.
 */
package melbevel.core.english.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PoiGenrePreference {

	// Data
	private  SharedPreferences mPref;
	/**
	 * One editor serves the object's whole life. Its puts stay staged and unseen by
	 * getGenreCodeBoolean until commitData.
	 */
	private  SharedPreferences.Editor mEditor;

	// Const
	private static final String SHARED_PREF_FILENAME = "kanko_setting_poi_genre_file";

	// Constructor
	public PoiGenrePreference(Context context) {
		mPref = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		mEditor = mPref.edit();
	}

	public void putGenreCodeBoolean(String code, boolean stat){
		mEditor.putBoolean(code, stat);
	}

	public boolean getGenreCodeBoolean(String code, boolean default_value){
		boolean result = mPref.getBoolean(code, default_value);
		return result;
	}

	public boolean commitData(){
		boolean result = mEditor.commit();
		return result;
	}

	public boolean clearData(){
		// Removes every key in the file and commits at once.
		boolean result = mEditor.clear().commit();
		return result;
	}

}
