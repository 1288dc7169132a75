/*
 * Adapts icon stamps for a paged grid, drawing each cell from an IconStamp whose Status decides
 * how it looks. Known stamps load their icon URL through KankoImageView; GRAY ones are repainted
 * gray once loaded, and COMPLETE ones show an extra marker. UNKNOWN stamps show the local
 * pin_collection drawable with no download. When registered as the list's RecyclerListener, it
 * cancels downloads and frees the bitmaps of cells that scroll out of view.
 */
package melbevel.core.english.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.List;

import melbevel.core.english.R;

/**
 * アイコンスタンプアダプタクラスです。
 */
public abstract class IconStampAdapter extends PagingAdapter<IconStampAdapter.IconStamp>
	implements AbsListView.RecyclerListener {

	/**
	 * One shared model, handed to PagingAdapter by the count-hint constructor. Its UNKNOWN status
	 * makes getView show pin_collection, and its id of -1 is what getItemId reports for it.
	 */
	private static final IconStamp ALT_ICON_STAMP = new IconStamp() {
		private SoftReference<Drawable> mDrawableRef;
		
		@Override
		public long getIconStampId() {
			return -1;
		}

		@Override
		public String getIconStampName() {
			return "代替データ";
		}

		@Override
		public String getIconUrl() {
			return "";
		}
		
		@Override
		public Status getStatus() {
			return Status.UNKNOWN;
		}
		
		@Override
		public SoftReference<Drawable> getDrawableRef() {
			return mDrawableRef;
		}
		
		@Override
		public void setDrawableRef(SoftReference<Drawable> drawableRef) {
			mDrawableRef = drawableRef;
		}
	};
	
	public enum Status {
		/** 対象アイコン所有している場合 */
		FULL,
		/** グレーアウトしないが一部アイコン未保有の場合 */
		TRANS,
		/** 利用できない場合(グレーアウト) */
		GRAY,
		/** 全てのアイコンを所有している場合 */
		COMPLETE,
		/** 状態不明または取得不可(代替文字列) */
		UNKNOWN,
	}

	public interface IconStamp {
		long getIconStampId();
		String getIconStampName();
		String getIconUrl();
		Status getStatus();
		SoftReference<Drawable> getDrawableRef();
		void setDrawableRef(SoftReference<Drawable> ref);
	}

	private static class ViewHolder {
		public KankoImageView image;
		public TextView text;
		/** 完成アイコン */
		ImageView complete;
		
		public ImageView imageNowLoading;
	}

	private LayoutInflater mInflater;

	/**
	 * Redraws the ImageView's current bitmap through a color filter into a new bitmap, but only
	 * for GRAY; every other status leaves the image as it is. The drawable must be a
	 * BitmapDrawable, as after a successful KankoImageView load.
	 */
	private void setStatusFilter(final ImageView iv, Status status) {
		ColorFilter colf = null;
		switch (status) {
			case FULL:
			case TRANS:
			case COMPLETE:
			case UNKNOWN:
				break;
			case GRAY:
				// SRC_IN with opaque gray paints every non-transparent pixel 0xFF808080 and keeps
				// its alpha, so the icon keeps its outline. There is no break, so GRAY falls into
				// default to do the repaint.
				colf = new PorterDuffColorFilter(0xFF808080, PorterDuff.Mode.SRC_IN);
				// グレーアウトのみフィルタを適用した画像に差し替える
			default: {
				Paint p = new Paint();
				p.setColorFilter(colf);
				Bitmap b1 = ((BitmapDrawable)iv.getDrawable()).getBitmap();
				Bitmap b2 = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
				Canvas c = new Canvas(b2);
				c.drawBitmap(b1, 0, 0, p);
				iv.setImageBitmap(b2);
				break;
			}
		}
	}

	public IconStampAdapter(Context context, int countHint) {
		super(context, countHint, ALT_ICON_STAMP);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
	}

	public IconStampAdapter(Context context, List<IconStamp> modelList) {
		super(context, modelList);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int position) {
		// Uses the model's stamp id, not the position, so the shared model gives -1.
		return getItem(position).getIconStampId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final IconStamp iconStamp = getItem(position);
		final ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.icon_stamp_grid, null);
			holder = new ViewHolder();
			holder.image = (KankoImageView) convertView
					.findViewById(R.id.icon_stamp_img);
			holder.imageNowLoading =(ImageView)convertView.findViewById(R.id.image_not_load);
			holder.complete = (ImageView) convertView.findViewById(R.id.complete);
			holder.text = (TextView) convertView
					.findViewById(R.id.icon_stamp_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (iconStamp.getStatus() != Status.UNKNOWN) {
			final String uri = iconStamp.getIconUrl();
			final ViewHolder capturedHolder = holder;
			// If this cell is reused for another stamp before loading ends, the next setImageURI
			// call raises KankoImageView's load sequence, so this listener is not called for the
			// earlier load.
			holder.image.setImageURI(uri, new KankoImageView.LoadListener() {
				@Override
				public void onSuccess() {
					// The drawable is stored before setStatusFilter swaps the image, so the model
					// keeps the unfiltered icon as a SoftReference.
					iconStamp.setDrawableRef(new SoftReference<Drawable>(capturedHolder.image.getDrawable()));
					capturedHolder.imageNowLoading.setVisibility(View.GONE);
					setStatusFilter(capturedHolder.image, iconStamp.getStatus());
					capturedHolder.image.setVisibility(View.VISIBLE);
					capturedHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
				}
	
				@Override
				public void onFailed() {
					capturedHolder.imageNowLoading.setVisibility(View.GONE);
					capturedHolder.image.setVisibility(View.VISIBLE);
					capturedHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			});
			if (iconStamp.getStatus() == Status.COMPLETE) {
				// 完成アイコンを表示
				holder.complete.setVisibility(View.VISIBLE);
			} else {
				// 完成アイコンを非表示
				holder.complete.setVisibility(View.GONE);
			}
		} else {
			holder.image.setImageResource(R.drawable.pin_collection);
			holder.imageNowLoading.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setScaleType(ImageView.ScaleType.CENTER);
			// 完成アイコンを非表示
			holder.complete.setVisibility(View.GONE);
		}
		
		holder.text.setText(iconStamp.getIconStampName());
		return convertView;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Expects a view from getView that carries a ViewHolder tag. Cancelling first keeps a
		// pending download from filling a scrapped cell, and clearing the bitmap lets it be freed.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.image.cancelLoadImage();
		holder.image.setImageBitmap(null);
		destroyDrawingCacheView(view);
	}
	
	/**
	 * Walks the view tree depth-first and destroys the drawing cache of the view and of every
	 * descendant.
	 */
	private void destroyDrawingCacheView(View v) {
		v.destroyDrawingCache();
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				destroyDrawingCacheView(child);
			}
		}
	}
	
}
