package melbevel.core.english.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melbevel.core.english.R;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.OldPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.NaviApp;

/**
 * 写真情報ダイアログ。
 */
public class PhotoInfoDialog extends KankoDialog {

    private Context mContext;
    
    /**
     * Set only by setResort. onOrientationChanged and the button listeners read it without a null
     * check, so they need setResort to have run first.
     */
    private Resort mResort;
    private String mPhotoId;
    
    // layout
    private FrameLayout mPhotoFrameLayout;
    private LinearLayout mMainLayout;
    private TextView mTextPhotoTitle;
    private KankoImageView mPhotoImage;
    private TextView mTextCopyright;
    private TextView mTextCommentary;
    private TableLayout mTableInfo;
    private ImageView mCloseIcon;
    private Button mPhotoInfoShootPointBtn;
    private Button mNaviBtn;
    private Button mInformationBtn;
    private ScrollView mScrollInfo;
    /**
     * Kept so onOrientationChanged can attach it again to the newly inflated information button.
     */
    private View.OnClickListener mInformationBtnListener;

    /**
     * コンストラクタ。
     * 
     * @param context コンテキスト。
     */
    public PhotoInfoDialog(Context context) {
        
        super(context);

        mContext = context;

    }
    
    /**
     * 地点 (RESORT)を表示
     * @param resort 地点
     * @param photo_id 現在表示すべき写真ID
     */
    public void setResort(Resort resort, String photo_id) {
    	// Calls with a null spot, a null ID or an empty ID are ignored, and the previous spot and
    	// photo stay on screen.
    	if (null != resort && null != photo_id && 0 < photo_id.length()) {
    		mResort = resort;
    		mPhotoId = photo_id;
    		// If the ID is not found, setPhoto logs and returns, but setUpViews still runs and
    		// sets the button states.
    		setPhoto(resort.searchPhoto(photo_id));
    		setUpViews();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        setContentView(R.layout.photo_info);
        
        bindViews();
    }

    @Override
    protected void onStop() {
        
        mMainLayout.removeView(mPhotoFrameLayout);
    }
    
    /**
     * 再表示。
     */
    public void onOrientationChanged() {
        
        // Inflating the layout again replaces every view, so the bindings, the saved listener and
        // the photo contents must all be applied again in this order.
        setContentView(R.layout.photo_info);
        
        bindViews();
        if (null != mInformationBtnListener) {
            mInformationBtn.setOnClickListener(mInformationBtnListener);
        }
        
        setPhoto(mResort.searchPhoto(mPhotoId));
        setUpViews();
    }
    
    /**
     * 情報ボタンのリスナーを設定します。
     * 
     * @param listener リスナー。
     */
    public void setInformationBtnListener(View.OnClickListener listener) {
        
        mInformationBtnListener = listener;
        // mInformationBtn must already be bound by onCreate, or this line fails.
        mInformationBtn.setOnClickListener(listener);
    }
    
    private void bindViews() {
    	mTextPhotoTitle = (TextView) findViewById(R.id.photo_title);
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mPhotoImage = (KankoImageView) findViewById(R.id.photo_image);
        mTextCopyright = (TextView) findViewById(R.id.photo_copyright);
        mTextCommentary = (TextView) findViewById(R.id.commentary);
        mTableInfo = (TableLayout) findViewById(R.id.resort_info_table);
        mPhotoInfoShootPointBtn = (Button) findViewById(R.id.check_shoot_point);
        mPhotoInfoShootPointBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Activity activity = getOwnerActivity();
				boolean isCalledFromMapActivity = false;
				if(activity instanceof LocationSelectionMapActivity)
				{
				    isCalledFromMapActivity = true;
				}
				// When opened from the map screen for a spot with pin type 8, or with both info
				// buttons disabled, the button only closes dialog 5002. Otherwise it opens the map
				// to show the shooting point.
				if(isCalledFromMapActivity && (mResort.getPinType() == 8 || (mResort.isDisableInfoBtn() && mResort.isDisablePhotoInfoBtn())))
				{
					activity.dismissDialog(5002);
				}
				else
				{
					// 撮影地点表示用に写真リストを設定
					List<PhotoAndSubject> paslist = new ArrayList<PhotoAndSubject>();
					paslist.add(new PhotoAndSubject(mResort.searchPhoto(mPhotoId), mResort));
					// The map activity reads this static list, which holds only the current photo
					// and its spot, so it must be set before the intent starts.
					LocationSelectionMapActivity.sPhotoAndSubjects = paslist;
					Intent intent = new Intent(mContext,
							   LocationSelectionMapActivity.class);
                    intent.putExtra("PrimaryNameIsShootPoint", true);
                    intent.putExtra("displayShootingLocation", true);
                    if(isCalledFromMapActivity) intent.putExtra("PARAMS_CALLED_FROM_MAPACTIVITY", true);
                    // REORDER_TO_FRONT brings a running map activity forward instead of stacking a
                    // new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					getContext().startActivity(intent);
				}
			}
         });
        mNaviBtn = (Button) findViewById(R.id.btn_navi_here);
        mNaviBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a ModernPhoto with a coordinate starts navigation; otherwise nothing happens.
				Photo current = mResort.searchPhoto(mPhotoId);
				// Only a ModernPhoto with a coordinate starts navigation. Any other photo type, or
				// a missing coordinate, leaves the tap with no effect.
				if (!(current instanceof ModernPhoto)) {
					return;
				}
				ModernPhoto photo = (ModernPhoto)current;
				Coordinate coordinate = photo.getCoordinate();
				if (null == coordinate) {
					return;
				}
		        NaviApp.bootApp(mContext, mResort.getName(), coordinate.getLat(), coordinate.getLon());
			}
        });
        mInformationBtn = (Button) findViewById(R.id.btn_information);
        
        mCloseIcon = (ImageView) findViewById(R.id.icon_close);
        mCloseIcon.setOnClickListener(new View.OnClickListener() {     
			public void onClick(View v) {
				Activity activity = getOwnerActivity();
				// Closes the dialog through its owner activity by ID 5002, so the dialog has to be
				// managed by the activity under that ID.
				activity.dismissDialog(5002);	             
			}
        });
        
        mScrollInfo = (ScrollView) findViewById(R.id.scroll_info);
    }
    
    private void setUpViews() {
    	if(null != mResort) {
	    	Photo photo = mResort.searchPhoto(mPhotoId);
	    	if(null != photo) {
		    	// The shooting-point button's enabled state changes only for a ModernPhoto. For
		    	// other types it keeps whatever state it had before.
		    	if(photo instanceof ModernPhoto) {
	    	        boolean isShootPointValid = ((ModernPhoto)photo).hasPosition();
	    	        mPhotoInfoShootPointBtn.setEnabled(isShootPointValid);
		    	}
	    	}
	    	
	    	mInformationBtn.setEnabled(!mResort.isDisablePhotoInfoBtn());
    	}
        // Resets the scroll to the top so a newly shown photo does not open part-way down the
        // previous one's info.
        mScrollInfo.scrollTo(0, 0);
    }
    
    /**
     * 写真画像を設定します。
     * 
     * @param photoUrl 写真URL。
     */
    public void setPhotoImage(String photoUrl) {

        mPhotoImage.setImageURI(KankoCgi.toMSizeUrl(photoUrl), new PhotoImageLoadListener(mPhotoImage));
        
    }
    
    /**
     * Static so it holds only the image view, not the dialog. It makes the image visible whether
     * loading succeeds or fails.
     */
    private static class PhotoImageLoadListener implements KankoImageView.LoadListener {

        public PhotoImageLoadListener(KankoImageView photoImg) {
            
            super();
            
            mPhotoImg = photoImg;
        }
        
        private KankoImageView mPhotoImg;
        
        /*
         * (非 Javadoc)
         * @see melbevel.core.english.widget.KankoImageView.LoadListener#onSuccess()
         */
        public void onSuccess() {
            
            changeImage();
        }

        /*
         * (非 Javadoc)
         * @see melbevel.core.english.widget.KankoImageView.LoadListener#onFailed()
         */
        public void onFailed() {
            
            changeImage();
        }
        
        private void changeImage() {
            
            mPhotoImg.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * 情報テーブルを設定。
     * 
     * @param tableInfo
     */
    public void setTableInfo(LinkedHashMap<String, String> tableInfo) {
        
        // Old rows are cleared first so that repeated calls replace the table rather than add to
        // it.
        mTableInfo.removeAllViews();
        
        int i = 0;
        for (Map.Entry<String, String> item : tableInfo.entrySet()) {
            
            int layoutId;
            // Rows alternate layouts by index parity: entries 0, 2, 4 use the even layout and 1,
            // 3, 5 use the odd one. LinkedHashMap keeps insertion order, so the striping follows
            // the entry order.
            if ((i & 1) == 0) {
                
                layoutId = R.layout.table_info_even;
                
            } else {

                layoutId = R.layout.table_info_odd;
            }

            TableRow itemRow;
            itemRow = (TableRow)((LayoutInflater)getContext().getApplicationContext()
                                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(layoutId, null);
            
            // Each row layout must have the name TextView as child 0 and the value TextView as
            // child 1.
            TextView itemName = (TextView) itemRow.getVirtualChildAt(0);
            TextView itemValue = (TextView) itemRow.getVirtualChildAt(1);
            itemName.setText(item.getKey());
            itemValue.setText(item.getValue());

            mTableInfo.addView(itemRow);

            i++;
        }
    }
    /**
     * 撮影地点ボタンの Getter。
     */
    public Button getPhotoInfoShootPointBtn(){
    	return mPhotoInfoShootPointBtn;
    }
    

	private void setPhoto(Photo photo) {
        if (null == photo) {
        	Log.e("PhotoInfoDialog", "Photo data is null");
        	return;
        }
		mTextPhotoTitle.setText(photo.getName());
		mTextCopyright.setText(photo.getCopyright());
		setPhotoImage(photo.getPhotoUrl());
		setTableInfo(photo.getTableInfo());

		// A photo counts as old only when its info type is "0" and its detail type is "1". Only
		// then is it cast to OldPhoto for the commentary.
		boolean isOldPhoto = (photo.getInfoType().equals("0"))
							  && photo.getPhotoDetailType().equals("1");
        if(isOldPhoto)
        {
        	OldPhoto op = (OldPhoto)photo;
        	mTextCommentary.setText(op.getDescription());
            mTextCommentary.setVisibility(View.VISIBLE);
        }
        else
        {
            mTextCommentary.setVisibility(View.GONE);
        }
        
        // 古写真または情報種別"1"の場合は撮影地点ボタンを表示しない
        if(photo.getInfoType().equals("1") || isOldPhoto)
        {
        	mPhotoInfoShootPointBtn.setVisibility(View.GONE);
        }
        else
        {
        	mPhotoInfoShootPointBtn.setVisibility(View.VISIBLE);
        }
	}
	
}
