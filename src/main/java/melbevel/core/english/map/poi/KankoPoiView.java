/*
 * Holds one tourist POI's data for a map pin: ids, content division, genre lists, address, stay
 * time, icon and an optional photo. The integer pin kind drives both the pin type chosen in
 * evalPinType and the draw priority returned by getPriority. Collection pins can fetch a 3D pin
 * bitmap from KankoDB on a background callback; the mIsDuringLoadPin3d flag blocks repeat requests
 * until the listener answers. setPin3D and setSelected raise mRequestRelocate, which checkRelocate
 * reads and clears. convert turns the view into a Resort, and checkIdentity matches a view against
 * a Resort or another view.
 */
package melbevel.core.english.map.poi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melbevel.core.english.database.KankoDB;
import melbevel.core.english.map.opengl.RenderableView;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.OldPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.ImageDownloader;

public class KankoPoiView extends DescentPoiView
{
	static final public int INVALID_INDEX = -1;
	
	static final public String COLL_ID = "coll_id";
	static final public String COLL_REP_FLG = "coll_rep_flg";
	static final public String LTTD = "lttd";
	static final public String LGTD = "lgtd";
	static final public String POI_NAME_KANA = "poi_name_kana";
	static final public String ADDRESS = "address";
	static final public String ZIP_CODE = "zip_code";
	static final public String POI_CNT = "poi_cnt";
	static final public String POI_NAME = "poi_name";
	static final public String STAY_TIME = "stay_time";
	
	static final public String SHOOTING_SPOT_ID = "KankoShootingSpotId";
	static final public String ROUTE_GOAL_ID = "KankoRouteGoalPoint";
	static final public String ROUTE_START_ID = "KankoRouteStartPoint";
	/**
	 * Separator used by setGenreCode and setGenreCategory to split the incoming string.
	 */
	static final public String GENRE_CODE_SEPARATOR= ",";
	
	static public enum NameType {
		NORMAL,
		ADDRESS,
	}
	
	private String mIconId;
	private String mIconUrl;
	private String mNameKana = "";
	/**
	 * Both genre lists start empty and are replaced by fixed-size lists from Arrays.asList, so
	 * callers cannot add to or remove from them after a setter runs.
	 */
	private List<String> mGenreCode = new ArrayList<String>();
	private List<String> mGenreCategory = new ArrayList<String>();
	private String mContDivision = "";
	private String mZipCode = "";
	private String mAddress = "";
	private String mCollectionId = "";
	private String mPoiId = "";
	/**
	 * A value of 1 marks a collection in evalPinType and convert; isCollection does not read it.
	 */
	private int mCollectionFlg;
	private int mCollRepFlg;
	private String mStayTime;
	/**
	 * Integer kind read by evalPinType, getPriority, isCollection and isShootPoint; 1 and 2 are
	 * collections and 8 is a shot point.
	 */
	private int mPinKind;
	private String mRelativeContDivision;
	private String mRelativePoiId;
	private String mContType = "";
	private boolean mHasShotDetail;
	
	private boolean mIsRequested = false;
	private NameType mNameType = NameType.NORMAL;
	
	// for skip gallery
	private boolean mIsSkipGallery = false;
	
	/**
	 * Kept as a private copy, or null; see setDelegateRect.
	 */
	private Rect mDelegateRect;
	
	private Photo mPhoto;
	
	/**
	 * True while a 3D pin request is outstanding, so startLoaderForPin3D does not issue a second
	 * one.
	 */
	private boolean mIsDuringLoadPin3d = false;
	
	/**
	 * Set by requestRelocate and cleared by checkRelocate, so each request is reported once.
	 */
	private boolean mRequestRelocate = false;
	
	/**
	 * True whenever any photo is attached, whatever the pin kind; isShootPoint instead checks for
	 * pin kind 8.
	 */
	public boolean hasShotPoint()
	{
		return this.mPhoto != null;
	}
	
	public void setHasShotDetail( boolean hasShotDetail )
	{
		mHasShotDetail = hasShotDetail;
	}
	
	public boolean hasShotDetail()
	{
		return mHasShotDetail;
	}
	
	public String getNameKana()
	{
		return mNameKana;
	}
	
	public void setNameKana( String nameKana )
	{
		mNameKana = nameKana;
	}
	
	public String getContDivision()
	{
		return mContDivision;
	}
	
	public void setContDivision( String contDivision )
	{
		mContDivision = contDivision;
	}

	public List<String> getGenreCode()
	{
		return this.mGenreCode;
	}
	
	public void setGenreCode( String genreCode )
	{
		// For example "12,34" becomes ["12","34"], and "" becomes a one-element list holding an
		// empty string; a null argument throws NullPointerException.
		this.mGenreCode = Arrays.asList( genreCode.split(GENRE_CODE_SEPARATOR) );
	}
	
