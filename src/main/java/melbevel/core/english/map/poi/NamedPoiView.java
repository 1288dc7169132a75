package melbevel.core.english.map.poi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import melbevel.core.english.R;

/**
 * Keeps the name as given in mRealName and the text actually shown in mName, which may be
 * shortened. toString() returns the given name.
 */
public abstract class NamedPoiView extends TypedPoiView{

	private String mName;
	private String mRealName; // Keep rawName.
	protected boolean mShowName = false; // Poiの名前を表示するかどうか

	public NamedPoiView(Context context) {
		super(context);
	}


	public NamedPoiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public NamedPoiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This runs during the PoiView constructor, before this class's field initializers. mName is
	 * still null and mShowName is false, so the name plate starts hidden.
	 */
	@Override
	protected View prepareSubView(int resId) {
		View subView = super.prepareSubView(resId);
		setNameText(subView);
		changeNameVisivility(subView);
		return subView;
	}

	/**
	 * 名前を設定します。
	 * @param name 名前
	 */
	public void setName(String name) {
		mRealName = name;
		mName = name;
		// post() is PoiView's override, which hands the task to the redraw listener. With no
		// listener the task is dropped and the text view keeps its old text.
		post(new Runnable() {
			@Override
			public void run() {
				if(mSubView != null){
					setNameText(mSubView);
					measureAndLayoutImmediately();
					invalidate();
				} // end if
			}
		});

	} // end setName()

	/**
	 * ネーム表示用のビューに名前を設定します。
	 * @param subView サブビュー
	 */
	private void setNameText(View subView) {
		TextView textView = (TextView)subView.findViewById(R.id.poiNameText);
		textView.setText(mName);
	} // end setNameText()

	/**
	 * Poi に対して名前を取得します。
	 * @return 名前
	 */
	@Deprecated
	public String getName() {
		return mName;
	}
	
	public String getRealName() {
		return mRealName;
	}
	

	/**
	 * ネームプレートを表示するかどうかを設定します。
	 * @param show 名前を表示する場合はtrue
	 */
	public void setShowName(boolean show) {
		mShowName  = show;
		// Visibility changes at once on the calling thread. Only the measure and layout are
		// deferred through post().
		changeNameVisivility(mSubView);
		measureAndLayout();
		invalidate();
	} // end setShowName()

	
	/**
	 * 名前の表示/非表示用のビューの Visibility を変更します。
	 */
	private void changeNameVisivility(View subView) {
		View nameView = subView.findViewById(R.id.poiNamePlateView);
		if(mShowName){
			nameView.setVisibility(View.VISIBLE);
			
		}else{
			nameView.setVisibility(View.GONE);
		} // end if / else
	} // end changeNameVisibility()
	
	/**
	 * ネームプレートの表示を切り替えます。
	 */
	public void togglePoiName() {
		setShowName(!mShowName);
	} // end togglePoiName()

	
	/**
	 * 短縮された名前を設定します。
	 * <br />
	 * このメソッドは別のスレッドから呼び出されることを想定しています。
	 */
	public void setShortenedName() {
		post(new Runnable() {
			@Override
			public void run() {
				if(mSubView != null){
					TextView textView = (TextView)mSubView.findViewById(R.id.poiNameText);
					if(textView != null && mRealName != null){
						// This cuts to 5 characters plus the ellipsis, and only for names longer
						// than 6. A 7-character name becomes its first 5 characters followed by
						// the ellipsis.
						mName = getShortenedName(mRealName);
						textView.setText(mName);
						measureAndLayoutImmediately();
						invalidate();
					} // end if
				} // end if
			} // end run()
		});
	} // end setShortenedName()


	/**
	 * 名前をそのまま設定します。
	 * <br />
	 * このメソッドは別のスレッドから呼び出されることを想定しています。
	 */
	public void setRawName() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mSubView != null) {
					TextView textView = (TextView) mSubView.findViewById(R.id.poiNameText);
					if (textView != null && mRealName != null) {
						// This caps the name at 100 characters. Unlike setShortenedName(), the
						// layout is posted again instead of being run inside this task.
						mName = getSuitableName(mRealName);
						textView.setText(mName);
						measureAndLayout();
						invalidate();
					} // end if
				} // end if
			} // end run()
		});
	} // end setRawName()
	
	@Override
	public String toString() {
		// Returns null until setName() has been called.
		return mRealName;
	} // end toString()
	
} // end NamedPoiView
