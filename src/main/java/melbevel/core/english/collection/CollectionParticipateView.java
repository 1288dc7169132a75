/*
 * Frame layout showing a collection's participation figures: the user's checked and check-poi
 * counts, the try count and the clear count. Participate carries these values. init inflates
 * collection_participate, fills its three text views from format strings and adds the result as a
 * child.
 */
package melbevel.core.english.collection;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import melbevel.core.english.R;

public class CollectionParticipateView extends FrameLayout {

	/**
	 * Plain value holder that init reads when filling the view.
	 */
	public static class Participate {
		private String mCollectionId;
		private int mCheckedNum;
		private int mCheckPoiNum;
		private int mTryNum;
		private int mClearNum;

		public void setCollectionId(String collectionId) {
			mCollectionId = collectionId;
		}

		public String getCollectionId() {
			return mCollectionId;
		}

		public void setCheckedNum(int checkedNum) {
			mCheckedNum = checkedNum;
		}

		public int getCheckedNum() {
			return mCheckedNum;
		}

		public void setCheckPoiNum(int checkPoiNum) {
			mCheckPoiNum = checkPoiNum;
		}

		public int getCheckPoiNum() {
			return mCheckPoiNum;
		}

		public void setTryNum(int tryNum) {
			mTryNum = tryNum;
		}

		public int getTryNum() {
			return mTryNum;
		}

		public void setClearNum(int clearNum) {
			mClearNum = clearNum;
		}

		public int getClearNum() {
			return mClearNum;
		}

	}



	protected Context mContext;

	public CollectionParticipateView(Context context) {
		super(context);
		mContext = context;
	}

	public CollectionParticipateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public CollectionParticipateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * Each call inflates and adds one more child, so calling it twice shows two copies.
	 */
	public void init(final Participate participate) {
        final LayoutInflater inflater = (LayoutInflater)
        				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.collection_participate, null);

        final int checkNum = participate.getCheckedNum();
        final int checPoiNum = participate.getCheckPoiNum();
        final TextView myselfText = (TextView)view.findViewById(R.id.collection_myself);
        // The format takes the checked count, then the check-poi count, for example 3 and 10.
        myselfText.setText(mContext.getString(R.string.collection_myself_check_format, checkNum, checPoiNum));
        final TextView tryNumText = (TextView)view.findViewById(R.id.collection_try_num);
        // The try and clear texts go through Html.fromHtml, so their format strings may hold
        // markup.
        tryNumText.setText(Html.fromHtml(mContext.getString(R.string.collection_try_num_format, participate.getTryNum())));
        final TextView clearNumText = (TextView)view.findViewById(R.id.collection_clear_num);
        clearNumText.setText(Html.fromHtml(mContext.getString(R.string.collection_clear_num_format, participate.getClearNum())));
		addView(view);
	}
}