	public List<String> getGenreCategory()
	{
		return mGenreCategory;
	}
	
	public void setGenreCategory( String genreCategory )
	{
		this.mGenreCategory = Arrays.asList( genreCategory.split(GENRE_CODE_SEPARATOR) );
	}
	
	public String getZipCode()
	{
		return mZipCode;
	}
	
	public void setZipCode( String zipCode )
	{
		mZipCode = zipCode;
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
	public void setAddress( String address )
	{
		mAddress = address;
	}
	
	public String getCollectionId()
	{
		return mCollectionId;
	}

	public void setCollectionId( String collectionId )
	{
		mCollectionId = collectionId;
	}
	
	public int getCollRepFlg()
	{
		return mCollRepFlg;
	}

	public void setCollRepFlg( int collRepFlg )
	{
		mCollRepFlg = collRepFlg;
	}

	public ModernPhoto getModernPhoto()
	{
		// instanceof is already false for null, so this returns null both when there is no photo
		// and when the photo is another subtype.
		return this.mPhoto != null && this.mPhoto instanceof ModernPhoto ? (ModernPhoto)this.mPhoto : null;
	}
	
	public OldPhoto getOldPhoto()
	{
		return this.mPhoto != null && this.mPhoto instanceof OldPhoto ? (OldPhoto)this.mPhoto : null;
	}
	
	public Photo getPhoto()
	{
		return this.mPhoto;
	}
	
	public void setPhoto( Photo photo )
	{
		this.mPhoto = photo;
	}
	
	public String getPoiId()
	{
		return mPoiId;
	}

	public void setPoiId( String poiId )
	{
		mPoiId = poiId;
	}

	public void setCollectionFlg( int collectionFlg )
	{
		mCollectionFlg = collectionFlg;
	}

	public String getStayTime()
	{
		return mStayTime;
	}

	public void setStayTime( String stayTime )
	{
		mStayTime = stayTime;
	}

	public String getIconId()
	{
		return mIconId;
	}

	public void setIconId( String iconId )
	{
		mIconId = iconId;
	}

	public String getIconUrl()
	{
		return mIconUrl;
	}

	public void setIconUrl( String iconUrl )
	{
		mIconUrl = iconUrl;
	}

	public int getPinKind()
	{
		return mPinKind;
	}

	public void setPinKind( int pinKind )
	{
		mPinKind = pinKind;
	}

	public String getRelativePoiId()
	{
		return mRelativePoiId;
	}

	public void setRelativePoiId( String relativePoiId )
	{
		mRelativePoiId = relativePoiId;
	}

	public String getRelativeContDivision()
	{
		return mRelativeContDivision;
	}

	public void setRelativeContDivision( String relativeContDivision )
	{
		mRelativeContDivision = relativeContDivision;
	}
	
	public KankoPoiView( Context context )
	{
		super( context );
	}

	public KankoPoiView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public KankoPoiView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public NameType getNameType()
	{
		return mNameType;
	}

	public void setNameType( NameType nameType )
	{
		mNameType = nameType;
	}

	public String getContType()
	{
		return mContType;
	}

	public void setContType( String contType )
	{
		mContType = contType;
	}

	public boolean isRequested()
	{
		return mIsRequested;
	}

	public void setRequested( boolean isRequested )
	{
		mIsRequested = isRequested;
	}

	public Rect getDelegateRect()
	{
		return mDelegateRect;
	}

	/**
	 * Copying means later edits to the caller's Rect do not move this view's delegate area.
	 */
	public void setDelegateRect( Rect delegateRect )
	{
		if ( delegateRect != null )
		{
			mDelegateRect = new Rect( delegateRect );
		}
		else
		{
			mDelegateRect = null;
		}
	}
	
	public boolean isCollection()
	{
		return this.mPinKind == 1 || this.mPinKind == 2 ;
	}
	
	/**
	 * The order of checks matters. Kind 8 is tested first, so a shot point stays SHOT even with
	 * mCollectionFlg 1. The collection flag is tested before kinds 3 to 7, so kind 4 with the flag
	 * set becomes COLLECTION, not STATION. Kind 6 leaves the current pin type untouched.
	 */
	public void evalPinType()
	{
		if ( this.mPinKind == 8 )
		{
			// shoot point
			this.setPinType( PinType.SHOT );
		}
		else if ( this.mPinKind == 1 || this.mPinKind == 2 ||
				this.mCollectionFlg == 1 )
		{
			// collection
			this.setPinType( PinType.COLLECTION );
		}
		else if ( this.mPinKind == 3 )
		{
			this.setPinType( PinType.NORMAL );
		}
		else if ( this.mPinKind == 4 )
		{
			this.setPinType( PinType.STATION );
		}
		else if ( this.mPinKind == 5 )
		{
			this.setPinType( PinType.AIRPORT );
		} 
		else if ( this.mPinKind == 6 )
		{
			// pin kind 6 keeps its current pin type
		} 
		else if ( this.mPinKind == 7 )
		{
			this.setPinType( PinType.GIFT );
		}
		else
		{
			this.setPinType( PinType.NORMAL );
		}
	}
	
	@Override
	public int compareTo( RenderableView another )
	{
		// When the superclass finds no difference, two KankoPoiViews are ordered by POI id string.
		int result = super.compareTo( another );
		
		if ( result == 0 && another instanceof KankoPoiView )
		{
			result = this.mPoiId.compareTo( ((KankoPoiView) another).getPoiId() );
		}
		
		return result;
	}
	
	@Override
	public int getPriority()
	{
		// Ranking from the values below: selected 11, shot point 10, kind 1 is 9, kind 2 is 8,
		// kind 3 or unknown 7, then kinds 4, 5, 6, 7 at 6, 5, 4, 3.
		int priority = 7;
		
		if ( isSelected() )
		{
			priority = 11;
		}
		else
		{
			switch ( mPinKind )
			{
				// collection
				case 1:
					priority = 9;
					break;
				case 2:
					priority = 8;
					break;
				case 4:
					priority = 6;
					break;
				case 5:
					priority = 5;
					break;
				case 6:
					priority = 4;
					break;
				case 7:
					priority = 3;
					break;
				case 8:
					priority = 10;
					break;
				default:
					break;
			}
		}
		
		return priority;
	}
	
	/**
	 * A null bitmap or a non-collection pin is ignored. Setting kind 1 turns a kind-2 pin into
	 * kind 1, which raises its priority from 8 to 9, and the relocate request lets the new bitmap
	 * and size be repositioned.
	 */
	public void setPin3D( Bitmap pin3d )
	{
		if ( pin3d != null && this.isCollection() )
		{
			this.setTransformBitmap( pin3d );
			measureAndLayout();
			
			this.setPinKind( 1 );
			
			this.requestRelocate();
		}
	}
	
	public void startLoaderForPin3D( Context context )
	{
		if ( this.isCollection() && !this.mIsDuringLoadPin3d )
		{
			this.mIsDuringLoadPin3d = true;

			KankoDB kankoDB = KankoDB.getInstance( context );
			// The result arrives later on the Pin3DLoadListener, which clears mIsDuringLoadPin3d.
			kankoDB.getIconByPoiId( context, new Pin3DLoadListener(this), this.mPoiId );			
		}
	}
	
	/**
	 * Static nested listener holding an explicit reference to the view it updates. onSuccess
	 * applies the bitmap unless the request was canceled. Both callbacks clear the view's
	 * in-progress flag, so a later startLoaderForPin3D can try again.
	 */
	static public class Pin3DLoadListener implements ImageDownloader.LoadListener
	{
		private KankoPoiView mPoi;
		
		public Pin3DLoadListener( KankoPoiView poi )
		{
			mPoi = poi;
		}

		@Override
		public void onSuccess( Bitmap bitmap, boolean canceled )
		{
			if ( !canceled && mPoi != null )
			{
				mPoi.setPin3D( bitmap );
			}
			
			mPoi.mIsDuringLoadPin3d = false;
		}

		@Override
		public void onFailed( boolean canceled, ImageDownloader.Error error )
		{
			mPoi.mIsDuringLoadPin3d = false;
		}
	}

	public Resort convert()
	{
		Resort poi = new Resort();

		// A shot point reports its related POI's id and division, so the Resort refers to the POI
		// the shot belongs to and not to the shot pin itself.
		if ( this.isShootPoint() )
		{
			poi.setId( this.mRelativePoiId );
			poi.setContentDivision( this.mRelativeContDivision );
		}
		else
		{
			poi.setId( this.mPoiId );
			poi.setContentDivision( this.mContDivision );
		}
		
		poi.setName( this.getRealName() );
		poi.setNameKana( this.mNameKana );
		poi.setIsCollection( this.mCollectionFlg == 1 );
		poi.setCollectionId( this.mCollectionId );
		poi.setIsCollectionRepPoi( this.mCollRepFlg == 1 );
		
		Coordinate coord = new Coordinate();
		// The position's x is stored as longitude and y as latitude, the same mapping setPoiInfo
		// uses in reverse.
		coord.setLon( this.getPosition().mX );
		coord.setLat( this.getPosition().mY );
		poi.setCoordinate( coord );
		
		if ( this.mPhoto != null )
		{
			poi.setRepresentativePhotoId( this.mPhoto.getId() );
		}
		
		poi.setIconId( this.mIconId );
		poi.setIconUrl( this.mIconUrl );
		poi.setStayTime( this.mStayTime );
		
		poi.setAddress( this.mAddress );
		poi.setZipCode( this.mZipCode );
		
		poi.setPinType( this.mPinKind );
		poi.setContType( this.mContType );

		return poi;
		
	}
	
	/**
	 * The ids must be equal, and then either the content divisions or the content types must
	 * match; for example the same id with different divisions but equal content types counts as
	 * the same POI.
	 */
	public boolean checkIdentity( Resort poi )
	{
		return this.mPoiId.equals( poi.getId() )
				&& ( this.mContDivision.equals( poi.getContentDivision() ) ||
						this.mContType.equals( poi.getContType() ) ) ;
	}
	
	public boolean checkIdentity( KankoPoiView poi )
	{
		return this.mPoiId.equals( poi.mPoiId )
				&& ( this.mContDivision.equals( poi.mContDivision ) ||
						this.mContType.equals( poi.mContType ) ) ;
	}
	
	public boolean isTourPoint()
	{
		return isTourStart() || isTourGoal() || hasTourNumber();
	}
	
	public boolean isStationOrAirport()
	{
		return this.mContDivision.equals("BIDX_EKI") ||
				this.mContDivision.equals("ZIDX_ZPOI");		
	}
	
	public boolean isSkipGallery()
	{
		return this.mIsSkipGallery;
	}
	
	public void setSkipGallery( boolean isSkipGallery )
	{
		this.mIsSkipGallery = isSkipGallery;
	}
	
	/**
	 * An empty id is turned into null, so callers need to test for null only; getPhotoUrl does the
	 * same for the URL.
	 */
	public String getPhotoId()
	{
		String id = null;
		
		Photo photo = getPhoto();
		if ( photo != null )
		{
			id = photo.getId();
			if ( id != null && id.length() <= 0 )
			{
				id = null;
			}
		}
		
		return id;
	}

	public String getPhotoUrl()
	{
		String url = null;
		
		Photo photo = getPhoto();
		if ( photo != null )
		{
			url = photo.getPhotoUrl();
			if ( url != null && url.length() <= 0 )
			{
				url = null;
			}
		}
		
		return url;
	}

	/**
	 * Addresses up to one character past this limit are shown whole. For example, a 22-character
	 * address stays intact, while a 30-character one becomes its first 21 characters followed by
	 * mNameEllipsis.
	 */
	static private final int NOT_OMMITED_MAX_CHARACTERS_OF_ADDRESS = 21;

	@Override
	protected String getShortenedName( String name )
	{
		
		if ( this.mNameType == NameType.ADDRESS )
		{
			if ( name != null )
			{
				int len = name.length();
				if ( len > NOT_OMMITED_MAX_CHARACTERS_OF_ADDRESS + 1 )
				{
					StringBuilder builder = new StringBuilder();

					builder
					.append( name.substring(0, NOT_OMMITED_MAX_CHARACTERS_OF_ADDRESS) )
					.append( mNameEllipsis );

					name = builder.toString();
				}
			}
			
		}
		else if ( this.mNameType == NameType.NORMAL )
		{
			name = super.getShortenedName( name );
		}
		else
		{
			name = super.getShortenedName( name );
		}
		
		return name;
	}

	@Override
	public void setShortenedName()
	{
		// Tour points skip shortening and keep their full name.
		if ( !this.isTourPoint() )
		{
			super.setShortenedName();
		}
	}

	public boolean isShootPoint()
	{
		return this.mPinKind == 8;
	}
	
	/**
	 * Does nothing when the view is already marked as favorite or has no POI id. The database
	 * answer arrives asynchronously, and it can only set the flag to true, never clear it.
	 */
	public void checkIsFavorite()
	{
		if ( !this.isFavorite() )
		{
			if ( this.mPoiId != null && this.mPoiId.length() > 0 )
			{
				KankoDB kankoDB = KankoDB.getInstance( this.getContext() );
				
				kankoDB.isFavoritePoi( this.getContext(),
						new KankoDB.FavoritePoiListener()
							{
								@Override
								public void onSuccess( boolean isFavorited, boolean canceled )
								{
									if ( isFavorited )
									{
										setFavorite( true );
									}
								}
								
								@Override
								public void onFailed( boolean canceled )
								{
									
								}
							}, this.mPoiId );
			}
					
		}
	}
	
	public boolean checkRelocate()
	{
		boolean ret = this.mRequestRelocate;
		this.mRequestRelocate = false;
		
		return ret;
	}
	
	public void requestRelocate()
	{
		this.mRequestRelocate = true;
	}
	
	/**
	 * Selection changes the priority (11 when selected), so a relocation is requested every time.
	 */
	@Override
	public void setSelected( boolean isSelected )
	{
		super.setSelected( isSelected );
		
		requestRelocate();
	}
}
