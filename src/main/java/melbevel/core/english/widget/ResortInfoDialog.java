package melbevel.core.english.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.photo.PhotoActivity;
import melbevel.core.english.util.ImageDownloader;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.NaviApp;

public class ResortInfoDialog extends KankoDialog {

    private ImageView mCloseIcon;
    private Context mContext;
    private TextView mDiscription;
    private Button mNaviBtn;
    private Button mMapBtn;
    private Button mWikiBtn;
    private Button mTelButton;
    private Resort mResort;
    private Gallery mGallery;
    private PhotoThumbnailGalleryAdapter mAdapter;
    private ImageView mShotPoint;
    private ImageView mShotDetail;
    private TextView mCopyRightText;
    private Button mPhotoInfoBtn;
    private Button mFavoriteBtn;
    private ScrollView mScrollInfo;
    private TableLayout mTableInfo;

    /**
     * The photo under the gallery selection; it stays null until the first onItemSelected call and
     * is compared by reference in the click listener.
     */
    private Photo mCurrentPhoto;

    private AdapterView.OnItemSelectedListener mPhotoSelectedListener =
            new AdapterView.OnItemSelectedListener()
    {
        // Enables each control from the selected photo's flags, where only the value 1 counts as
        // on. The resort-level disable wins over the attribute flag, so attrFlg 1 with
        // isDisablePhotoInfoBtn true gives an enabled detail icon but a disabled info button. The
        // position indexes mResort.getPhotos(), the same list the adapter was built from.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            mCurrentPhoto = mResort.getPhotos().get(position);
            String copyright = mCurrentPhoto.getCopyright();
            mCopyRightText.setText(copyright);
            if (mCurrentPhoto.getPointFlg() == 1)
            {
                mShotPoint.setEnabled(true);
            }
            else
            {
                mShotPoint.setEnabled(false);
            }
            if (mCurrentPhoto.getAttrFlg() == 1)
            {
                mShotDetail.setEnabled(true);
                mPhotoInfoBtn.setEnabled(true);
            }
            else
            {
                mShotDetail.setEnabled(false);
                mPhotoInfoBtn.setEnabled(false);
            }
            if (mResort.isDisablePhotoInfoBtn()) {
                mPhotoInfoBtn.setEnabled(false);
            }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    private AdapterView.OnItemClickListener mPhotosClickedListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Photo photo = mResort.getPhotos().get(position);
            // Only a click on the already selected thumbnail opens the photo
            if (photo == mCurrentPhoto) {

                // Wraps the single photo in a one-item list, so photo_index 0 is its only valid
                // index; the adapter goes to PhotoActivity through its static field, not the
                // intent.
                List<PhotoAndSubject> list = new ArrayList<PhotoAndSubject> ();
                list.add(new PhotoAndSubject(photo, getResort()));
                PhotoActivity.sPhotoAdapter = new PhotoCgiAdapter(getContext(), list);

                Intent intent = new Intent(getContext(), PhotoActivity.class);
                intent.putExtra("photo_index", 0);
                // REORDER_TO_FRONT brings an existing PhotoActivity in the task forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Copies the route flag and the photo info switch from the owner: a PhotoActivity
                // passes on its own launch extra, a map activity its live isDrawingRoute state;
                // with no owner or another owner type these extras are left out.
                Activity activity = getOwnerActivity();
                if (activity != null)
                {
                    if (activity instanceof PhotoActivity) {
                        boolean stat = ((PhotoActivity)activity).getIntent().
                        		getBooleanExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", false);
                        intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", stat);
                    	intent.putExtra("PARAM_DISABLE_PHOTO_INFO_BTN",
                                mResort.isDisablePhotoInfoBtn());
                    }
                    else if (activity instanceof LocationSelectionMapActivity) {
                        intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE",
                                ((LocationSelectionMapActivity)activity).isDrawingRoute());
                        intent.putExtra("PARAM_DISABLE_PHOTO_INFO_BTN",
                                mResort.isDisablePhotoInfoBtn());
                    }
                }
                getContext().startActivity(intent);
            }
        }
    };

    public ResortInfoDialog(Context context) {
        super(context);
        mContext = context;
    }

    public Resort getResort()
    {
        return mResort;
    }

    /**
     * Must follow onCreate, since setModelValue writes into the bound views. The info button ends
     * disabled here whatever the resort flag; the gallery's selection callback then sets it for
     * the selected photo.
     */
    public void setResort(Resort resort) {
        mResort = resort;
        setModelValue(resort);
        mPhotoInfoBtn.setEnabled(false);
    }

    /**
     * Replaces the whole layout, so every view field and listener is rebound before refilling;
     * mResort must already be set, as setModelValue reads it without a null check.
     */
    public void onOrientationChanged() {
        setContentView(R.layout.resort_info_dialog);
        bindViews();
        setModelValue(mResort);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds content, because
        // Android rejects feature requests made after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resort_info_dialog);
        bindViews();
    }

    /**
     * Throws if called before any thumbnail was selected, since mCurrentPhoto is only set by the
     * selection listener.
     */
    public String getCurrentPhotoId()
    {
        return mCurrentPhoto.getId();
    }

    /**
     * Sets the listener of the photo info button.
     * @param listener the listener to set
     */
    public void setPhotoInfoBtnListener(View.OnClickListener listener)
    {
        mPhotoInfoBtn.setOnClickListener(listener);
    }

    /**
     * Refills every view from the resort, because the same dialog instance is reused for different
     * resorts. The position and phone checks read mResort, which equals resort for both callers.
     */
    private void setModelValue(Resort resort) {
        final TextView t = (TextView)findViewById(R.id.title);
        t.setText(resort.getName());
        mDiscription.setText(resort.getDescription());

        boolean hasPosition = mResort.hasPosition();
        // Map and navigation both need the coordinate, so a resort without a position disables
        // both.
        mMapBtn.setEnabled(hasPosition);
        mNaviBtn.setEnabled(hasPosition);

        // No photos hides the whole photo section; otherwise a new adapter over the resort's list
        // replaces the previous one.
        if (resort.getPhotos().isEmpty()) {
            findViewById(R.id.photo_info_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.photo_info_layout).setVisibility(View.VISIBLE);
            mAdapter = new PhotoThumbnailGalleryAdapter(resort.getPhotos());
            mGallery.setAdapter(mAdapter);
        }

        // Old rows are cleared first so rows from a previous resort do not remain.
        mTableInfo.removeAllViews();
        // Rows follow the map's iteration order: entries 0, 2 and 4 get the even layout, and 1 and
        // 3 get the odd one.
        int rowIndex = 0;
        for (Map.Entry<String,String> item : resort.getTableInfo().entrySet()) {
            // Even and odd rows use different layouts
            int layoutId = ((rowIndex & 1) == 0) ?
                    R.layout.table_info_even :
                    R.layout.table_info_odd;
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            TableRow itemRow = (TableRow) inflater.inflate(layoutId, null);

            // Each row layout must hold the name and value TextViews as its first and second
            // children, or these casts fail.
            TextView itemName = (TextView)itemRow.getVirtualChildAt(0);
            TextView itemValue = (TextView)itemRow.getVirtualChildAt(1);

            itemName.setText(item.getKey());
            itemValue.setText(item.getValue());
            mTableInfo.addView(itemRow);
            rowIndex++;
        }

        String telNo = mResort.getTelNo();
        // A null or empty number hides the button; the reused dialog shows it again for the next.
        if (telNo != null && telNo.length() != 0) {
            mTelButton.setText(telNo);
            mTelButton.setVisibility(View.VISIBLE);
        } else {
            mTelButton.setVisibility(View.GONE);
        }

        // The gallery selection later narrows this further by the selected photo's attribute flag.
        mPhotoInfoBtn.setEnabled(!mResort.isDisablePhotoInfoBtn());

        // Resets the scroll so a reused dialog starts at the top instead of where the last resort
        // was left.
        mScrollInfo.scrollTo(0, 0);
    }

    /**
     * Looks up every view and attaches the listeners. It runs again after each re-inflation,
     * because the old references point at discarded views.
     */
    private void bindViews() {
        mDiscription = (TextView)findViewById(R.id.discription);
        mNaviBtn = (Button)findViewById(R.id.btn_navi_here);
        mNaviBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Coordinate coord = mResort.getCoordinate();
                // Only reachable with a position, since setModelValue disables the button
                // otherwise.
                NaviApp.bootApp(mContext, mResort.getName(), coord.getLat(), coord.getLon());
            }
        });
        mMapBtn = (Button)findViewById(R.id.btn_map);
        mMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity =  getOwnerActivity();
                // A map owner receives the resort directly and the dialog closes; any other owner
                // launches the map activity instead.
                if (activity != null && activity instanceof LocationSelectionMapActivity) {
                	((LocationSelectionMapActivity)activity).onClickResortInfoMapBtn(mResort);
                	dismiss();
                } else {
                    Intent intent = new Intent(mContext, LocationSelectionMapActivity.class);
                    // When the owning PhotoActivity was itself launched with the drawn-route flag,
                    // the map is started with the route extras, the caller's class name and the
                    // resort's coordinate.
                    if(activity != null && activity instanceof PhotoActivity &&
					   ((PhotoActivity)activity).getIntent().
					   getBooleanExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", false)) {
            			intent.putExtra(
            					"PrimaryNameIsRouteInfo",
            					true);
						intent.putExtra(
								"PARAM_BOOT_MAP_CREATED_TOUR_PLAN", true);
						intent.putExtra(
								"PARAM_CALLED_MAP_DRAWN_ROUTE",
								true);
						intent.putExtra(
            					"PARAMS_CALLER_ACTIVITY_NAME",
            					activity.getClass().getName());
            			intent.putExtra("ParamsLatitude",
            					mResort.getCoordinate().getLat());
            			intent.putExtra("ParamsLongitude",
            					mResort.getCoordinate().getLon());
            		}
                    else {
						// Otherwise the resort and its representative photo go to the map through
						// its static list, one entry long.
						List<PhotoAndSubject> reqList = new ArrayList<PhotoAndSubject>();
						reqList.add(new PhotoAndSubject(getResort().getRepresentativePhoto(),
								getResort()));
						LocationSelectionMapActivity.sPhotoAndSubjects = reqList;
						intent.putExtra("UsePoiNameAsPrimary", true);
					}
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    mContext.startActivity(intent);
                }
            }
        });
        mWikiBtn = (Button)findViewById(R.id.btn_wiki);
        mWikiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String wikiUrl = getResort().getWikiUrl();
            	// A null URL makes the button do nothing. NEW_TASK lets mContext start the viewer
            	// even when it is not an Activity.
            	if (wikiUrl != null) {
                    Intent wikiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wikiUrl));
                    wikiIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    wikiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mContext.startActivity(wikiIntent);
                }
            }
        });
        mGallery = (Gallery)findViewById(R.id.thumb_gallery);
        mGallery.setOnItemSelectedListener(mPhotoSelectedListener);
        mGallery.setOnItemClickListener(mPhotosClickedListener);
        mShotPoint = (ImageView)findViewById(R.id.photo_shotpoint);
        mShotDetail = (ImageView)findViewById(R.id.photo_shotdetail);
        mCopyRightText = (TextView)findViewById(R.id.text_copyright);

        mPhotoInfoBtn = (Button)findViewById(R.id.btn_photo_info);
        mFavoriteBtn = (Button)findViewById(R.id.btn_favorite);
        mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the owner is a KankoActivity. A NO_IMAGE result, which also covers
                // having no selected thumbnail view, shows dialog 4001. Any other non-null error
                // stores the current photo as the favorite and shows dialog 1000, and null does
                // nothing.
                KankoActivity activity = (KankoActivity)getOwnerActivity();
                ImageDownloader.Error imageErr = getSelectedPhotoLoadError();
                if (imageErr != null) {
                    if (imageErr != ImageDownloader.Error.NO_IMAGE) {
                        activity.setFavoritePhoto(new PhotoAndSubject(mCurrentPhoto, mResort));
                        activity.showDialog(1000);
                    } else {
                        activity.showDialog(4001);
                    }
                }
            }
        });

        mCloseIcon = (ImageView)findViewById(R.id.close_button);
        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTableInfo = (TableLayout) findViewById(R.id.resort_info_table);
        mTelButton = (Button) findViewById(R.id.telto_button);
        mTelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call; the button is only visible when a number exists.
                String uriStr = "tel:" + mResort.getTelNo();
                Uri uri = Uri.parse(uriStr);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                mContext.startActivity(intent);
            }
        });
        mScrollInfo = (ScrollView) findViewById(R.id.scroll_info);
    }

    /**
     * Reads the load state from the selected thumbnail's ViewHolder tag, returning NO_IMAGE when
     * nothing is selected or the view carries no holder.
     */
    private ImageDownloader.Error getSelectedPhotoLoadError()
    {
        ImageDownloader.Error err = ImageDownloader.Error.NO_IMAGE;
        View selectedView = mGallery.getSelectedView();
        if (selectedView != null) {
            ViewHolder vh = (ViewHolder)selectedView.getTag();
            if (vh != null) {
                err = vh.image.getError();
            }
        }
        return err;
    }

    /**
     * Adapter over the resort's photo list, whose item ids are simply the positions.
     */
    private class PhotoThumbnailGalleryAdapter extends BaseAdapter {
        private List<Photo> mPhotos;
        /**
         * Drawable resource id set as the background of each thumbnail.
         */
        private int mGalleryItemBackground;

        protected PhotoThumbnailGalleryAdapter(List<Photo> photos) {
            mPhotos = photos;
            mGalleryItemBackground = R.drawable.gallery_selector;
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Photo getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled views through the ViewHolder kept in the tag and inflates only when
         * convertView is null. Every call restarts loading the small-size URL with a listener
         * bound to this holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.
                        getContext().getApplicationContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.thumbnail_gallery_info, null);
                holder = new ViewHolder();
                holder.image = (KankoImageView) convertView.findViewById(R.id.photo_img);
                holder.image.setBackgroundResource(mGalleryItemBackground);
                holder.loading = (ImageView) convertView.findViewById(R.id.loading);
                holder.mGallery = (Gallery) parent;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String url = KankoCgi.toSSizeUrl(mPhotos.get(position).getPhotoUrl());
            holder.image.setImageURI(url, new ImageLoadListener(holder));
            holder.image.invalidate();

            return convertView;
        }
    }

    /**
     * Success and failure end the loading state the same way: the spinner is hidden and the image
     * view shown.
     */
    static class ImageLoadListener implements KankoImageView.LoadListener {

        ViewHolder mHolder = null;

        private ImageLoadListener(ViewHolder holder) {
            mHolder = holder;
        }

        @Override
        public void onSuccess() {
            showImageView();
        }

        @Override
        public void onFailed() {
            showImageView();
        }

        private void showImageView() {
            mHolder.loading.setVisibility(View.GONE);
            mHolder.image.setVisibility(View.VISIBLE);
            mHolder.image.invalidate();

            // Redraw the gallery's selected item as selected once the image is shown
            mHolder.mGallery.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 500 ms the selection is reapplied to whatever child is selected at
                    // that moment, which need not be the one just loaded; with nothing selected
                    // the child is null and skipped.
                    View child = mHolder.mGallery.getSelectedView();
                    if (child != null) {
                        child.setSelected(true);
                        child.invalidate();
                    }
                }
            }, 500);
        }
    }

    /**
     * Per-thumbnail view references kept in the view's tag, so getView and
     * getSelectedPhotoLoadError avoid repeated lookups; mGallery is the parent passed to getView.
     */
    static class ViewHolder {
        KankoImageView image;
        ImageView loading;
        Gallery mGallery;

        private ViewHolder() {
        }
    }
}
