/*
 * Shows one collection's detail screen. onCreate reads a collection_id extra and either reuses the
 * static sCollection or fetches the detail through KankoCgi; the callback then calls dispItems,
 * which builds the title, description, participation view, POI rows, buttons, landscape images and
 * local-info gallery. One KankoWebView shows the collection's implant URL inside the movie layout:
 * onPause detaches it, onResume re-adds and reloads it, and onConfigurationChanged moves it into
 * the re-inflated layout. The mExecuteCgi field holds whichever detail, spot or favorite request
 * is in flight; cancel listeners cancel and clear it, and each request callback nulls it in a
 * finally block. The buttons lead to a map, a stamp screen, or favorite registration, whose
 * over-limit answer offers an overwrite screen.
 */
package melbevel.core.english.collection;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.app.KankoApp;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.Collection;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.Gourmet;
import melbevel.core.english.model.ModernPhoto;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.mypage.CollectionFavoriteItemOverwrite;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.KankoWebView;
import melbevel.core.english.util.jsonconverter.CollectionDetailJsonConverter;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.ResortJSONConverter;
import melbevel.core.english.widget.FavoriteRegistDialog;
import melbevel.core.english.widget.KankoAlertDialog;
import melbevel.core.english.widget.KankoImageView;

public class CollectionInfo extends KankoActivity{

	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog, with every other id passed to the
	 * superclass. Because showDialog caches dialogs by id, these values must differ from the
	 * inherited ids this class also shows, such as DIALOG_COMM_PROGRESS.
	 */
	private static final int DIALOG_MY_COLLECTION_REGIST_ID = 2;
	private static final int DIALOG_MY_COLLECTION_REGIST_OVER_ID = 4;
	/**
	 * Id given to the synthetic trailing "more" item that editLocalInfo appends. The gallery click
	 * handler compares against it to open the full LocalInfoItems list instead of one entry.
	 */
	private static final String LOCAL_LIST_ID_MORE = "999999999";
	/**
	 * Static hand-off for the collection. When it is non-null at onCreate, the collection is shown
	 * without a network request. onBackPressed resets it to null so that a later launch fetches
	 * again.
	 */
	public static Collection sCollection = null;
	/**
	 * Collection being displayed. It stays null until sCollection supplies it or the detail fetch
	 * succeeds, which is why onResume, onPrepareDialog and onConfigurationChanged check it before
	 * use.
	 */
	private Collection mCollection;
	private String mCollectionId;
	private LayoutInflater mInflater;
	/**
	 * Request in flight, or null. A new request overwrites this field, and both cancel listeners
	 * cancel the request and clear the field.
	 */
	private KankoCgi mExecuteCgi;
	/**
	 * Last spot fetched by getSpotDetail. It is replaced only on a successful response, and
	 * tapping the same POI id again reuses it without a request.
	 */
	private Resort mResort;
	private FavoriteRegistDialog mRegistDialog;
	private LinearLayout mMovieLayout;
	private KankoWebView mColInfoWebView;
	private ProgressBar mColInfoWebViewLoading;
	/**
	 * Configuration captured once in onCreate; setImageURIInLandscape reads its orientation.
	 */
	private Configuration mConfig;

	protected void setInflater(LayoutInflater inflater) {
		mInflater = inflater;
	}

	protected LayoutInflater getInflater() {
		return mInflater;
	}

