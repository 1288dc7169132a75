/*
 * Builds the tour result screen: create inflates the tour_simulation_result layout and keeps its
 * scroll container and two buttons, and callers append rows with add. Each row is a ScrollItem
 * wrapping an inflated FrameLayout; ItemSpotAndTrans fills one spot-and-travel row (name, stay
 * time, travel time, distance, fare, transport icon, photo, and a header icon chosen from spot and
 * pin type). ItemSpotAndTransTop uses another layout to add the header with from and to names,
 * date, time and spot count. Rows also carry ids and an attached info object for the caller to
 * read back.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import melbevel.core.english.R;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Resort;
import melbevel.core.english.widget.KankoImageView;

public class TourPlanResultView {

    private LinearLayout        mBody;
    private LinearLayout        mScrollBody;
    private Button              mBtnSaveRegisterTour;
    private Button              mBtnRouteCheck;
    private String              mTransType;

    private TourPlanResultView() {
    }

    /**
     * The only way to get an instance, since the constructor is private. The layout is inflated
     * with no parent, so the caller must attach getLayoutBody to its own hierarchy. The
     * save/register button is bound to btn_return_prev and the route-check button to btn_ok.
     */
    public static TourPlanResultView create(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TourPlanResultView ret = new TourPlanResultView();
        ret.mBody = (LinearLayout) inflater.inflate(R.layout.tour_simulation_result, null);
        ret.mScrollBody = (LinearLayout) ret.mBody.findViewById(R.id.scroll_body);
        ret.mBtnSaveRegisterTour = (Button) ret.mBody.findViewById(R.id.btn_return_prev);
        ret.mBtnRouteCheck = (Button) ret.mBody.findViewById(R.id.btn_ok);
        return ret;
    }

    public LinearLayout getLayoutBody() {
        return this.mBody;
    }

    /**
     * Rows are appended in call order at the bottom of the scroll container; without a scroll_body
     * in the layout the item is silently dropped.
     */
    public void add(TourPlanResultView.ScrollItem item) {
        if (this.mScrollBody != null) {
            this.mScrollBody.addView(item.getView());
        }
    }

    public void setBtnSaveRegisterTourClickListener(View.OnClickListener listener) {
        mBtnSaveRegisterTour.setOnClickListener(listener);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setBtnSaveRegisterVisible(int visible) {
        mBtnSaveRegisterTour.setVisibility(visible);
    }

    public void setBtnSaveRegisterEnable(boolean stat) {
        mBtnSaveRegisterTour.setEnabled(stat);
    }

    public void setBtnRouteCheckClickListener(View.OnClickListener listener) {
        mBtnRouteCheck.setOnClickListener(listener);
    }

    public void setTransType(String transType) {
        mTransType = transType;
    }

    /**
     * Base for every scroll row: inflates the given layout with no parent and sizes it to fill the
     * parent's width and wrap its content height; the layout's root must be a FrameLayout or the
     * cast fails.
     */
    public abstract static class ScrollItem {
        protected FrameLayout mBody;

        public ScrollItem(Context context, int res_id) {
            mBody = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res_id, null);
            mBody.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        public FrameLayout getView() {
            return mBody;
        }

    }

    /**
     * One row for a spot and the travel leg around it. Set spot type and pin type before calling
     * evalSpotHeaderIcon, which reads both fields only when it is called; changing them later does
     * not update the icon.
     */
    public static class ItemSpotAndTrans extends ScrollItem {

        /**
         * Spot-type values that evalSpotHeaderIcon switches on to choose the start flag, the goal
         * flag or a pin-type icon.
         */
        public static final int    FIRST_SPOT   = -100;
        public static final int    LAST_SPOT    = -200;
        public static final int    ON_THE_WAY   = -300;

        private static final int    RES_FILE_ID = R.layout.tour_items;
        protected Context          mContext;
        private LinearLayout       mBaseLayout;
        private int                mSpotType;
        private TextView           mSpotName;
        private TextView           mSpotStayTime;
        private TextView           mTransTime;
        private TextView           mTransDistance;
        private TextView           mTransFare;
        private ImageView          mInfoImage;
        private KankoImageView     mImage;
        private ImageView          mLoading;
        private ImageView          mSpotTypeImage;
        private ImageView          mTransTypeImage;
        private FrameLayout        mImageLayout;
        private LinearLayout       mSpotNameLayout;
        private LinearLayout       mStayTimeLayout;

        private String             mPoiId;
        private String             mPhotoId;
        private String             mContDivision;
        private int                mPinType;
        /**
         * Holds a Resort, a ModernPhoto or nothing; the typed getters below return null when it
         * holds the other kind or nothing.
         */
        private Object             mInfomation;

        public ItemSpotAndTrans(Context context) {
            super(context, RES_FILE_ID);
            mContext = context;
            init();
        }

        /**
         * Lets subclasses supply another layout; init calls setOnTouchListener on
         * spot_image_layout, so that id at least must exist in it, and other missing ids leave
         * their fields null.
         */
        public ItemSpotAndTrans(Context context, int resId) {
            super(context, resId);
            mContext = context;
            init();
        }

        private void init() {
            mBaseLayout = (LinearLayout) mBody.findViewById(R.id.item_spot_info_base);
            mSpotTypeImage = (ImageView) mBody.findViewById(R.id.item_spot_type_image);
            mSpotName = (TextView) mBody.findViewById(R.id.item_spot_name);
            mSpotStayTime = (TextView) mBody.findViewById(R.id.item_spot_stay_time);
            mInfoImage = (ImageView) mBody.findViewById(R.id.item_spot_info_image);
            mTransTime = (TextView) mBody.findViewById(R.id.item_trans_time);
            mTransDistance = (TextView) mBody.findViewById(R.id.item_trans_distance);
            mTransFare = (TextView) mBody.findViewById(R.id.item_trans_fare);
            mTransTypeImage = (ImageView) mBody.findViewById(R.id.item_trans_type_image);
            mImageLayout = (FrameLayout) mBody.findViewById(R.id.spot_image_layout);
            mImage = (KankoImageView) mBody.findViewById(R.id.spot_image);
            mLoading = (ImageView) mBody.findViewById(R.id.loading);
            mSpotNameLayout = (LinearLayout) mBody.findViewById(R.id.item_spot_name_layout);
            mStayTimeLayout = (LinearLayout) mBody.findViewById(R.id.stay_time_layout);

            // Ids start as empty strings, so the getters return "" rather than null until a setter
            // is called.
            mPoiId = "";
            mPhotoId = "";
            mContDivision = "";

            mImageLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // このレイアウトをタッチしたときに下に張り付くレイアウトのタッチを無効化(FrameLayoutを内包)
                    return true;
                }
            });

        }

        public void setSpotType(int spotType) {
            mSpotType = spotType;
        }

        public LinearLayout getBaseLayout() {
            return mBaseLayout;
        }

        public KankoImageView getImage() {
            return this.mImage;
        }

        public void setSpotName(String spotName) {
            mSpotName.setText(spotName);
        }

        public void setSpotStayTime(String spotStayTime) {
            mSpotStayTime.setText(spotStayTime);
        }

        public void setTransTime(String transTime) {
            mTransTime.setText(transTime);
        }

        /**
         * Wraps the value in parentheses, for example "1.2km" is shown as "(1.2km)".
         */
        public void setTransDistance(String transDistance) {
            mTransDistance.setText("(" + transDistance + ")");
        }

        /**
         * Also makes the fare visible, so the fare view keeps the layout's own visibility until a
         * fare is set.
         */
        public void setTransFare(String fare) {
            mTransFare.setText(fare);
            mTransFare.setVisibility(View.VISIBLE);
        }

        /**
         * Values other than WALK, BYKE and CAR leave the previous icon; a null transType does too,
         * because equals is called on the constant's value.
         */
        public void setTransType(String transType) {
            if (LocationSelectionMapActivity.TransType.WALK.getValue().equals(transType)) {
                mTransTypeImage.setImageResource(R.drawable.tourscreen_icon_walk);
            } else if (LocationSelectionMapActivity.TransType.BYKE.getValue().equals(transType)) {
                mTransTypeImage.setImageResource(R.drawable.tourscreen_icon_bike);
            } else if (LocationSelectionMapActivity.TransType.CAR.getValue().equals(transType)) {
                mTransTypeImage.setImageResource(R.drawable.tourscreen_icon_car);
            }
        }

        public String getPoiId() {
            return mPoiId;
        }
        
        public void setPoiId(String poiId) {
            mPoiId = poiId;
        }

        public String getPhotoId() {
            return mPhotoId;
        }
        
        public void setPhotoId(String photoId) {
            mPhotoId = photoId;
        }

        public String getContDivision() {
            return mContDivision;
        }
        
        public void setContDivision(String contDivision) {
            this.mContDivision = contDivision;
        }
        
        public int getPinType(){
            return mPinType;
        }
        
        public void setPinType(int pinType){
            this.mPinType = pinType;
        }

        public Resort getInfomationAsResort(){
            if(mInfomation != null && mInfomation instanceof Resort){
                return (Resort)mInfomation;
            }else{
                return null;
            }
        }
        public ModernPhoto getInfomationAsModernPhoto(){
            if(mInfomation != null && mInfomation instanceof ModernPhoto){
                return (ModernPhoto)mInfomation;
            }else{
                return null;
            }
        }
        
        public void setInfomation(Object obj){
            this.mInfomation = obj;
        }

        public void setVisibleImage() {
            mImage.setVisibility(View.VISIBLE);
        }

        public void hideLoadingBar() {
            mLoading.setVisibility(View.GONE);
        }

        public void setVisibleStayTimeLayout(boolean isVisiable) {
            mStayTimeLayout.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
        }

        /**
         * Fallback when no photo is available: hides the loading indicator and shows the no_image
         * picture in place of a downloaded one.
         */
        public void setNoImage() {
            mLoading.setVisibility(View.GONE);
            mImage.setImageResource(R.drawable.no_image);
            mImage.setVisibility(View.VISIBLE);
        }

        public void setInfoImageVisibility(boolean isVisiable) {
            mInfoImage.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
        }

        /**
         * Math.random() is in [0, 1), so imageIndex is 0, 1 or 2 with equal chance; for example
         * 0.7 gives 2 and bg2, while 0 falls to the default bg0. Layouts without
         * tour_result_trans_layout are left unchanged.
         */
        public void setTransBackgroundAtRandom() {
            LinearLayout transLayout = (LinearLayout) mBody.findViewById(R.id.tour_result_trans_layout);

            if (transLayout != null) {
                int imageIndex = (int) (Math.random() * 3);

                switch (imageIndex) {
                    case 1:
                        transLayout.setBackgroundResource(R.drawable.tourscreen_bg1);
                        break;
                    case 2:
                        transLayout.setBackgroundResource(R.drawable.tourscreen_bg2);
                        break;
                    default:
                        transLayout.setBackgroundResource(R.drawable.tourscreen_bg0);
                }
            }
        }

        /**
         * Hides the photo frame and removes the spot name's right margin so the name can use the
         * freed space; the cast requires the name layout's parent to be a LinearLayout.
         */
        public void disappearSpotImage() {
            mImageLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mSpotNameLayout.getLayoutParams();
            param.rightMargin = 0;
            mSpotNameLayout.setLayoutParams(param);
        }

        /**
         * mSpotType starts at 0, and any value other than the three markers leaves the icon as the
         * layout defines it. For ON_THE_WAY the pin type picks the icon (8 camera, 3 spot, 4
         * train, 5 airport, 6 gourmet, 7 gift), and any other value falls back to the spot icon;
         * for example pin type 6 gives plan_gourmet.
         */
        public void evalSpotHeaderIcon(){
            switch (mSpotType) {
                case FIRST_SPOT:
                    mSpotTypeImage.setImageResource(R.drawable.tourscreen_from_flag);
                    break;
                case LAST_SPOT:
                    mSpotTypeImage.setImageResource(R.drawable.tourscreen_to_flag);
                    break;
                case ON_THE_WAY:
                    // The icon depends on the pin type of the spot
                    if(mPinType == 8){
                        mSpotTypeImage.setImageResource(R.drawable.plan_camera);
                    }else if(mPinType == 3){
                        mSpotTypeImage.setImageResource(R.drawable.plan_spotmini);
                    }else if(mPinType == 4){
                        mSpotTypeImage.setImageResource(R.drawable.plan_train);
                    }else if(mPinType == 5){
                        mSpotTypeImage.setImageResource(R.drawable.plan_airport);
                    }else if(mPinType == 6){
                        mSpotTypeImage.setImageResource(R.drawable.plan_gourmet);
                    }else if(mPinType == 7){
                        mSpotTypeImage.setImageResource(R.drawable.plan_gift);
                    }else{
                        mSpotTypeImage.setImageResource(R.drawable.plan_spotmini);
                    }
                    break;
            }
        }
    }

    /**
     * Header row at the top of the result list: uses the tour_items_top layout, which must also
     * hold the ids the parent's init looks up, and marks itself FIRST_SPOT so evalSpotHeaderIcon
     * shows the start flag.
     */
    public static class ItemSpotAndTransTop extends ItemSpotAndTrans {

        private static final int    RES_FILE_ID = R.layout.tour_items_top;
        private TextView           mFromName;
        private TextView           mToName;
        private TextView           mPlanDate;
        private TextView           mPlanTime;
        private TextView           mSpotNumber;
        private TextView           mRequired;
        /**
         * Shadows the parent's field of the same name; this one points to item_header_trans_image,
         * and only the overriding setTransType below uses it.
         */
        private ImageView          mTransTypeImage;

        public ItemSpotAndTransTop(Context context) {
            super(context, RES_FILE_ID);
            mFromName = (TextView) mBody.findViewById(R.id.item_header_from);
            mToName = (TextView) mBody.findViewById(R.id.item_header_to);
            mPlanDate = (TextView) mBody.findViewById(R.id.item_header_date);
            mPlanTime = (TextView) mBody.findViewById(R.id.item_header_time);
            mSpotNumber = (TextView) mBody.findViewById(R.id.item_header_spot_number);
            mTransTypeImage = (ImageView) mBody.findViewById(R.id.item_header_trans_image);
            mRequired = (TextView) mBody.findViewById(R.id.item_header_required);

            setSpotType(FIRST_SPOT);
        }
        
        public void setFromName(String fromName) {
            mFromName.setText(fromName);
        }

        public void setToName(String toName) {
            mToName.setText(toName);
        }
        
        /**
         * Calendar.MONTH counts from 0, hence the +1, so a MONTH value of 2 is shown as 3;
         * HOUR_OF_DAY gives the 24-hour value. The format strings come from resources whose
         * placeholders must accept these integers.
         */
        public void setDateTime(Calendar cal) {
            mPlanDate.setText(String.format(mContext.getString(R.string.tour_date), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)));
            mPlanTime.setText(String.format(mContext.getString(R.string.tour_time), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        }

        /**
         * getString fills the resource's placeholder with spotNum, so a count of 5 is shown
         * through that template as 5.
         */
        public void setSpotNumber(int spotNum) {
            mSpotNumber.setText(String.format(mContext.getString(R.string.tour_spot, spotNum)));
        }

        public void setRequired(String required){
            mRequired.setText(required);
        }

        /**
         * 上部ヘッダーのトランスタイプ画像設定は通常の表示と比べて異なる画像を使用する
         */
        @Override
        public void setTransType(String transType) {
            // Unlike the parent version this sets the header's own icon view, not the row's
            // transport icon; unmatched or null types leave it unchanged.
            if (LocationSelectionMapActivity.TransType.WALK.getValue().equals(transType)) {
                mTransTypeImage.setImageResource(R.drawable.tourcell_walk);
            } else if (LocationSelectionMapActivity.TransType.BYKE.getValue().equals(transType)) {
                mTransTypeImage.setImageResource(R.drawable.tourcell_byke);
            } else if (LocationSelectionMapActivity.TransType.CAR.getValue().equals(transType)) {
                mTransTypeImage.setImageResource(R.drawable.tourcell_car);
            }
        }
    }
}
