/*
 * A current-location marker whose arrow image pulses in opacity. The constructor swaps the base
 * sub view's contents for an inflated arrow layout and records the bitmap size. initAnim resets
 * the pulse, and each tick call advances it by one step. The anchor offsets put the bitmap's
 * center on the map point.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import melbevel.core.english.R;

public class MarkerPoiLocationView extends MarkerPoiViewBase
{
    private BitmapDrawable mDrawable;
    private ImageView mImageOn;
    private FrameLayout mBody;
    
    /**
     * Phase angle in degrees, kept in the range 0 to 359 by tick.
     */
    private int mDegree = 0;
    private static final int ANIM_TICK_DEGREE = 50;
    public static final int ANIM_TICK_MARGIN = 500;
    
    private int mWidth;
    private int mHeight;
    
	public MarkerPoiLocationView( Context context )
	{
		super( context );

		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		mBody = (FrameLayout) inflater.inflate( R.layout.map_arrow_layout, null );
		mImageOn = (ImageView) mBody.findViewById( R.id.map_arrow_on );
		
		Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.map_arrow_on );
		mDrawable = new BitmapDrawable( context.getResources(), bitmap );
		mImageOn.setImageDrawable( mDrawable );
		
		this.mSubView.removeAllViews();
		this.mSubView.addView( mBody );
		
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
	}

	public void initAnim()
	{
		mDegree = 0;
		
		// At 0 degrees sin is 0, so the pulse restarts at its faintest alpha of 4.
		int alpha = (int)( Math.sin( Math.toRadians( mDegree ) ) * 250.0 ) + 4;
		mDrawable.setAlpha( Math.abs(alpha) );
		
		invalidate();
	}
	
	public void tick()
	{
		mDegree += ANIM_TICK_DEGREE;
		if ( mDegree >= 360 )
		{
			mDegree -= 360;
		}

		// Alpha is |sin(degree)| * 250 + 4, so it stays between 4 and 254. For example, at 50
		// degrees, sin is about 0.766, which gives 191 + 4 = 195. Steps of 50 do not divide 360,
		// so after 350 the angle wraps to 40, not 0.
		int alpha = (int)( Math.abs( Math.sin( Math.toRadians( mDegree ) ) ) * 250.0 ) + 4;
		mDrawable.setAlpha( alpha );

		invalidate();
	}


	@Override
	protected int getLeftOffset()
	{
		// Half the bitmap width (the shift divides by 2) centers the arrow horizontally on the
		// location; getBottomOffset does the same vertically.
		return mWidth >> 1;
	}

	@Override
	protected int getBottomOffset()
	{
		return mHeight >> 1;
	}
}