	/**
	 * construct
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.collection_info);

		mMovieLayout = (LinearLayout)findViewById(R.id.movie);
		mColInfoWebViewLoading = (ProgressBar)mMovieLayout.findViewById(R.id.webview_loading);

		// The client is initialised before getInstance is used as the web view client below.
		ColInfoWebViewClient.init(getApplicationContext());

		// The web view starts hidden, 10 pixels tall and not focusable, and is not yet added to
		// any layout. onResume adds it, and editMainInfo switches it to WRAP_CONTENT and loads the
		// URL.
		mColInfoWebView = KankoWebView.getInstance(this);
		mColInfoWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 10));
		mColInfoWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mColInfoWebView.setVisibility(View.GONE);
		mColInfoWebView.setWebViewClient(ColInfoWebViewClient.getInstance());
		mColInfoWebView.setFocusable(false);

		// layout inflater instance create
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setInflater(inflater);
		mConfig = this.getResources().getConfiguration();

		// Without extras there is no collection id to show, so the screen logs the problem and
		// closes.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			this.mCollectionId = extras.getString("collection_id");
			if(sCollection != null){
				this.mCollection = sCollection;
				this.dispItems(this.mCollection);
			}else{
				// The fetch is asynchronous, so dispItems runs later from its callback rather than
				// here.
				this.getCollectionDetail(this.mCollectionId);
				sCollection = this.mCollection;
			}
		}else{
			Log.e("CollectionInfo","can't get Intent Extras(collection_id)");
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// 起動フラグ（start_as_top）がある場合は戻らずにダイアログを表示する
		if(getIntent().getBooleanExtra("start_as_top", false)) {
			showDialog(DIALOG_EXIT_APP);
		} else {
			KankoApp.getDownloader().clear();
			sCollection = null;
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPause removes the web view, so a child count of 1 is taken to mean it is missing. It
		// is detached from any other parent first, because addView throws for a view that already
		// has a parent.
		if (mMovieLayout.getChildCount() == 1) {
			ViewGroup parent = (ViewGroup)mColInfoWebView.getParent();
			if (parent != null) {
				parent.removeView(mColInfoWebView);
			}
			mMovieLayout.addView(mColInfoWebView);
		}
		// On the first resume the fetch may still be pending with mCollection null; in that case
		// editMainInfo performs the first load instead.
		if (mCollection != null && mCollection.getImplantUrl().length() > 0) {
			mColInfoWebView = KankoWebView.getInstance(this);
			mColInfoWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 10));
			mColInfoWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			mColInfoWebViewLoading.setVisibility(View.VISIBLE);
			mColInfoWebView.setVisibility(View.GONE);
			mColInfoWebView.stopLoading();
			mColInfoWebView.clearAnimation();
			mColInfoWebView.pageUp(true);
			mColInfoWebView.clearView();
			mColInfoWebView.setFocusable(false);
			mColInfoWebView.setWebViewClient(ColInfoWebViewClient.getInstance());

			// The height switch to WRAP_CONTENT and the load run together after a 400 ms delay, so
			// until then the reset view stays hidden and 10 pixels tall.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mColInfoWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					mColInfoWebView.loadUrl(mCollection.getImplantUrl());
				}
			}, 400);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Focus settings are relaxed while paused; the reload path in onResume sets focusable back
		// to false.
		mColInfoWebView.setFocusable(true);
		mColInfoWebView.setFocusableInTouchMode(true);
		mMovieLayout.removeView(mColInfoWebView);
	}

	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		// REORDER_TO_FRONT フラグを外して起動し直す
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/**
	 * Cancel listener for the detail progress dialog. As a static nested class it holds only a
	 * weak reference to the activity. It cancels the request and finishes the screen, since
	 * nothing can be shown without the detail.
	 */
	private static class CollectionDetailCgiCancelListener
	implements DialogInterface.OnCancelListener {
		private final WeakReference<CollectionInfo> mCollectionInfo;

		public CollectionDetailCgiCancelListener(
				final CollectionInfo collectionInfo) {
			mCollectionInfo = new WeakReference<CollectionInfo>(collectionInfo);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A null here means the activity was already collected, so there is nothing to cancel
			// or finish.
			final CollectionInfo collectionInfo = mCollectionInfo.get();
			if (collectionInfo != null) {
				if (collectionInfo.mExecuteCgi != null) {
					collectionInfo.mExecuteCgi.cancel();
					collectionInfo.mExecuteCgi = null;
				}
				collectionInfo.finish();
			}
		}
	}

	private final DialogInterface.OnCancelListener
		mCollectionDetailCgiCancelListener = new CollectionDetailCgiCancelListener(this);

	/**
	 * Cancel listener used for the spot and favorite requests. It cancels and clears the request
	 * but keeps the screen open, because the collection is already displayed.
	 */
	private static class ExecuteCgiCancelListener
	implements DialogInterface.OnCancelListener {
		private final WeakReference<CollectionInfo> mCollectionInfo;

		public ExecuteCgiCancelListener(final CollectionInfo collectionInfo) {
			mCollectionInfo = new WeakReference<CollectionInfo>(collectionInfo);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			final CollectionInfo collectionInfo = mCollectionInfo.get();
			if (collectionInfo != null && collectionInfo.mExecuteCgi != null) {
				collectionInfo.mExecuteCgi.cancel();
				collectionInfo.mExecuteCgi = null;
			}
		}
	}

