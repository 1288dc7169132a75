/*
 * A marker pin drawn with the map_marker_poi image. It also holds a genre code list and a content
 * division that callers set and read.
 */
package melbevel.core.english.map.poi;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import melbevel.core.english.R;

public class MarkerPoi extends MarkerPoiViewBase
{
	private List<String> mGenreCode;
	private String mContDivision;
	
	public MarkerPoi( Context context )
	{
		super( context, R.drawable.map_marker_poi );
	}
	
	public List<String> getGenreCode()
	{
		return this.mGenreCode;
	}
	
	public void setGenreCode( String genreCode )
	{
		// For example "12,34" becomes the fixed-size list ["12","34"].
		this.mGenreCode = Arrays.asList( genreCode.split(",") );
	}
	
	public String getContDivision()
	{
		return this.mContDivision;
	}

	public void setContDivision( String contDivision )
	{
		this.mContDivision = contDivision;
	}
	
	public boolean isStationOrAirport()
	{
		// Compares against "BIDX_EKI" only; a division that was never set is null, and calling
		// equals on it throws.
		return this.mContDivision.equals("BIDX_EKI");
	}
}
