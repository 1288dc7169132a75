/*
 * Shows the details of one shop fetched from the server. onCreate reads the shop id and caller
 * flags from the intent extras. getShopInfo shows a progress dialog and starts a KankoCgi request,
 * and the request's callback turns the JSON body into a Shop, stores it in mShop and passes it to
 * dispItems, which fills the top section, the key/value table and the gourmet list. The flag
 * mIsCalledMapDrawnRoute, taken from the intent, decides what the map button opens and whether the
 * gourmet list is shown. Cancelling the progress dialog cancels the pending request and closes the
 * screen.
 */
package melbevel.core.english.collection;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.model.Route;
import melbevel.core.english.model.Shop;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.NaviApp;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetShopDetailJSONConverter;
import melbevel.core.english.widget.KankoImageView;

public class ShopDetailInfo extends KankoActivity {
    /**
     * Extras key read in onCreate. When it is true, opening a gourmet item takes the collection id
     * from the fetched shop instead of the one passed in.
     */
    public static final String INTENT_FROM_MAP = "from_map";
    /**
     * Result set when a gourmet item opens LocalInfo. ShopListActivity finishes itself when its
     * detail request returns result code 1.
     */
    public static final int RESULT_LOCALINFO_STARTED = 1;
    /**
     * Request in flight. It is set in getShopInfo and cleared both in the callback's finally block
     * and by the cancel listener, so it is non-null only while a fetch is pending.
     */
    private KankoCgi mExecuteCgi;
    private LayoutInflater mInflater;


    protected void setInflater(LayoutInflater inflater) {
        this.mInflater = inflater;
    }

    protected LayoutInflater getInflater() {
        return this.mInflater;
    }

    private String mCollectionId;
    private boolean mFromMap;
    private boolean mIsCalledMapDrawnRoute;
    private Shop mShop;

