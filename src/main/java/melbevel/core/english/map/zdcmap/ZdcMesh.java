/*
 * Identifies a map tile by mesh column, row and scale index, and builds the image URL for it. The
 * URL joins a resource base, a base path fetched once over HTTP, a directory chain derived from
 * the tile's centre coordinate, and a file name made from the scale and mesh indices. One shared
 * instance serves as a mutable lookup key; getImmutable gives a copy that later getKey calls leave
 * unchanged. equals and hashCode both use all three fields.
 */
package melbevel.core.english.map.zdcmap;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import melbevel.core.english.R;
import melbevel.core.english.util.CloseableHttpClient;

public class ZdcMesh {
	
	private static String URL_MAPPATH_CGI = "";
	private static String URL_MAPDATA_BASE = "";
	private static String IMAGE_URL_BASE;
	
	private static ZdcMesh sInstance = new ZdcMesh(0, 0, 0); // Reused as a mutable lookup key.
	/**
	 * Maps a scale index to the number used in URLs; slot 0 is a placeholder, so indices 1 to 15
	 * line up with ZdcZoom.DEF.
	 */
	private static final int[] sMapScaleTable = new int[] {
		0, // dummy
		1, 2, 3, 4, 5,
		6, 7, 9, 10, 11,
		12, 13, 14, 16, 18
	};
	
	// Instance fields
	public int mMeshX;
	public int mMeshY;
	public int mMeshScale;

	
    /**
     * Synchronized, and does nothing once a base is stored. On a null response or an unexpected
     * status the base stays null, so the next call sends the request again.
     */
    private static synchronized void setUpImageUrlBase(Context context)
    {
    	// work only in case initialize first.
    	if (IMAGE_URL_BASE == null){
      	  final CloseableHttpClient httpClient = new CloseableHttpClient();
      	  String response = null;
      	  URL_MAPPATH_CGI = context.getResources().getString(R.string.URL_MAPPATH_CGI);
      	  HttpGet httpget = new HttpGet(URL_MAPPATH_CGI);
      	  
      	  try	{
      		  response = httpClient.execute(httpget,
	      		new ResponseHandler<String>()
	      		{
	      			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	      			{
	      				HttpEntity entity = response.getEntity();
	      				String responseStr = null;
	      				if (entity != null)	{
	      					responseStr = EntityUtils.toString(entity);
	      				}
	      				return responseStr;
	      			}
	      		});
      	  }
      	  catch (MalformedURLException e) {
      		  e.printStackTrace();
      	  }catch (IOException e) {
      		  e.printStackTrace();
      	  }finally	{
      		  // The client is closed whether or not the request failed.
      		  httpClient.close();
      	  }
      	  
      	  if (response == null) {
      		IMAGE_URL_BASE = null;
      	    Log.v("IMAGE_URL_BASE", "response is null.");
      	  } else {
      		  // analyze response
      		  String   responseLines[] = response.split("\r\n");
      		  String   status[] = responseLines[0].split("\t");
      		  if (status[0].equals("nt100000")) {
      			  String   oneLine[] = responseLines[1].split("\t");
      			  IMAGE_URL_BASE = oneLine[1];
      			  Log.v("IMAGE_URL_BASE", IMAGE_URL_BASE); 
      		  } else { // error
      			IMAGE_URL_BASE = null;
      			Log.v("IMAGE_URL_BASE", "status.returnCode:" + status[0]);
      		  }
      	  }
    	}		
    }
	
	private ZdcMesh(int meshX, int meshY, int meshScale) {
		mMeshX = meshX;
		mMeshY = meshY;
		mMeshScale = meshScale;
	}
	
	/**
	 * Overwrites and returns the one shared instance, so the result changes on the next call from
	 * any thread; copy it with getImmutable before keeping it.
	 */
	public static ZdcMesh getKey(int meshX, int meshY, int meshScale) {
		sInstance.mMeshX = meshX;
		sInstance.mMeshY = meshY;
		sInstance.mMeshScale = meshScale;
		return sInstance;
	}
	
