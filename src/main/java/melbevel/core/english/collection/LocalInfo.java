/*
 * Shows the detail screen for one gourmet entry chosen by the "gtabi_id" and "collection_id"
 * intent extras. onCreate reads the extras and starts a KankoCgi request while a progress dialog
 * is up. The callback turns the response into a Gourmet and fills the views through dispItems, or
 * shows the error dialog. Dismissing the error dialog finishes the activity, and cancelling the
 * progress dialog cancels the pending request and finishes it too. mExecuteCgi is set when a
 * request starts and cleared when its callback ends or it is cancelled, which is how the cancel
 * listener knows whether there is a request to stop.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.GetGourmetDetailJSONConverter;
import melbevel.core.english.widget.KankoImageView;

public class LocalInfo extends KankoActivity {

  private String mGtabiId;
  private Gourmet mGourmet;

  private KankoCgi mExecuteCgi;
  private String mCollectionId;

  private LayoutInflater mInflater;

  /**
   * A static nested listener that reaches the activity only through a WeakReference, so holding
   * the listener alone does not keep this activity reachable.
   */
  private final DialogInterface.OnCancelListener mExecuteCgiCancelListener =
          new ExecuteCgiCancelListener(this);


  protected void setInflater(final LayoutInflater inflater) {
      mInflater = inflater;
  }

  protected LayoutInflater getInflater() {
      return mInflater;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.localinfo);
    setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

    Bundle bnd = this.getIntent().getExtras();
    // Without extras no request is made and the layout stays unfilled; unlike LocalInfoItems, the
    // activity is not finished here.
    if (bnd == null) {
      Log.w("LocalInfo", "can't get Intent Extras(ID)");
    } else {
      mGtabiId = bnd.getString("gtabi_id");
      mCollectionId = bnd.getString("collection_id");
      getLocalInfo(mGtabiId, mCollectionId);
    }
  }
  @Override
  protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Restart as a fresh activity instead of reordering the existing one to the front
      intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // The incoming intent is relaunched and this instance finishes, so each new detail request
      // runs its own onCreate and fetch instead of reusing this screen's state.
      startActivity(intent);
      finish();
  }
  @Override
  protected void onErrorDialogDismiss(DialogInterface dialog) {
    finish();
  }

  private void getLocalInfo(String gtabiId, String collectionId) {
    setCommProgressCancelListener(mExecuteCgiCancelListener);
    showDialog(DIALOG_COMM_PROGRESS);
    mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
      @Override
      public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
        boolean successFlg = false;
        try {
          CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
          String status = hdr.getStatus();
          // Only header status "0000" counts as success; any other status is logged and left for
          // the finally block to report.
          if (status.equals("0000")) {
            mGourmet = GetGourmetDetailJSONConverter.toGourmet(body);
            dispItems(mGourmet);
            successFlg = true;
          } else {
            Log.w(toString(), "status:" + status);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (ParseException e) {
          e.printStackTrace();
        } finally {
          // Runs after success, after a non-"0000" status and after JSON or parse failures: it
          // clears the request reference, removes the progress dialog, and shows the error dialog
          // whenever successFlg stayed false.
          mExecuteCgi = null;
          dismissDialog(DIALOG_COMM_PROGRESS);
          if (successFlg == false) {
            showDialog(DIALOG_COMM_ERROR);
          }
        }
      }
    });
    mExecuteCgi.getGourmetDetail(gtabiId, collectionId);
  }
  /**
   * All three sections are filled from the same Gourmet, main info first and then the two link
   * rows.
   */
  private void dispItems(final Gourmet grm) {
    edtMainInfo(grm);
    editShopList(grm);
    editLocalRankingInfo(grm);
  }

  private void edtMainInfo(final Gourmet grm) {
      DpiFactory dpi = new DpiFactory(getBaseContext());

      final KankoImageView kivIcon = (KankoImageView)findViewById(R.id.local_icon);
      final ImageView ivIcon = (ImageView)findViewById(R.id.loading_local_icon);
      kivIcon.setScale(dpi.getDpiScale(), dpi.getDpiScale());
      // Success and failure do the same thing: the loading placeholder is hidden and the image
      // view shown, so a failed load does not leave the placeholder on screen.
      kivIcon.setImageURI(grm.getTitleIconUrl(), new KankoImageView.LoadListener() {
        public void onSuccess() {
          ivIcon.setVisibility(View.GONE);
          kivIcon.setVisibility(View.VISIBLE);
        }
        public void onFailed() {
          ivIcon.setVisibility(View.GONE);
          kivIcon.setVisibility(View.VISIBLE);
        }
      });
      TextView tv = (TextView)findViewById(R.id.local_title);
      tv.setText(grm.getName());

      final KankoImageView ivTop = (KankoImageView)findViewById(R.id.local_info_img);
      final ImageView ivLoading = (ImageView)findViewById(R.id.loading_local_info_img);
      ivTop.setScale(dpi.getDpiScale(), dpi.getDpiScale());
      // The representative photo URL is passed through KankoCgi.toMSizeUrl before loading; the
      // placeholder handling matches the icon above.
      ivTop.setImageURI(KankoCgi.toMSizeUrl(grm.getRepresentativePhotoUrl()), new KankoImageView.LoadListener() {
        public void onSuccess() {
          ivLoading.setVisibility(View.GONE);
          ivTop.setVisibility(View.VISIBLE);
        }
        public void onFailed() {
          ivLoading.setVisibility(View.GONE);
          ivTop.setVisibility(View.VISIBLE);
        }
      });

      TextView tv1 = (TextView)findViewById(R.id.copyright);
      if( grm.getCopyright().length() > 0 ){
        tv1.setText(grm.getCopyright());
      } else {
        tv1.setVisibility(View.GONE);
      }
      tv1 = (TextView)findViewById(R.id.local_info_explanation);
      tv1.setText(grm.getDescription());

      ImageView iv = (ImageView)findViewById(R.id.web_to_good_info_button);
      iv.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
          // The more-info URL is read from grm at tap time and opened with ACTION_VIEW in a new
          // task.
          Uri uri = Uri.parse(grm.getMoreInfoUrl());

            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          }
      });
  }
  private void editShopList(final Gourmet grm) {
    TextView shopListRank = (TextView)findViewById(R.id.shop_list_link);
    // setFlags replaces every paint flag, which drops anti-aliasing, so the next line has to turn
    // it back on after the underline is set.
    shopListRank.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    shopListRank.getPaint().setAntiAlias(true);
    // The visible text is the banner URL value, while a tap opens the ranking URL.
    shopListRank.setText(grm.getBannerUrl());
    shopListRank.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(grm.getRankingUrl()));
            startActivity(intent);
        }
    });
  }
  private void editLocalRankingInfo(final Gourmet grm) {
    TextView localRankLink = (TextView)findViewById(R.id.local_rank_link);
    // Same pattern as the shop list link, using the gtabi banner text and the gtabi ranking URL.
    localRankLink.setText(grm.getGtabiBannerUrl());
    localRankLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    localRankLink.getPaint().setAntiAlias(true);
    localRankLink.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(grm.getGtabiRankingUrl()));
            startActivity(intent);
        }
    });
  }

  private static class ExecuteCgiCancelListener implements
          DialogInterface.OnCancelListener {
      private final WeakReference<LocalInfo> mLocalInfo;

      public ExecuteCgiCancelListener(final LocalInfo localInfo) {
          mLocalInfo = new WeakReference<LocalInfo>(localInfo);
      }

      @Override
      public void onCancel(DialogInterface dialog) {
          LocalInfo localInfo = mLocalInfo.get();
          // If the activity has already been collected, the cancel does nothing; otherwise any
          // pending request is cancelled and cleared before the screen closes.
          if (localInfo != null) {
              if (localInfo.mExecuteCgi != null) {
                  localInfo.mExecuteCgi.cancel();
                  localInfo.mExecuteCgi = null;
              }

              localInfo.finish();
          }
      }
  }
}