    /**
     * The listener holds this activity through a weak reference, so a pending dialog callback does
     * not keep a finished activity alive.
     */
    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener = new ExecuteCgiListener(this);

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_detail);
        setInflater((LayoutInflater)getSystemService("layout_inflater"));


        Bundle extras = getIntent().getExtras();
        // With no extras, no request is made and setResult is not reached, so the layout stays
        // unfilled.
        if (extras == null) {
            Log.w("ShopDetailInfo", "Intent no set ShopID");
            return;
        }
        String shopId = extras.getString("poi_id");

        this.mCollectionId = extras.getString("collection_id") ;
        this.mFromMap = extras.getBoolean(INTENT_FROM_MAP, false);
        mIsCalledMapDrawnRoute = getIntent().getBooleanExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", false);

        getShopInfo(shopId);

        // The default result is 0 until a gourmet item is opened, which replaces it with
        // RESULT_LOCALINFO_STARTED.
        setResult(0);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Relaunch as a fresh instance instead of reordering the existing one to the front
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // A route-clear intent only closes this screen. Any other new intent starts a new instance
        // with it and finishes this one, so the shown shop always matches the latest extras.
        if (intent.getBooleanExtra("PARAM_ROUTE_CLEAR", false)) {
            finish();
        } else {
            startActivity(intent);

            finish();
        }
    }

    /**
     * Closing the error dialog also closes the screen, because there is no shop data to show.
     */
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Shows the progress dialog, registers the cancel listener and issues the detail request. The
     * display is built only from the asynchronous callback.
     */
    private void getShopInfo(String shopId) {

        setCommProgressCancelListener(this.mExecuteCgiCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);

        this.mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                // successFlg stays false on a non-"0000" status, a JSONException or a
                // ParseException, so the finally block shows the error dialog in each of those
                // cases.
                boolean successFlg = false;
                String status;
                try {
                    CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);

                    status = hdr.getStatus();
                    if (status.equals("0000")) {

                        mShop = GetShopDetailJSONConverter.toShop(body);

                        dispItems(mShop);

                        successFlg = true;
                    } else {
                        Log.w(toString(), "status:" + status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    // On every path the request reference is cleared and the progress dialog is
                    // dismissed before any error dialog appears, so a later cancel does not touch
                    // a finished request.
                    mExecuteCgi = null;
                    dismissDialog(DIALOG_COMM_PROGRESS);
                    if (!successFlg) {
                        showDialog(DIALOG_COMM_ERROR);
                    }
                }
            }
        });

        // The callback clears mExecuteCgi, so the field is assigned before the request starts.
        this.mExecuteCgi.getShopDetail(shopId);
    }

    /**
     * Fills the screen in three parts from the same Shop: header, info table, then the gourmet
     * list and provider button.
     */
    private void dispItems(final Shop shop) {

        editTop(shop);

        editDetail(shop);

        editGourmet(shop);
    }

    /**
     * Fills name, address, photo and caption, and wires the phone, navigation and map buttons. The
     * listeners capture the final shop argument rather than reading mShop.
     */
    private void editTop(final Shop shop) {

        TextView tv = (TextView)findViewById(R.id.shop_name);
        tv.setText(shop.getName());

        tv = (TextView)findViewById(R.id.shop_address);
        tv.setText(shop.getAddress());

        final KankoImageView kivShopImg = (KankoImageView)findViewById(R.id.shop_typical_img);
        final ImageView ivLoading = (ImageView)findViewById(R.id.loading_shop_typical_img);

        DpiFactory dpi = new DpiFactory(getBaseContext());
        kivShopImg.setScale(dpi.getDpiScale(), dpi.getDpiScale());

        // Both load outcomes hide the loading indicator and show the image view, so a failed
        // download still replaces the spinner.
        kivShopImg.setImageURI(KankoCgi.toMSizeUrl(shop.getRepresentativePhotoUrl()), new KankoImageView.LoadListener() {

            public void onSuccess() {
                ivLoading.setVisibility(View.GONE);
                kivShopImg.setVisibility(View.VISIBLE);
            }

            public void onFailed() {
                ivLoading.setVisibility(View.GONE);
                kivShopImg.setVisibility(View.VISIBLE);
            }
        });

        tv = (TextView)findViewById(R.id.shop_caption);
        tv.setText(shop.getDescription());

        Button btn = (Button)findViewById(R.id.shop_telto_button);
        String telNo = shop.getTel();
        // An empty phone number hides the button. Otherwise the number is stored as the view tag,
        // and the click handler reads it back from there.
        if (telNo.length() > 0) {
            btn.setText(telNo);
            btn.setTag(telNo);
            btn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String telno = (String)v.getTag();

                    // The DIAL action opens the dialer with the number filled in. It does not
                    // place the call.
                    Uri uri = Uri.parse("tel:" + telno);
                    Intent intent = new Intent("android.intent.action.DIAL", uri);
                    ShopDetailInfo.this.startActivity(intent);
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }

        Button btnKokoNavi = (Button)findViewById(R.id.navi_here);
        btnKokoNavi.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        Coordinate dest = shop.getCoordinate();
                        // A shop without a coordinate makes this button do nothing.
                        if (dest != null) {
                            NaviApp.bootApp(ShopDetailInfo.this, shop.getName(), dest.getLat(), dest.getLon());
                        }
                    }
                });

        Button btnMap = (Button) findViewById(R.id.map);
        btnMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In route mode the map gets one pin for each route in the TourPlanResultContens
                // singleton. The list is handed over through the static field sPhotoAndSubjects
                // before the activity is started.
                if (mIsCalledMapDrawnRoute) {
                    List<PhotoAndSubject> list = new ArrayList<PhotoAndSubject>();
                    TourPlanResultContens contents
                    = TourPlanResultContens.getInstance();
                    List<Route> routeList = contents.getRouteList();
                    for (Route route : routeList) {
                        PhotoAndSubject item
                        = new PhotoAndSubject(
                                route.convertPhoto(), route.convertResort());
                        list.add(item);
                    }
                    LocationSelectionMapActivity.sPhotoAndSubjects = list;

                    Intent intent
                    = new Intent(ShopDetailInfo.this, LocationSelectionMapActivity.class);
                    intent.putExtra("PrimaryNameIsRouteInfo",
                            true);

                    intent.putExtra("PARAM_BOOT_MAP_CREATED_TOUR_PLAN", true);
                    intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", true);
                    intent.putExtra("PARAMS_CALLER_ACTIVITY_NAME", ShopDetailInfo.class.getName());

                    // The shop position is added only when the shop has a coordinate. Otherwise
                    // the map gets just the route pins.
                    Coordinate coord = shop.getCoordinate();
                    if (coord != null) {
                        intent.putExtra("ParamsLatitude", coord.getLat());
                        intent.putExtra("ParamsLongitude", coord.getLon());
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ShopDetailInfo.this.startActivity(intent);
                    return;
                }

                // Outside route mode, a single Resort copied from the shop's fields becomes the
                // only pin, with no photo.
                Resort mapSubject = new Resort();

                PhotoAndSubject mapPoi = new PhotoAndSubject(null, mapSubject);

                List<PhotoAndSubject> mapPois = new ArrayList<PhotoAndSubject>();
                mapPois.add(mapPoi);

                mapSubject.setId(shop.getId());

                mapSubject.setName(shop.getName());
                mapSubject.setGenreId(shop.getGenreId());
                mapSubject.setGenreName(shop.getGenreName());

                // The content division is the fixed string GRM_GNAVIF rather than a value read
                // from the shop.
                mapSubject.setContentDivision("GRM_GNAVIF");
                mapSubject.setCoordinate(shop.getCoordinate());
                mapSubject.setPinType(shop.getPinType());
                mapSubject.setTableInfo(shop.getTableInfo());

                LocationSelectionMapActivity.sPhotoAndSubjects = mapPois;

                Intent intent = new Intent(ShopDetailInfo.this, LocationSelectionMapActivity.class);
                intent.putExtra("PrimaryPoiNameAsSearchResult", true);
                intent.putExtra("PrimaryPoiName", shop.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ShopDetailInfo.this.startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the info table, one row per map entry in the map's iteration order. removeAllViews
     * runs first so a repeated call does not duplicate rows. Rows alternate layouts by index: with
     * four entries, indices 0 and 2 use the even layout and 1 and 3 use the odd one.
     */
    private void editDetail(final Shop shop) {

        TableLayout tableInfo = (TableLayout)findViewById(R.id.shop_info_table);
        tableInfo.removeAllViews();

        int i = 0;
        for (Map.Entry<String, String> item : shop.getTableInfo().entrySet()) {
            int rowLayout;
            if ((i & 0x1) == 0) {
                rowLayout = R.layout.table_info_even;
            }
            else {
                rowLayout = R.layout.table_info_odd;
            }

            TableRow itemRow = (TableRow)this.mInflater.inflate(rowLayout, null);
            // Each row layout must have the name view at child 0 and the value view at child 1, or
            // the casts and setText fail.
            TextView itemName = (TextView)itemRow.getVirtualChildAt(0);
            TextView itemValue = (TextView)itemRow.getVirtualChildAt(1);
            itemName.setText(item.getKey());
            itemValue.setText(item.getValue());

            tableInfo.addView(itemRow);

            i++;
        }
    }

    /**
     * Fills the gourmet list unless the screen was opened from a drawn route, in which case the
     * title and list are hidden. Items are appended without clearing, so each call adds another
     * set. The provider button opens the shop URL in an external viewer.
     */
    private void editGourmet(final Shop shop) {

        TextView tv = (TextView) findViewById(R.id.gtabi_list_title);

        LinearLayout listBase = (LinearLayout) findViewById(R.id.shop_goumet_list);


        if (!this.mIsCalledMapDrawnRoute) {
            tv.setText(shop.getGtabiListTitle());

            for (Gourmet grm : shop.getGtabiList()) {
                listBase.addView(createGoumetListItem(grm));
            }
        } else {
            tv.setVisibility(8);
            listBase.setVisibility(8);
        }

        Button btn = (Button)findViewById(R.id.shop_provider_button);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Uri uri = Uri.parse(shop.getShopUrl());
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                ShopDetailInfo.this.startActivity(intent);
            }
        });
    }

    /**
     * Builds one gourmet row with photo, name and introduction. Clicking it opens LocalInfo for
     * that gourmet.
     */
    private View createGoumetListItem(final Gourmet gourmet) {

        View itemView = getInflater().inflate(R.layout.shop_goumet_list_item, null);

        final KankoImageView photoView = (KankoImageView) itemView.findViewById(R.id.goumet_photo);
        final ImageView ivLoading = (ImageView) itemView.findViewById(R.id.loading);
        String url = KankoCgi.toSSizeUrl(gourmet.getRepresentativePhotoUrl());
        photoView.setImageURI(url, new KankoImageView.LoadListener() {

            public void onSuccess() {
                ivLoading.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
            }

            public void onFailed() {
                ivLoading.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
            }
        });

        TextView nameView = (TextView) itemView.findViewById(R.id.goumet_name);
        nameView.setText(gourmet.getName());

        TextView descriptionView = (TextView) itemView.findViewById(R.id.goumet_description);
        descriptionView.setText(gourmet.getIntroduction());

        itemView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // mShop is set by now, because rows are created only after a successful fetch. In
                // map mode this overwrites mCollectionId for later clicks too.
                if (mFromMap) {
                    mCollectionId = mShop.getCollectionId();
                }
                Intent intent = new Intent(ShopDetailInfo.this, LocalInfo.class);
                intent.putExtra("gtabi_id", gourmet.getId());
                intent.putExtra("collection_id", mCollectionId);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The result is set before the start, so ShopListActivity receives 1 when this
                // screen finishes.
                setResult(RESULT_LOCALINFO_STARTED);
                ShopDetailInfo.this.startActivity(intent);
            }
        });

        return itemView;
    }

    /**
     * Cancel handler for the progress dialog. It aborts the pending request and finishes the
     * activity.
     */
    private static class ExecuteCgiListener implements DialogInterface.OnCancelListener {

        private final WeakReference<ShopDetailInfo> mShopDetailInfo;

        public ExecuteCgiListener(ShopDetailInfo shopDetailInfo) {
            this.mShopDetailInfo = new WeakReference<ShopDetailInfo>(shopDetailInfo);
        }

        public void onCancel(DialogInterface dialog) {
            ShopDetailInfo shopDetailInfo = this.mShopDetailInfo.get();
            // If the activity has already been collected, the cancel does nothing.
            if (shopDetailInfo != null) {
                if (shopDetailInfo.mExecuteCgi != null) {
                    shopDetailInfo.mExecuteCgi.cancel();
                    shopDetailInfo.mExecuteCgi = null;
                }
                shopDetailInfo.finish();
            }
        }
    }
}
