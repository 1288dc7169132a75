/*
 * Shows a confirmation dialog for adding an item to favorites, with a title, a thumbnail, the item
 * name, a message and register and cancel buttons. A RegistInfo holder carries the texts, the
 * thumbnail URL and optional click listeners, and setRegistInfo stores it and copies it into the
 * views. The views are looked up in onCreate, so setRegistInfo and the two listener setters work
 * only after the dialog has been created, as by show(). On an orientation change the layout is
 * inflated again, the view fields are rebound and the stored RegistInfo is applied again.
 */
package melbevel.core.english.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import melbevel.core.english.R;
import melbevel.core.english.util.KankoCgi;

/**
 * お気に入り登録用ダイアログです。
 */
public class FavoriteRegistDialog extends KankoDialog {

	private TextView mDialogTitle;
	private KankoImageView mThumbnail;// サムネイル画像
	private TextView mItemName;// アイテム名
	private TextView mRegistMessage;// 登録確認メッセージ
	private Button mOk;// 登録ボタン
	private Button mCancel;// 取消ボタン
	private RegistInfo mRegistInfo;
	
	public FavoriteRegistDialog(Context context) {
		super(context);
		// requestWindowFeature must run before any setContentView, so it is done here, ahead of
		// onCreate; the layout has its own title view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public RegistInfo getRegistInfo() {
		return mRegistInfo;
	}
	
	/**
	 * 登録用の情報を設定します。
	 * @param info
	 */
	public void setRegistInfo(RegistInfo info) {
		mRegistInfo = info;
		setModelValue(info);
	}
	
	public void setRegistOnClickListener(View.OnClickListener listener) {
		mOk.setOnClickListener(listener);
	}
	
	public void setCancelOnClickListener(View.OnClickListener listener) {
		mCancel.setOnClickListener(listener);
	}
	
	public void onOrientationChanged() {
		// Replacing the content view leaves the old view fields stale until bindViews runs, and
		// setRegistInfo must have been called before, since setModelValue reads the stored info.
		setContentView(R.layout.favorite_regist_dialog);
		bindViews();
		setModelValue(mRegistInfo);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.favorite_regist_dialog);
		bindViews();
	}
	/**
	 * Copies info into the bound views. A null listener in info leaves the button's current
	 * listener in place, such as one set through setRegistOnClickListener.
	 */
	private void setModelValue(RegistInfo info) {
		mDialogTitle.setText(info.getTitle());
		mThumbnail.setOwnerDialog(this);// ダイアログ表示中のみ画像を反映するため
		// The thumbnail is made visible on both success and failure, so a failed load still shows
		// the error image that KankoImageView sets.
		mThumbnail.setImageURI(KankoCgi.toSSizeUrl(info.getThumbnailUrl()), new KankoImageView.LoadListener() {
			
			@Override
			public void onSuccess() {
				mThumbnail.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onFailed() {
				mThumbnail.setVisibility(View.VISIBLE);
			}
		});
		mItemName.setText(info.getItemName());
		mRegistMessage.setText(info.getRegistMessage());
		
		View.OnClickListener listener = info.getRegistListener();
		if(listener != null) {
			mOk.setOnClickListener(listener);// 登録ボタン用リスナーを設定
		}
		listener = info.getCancelListener();
		if(listener != null) {
			mCancel.setOnClickListener(listener);// 取消ボタン用リスナーを設定
		}
	}
	
	/**
	 * 各種Viewを設定します。
	 */
	private void bindViews() {
		// タイトル
		mDialogTitle = (TextView) this.findViewById(R.id.title);
		// サムネイル画像
		mThumbnail = (KankoImageView) this.findViewById(R.id.thumbnail_img);
		// アイテム名
		mItemName = (TextView) this.findViewById(R.id.item_name);
		// 登録確認メッセージ
		mRegistMessage = (TextView) this.findViewById(R.id.regist_message);
		// 登録ボタン
		mOk = (Button) findViewById(R.id.btn_ok);
		// 取消ボタン
		mCancel = (Button) findViewById(R.id.btn_cancel);
	}

	/**
	 * ダイアログにセットする情報の設定用クラスです。
	 */
	public static class RegistInfo {

		private String mTitle;
		private String mThumbnailUrl;
		private String mItemName;
		private String mRegistMessage;
		/**
		 * These listener fields are package-visible, unlike the text fields, and either may be
		 * null.
		 */
		View.OnClickListener mRegistListener;
		View.OnClickListener mCancelListener;
		
		public RegistInfo(String title, String thumbnailUrl, String itemName, String registMessage,
				View.OnClickListener registListener, View.OnClickListener cancelListener) {
			
			setTitle(title);
			setThumbnailUrl(thumbnailUrl);
			setItemName(itemName);
			setRegistMessage(registMessage);
			setRegistListener(registListener);
			setCancelListener(cancelListener);
		}
		
		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setThumbnailUrl(String thumbnailUrl) {
			mThumbnailUrl = thumbnailUrl;
		}
		
		public String getThumbnailUrl() {
			return mThumbnailUrl;
		}

		public void setItemName(String itemName) {
			mItemName = itemName;
		}

		public String getItemName() {
			return mItemName;
		}

		public void setRegistMessage(String registMessage) {
			mRegistMessage = registMessage;
		}
		
		public String getRegistMessage() {
			return mRegistMessage;
		}
		
		public void setRegistListener(View.OnClickListener registListener) {
			mRegistListener = registListener;
		}
		
		public View.OnClickListener getRegistListener() {
			return mRegistListener;
		}

		public void setCancelListener(View.OnClickListener cancelListener) {
			mCancelListener = cancelListener;
		}
		
		public View.OnClickListener getCancelListener() {
			return mCancelListener;
		}
	}
}
