/*
 * Loads one theme land by the "tml_id" extra through KankoCgi and fills the screen: title, top
 * photo, description and a row for each shop the response carries. When the response's total shop
 * count exceeds those rows, a "see more" button opens OlcShopListActivity with the same id and
 * name. The request runs under the progress dialog. Cancelling it cancels the request and closes
 * the screen. A failed or unparsable response shows the error dialog, and dismissing that dialog
 * also closes the screen.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.OlcThemeLand;
import melbevel.core.english.model.Shop;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetOlcThemeLandJSONConverter;
import melbevel.core.english.widget.KankoImageView;

public class OlcThemeLandActivity extends KankoActivity {
    private LayoutInflater mInflater;
    private String mTmlId;
    private OlcThemeLand mThemeLand;
    private KankoCgi mExecuteCgi;

    private final DialogInterface.OnCancelListener mExecuteCgiCancelListener
        = new ExecuteCgiCancelListener(this);

    /**
     * Holds the activity weakly. On cancel it stops the pending request, if any, and closes the
     * screen.
     */
    private static class ExecuteCgiCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<OlcThemeLandActivity> mOlcThemeLandActivity;

        public ExecuteCgiCancelListener(OlcThemeLandActivity olcThemeLandActivity) {
            mOlcThemeLandActivity = new WeakReference<OlcThemeLandActivity>(olcThemeLandActivity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final OlcThemeLandActivity olcActivity = mOlcThemeLandActivity.get();
            if (olcActivity != null) {
                if (olcActivity.mExecuteCgi != null) {
                    olcActivity.mExecuteCgi.cancel();
                    olcActivity.mExecuteCgi = null;
                }
                // 画面を閉じる
                olcActivity.finish();
            }
        }
    };

    /**
     * The inflater is stored in onCreate and is later used to build one row per shop in
     * editShopList.
     */
    protected void setInflater(LayoutInflater inflater) {
        mInflater = inflater;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.olc_theme_land);
        setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // Without extras only a warning is logged and no request is made.
        Bundle bundle = getIntent().getExtras();
        // パラメータチェック
        if (bundle == null) {
            Log.w("OlcThemeLand", "can't get Intent Extras(ID)");
        } else {
            mTmlId = bundle.getString("tml_id");
            getThemeLandInfo(mTmlId);
        }
    }

    /**
     * Both failed responses and any other error dialog end this screen when dismissed.
     */
    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        finish();
    }

    private void getThemeLandInfo(String tmlId) {
        setCommProgressCancelListener(mExecuteCgiCancelListener);
        showDialog(DIALOG_COMM_PROGRESS);

        // The callback fills the whole screen in one step through dispItems, and only when the
        // status is "0000".
        mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
            public void onLoadedCgiCallback(JSONObject body, JSONObject header) {

                boolean successFlg = false;
                try {
                    CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
                    String status = hdr.getStatus();
                    if (status.equals("0000")) {
                        mThemeLand = GetOlcThemeLandJSONConverter.toBasicInfo(body);
                        dispItems(mThemeLand);
                        successFlg = true;
                    } else {
                        Log.w(this.toString(), "status:"+status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after a parse exception. The request reference is cleared and the
                    // progress dialog dismissed before any error dialog is shown.
                    mExecuteCgi = null;
                    dismissDialog(DIALOG_COMM_PROGRESS);

                    if (!successFlg) {
                        showDialog(DIALOG_COMM_ERROR);
                    }
                }
            }
        });
        mExecuteCgi.getOlcThemeLand(tmlId);
    }

    private void dispItems(OlcThemeLand themeLand) {
        edtMainInfo(themeLand);
        editShopList(themeLand);
    }

    private void edtMainInfo(OlcThemeLand themeLand) {
        setTitle(themeLand.getName());
        final KankoImageView ivTop = (KankoImageView)findViewById(R.id.theme_land_img);
        final ImageView ivLoading = (ImageView)findViewById(R.id.loading_theme_land_img);

        // 画面サイズに応じて、画像をリサイズするためスケール値を設定する
        final DpiFactory dpi = new DpiFactory(getBaseContext());
        // The same density scale is used on both axes, so the photo keeps its aspect ratio.
        ivTop.setScale(dpi.getDpiScale(), dpi.getDpiScale());

        // The loading placeholder is hidden and the photo shown on both outcomes, so the
        // placeholder never stays up after a failed load.
        ivTop.setImageURI(KankoCgi.toMSizeUrl(themeLand.getPhotoUrl()), new KankoImageView.LoadListener() {
            @Override
            public void onSuccess() {
                ivLoading.setVisibility(View.GONE);
                ivTop.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailed() {
                ivLoading.setVisibility(View.GONE);
                ivTop.setVisibility(View.VISIBLE);
            }
        });

        // 説明文
        TextView tv = (TextView)findViewById(R.id.commentaly);
        tv.setText(themeLand.getDescription());
    }

    private void editShopList(final OlcThemeLand themeLand) {
        TextView tv = (TextView)findViewById(R.id.shop_list_index);
        tv.setText(themeLand.getShopListTitle());

        LinearLayout llShops = (LinearLayout)findViewById(R.id.shop_list);
        for (Shop shop : themeLand.getShops()) {
            // Each shop in the response gets its own row appended to the LinearLayout, not an
            // adapter-backed list.
            View cv = getInflater().inflate(R.layout.olc_theme_land_shop_item, null);
            final KankoImageView iv = (KankoImageView)cv.findViewById(R.id.local_shop_img);

            String url = KankoCgi.toSSizeUrl(shop.getRepresentativePhotoUrl());
            iv.setImageURI(url, new KankoImageView.LoadListener() {
                @Override
                public void onSuccess() {
                    iv.setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailed() {
                    iv.setVisibility(View.VISIBLE);
                }
            });

            TextView tv1 = (TextView)cv.findViewById(R.id.local_shop_name);
            tv1.setText(shop.getName());
            TextView tv2 = (TextView)cv.findViewById(R.id.local_shop_description);
            tv2.setText(shop.getDescription());

            // The shop URL travels in the row's tag and is read back in the click listener below.
            cv.setTag(shop.getShopUrl());
            cv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = (String)v.getTag();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            llShops.addView(cv);
        }

        // Example: a total of 12 with 5 shops returned shows the button. When the counts are
        // equal, the button keeps its layout visibility.
        if (themeLand.getShopCnt() > themeLand.getShops().size()) {
            // まだ表示情報がある場合は、続きを見るボタンを表示する
            final ImageView iv = (ImageView)findViewById(R.id.it_sees_more_shop_list_button);
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(OlcThemeLandActivity.this, OlcShopListActivity.class);
                    // ThemeLandシーケンスＩＤ渡す
                    intent.putExtra("poi_id", mTmlId);
                    // ThemeLand名渡す
                    intent.putExtra("poi_name", themeLand.getName());
                    startActivity(intent);
                }
            });
        }
    }
}
