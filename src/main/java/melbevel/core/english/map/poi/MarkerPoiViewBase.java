/*
 * A map marker drawn from a single image. Its GL coordinates are computed so that the image center
 * sits on the marker's map point. It keeps its own copy of the coordinate and always reports
 * priority 1.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import melbevel.core.english.map.opengl.Renderable;
import melbevel.core.english.map.zdcmap.ZdcTarget;
import melbevel.core.english.model.Coordinate;

public class MarkerPoiViewBase extends PoiView
{
	private ImageView mImageView;
	private Coordinate mCoordinate = new Coordinate();
	private int mImageWidth;
	private int mImageHeight;
	
	public MarkerPoiViewBase( Context context )
	{
		super( context );
	}
	
	/**
	 * Records the drawable's intrinsic size, which the offset methods use to center the image on
	 * the point.
	 */
	public MarkerPoiViewBase( Context context, int imageResId )
	{
		super( context );
		
		mImageView = new ImageView( context );
		mImageView.setImageResource( imageResId );

		mImageView = new ImageView( context );
		Drawable draw = context.getResources().getDrawable( imageResId );
		mImageView.setImageDrawable( draw );
		
		this.mImageWidth = draw.getIntrinsicWidth();
		this.mImageHeight = draw.getIntrinsicHeight();
		
		this.mSubView.removeAllViews();
		this.mSubView.addView( mImageView );
	}
	
	public Coordinate getCoordinate()
	{
		return mCoordinate;
	}

	/**
	 * Field values are copied into the marker's own Coordinate rather than keeping the caller's
	 * object; a null argument leaves both the coordinate and the position unchanged.
	 */
	public void setCoordinate( Coordinate coordinate )
	{
		if ( coordinate != null )
		{
			this.mCoordinate.setId( coordinate.getId() );
			this.mCoordinate.setLat( coordinate.getLat() );
			this.mCoordinate.setLon( coordinate.getLon() );
			
			this.setPosition( coordinate.getLon(), coordinate.getLat() );
		}
	}

	@Override
	protected int getLeftOffset()
	{
		// Drawables without an intrinsic size report -1, so in that case the laid-out view width
		// is used instead; once the value is positive it is kept.
		if ( this.mImageWidth <= 0 )
		{
			this.mImageWidth = mImageView.getWidth(); 
		}
		
		return this.mImageWidth >> 1;
	}

	@Override
	protected int getBottomOffset()
	{
		if ( this.mImageHeight <= 0 )
		{
			this.mImageHeight = mImageView.getHeight(); 
		}
		
		return this.mImageHeight >> 1;
	}

	/**
	 * Writes only the calc buffer slot. X is the point's display x plus half the screen width,
	 * minus the left offset. Y is turned into a bottom-up value: for height 800, display y 100 and
	 * offset 20, that gives 800 - 100 - 400 - 20 = 280.
	 */
	@Override
	public void notifyMapPosition( ZdcTarget screenCenter, int width, int height )
	{
		ZdcTarget from = this.getPosition();
		this.mGLX[Renderable.sModelBufferIndexForCalc] = from.getDisplayX( screenCenter ) + ( width >> 1 ) - this.getLeftOffset();
		this.mGLY[Renderable.sModelBufferIndexForCalc] = height - from.getDisplayY( screenCenter ) - ( height >> 1 ) - getBottomOffset();
	}

	/**
	 * Uses the same formula as notifyMapPosition but fills both the calc and the render slots, so
	 * each buffer holds the new position immediately.
	 */
	@Override
	public void setMapPosition( ZdcTarget center, int centerX, int centerY )
	{
		super.setMapPosition( center, centerX, centerY );
		
		ZdcTarget from = this.getPosition();
		
		this.mGLX[Renderable.sModelBufferIndexForCalc] = from.getDisplayX( center ) + ( centerX >> 1 ) - this.getLeftOffset(); 
		this.mGLX[Renderable.sModelBufferIndexForRender] = from.getDisplayX( center ) + ( centerX >> 1 ) - this.getLeftOffset();
		
		this.mGLY[Renderable.sModelBufferIndexForCalc] = centerY - from.getDisplayY( center ) - ( centerY >> 1 ) - getBottomOffset();
		this.mGLY[Renderable.sModelBufferIndexForRender] = centerY - from.getDisplayY( center ) - ( centerY >> 1 ) - getBottomOffset();
	}

	/**
	 * Lower than any value KankoPoiView.getPriority returns (3 to 11).
	 */
	@Override
	public int getPriority()
	{
		return 1;
	}	
}
