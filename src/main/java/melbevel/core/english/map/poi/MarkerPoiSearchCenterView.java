/*
 * Fills a KankoPoiView from a Resort record, the reverse of KankoPoiView.convert, and shows it as
 * the pin at the search center.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.Resort;

public class MarkerPoiSearchCenterView extends KankoPoiView
{
	public MarkerPoiSearchCenterView( Context context )
	{
		super( context );
	}

	public MarkerPoiSearchCenterView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public MarkerPoiSearchCenterView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}
	
	/**
	 * Copies every field from the Resort. Pin type 1 or 2 forces the collection flag to 1 even
	 * when the Resort is not marked as a collection. Only the first photo is kept, or null when
	 * there are none. The view is marked requested and visible. evalPinType runs last because it
	 * reads the pin kind and collection flag set above.
	 */
	public void setPoiInfo( Resort poi )
	{
		this.setPoiId( poi.getId() );

		this.setName( poi.getName() );
		this.setNameKana( poi.getNameKana() );
		this.setContDivision( poi.getContentDivision() );
		this.setGenreCode( poi.getGenreId() );
		this.setGenreCategory( poi.getGenreName() );
		this.setCollectionId( poi.getCollectionId() );
		this.setCollRepFlg( poi.isCollectionRepPoi() ? 1 : 0 );
		this.setCollectionFlg( poi.isCollection() ? 1 : 0 );
		this.setCheckedIn( poi.isChecked() );
		this.setZipCode( poi.getZipCode() );
		this.setAddress( poi.getAddress() );
		this.setStayTime( poi.getStayTime() );
		
		Coordinate pos = poi.getCoordinate();
		// Longitude goes to x and latitude to y, matching how convert reads the position back.
		this.setPosition( pos.getLon(), pos.getLat() );
		
		this.setIconId( poi.getIconId() );
		this.setIconUrl( poi.getIconUrl() );
		this.setContType( poi.getContType() );
		this.setPinKind( poi.getPinType() );
		
		int pinType = poi.getPinType();
		if ( pinType == 1 || pinType == 2 )
		{
			this.setCollectionFlg( 1 );
		}
		
		if ( !poi.getPhotos().isEmpty() )
		{
			this.setPhoto( (Photo) poi.getPhotos().get(0) );
		}
		else
		{
			this.setPhoto( null );
		}

		this.setRequested( true );
		this.setVisibility( View.VISIBLE );
		
		this.evalPinType();
	}
}