	public ZdcMesh getImmutable() {
		return new ZdcMesh(mMeshX, mMeshY, mMeshScale);
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof ZdcMesh) {
			ZdcMesh target = (ZdcMesh) object;
			return target.mMeshX == mMeshX && target.mMeshY == mMeshY && target.mMeshScale == mMeshScale;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Example: x 1, y 2, scale 3 gives 1048576 + 2048 + 3 = 1050627. Equal meshes always hash
		// the same.
		return (mMeshX << 20) + (mMeshY << 10) + mMeshScale;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		return sb.append(mMeshX).append(':').append(mMeshY).append(':').append(mMeshScale).toString();
	}

    public String getImageUrl(Context context) {
    	
    	setUpImageUrlBase(context);
    	URL_MAPDATA_BASE = context.getResources().getString(R.string.URL_MAPDATA_BASE);
    	
    	
    	// Without a fetched base no URL is built, and callers receive null.
    	if (IMAGE_URL_BASE == null) {
    		return null;
    	}
    	
    	final int scale = sMapScaleTable[mMeshScale];
    	// Centre of the tile, half a tile past its corner, in the same units as ZdcZoom.OX and OY.
    	final long nX = longFTI(ZdcZoom.OX + (mMeshX + 0.5) * ZdcZoom.PX * ZdcZoom.DEF[mMeshScale].double_w);
    	final long nY = longFTI(ZdcZoom.OY + (mMeshY + 0.5) * ZdcZoom.PY * ZdcZoom.DEF[mMeshScale].double_h);
    	// Each coordinate is split into a coarse, a middle and a fine index by repeated division
    	// and subtraction, each truncated toward zero. The six parts are then joined as digits,
    	// alternating Y and X.
    	final int nX1 = intFTI(nX / 3600000. - 100.0);
    	final int nX2 = intFTI((nX - intFTI((nX1 + 100) * 3600000)) / 450000.0);
    	final int nX3 = intFTI((nX - intFTI(intFTI(nX2 * 450000)) - intFTI((nX1 + 100) * 3600000)) / 45000.0);
    	final int nY1 = intFTI(nY / 2400000.);
    	final int nY2 = intFTI((nY - intFTI(nY1 * 2400000)) / 300000.0);
    	final int nY3 = intFTI((nY - intFTI(intFTI(nY2 * 300000)) - intFTI(nY1 * 2400000)) / 30000.0);

    	final StringBuffer meshCode3 = new StringBuffer();
    	meshCode3.append(nY1).append(nX1).append(nY2).append(nX2).append(nY3).append(nX3);
    	
        final StringBuffer url = new StringBuffer();
        url.append(URL_MAPDATA_BASE).append(IMAGE_URL_BASE).append("/").append(scale);
        // Deeper scales get more directory levels: above 5 the first four digits, above 9 the next
        // two, above 15 the next two. Example: scale index 8 maps to 9, which gives one level.
        if (scale > 5) {
            url.append('/').append(meshCode3.substring(0, 4));
            if (scale > 9) {
                url.append('/').append(meshCode3.substring(4, 6));
                if (scale > 15) {
                    url.append('/').append(meshCode3.substring(6, 8));
                }
            }
        }
        
    	String meshXStr;
    	String meshYStr;
    	
        // Negative indices take an m prefix, so -3 becomes m3 and a file name might read
        // 9_12_m3.png.
        if (mMeshX >= 0) {
        	meshXStr = String.valueOf(mMeshX);
        } else {
        	meshXStr = "m" + String.valueOf(-mMeshX);
        }
        if (mMeshY >= 0) {
        	meshYStr = String.valueOf(mMeshY);
        } else {
        	meshYStr = "m" + String.valueOf(-mMeshY);
        }
    	
        url.append('/').append(scale)
        		.append('_').append(meshXStr)
        		.append('_').append(meshYStr).append(".png");

        return url.toString();
    }


    /**
     * Truncates toward zero rather than flooring: 2.7 gives 2 and -2.7 gives -2.
     */
    public static long longFTI(final double d) {
	      if (d >= 0) {
	          return Math.round(Math.floor(Math.abs(d)));
	      }
	      else {
	          return -Math.round(Math.floor(Math.abs(d)));
	      }
	  }

    /**
     * Narrows the truncated long to int, which wraps for magnitudes beyond the int range.
     */
    public static int intFTI(final double d) {
        return (int) longFTI(d);
    }
    
	
}