	private final DialogInterface.OnCancelListener
		mExecuteCgiCancelListener = new ExecuteCgiCancelListener(this);

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		    case DIALOG_MY_COLLECTION_REGIST_ID:
			    // The dialog is kept in mRegistDialog; onPrepareDialog fills it with the
			    // collection before each showing.
			    mRegistDialog = new FavoriteRegistDialog(CollectionInfo.this);
			    dialog = mRegistDialog;
			    break;
		    case DIALOG_MY_COLLECTION_REGIST_OVER_ID:
			    KankoAlertDialog overDialog = new KankoAlertDialog(CollectionInfo.this);
			    overDialog.setTitle(getString(R.string.confirm));
			    overDialog.setMessage(getString(R.string.favorite_regist_overwrite, Integer.valueOf(20)));
			    overDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// The overwrite screen receives the collection through a static setter
						// before it is started.
						CollectionFavoriteItemOverwrite.putCollectionList(mCollection);

						Intent intent = new Intent(CollectionInfo.this, CollectionFavoriteItemOverwrite.class);
						startActivity(intent);
					}
				});
			    overDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			    // Backing out of the over-limit dialog only dismisses it, so nothing is
			    // overwritten.
			    overDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
			    dialog = overDialog;
			    break;
		    default:
		    	dialog = super.onCreateDialog(id);
			    break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs on every showDialog, so the registration info is rebuilt from the
		// current collection each time. With a null collection the dialog keeps whatever it held
		// before.
		switch (id) {
		    case DIALOG_MY_COLLECTION_REGIST_ID:
		    	mRegistDialog = (FavoriteRegistDialog) dialog;
		    	if (this.mCollection != null) {
		    		FavoriteRegistDialog.RegistInfo regInfo = new FavoriteRegistDialog.RegistInfo(getString(R.string.collection_register_area_guide),
			    			this.mCollection.getRepresentativePhotoUrl(), this.mCollection.getName(),
			    			getString(R.string.favorite_regist_message), mRegistListener, mCancelListener);
				    mRegistDialog.setRegistInfo(regInfo);
		    	}
		    	break;
		    default:
		    	break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onErrorDialogDismiss(DialogInterface dialog) {
		// Every time the inherited error-dialog dismissal hook fires, this override closes the
		// screen.
		finish();
	}

	/**
	 * get collection info.
	 * @param collectionId
	 */
	private void getCollectionDetail(String collectionId) {
		// The finishing cancel listener is installed before the progress dialog appears, so
		// backing out of the initial load leaves the screen.
		this.setCommProgressCancelListener(mCollectionDetailCgiCancelListener);
		this.showDialog(DIALOG_COMM_PROGRESS);
		mExecuteCgi = new KankoCgi(this,
			new KankoCgi.KankoCgiListener() {
				@Override
				public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
					// The flag stays false on a status other than "0000", a JSONException or a
					// ParseException. The finally block then shows the communication error, and
					// dismissing it finishes the activity through onErrorDialogDismiss.
					boolean dataReadSuccess = false;
					try {
						CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
						String status = hdr.getStatus();
						if(status.equals("0000")){
							mCollection = CollectionDetailJsonConverter.toCollectionDetail(body);
							dispItems(mCollection);
							dataReadSuccess = true;
						}else{
							Log.w(this.toString(), "status:" + status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					} finally {
						// Dismissing in finally closes the progress dialog on every path,
						// including the exception paths.
						dismissDialog(DIALOG_COMM_PROGRESS);
						mExecuteCgi = null;
						if(!dataReadSuccess) {
							showDialog(DIALOG_COMM_ERROR);
						}
					}
				}
			}
		);
		// The request starts only after the listener is wired, so its callback always has a
		// handler.
		mExecuteCgi.getCollectionDetail(collectionId);
	}

	private void dispItems(Collection cln){
		// editMainInfo only posts its work, so the rows it builds appear after the images and
		// gallery set up by the calls that follow.
		this.editTitle(cln);
		this.editMainInfo(cln);
		// In portrait this call does nothing; in landscape it loads the images found in the
		// activity's own layout.
		this.setImageURIInLandscape();
		this.editLocalInfo(cln);
	}

	private void editTitle(Collection cln){
		setTitle(cln.getCategoryName());

	}

	private void editMainInfo(final Collection cln){
		// The rows are appended to main_info without clearing it first. This relies on the layout
		// being freshly inflated, as in onCreate and onConfigurationChanged.
		final LinearLayout ll = (LinearLayout)findViewById(R.id.main_info);
		ll.post(new Runnable() {
			@Override
			public void run() {
				final View main = findViewById(R.id.main_info_scroll);
				// The scroll view is hidden while the rows are added and shown again once the web
				// view load has started, so the rows appear together.
				main.setVisibility(View.INVISIBLE);
				ll.addView(editDescription(cln));
				ll.addView(editTryInfo(cln));
				ll.addView(editPoiListTitle(cln));
				// Each resort gets one row; the button row follows the last resort row.
				for (Resort resort : cln.getResorts()) {
					ll.addView(editPoiInfo(resort));
				}
				ll.addView(editButtons(cln));
				// An empty implant URL hides the whole movie layout, including the web view and
				// its loading spinner.
				if (cln.getImplantUrl().length() > 0) {
					mColInfoWebView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					mColInfoWebView.loadUrl(mCollection.getImplantUrl());
				} else {
					mMovieLayout.setVisibility(View.GONE);
				}
				main.setVisibility(View.VISIBLE);
			}
		});

	}

	private View editDescription(Collection cln){
		View wkView = this.getInflater().inflate(R.layout.collection_info_description, null);
		// Only when getDisplayStatus() returns -200 are the images loaded into the inflated view;
		// otherwise only the commentary text is set.
		if(this.getDisplayStatus() == -200){
			final ImageView loading = (ImageView)wkView.findViewById(R.id.loading);
			final KankoImageView iv = (KankoImageView)wkView.findViewById(R.id.collection_info_img);
			final KankoImageView ivDocImg = (KankoImageView)wkView.findViewById(R.id.collection_info_doc_img);

			// The loading placeholder is hidden on both success and failure, so a failed load
			// still reveals both image views rather than a spinner that stays forever.
			iv.setImageURI(cln.getRepresentativePhotoUrl(), new KankoImageView.LoadListener() {
				@Override
				public void onSuccess() {
					loading.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					ivDocImg.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailed() {
					loading.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					ivDocImg.setVisibility(View.VISIBLE);
				}
			});
			// The document image is scaled by the same DPI factor on both axes before its load
			// starts.
			DpiFactory dpi = new DpiFactory(this.getBaseContext());
			ivDocImg.setScale(dpi.getDpiScale(), dpi.getDpiScale());
			ivDocImg.setImageURI(cln.getDocumentImageUrl(), new KankoImageView.LoadListener() {
				@Override
				public void onSuccess() {}

				@Override
				public void onFailed() {}
			});
		}

		TextView tv = (TextView)wkView.findViewById(R.id.collection_info_description);
		tv.setText(cln.getCommentary());
		return wkView;
	}

	private View editTryInfo(Collection cln){
		CollectionParticipateView wkView = new CollectionParticipateView(this);
		CollectionParticipateView.Participate pt = new CollectionParticipateView.Participate();
		pt.setCollectionId(cln.getId());
		pt.setCheckedNum(cln.getCheckNum());
		// The POI count for the participation view is the number of resorts in the collection.
		pt.setCheckPoiNum(cln.getResorts().size());
		pt.setTryNum(cln.getTryNum());
		pt.setClearNum(cln.getClearNum());
		wkView.init(pt);
		return wkView;
	}

	private View editPoiListTitle(Collection cln){
		View wkView = this.getInflater().inflate(R.layout.collection_info_poi_list_title, null);
		TextView tv = (TextView)wkView.findViewById(R.id.poi_list_title);
		tv.setText(cln.getPoiListTitle());
		return wkView;
	}

	private View editPoiInfo(final Resort resort){
		View wkView = this.getInflater().inflate(R.layout.collection_info_poi_list, null);
		final ImageView imageNowLoading = (ImageView)wkView.findViewById(R.id.image_not_load);
		final KankoImageView iv = (KankoImageView)wkView.findViewById(R.id.poi_img);

		// Each row shows the resort's first photo, converted with toSSizeUrl. An empty photo list
		// makes get(0) throw IndexOutOfBoundsException.
		String url = KankoCgi.toSSizeUrl(((Photo) resort.getPhotos().get(0)).getPhotoUrl());
		iv.setImageURI(url, new KankoImageView.LoadListener() {
			@Override
			public void onSuccess() {
				imageNowLoading.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailed() {
				imageNowLoading.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
		});

		TextView tv = (TextView)wkView.findViewById(R.id.poi_name);
		tv.setText(resort.getName());

		// Tapping a row fetches the spot detail, or reuses mResort when the same spot id was
		// fetched before.
		wkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSpotDetail(resort.getId(), resort.getContentDivision());
			}
		});
		return wkView;
	}

	private View editButtons(Collection cln){
		View wkView = this.getInflater().inflate(R.layout.collection_info_buttons, null);

        Button btnSopt = (Button)wkView.findViewById(R.id.collection_info_button_sopt);
        // The label depends on the same empty-map-URL test that mButtonListener uses to choose
        // between the POI map and the theme-land map.
        if (mCollection.getMapUrl().length() == 0) {
        	btnSopt.setText(R.string.collection_button_sopt);
        } else {
           	btnSopt.setText(R.string.collection_button_sopt_disney);
        }
        btnSopt.setOnClickListener(mButtonListener);

        Button btnStamp = (Button)wkView.findViewById(R.id.collection_info_button_stamp);
        btnStamp.setText(R.string.collection_button_stamp);
        btnStamp.setOnClickListener(mButtonListener);

        Button btnMypage = (Button)wkView.findViewById(R.id.collection_info_button_mypage);
        btnMypage.setText(R.string.collection_button_mypage);
        btnMypage.setOnClickListener(mButtonListener);

        return wkView;
	}

	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click is routed by view id, so this listener serves the three buttons that
			// editButtons wires to it.
			final Button btn = (Button)v;
			final int id = btn.getId();
			if (R.id.collection_info_button_sopt == id) {
				if (mCollection.getMapUrl().length() == 0) {
					requestPoiOnMap(CollectionInfo.this, getResources());
				} else {
					final Intent intentMapDisp = new Intent(CollectionInfo.this, OlcThemeLandMapActivity.class);
					intentMapDisp.putExtra("map_url", mCollection.getMapUrl());
					startActivity(intentMapDisp);
				}
			} else if (R.id.collection_info_button_stamp == id) {
				// The stamp screen receives the collection through its static field as well as the
				// id extra.
				CollectionIconStamp.sCollection = mCollection;
				final Intent intent = new Intent(CollectionInfo.this, CollectionIconStamp.class);
				intent.putExtra("collection_id", mCollection.getId());
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else if (R.id.collection_info_button_mypage == id) {
				// Opening the registration dialog goes through onPrepareDialog, which fills it
				// with this collection.
				showDialog(DIALOG_MY_COLLECTION_REGIST_ID);
			}
		}
	};

	private void requestPoiOnMap(final Context context, final Resources resources) {
		// Each resort is paired with its first photo, or with null when that photo's URL is empty.
		// The map activity receives this list through its static field.
		final List<PhotoAndSubject> list = new ArrayList<PhotoAndSubject>();
		for (Resort resort : mCollection.getResorts()) {
			ModernPhoto photo = (ModernPhoto) resort.getPhotos().get(0);
			if (photo.getPhotoUrl().length() == 0) {
				photo = null;
			}
			list.add(new PhotoAndSubject(photo, resort));
		}
		LocationSelectionMapActivity.sPhotoAndSubjects = list;
		final Intent intent = new Intent(context, LocationSelectionMapActivity.class);
		intent.putExtra("show_region", true);
		// The title is the collection name followed by a resource suffix, for example the name
		// followed by R.string.collection_primary_title_add_msg.
		intent.putExtra("PrimaryPoiName",
						mCollection.getName()
							+ resources.getString(R.string.collection_primary_title_add_msg));
		intent.putExtra("CollectionName", mCollection.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	private void editLocalInfo(Collection cln){
		List<Gourmet> grmList = cln.getGourmets();
		// An empty gourmet list leaves the title and gallery exactly as the layout defines them.
		if (grmList.size() > 0) {
			TextView tv = (TextView)findViewById(R.id.local_info_title);
			tv.setText(cln.getGtabiListTitle());
			tv.setVisibility(View.VISIBLE);
			List<Gourmet> dispGrmList = null;
			// When fewer items are loaded than the total count, a copy is made and a "more" item
			// is appended. For example, 5 loaded of 12 gives 6 gallery items, the last one "more".
			// When the counts are equal, the loaded list is used as is.
			if(grmList.size() != cln.getGourmetsCnt()){
				dispGrmList = new ArrayList<Gourmet>();
				for(int i = 0; i < grmList.size(); i++){
					dispGrmList.add(grmList.get(i));
				}
				Gourmet addMore = new Gourmet();
				addMore.setId(LOCAL_LIST_ID_MORE);
				addMore.setName(getString(R.string.collection_local_info_more));
				dispGrmList.add(addMore);
			}else{
				dispGrmList = grmList;
			}

			CollectionInfoLocalListAdapter adapter = new CollectionInfoLocalListAdapter(this, dispGrmList);
			Gallery g = (Gallery)findViewById(R.id.local_info_list);
			g.setVisibility(View.VISIBLE);
			g.setAdapter(adapter);
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The item is read from the clicked view's tag, so the adapter must tag each
					// view with its Gourmet.
					Gourmet selectItem = (Gourmet)v.getTag();
					String localInfoId = selectItem.getId();
					if(!localInfoId.equals(LOCAL_LIST_ID_MORE)){
						// A detail type of 0 opens the in-app LocalInfo screen; any other type
						// opens the item's web URL with ACTION_VIEW in a new task.
						if (mCollection.getDetailType() == 0) {
							Intent intent = new Intent(CollectionInfo.this, LocalInfo.class);
							intent.putExtra("gtabi_id", localInfoId);
							intent.putExtra("collection_id", mCollection
									.getId());
							startActivity(intent);
						} else {
							Uri uri = Uri.parse(selectItem.getFieldWebtoUrl());
							Intent intent = new Intent(Intent.ACTION_VIEW,
									uri);
							intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							intent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}else{
						Intent intent = new Intent(CollectionInfo.this, LocalInfoItems.class);
						intent.putExtra("collection_id", mCollection.getId());
						intent.putExtra("category_name", mCollection.getCategoryName());
						intent.putExtra("collection_name", mCollection.getName());
						intent.putExtra("collection_id", mCollection.getId());
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * get spot detail.
	 * @param poiId spot id
	 * @param contDivision contents division
	 */
	private void getSpotDetail(final String poiId, final String contDivision) {
		// A repeat tap on the cached spot skips the network and shows it immediately.
		if (mResort != null && mResort.getId().equals(poiId)) {
			setResortInfo(mResort, null);
			checkPayNeeded(mResort);
		} else {
			setCommProgressCancelListener(mExecuteCgiCancelListener);
			this.showDialog(DIALOG_COMM_PROGRESS);
			mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
				@Override
				public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
					// The progress dialog is closed before the response is parsed, so each outcome
					// below shows its own dialog on a cleared screen.
					dismissDialog(DIALOG_COMM_PROGRESS);
					try {
						CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
						String status = hdr.getStatus();
						// A status other than "0000" shows the communication error. JSON and parse
						// failures show the resort data error instead, and mResort then keeps its
						// previous value.
						if(status.equals("0000")){
							mResort = ResortJSONConverter.toResort(body);
							setResortInfo(mResort, null);
							checkPayNeeded(mResort);
						} else {
							showDialog(DIALOG_COMM_ERROR);
							Log.i(this.toString(), "Poi info receive error. HTTP" + status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showDialog(DIALOG_RESORT_DATA_ERROR);
					} catch (ParseException e) {
						e.printStackTrace();
						showDialog(DIALOG_RESORT_DATA_ERROR);
					} finally {
						mExecuteCgi = null;
					}
				}
			});
			mExecuteCgi.getResort(poiId, contDivision);
		}
	}

	private void registFavorite() {
		// The non-finishing cancel listener is used, so backing out stops only the registration
		// request.
		setCommProgressCancelListener(mExecuteCgiCancelListener);
		showDialog(DIALOG_COMM_PROGRESS);
		mExecuteCgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
			@Override
			public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
				dismissDialog(DIALOG_COMM_PROGRESS);
				try {
					CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
					String status = hdr.getStatus();
					int msgRscId;
					// The status picks the outcome: "0000" and "0301" each show a centered long
					// toast, "0300" opens the over-limit dialog, and any other value shows the
					// data error. The returns still run the finally block, which clears
					// mExecuteCgi.
					if(status.equals("0000")) {
						msgRscId = R.string.registerd_favorite;
					} else if (status.equals("0301"))  {
						msgRscId = R.string.colleciton_msg_regist_repeated;
					} else if (status.equals("0300")) {
						showDialog(DIALOG_MY_COLLECTION_REGIST_OVER_ID);
						return;
					} else {
						showDialog(DIALOG_MY_DATA_ERROR);
						return;
					}
					final Toast toast =
						Toast.makeText(getApplicationContext(), getString(msgRscId), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (JSONException e) {
					e.printStackTrace();
					final String msg = getString(R.string.favorite_regist_ng);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				} catch (ParseException e) {
					e.printStackTrace();
					final String msg = getString(R.string.favorite_regist_ng);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				} finally {
					mExecuteCgi = null;
				}
			}
		});
		mExecuteCgi.setMyCollection(mCollection.getId());
	}

	private View.OnClickListener mRegistListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The registration dialog is dismissed before the request starts, so only the progress
			// dialog is showing while it runs.
			dismissDialog(DIALOG_MY_COLLECTION_REGIST_ID);
			registFavorite();
		}
	};

	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog(DIALOG_MY_COLLECTION_REGIST_ID);
		}
	};

	private void setImageURIInLandscape() {
		// The orientation comes from the configuration captured in onCreate.
		if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final ImageView loading = (ImageView) findViewById(R.id.loading);
			final KankoImageView iv = (KankoImageView) findViewById(R.id.collection_info_img);
			final KankoImageView ivDocImg = (KankoImageView) findViewById(R.id.collection_info_doc_img);

			iv.setImageURI(mCollection.getRepresentativePhotoUrl(),
					new KankoImageView.LoadListener() {
						@Override
						public void onSuccess() {
							loading.setVisibility(View.GONE);
							iv.setVisibility(View.VISIBLE);
							ivDocImg.setVisibility(View.VISIBLE);
						}

						@Override
						public void onFailed() {
							loading.setVisibility(View.GONE);
							iv.setVisibility(View.VISIBLE);
							ivDocImg.setVisibility(View.VISIBLE);
						}
					});
			DpiFactory dpi = new DpiFactory(this.getBaseContext());
			ivDocImg.setScale(dpi.getDpiScale(), dpi.getDpiScale());
			ivDocImg.setImageURI(mCollection.getDocumentImageUrl(),
					new KankoImageView.LoadListener() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailed() {
						}
					});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		this.setContentView(R.layout.collection_info);

		// The web view leaves the old movie layout before that field is repointed, and is then
		// added to the new one. Without a collection nothing else is rebuilt here, and a pending
		// detail callback fills the new layout.
		mMovieLayout.removeView(mColInfoWebView);
		mMovieLayout = (LinearLayout)findViewById(R.id.movie);
		mMovieLayout.addView(mColInfoWebView);
		mColInfoWebViewLoading = (ProgressBar)mMovieLayout.findViewById(R.id.webview_loading);
		if (mCollection != null) {
			// The web view is cleared and hidden before dispItems rebuilds every row into the
			// fresh, empty main_info and reloads the implant URL.
			mColInfoWebView.clearView();
			mColInfoWebView.setVisibility(View.GONE);
			mColInfoWebView.setFocusable(false);
			dispItems(mCollection);
		}
	}
}
