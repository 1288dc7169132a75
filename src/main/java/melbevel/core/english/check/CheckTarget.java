/*
 * Shows the result of a check-in held in the static sCheckIn, which the calling screen must set
 * before this activity starts and which every handler here reads without a null check. onCreate
 * reads whether a route map opened the screen, binds the views, attaches the button listeners and
 * then fills the views according to the check-in's result status. The buttons lead to a map, a
 * mail draft, the external-share screen, the stamp screen, or a comment dialog whose OK sends the
 * comment to the server through KankoCgi.
 */
package melbevel.core.english.check;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.collection.CollectionIconStamp;
import melbevel.core.english.map.TourPlanResultContens;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.CheckIn;
import melbevel.core.english.model.Coordinate;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.model.Route;
import melbevel.core.english.util.ControllerExternal;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.widget.KankoImageView;
import melbevel.core.english.widget.LogCommentInputDialog;

public class CheckTarget extends KankoActivity {

	/** 地図リンクURLのフォーマット（経度、緯度） */
	public static final String PRESET_URL_BASE
	= "http://i.its-mo.net/api/maplink.cgi?scd=9991&ae=%d&an=%d&geo=tokyo";
	
	private TextView      mCheckInText;
	private KankoImageView mResultImage; //チェックイン時に表示（コレクションの達成、完了ポップアップ時に表示）
	private KankoImageView mCheckTargetImage;  //コレクション達成時のみに表示
	private TextView      mCheckCollectText;
	private Button        mMapButton;
	private TextView      mCompleteText;
	private TextView      mStampGiftTitle;
	private KankoImageView mGiftIcon;
	private LogCommentInputDialog mInputDialog;
	private View               mSpacerLeft;
	private View               mSpacerRight;
	/** スタンプボタン */
	private Button             mStampButton;
	
	/** 遷移元画面からチェックイン情報を受けとるクラス変数 */
	public static CheckIn sCheckIn;
	
	/** ルート検索時の地図からチェックインしたか否か */
	private boolean       mFromMapDuringRouteCheck = false;
	private Button        mLogButton;
	private Button        mShareButton;
	private Button        mMailButton;
	
	/**
	 * Id of the managed comment dialog, built in onCreateDialog and refreshed in onPrepareDialog
	 * each time it is shown.
	 */
	private static final int DIALOG_COMMENT_INPUT  = 1;
	
