/*
 * Static helper that reads a text asset into a StringBuffer; the private constructor stops it from
 * being created.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CollectionUtil {

	private CollectionUtil() { }
	
	/**
	 * Reads an asset file as text, each line followed by a newline.
	 * @param fileName
	 * @return
	 */
	public static StringBuffer readAssetsData(final Context context, final String fileName) {
		final StringBuffer strBuff = new StringBuffer();
        try {
            final Resources res = context.getResources();
            final AssetManager assetManager = res.getAssets();
            final InputStream inputStream = assetManager.open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String readStr = null;
                // readLine drops line endings and a "\n" is put back after each line. So "a\nb"
                // becomes "a\nb\n", gaining a trailing newline.
                while ((readStr = reader.readLine()) != null) {
                	strBuff.append(readStr + "\n");
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
        	Log.v("FileNotFoundException", fileName);
        } catch (IOException e) {
        	Log.v("FileNotFoundException", fileName);
        }

        return strBuff;
	}

}
