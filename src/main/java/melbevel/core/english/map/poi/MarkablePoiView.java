/*
 * Adds a favorite flag to a named POI view and shows or hides the star image in its sub view to
 * match it. prepareSubView applies the stored flag each time a sub view is built. setFavorite
 * updates the current mSubView at once, then measures and redraws it.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import melbevel.core.english.R;

public class MarkablePoiView extends NamedPoiView
{
	public MarkablePoiView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public MarkablePoiView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public MarkablePoiView( Context context )
	{
		super( context );
	}

	private boolean mIsFavorite;
	
	@Override
	protected View prepareSubView( int id )
	{
		View subView = super.prepareSubView( id );

		// GONE rather than INVISIBLE, so the star takes no space in the layout when the POI is not
		// a favorite.
		View img = subView.findViewById( R.id.poiFavoriteImageView );
		img.setVisibility( this.mIsFavorite ? View.VISIBLE : View.GONE );
		
		return subView;
	}
	
	public void setFavorite( boolean flag )
	{
		this.mIsFavorite = flag;

		View star = mSubView.findViewById( R.id.poiFavoriteImageView );
		star.setVisibility( flag ? View.VISIBLE : View.GONE );
		
		// Measuring again is needed because showing or hiding the star changes the sub view's
		// size.
		this.measureAndLayout();
		this.invalidate();
	}
	
	public boolean isFavorite()
	{
		return this.mIsFavorite;
	}
}
