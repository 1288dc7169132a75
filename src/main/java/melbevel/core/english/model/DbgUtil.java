/*
 * Switches debug logging with a static flag. checkDbgFile turns the flag on when a named file
 * exists on mounted external storage. Both println overloads then write to the Android debug log,
 * and they do nothing while the flag is off.
 */
package melbevel.core.english.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import melbevel.core.english.R;

public class DbgUtil {
	private Context mContext;
	/**
	 * The flag is static, so every instance and both static println methods share it. Once set to
	 * true, it stays true for the life of the process.
	 */
	private static boolean mbDbgMode;
	
	static{
		mbDbgMode = false;
	}
	
	public DbgUtil(Context context){
		mContext = context;
	}
	
	/**
	 * This method can only turn debug mode on. A missing file leaves the flag unchanged rather
	 * than resetting it.
	 */
	public void checkDbgFile(){
		if(isDebugFileExist(R.string.debug_mode_file)){
			mbDbgMode = true;
		}
	}
	
	public boolean isDbgMode(){ return mbDbgMode; }
	
	public static void println(String mess){
		if(!mbDbgMode) return;
		Log.d("##kanko", mess);
	}
	
	public static void println(String tag,String mess){
		if(!mbDbgMode) return;
		Log.d("##kanko", "<"+tag+">"+mess);
	}
	
	/**
	 * Returns false when external storage is not mounted. Otherwise it checks for a file at the
	 * storage root whose name is the string resource rId.
	 */
	public boolean isDebugFileExist(int rId){
		boolean res;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			res = false;
		} else {
			File debugOnFile = new File(Environment.getExternalStorageDirectory() + File.separator +
					mContext.getResources().getString(rId));
			res = debugOnFile.exists();
		}
		return res;
	}
}
