/*
 * Dialog of genre checkboxes that decides which map POIs are shown. request fetches the genre
 * list, setUp builds the rows plus a final favourites row and one check slot each, and the
 * callback then either saves those defaults or loads saved choices. getVisible answers per POI
 * from the check slots, unless a temporary genre filter or the show-all switch overrides them or
 * the genre list is unavailable. An optional primary name adds an uncheckable first row, shifting
 * adapter positions by one.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.R;
import melbevel.core.english.database.KankoDB;
import melbevel.core.english.model.Genre;
import melbevel.core.english.model.KankoPreferences;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.PoiGenrePreference;
import melbevel.core.english.util.jsonconverter.GenreJSONConverter;
import melbevel.core.english.widget.KankoDialog;

public class PoiGenre extends KankoDialog {
	private Button mBtnOk;
	private Button mBtnCancel;
	private ListView mList;
	private List<Genre> mGenreList;
	private GenreAdapter mAdapter;
	private String mPrimaryPoiName = "";
	private PrimaryNameType mPrimaryNameType = PrimaryNameType.NOTHING;
	private boolean[] mCheckList;
	/**
	 * True while a genre request is in flight; isEnable is false meanwhile, so getVisible shows
	 * everything and settings are neither loaded nor saved.
	 */
	private volatile boolean mIsInRequest = false;
	private View.OnClickListener mBtnOkListener;
	private View.OnClickListener mBtnCancelListener;
	private boolean mIsEnableTemporaryGenre = false;
	private String[] mTemporaryCode = null;
	private boolean mIsEnableAllGenre = false;
	private final Context mContext;
	private final Genre mGenreFavorite;
	/**
	 * Index of the favourites slot in mCheckList, equal to the number of fetched genres.
	 */
	private int mFavoriteIndex;

	public PoiGenre(Context context) {
		super(context);

		mContext = context;
		mGenreFavorite = new Genre();
		mGenreFavorite.setName(context.getString(R.string.dialog_favorite_photo_place));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layer_display_dialog);

		mList		= (ListView) this.findViewById(R.id.layer_list);
		mBtnOk		= (Button) this.findViewById(R.id.btn_ok);
		mBtnCancel	= (Button) this.findViewById(R.id.btn_cancel);

		mBtnOk.setOnClickListener(mBtnOkListener);
		mBtnCancel.setOnClickListener(mBtnCancelListener);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aView, View v, int pos, long arg3) {
				// The checkbox tag holds the check-slot index for genre rows and null for the
				// primary row, so tapping the primary row changes nothing.
				Holder h = (Holder) v.getTag();
				CheckBox chk = h.mCheckBox;
				Integer tag = (Integer) chk.getTag();
				if (tag != null) {
					mCheckList[tag.intValue()] = !mCheckList[tag.intValue()];
					h.mCheckBox.setChecked(mCheckList[tag.intValue()]);
				}
			}
		});

		mList.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	public void setUp(List<Genre> list) {
		mGenreList = new ArrayList<Genre>();
		// One slot longer than the genre list: the last slot is the favourites row, which starts
		// unchecked.
		mCheckList = new boolean[list.size() + 1];
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			Genre g = list.get(i);
			mGenreList.add(g);
			mCheckList[i] = g.isDefaultOn();
		}
		mGenreList.add(mGenreFavorite);
		mFavoriteIndex = size;
		mAdapter = new GenreAdapter(mContext);
		if (mList != null) {
			mList.setAdapter(mAdapter);
		}
	}

	/**
	 * Rules are tried in order: search results, temporary filter, show-all, checked genres, then
	 * show all when genres are unavailable. For a normal POI the first genre whose code array
	 * shares a code with genre_code decides; e.g. genre_code ["A"] against genre 0 with codes
	 * ["A","B"] returns mCheckList[0].
	 */
	public boolean getVisible(List<String> genre_code, boolean is_favorite) {
		// 検索結果はPOIに関係なくすべて表示する
		if (!genre_code.isEmpty() && genre_code.get(0).length() == 0) {
			return true;
		}

		// A temporary filter bypasses the checkboxes: visible only if one of the comma-split codes
		// is in genre_code.
		if (mIsEnableTemporaryGenre && mTemporaryCode != null) {
			for (String code : mTemporaryCode)
			if (genre_code.contains(code)) return true;
			return false;
		} else if (mIsEnableAllGenre) {
			return true;
		} else if (isEnable()) {
			// お気に入り
			if (is_favorite && mCheckList[mFavoriteIndex])
			{
				return true;
			}

			// 通常(スポット情報)
			int size = mGenreList.size();
			for (int i = 0; i < size; ++i) {
				String[] array = mGenreList.get(i).getCodeArray();
				for (String code : array) {
					if (genre_code.contains(code))
					{
						return mCheckList[i];
					}
				}
			}

			// Codes matching no genre are hidden.
			return false;
		} else {
			// ジャンル情報の取得に失敗した場合はすべて表示
			return true;
		}
	}

	public boolean isEnable() {
		return mGenreList != null && mGenreList.size() > 0 && mIsInRequest == false;
	}

	public void clearPrimaryPoiName() {
		mPrimaryPoiName = "";
		mPrimaryNameType = PrimaryNameType.NOTHING;
		// Needs setUp to have created the adapter, as does setPrimaryPoiName.
		mAdapter.notifyDataSetChanged();
	}

	public void setPrimaryPoiName(PrimaryNameType ptp, String primaryPoiName) {
		if (primaryPoiName != null) {
			mPrimaryPoiName = primaryPoiName;
			mPrimaryNameType = ptp;
		} else {
			mPrimaryPoiName = "";
			mPrimaryNameType = PrimaryNameType.NOTHING;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * True only when there is a check list and every slot, favourites included, is unchecked.
	 */
	public boolean isInvisibleAll() {
		if (mCheckList != null) {
			for (boolean b : mCheckList) {
				if (b) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public void setEnableAllGenre(boolean stat) {
		mIsEnableAllGenre = stat;
	}

	/**
	 * mGenreList includes the favourites entry, so its slot is restored too, keyed by name; names
	 * with no stored value default to checked.
	 */
	public void loadSetting() {
		if (isEnable()) {
			PoiGenrePreference pref = new PoiGenrePreference(mContext);

			for (int i = 0; i < mGenreList.size(); ++i) {
				mCheckList[i] = pref.getGenreCodeBoolean(mGenreList.get(i).getName(), true);
			}
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Stores every slot, favourites included, under each entry's name.
	 */
	public void saveSetting() {
		if (isEnable()) {
			PoiGenrePreference pref = new PoiGenrePreference(mContext);
			for (int i = 0; i < mGenreList.size(); ++i) {
				pref.putGenreCodeBoolean(mGenreList.get(i).getName(), mCheckList[i]);
			}
			pref.commitData();
		}
	}

	public void request() {
		if (mIsInRequest == false) {
			mIsInRequest = true;

			KankoDB mapcgi = KankoDB.getInstance(mContext);
			mapcgi.getMapGenre(mContext, new KankoCgi.KankoCgiListener() {
				@Override
				public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
					try {
						// Only a status of 0000 with both parts present replaces the genre list;
						// on failure any earlier list stays.
						if (header != null && body != null &&
						header.getString("status").equals("0000")) {
							setUp(GenreJSONConverter.toGenreList(body));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Runs even after a JSON error, so the request flag always clears and a
						// later request can start.
						mIsInRequest = false;

						KankoPreferences kp = new KankoPreferences(PoiGenre.this.mContext);
						// While the refresh flag is unset or true, the freshly built defaults are
						// saved and the flag is cleared; afterwards each fetch restores the saved
						// choices instead.
						if (isEnable() && kp.getBoolean(KankoPreferences.PreferenceKey.MAP_POI_GENRE_NEED_REFRESH, true)) {
							// 最新のジャンル情報に合わせて保存
							kp.startEdit();
							kp.putBoolean(KankoPreferences.PreferenceKey.MAP_POI_GENRE_NEED_REFRESH, false);
							kp.commitEdit();

							saveSetting();
						} else {
							loadSetting();
						}
					}
				}
			});
		}
	}

	public void setBtnOkListener(View.OnClickListener l) {
		mBtnOkListener = l;
	}

	public void setBtnCancelListener(View.OnClickListener l) {
		mBtnCancelListener = l;
	}

	/**
	 * E.g. "a,b" filters to codes a and b; a null or empty argument leaves any earlier filter as
	 * it was.
	 */
	public void setTemporaryGenre(String allow_genre) {
		if (allow_genre != null && allow_genre.length() > 0) {
			mIsEnableTemporaryGenre = true;
			mTemporaryCode = allow_genre.split(",");
		}
	}

	public void clearTemporaryGenre() {
		mIsEnableTemporaryGenre = false;
		mTemporaryCode = null;
	}

	/**
	 * SHOOT_SPOT shows a fixed resource string; every other type shows the stored name.
	 */
	private String getPrimaryName() {
		StringBuilder sb = new StringBuilder();

		switch (mPrimaryNameType) {
			case SHOOT_SPOT:
				sb.append(mContext.getString(R.string.shoot_spot));
				break;
			default:
				sb.append(mPrimaryPoiName);
				break;
		}

		return sb.toString();
	}

	private static class Holder {
		public LinearLayout mLayout;
		public CheckBox mCheckBox;
		public TextView mText;
	}

	public enum PrimaryNameType {SEARCH_RESULT, SHOOT_SPOT, NOTHING};

	public class GenreAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		public GenreAdapter(Context _c) {
			mContext	= _c;
			mInflater	= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One extra row at the top while a primary name is set.
			return (hasPrimary()) ? mGenreList.size() + 1 : mGenreList.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Holder h;
			CheckBox ch;
			Genre g = null;

			// A recycled row already carries its Holder as the layout tag, set when it was first
			// inflated.
			if (convertView != null) {
				h = (Holder) convertView.getTag();
			} else {
				h		= new Holder();
				h.mLayout	= (LinearLayout) mInflater.inflate(R.layout.map_layer_display_item, null);
				h.mText		= (TextView) h.mLayout.findViewById(R.id.text_display_layer_name);
				h.mCheckBox	= (CheckBox) h.mLayout.findViewById(R.id.checkbox_display_layer);
				h.mLayout.setTag(h);
			}

			ch = h.mCheckBox;
			TextView t = h.mText;
			boolean needSet = false;

			if (hasPrimary()) {
				// spotはテーブルの位置関係上1を足して処理する
				if (pos == 0) {
					t.setText(getPrimaryName());
					ch.setTag(null);
					ch.setVisibility(View.INVISIBLE);
				} else {
					// Converts the list position into a genre and check-slot index, so row 1 shows
					// genre 0.
					pos -= 1;
					g = mGenreList.get(pos);
					needSet = true;
				}
			} else {
				g = mGenreList.get(pos);
				needSet = true;
			}

			if (needSet) {
				t.setText(g.getName());
				// The checkbox mirrors mCheckList, so toggling in the click listener and redraws
				// stay in agreement.
				ch.setChecked(mCheckList[pos]);
				ch.setTag(Integer.valueOf(pos));
				ch.setVisibility(View.VISIBLE);
			}

			return h.mLayout;
		}

		private boolean hasPrimary() {
			return mPrimaryPoiName.length() > 0;
		}
	}
}