	/**
	 * ルート削除の結果コード
	 */
	public static final int RESULT_ROUTE_CLEARED  = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.check_target);
		
		// Set by a map that was showing a route; it later relabels the map button and makes it
		// return to that route map instead of a single-point map.
		mFromMapDuringRouteCheck = getIntent().getBooleanExtra(
				"PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE", false);
		
		// Views must be bound before listeners are attached and before initViews fills them, since
		// both use the fields that bindViews sets.
		bindViews();
		bindListener();
		
		initViews();
	}
	
	@Override
	public void onBackPressed() {
		// sCheckIn is set to null only here; finishing through onNewIntent or opening another
		// screen leaves it in place.
		sCheckIn = null;
		super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		//解除
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		//ルート解除要求時かそれ以外か
		if(intent.getBooleanExtra("PARAM_ROUTE_CLEAR", false)) {
			//ルート解除なら、呼び出し元へ「ルート削除の成功」を通知する
			setResult(RESULT_ROUTE_CLEARED);
		} else {
			// The reorder-to-front flag was cleared first, so starting this intent again does not
			// just bring an existing instance forward; either way this instance then finishes.
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch(id) {
		case DIALOG_COMMENT_INPUT :
			// Built once for this id; OK sends the comment through registLog, and Cancel only
			// closes the dialog.
			mInputDialog = new LogCommentInputDialog(this);
			mInputDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						registLog();
					}
				});
			mInputDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel),
				(DialogInterface.OnClickListener)null);
			dlg = mInputDialog;
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	
		switch(id) {
		case DIALOG_COMMENT_INPUT :
			// Runs before each showing, so the dialog shows the current point name and the comment
			// last stored on sCheckIn, including one saved by registLog.
			mInputDialog.setPoiName(sCheckIn.getResort().getName());
			mInputDialog.setComment(sCheckIn.getComment());
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * 画面にあるビューのバインド
	 */
	private void bindViews() {
		mCheckInText       = (TextView)findViewById(R.id.check_in_text);
		mResultImage       = (KankoImageView)findViewById(R.id.result_image);
		mCheckTargetImage  = (KankoImageView)findViewById(R.id.check_target_image);
		mCompleteText      = (TextView)findViewById(R.id.complete_text);
		mStampGiftTitle    = (TextView)findViewById(R.id.stamp_gift_title);
		mGiftIcon          = (KankoImageView)findViewById(R.id.gift_icon);
		mCheckCollectText  = (TextView)findViewById(R.id.check_collect_text);
		mMapButton         = (Button)findViewById(R.id.map_button);
		mStampButton       = (Button)findViewById(R.id.stamp_confirmed_button);
		mSpacerLeft        = findViewById(R.id.spacer_left);
		mSpacerRight       = findViewById(R.id.spacer_right);
		mLogButton         = (Button)findViewById(R.id.log_button);
		mShareButton       = (Button)findViewById(R.id.share_button);
		mMailButton        = (Button)findViewById(R.id.mail_button);
	}
	
	//---------------------------------------------------------------------
	//  インナークラスクラス
	//---------------------------------------------------------------------
	/**
	 * メールボタン押下
	 */
	private View.OnClickListener mMailButtonListener
	= new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			//メール作成
			StringBuilder sb = new StringBuilder();
			
			Coordinate coord = sCheckIn.getResort().getCoordinate();
			
			//地点名+改行+URL
			sb.append(sCheckIn.getResort().getName())
			  .append (System.getProperty("line.separator"))
			  .append (String.format(PRESET_URL_BASE, Integer.valueOf(coord.getLon()), Integer.valueOf(coord.getLat())))
			  .append (getString(R.string.mailto_copyright));
			
			try {
				// If no app can take the mail intent, the platform throws
				// ActivityNotFoundException, which becomes a short toast here.
				ControllerExternal.mailTo(CheckTarget.this, sb.toString());
			} catch (ActivityNotFoundException e) {
				// メーラーが無い場合、エラーとする
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.mailer_not_found, Toast.LENGTH_SHORT).show();
			}
			
		}
		
	};
	
	/**
	 * 地図画面に戻る（ボタン押下時）
	 */
	private View.OnClickListener mMapButtonListener
	= new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			Intent intent;
			
			//地図からの遷移だったら、ルートを描画した地図へ戻る
			if(mFromMapDuringRouteCheck) {
				// Route case: reopens the map with flags to redraw the created tour plan, centred
				// on the plan's start coordinate from TourPlanResultContens.
				intent = new Intent(CheckTarget.this, LocationSelectionMapActivity.class);
				intent.putExtra("PARAM_BOOT_MAP_CREATED_TOUR_PLAN", true);
				intent.putExtra("PARAMS_CALLED_FROM_MAP_DURING_CHECK_ROUTE", true);
				intent.putExtra("PARAM_CALLED_MAP_DRAWN_ROUTE", true);
				intent.putExtra("PARAMS_CALLER_ACTIVITY_NAME", CheckTarget.class.getName());
				
				//ルートの出発地点の位置情報を渡す
				Route route = TourPlanResultContens.getInstance().getStart();
				intent.putExtra("ParamsLatitude",  route.getCoordinate().getLat());
				intent.putExtra("ParamsLongitude", route.getCoordinate().getLon());
				
			} else {
				// Single-point case: hands the map a one-element list through its static field,
				// pairing the point's first photo, or null when it has none, with the point
				// itself.
				List<PhotoAndSubject> photoAndSubjects = new ArrayList<PhotoAndSubject>();
				Photo photo = null;
				List<Photo> photos = sCheckIn.getResort().getPhotos();
				if (photos.isEmpty() == false) {
					photo = photos.get(0);
				}
				photoAndSubjects.add(new PhotoAndSubject(photo, sCheckIn.getResort()));
				LocationSelectionMapActivity.sPhotoAndSubjects = photoAndSubjects;
				
				intent = new Intent(CheckTarget.this, LocationSelectionMapActivity.class);
				intent.putExtra("PrimaryPoiNameAsSearchResult", true);
				intent.putExtra("PrimaryPoiName", sCheckIn.getResort().getName());
			}
			intent.putExtra("PARAMS_FROM_CHECKIN", true);
			// With REORDER_TO_FRONT, an existing map activity in the task is brought forward
			// instead of a new one being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		
	};
	
	/**
	 * ログ追加タップ時クリック
	 */
	private View.OnClickListener mLogButtonListener
	= new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			// The first call creates the dialog through onCreateDialog; later calls reuse it after
			// onPrepareDialog.
			showDialog(DIALOG_COMMENT_INPUT);
		}
	};
	
	/**
	 * スタンプボタン押下
	 */
	private View.OnClickListener mStampButtonListener 
	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(CheckTarget.this, CollectionIconStamp.class);
			// The stamp screen receives the id of the check-in's collection; this button is hidden
			// for any status other than 1 or 2.
			intent.putExtra("collection_id", sCheckIn.getCollection().getId());
			startActivity(intent);
		}
	};
	
	/**
	 * シェアボタン押下
	 */
	private View.OnClickListener mShareButtonListener 
	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Resort resort = sCheckIn.getResort();
			Intent intent = new Intent(CheckTarget.this, SharesExternalSite.class);
			intent.putExtra("title", resort.getName());
			// Without a position the url extra is an empty string, so the share text holds only
			// the name and a newline.
			if (resort.hasPosition() == true) {
				final Coordinate coord = resort.getCoordinate();
				final String url = String.format(PRESET_URL_BASE, Integer.valueOf(coord.getLon()), Integer.valueOf(coord.getLat()));
				intent.putExtra("url", url);
			} else {
				intent.putExtra("url", "");
			}
			startActivity(intent);
		}
	};
	//-------------------------------------------------------------------
	
	/**
	 *各ビューのリスナーをバインド
	 */
	private void bindListener() {
		mMailButton.setOnClickListener (mMailButtonListener);
		mMapButton.setOnClickListener  (mMapButtonListener);
		mLogButton.setOnClickListener  (mLogButtonListener);
		mStampButton.setOnClickListener(mStampButtonListener);
		mShareButton.setOnClickListener(mShareButtonListener);
	}
	
	/**
	 * 表示するViewの値設定と制御
	 */
	private void initViews() {
		// The check-done string is parsed as HTML with the point name filled in. Below, status 1
		// and 2 both show the result image, gift icon and badge text and hide the spacers; 2 also
		// shows the collection photo and completion text, 1 hides the completion text, and any
		// other value hides the result, completion, gift, badge and stamp views.
		mCheckInText.setText(Html.fromHtml(
				getString(R.string.check_done_description, sCheckIn.getResort().getName())));
		
		//チェックイン結果に応じて画像・説明文の表示を切り替える
		switch(sCheckIn.getResultStatus()){
		// コレクション途中	
		case 1:
			// 画像の表示
			setImageURISimple(mResultImage, sCheckIn.getResultImgUrl());
			mCompleteText.setVisibility(View.GONE);
			
			// OKスタンプ画像（＝ポイント獲得POIと同じものを表示）
			setImageURISimple(mGiftIcon, sCheckIn.getResort().getIconUrl());
			mCheckCollectText.setText(getString(R.string.check_collect_badge, sCheckIn.getResort().getName()));
			mSpacerLeft.setVisibility(View.GONE);
			mSpacerRight.setVisibility(View.GONE);
			break;
			
		// コレクション達成	
		case 2:
			// 画像の表示
			setImageURISimple(mResultImage, sCheckIn.getResultImgUrl());
			// The collection photo is made visible only in a load callback; on failure the
			// dl_failed image is set first.
			mCheckTargetImage.setImageURI(
					sCheckIn.getCollection().getRepresentativePhotoUrl(), 
					new KankoImageView.LoadListener() {
						@Override
						public void onSuccess() {
							mCheckTargetImage.setVisibility(View.VISIBLE);
						}
						@Override
						public void onFailed() {
							mCheckTargetImage.setImageResource(R.drawable.dl_failed);
							mCheckTargetImage.setVisibility(View.VISIBLE);
						}
			});
			mCompleteText.setText(Html.fromHtml(
					getString(R.string.complete_body_text, sCheckIn.getCollection().getName())));
			
			// OKスタンプ画像（＝ポイント獲得POIと同じものを表示）
			setImageURISimple(mGiftIcon, sCheckIn.getResort().getIconUrl());
			mCheckCollectText.setText(getString(R.string.check_collect_badge, sCheckIn.getResort().getName()));
			mSpacerLeft.setVisibility(View.GONE);
			mSpacerRight.setVisibility(View.GONE);
			
			break;
			
		// 単品POIチェックイン完了ダイアログ
		default:
			
			mResultImage.setVisibility(View.GONE);
			mCompleteText.setVisibility(View.GONE);
			mStampGiftTitle.setVisibility(View.GONE);
			mGiftIcon.setVisibility(View.GONE);
			mCheckCollectText.setVisibility(View.GONE);
			mStampButton.setVisibility(View.GONE);
			break;
		}
		
		Resort resort = sCheckIn.getResort();
		// The map button is enabled only for a point that has a position and whose content
		// division is not "OLC_POI_ENG".
		if (resort.hasPosition() == true &&
			resort.getContentDivision().equals("OLC_POI_ENG") == false) {
			//マップボタンの有効/無効
			mMapButton.setEnabled(true);
		} else {
			mMapButton.setEnabled(false);
		}
		
		// Only the label changes here; the map button's listener picks the route-map target from
		// the same flag.
		if(mFromMapDuringRouteCheck) {
			mMapButton.setText(R.string.check_go_back_to_map);
		}
	}
	
	/**
	 * KankoImageView にURIを振って画像を表示する際の簡略メソッド
	 */
	private void setImageURISimple(final KankoImageView imageView, String uri) {
		// Both axes get the same density scale from DpiFactory before loading; a failed load shows
		// dl_failed, and a successful one keeps the loaded image.
		DpiFactory factory = new DpiFactory(getBaseContext());
		imageView.setScale(factory.getDpiScale(), factory.getDpiScale());
		imageView.setImageURI(uri, new KankoImageView.LoadListener() {
			@Override
			public void onSuccess() {
			}
			@Override
			public void onFailed() {
				imageView.setImageResource(R.drawable.dl_failed);	
			}
		});
	}
	
	private void registLog() {
		// The comment goes through KankoCgi.convertProhibitedText and is stored on sCheckIn, so
		// the next onPrepareDialog shows it.
		sCheckIn.setComment(KankoCgi.convertProhibitedText(mInputDialog.getComment()));
		KankoCgi cgi = new KankoCgi(this, new KankoCgi.KankoCgiListener() {
			@Override
			public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
				try {
                    // The header is converted to read its status; any status other than "0000", or
                    // a JSON or parse error, shows DIALOG_COMM_ERROR instead of the success toast.
                    String status = CommHeaderJsonConverter.toCommHeader(header).getStatus();
                    if (status.equals("0000") == false) {
                    	showDialog(DIALOG_COMM_ERROR);
                    	return;
                    }
                    Toast.makeText(getApplicationContext(), R.string.registerd_favorite, Toast.LENGTH_SHORT).show();
				}  catch (JSONException e) {
					e.printStackTrace();
					showDialog(DIALOG_COMM_ERROR);
				} catch (ParseException e) {
					e.printStackTrace();
					showDialog(DIALOG_COMM_ERROR);
				}
			}
		});
		// Sends the request keyed by the check-in's did with the dialog's comment; the listener
		// above handles the reply.
		cgi.setMyLogComment(sCheckIn.getDid(), mInputDialog.getComment());
	}
}
