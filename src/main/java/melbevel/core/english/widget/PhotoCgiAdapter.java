/*
 * Loads photo lists from the CGI service for paged display and tracks the last search status. The
 * constructor used decides the mode: a start photo ID, a spot ID, a keyword or area/genre search,
 * or a list supplied up front. getPageData picks a request from whichever of mStartPhotoId or
 * mResortId is set, otherwise it runs a search. A PhotoListener or ResortListener then parses the
 * reply, hands the page to the base class and closes the communication dialog. mSearchPhotoError
 * carries the status from the callback to isSearchPhotoError and cleanupCommDialog.
 */
package melbevel.core.english.widget;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.Photo;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Resort;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.PhotoAndSubjectJSONConverter;
import melbevel.core.english.util.jsonconverter.ResortJSONConverter;

/**
 * CGIから写真データを取得するアダプタ
 *
 */
public class PhotoCgiAdapter<T extends PhotoAndSubject> extends CgiAdapter<PhotoAndSubject> {
	
	public static final int DEFAULT_NUM_IN_PAGE = 100;
	/**
	 * Page size is stored here because every request in getPageData passes it again.
	 */
	private int mNumInPage; // 1ページの数
	/**
	 * Left null until the first successful PhotoListener reply, which sets it to that reply's
	 * first photo ID. Later condition searches then send it as the start ID.
	 */
	private String mSearchStartId; // 検索開始フォトエントリID
	private String mStartPhotoId; // 開始位置フォトエントリID
	/**
	 * NO_SEARCH_LIMIT (-1) means the total is taken from the server as is. Any other value caps
	 * the total reported to the base class.
	 */
	private int mMax = -1; // 最大取得枚数
	/**
	 * Only the start-photo and spot constructors turn this on, so condition searches keep the
	 * server's order.
	 */
	private boolean mIsShuffle = false; // 写真一覧をランダムに表示するフラグ
	public final static int NO_SEARCH_LIMIT = -1;
	
	/** コンストラクタ引数 */
	private String mResortId;
	private String mContDivision;
	private String mKeyword;
	private String mArea;
	private String mGenre;
	/** 写真IDでの取得 */
	public final static int TYPE_PHOTO_ID = 0;
	/** スポットIDでの取得 */
	public final static int TYPE_RESORT_ID = 1;
	
	/**
	 * 写真が見つからなかった場合に表示するアラートダイアログのID
	 * -1はダイアログを表示しない
	 */
	public final static int DIALOG_NOT_FOUND_NO_DISP = -1;
	/**
	 * Stays at DIALOG_NOT_FOUND_NO_DISP unless the search-condition constructor supplies an ID, so
	 * only that mode can show a not-found dialog.
	 */
	private int mDialogIdNotFound = DIALOG_NOT_FOUND_NO_DISP;
    
	/** 通信中ダイアログ表示フラグ */
	private boolean mShowCommDialog = false;
	
	/** プレミアムモード */
	private int mPremiumFlg = 0;
	
	/**
	 * 検索結果
	 *  0000 - 正常
	 *  0100 - 営業禁止
	 *  0200 - 写真なし
	 */
	private String mSearchPhotoError = "0000";
	
	/**
	 * 任意の写真を起点とした写真一覧。
	 * @param context
	 * @param numInPage 1ページの写真数
	 * @param photoId 任意の写真エントリの先頭指定
	 * @param max 最大取得枚数
	 * @param premiumFlg プレミアムモード
	 */
	public PhotoCgiAdapter(Context context, int numInPage, String photoId, int max, int premiumFlg) {
		// The application context is passed up rather than the caller's context, so the adapter
		// does not hold on to an activity.
		super(context.getApplicationContext(), numInPage, new PhotoAndSubject(null, null));
		mNumInPage = numInPage;
		mStartPhotoId = photoId;
		mMax = max;
		mPremiumFlg = premiumFlg;
		mIsShuffle = true;
		// Setting mStartPhotoId here sends every page through the first branch of getPageData.
		mHeader = new FixedHeader(PhotoCgiAdapter.TYPE_PHOTO_ID);
		mSearchPhotoError = "0000";
	}
	
	/**
	 * ひとつの地点のフォトブラウザ。
	 * @param context
	 * @param numInPage 1ページの写真数
	 * @param resortId 地点ID
	 * @param contDivision コンテンツ区分
	 * @param max 最大取得枚数
	 */
	public PhotoCgiAdapter(Context context, int numInPage, String resortId, String contDivision, int max) {
		super(context.getApplicationContext(), numInPage, new PhotoAndSubject(null, null));
		mNumInPage = numInPage;
		mResortId = resortId;
		mContDivision = contDivision;
		mMax = max;
		mIsShuffle = true;
		// With mStartPhotoId still null and mResortId set, getPageData uses the spot request, and
		// ResortListener turns the spot's photos into the list.
		mHeader = new FixedHeader(PhotoCgiAdapter.TYPE_RESORT_ID);
		mSearchPhotoError = "0000";
	}
	
	/**
	 * 検索条件に該当する写真一覧
	 * @param context
	 * @param keyword キーワード(入力あり|なし)
	 * @param area エリア
	 * @param genre ジャンル
	 * @param dialogIdNotFound -1表示無効,パラメタ値時に該当なしダイアログ表示
	 */
	public PhotoCgiAdapter(Context context, int numInPage, String keyword, String area, String genre, int dialogIdNotFound) {
		super(context.getApplicationContext(), numInPage, new PhotoAndSubject(null, null));
		mNumInPage = numInPage;
		mKeyword = keyword;
		mArea = area;
		mGenre = genre;
		mDialogIdNotFound = dialogIdNotFound;
		// A non-null keyword gives a KeywordHeader, and area and genre are not used for the
		// header. Only a null keyword uses the area and genre header.
		if (null != keyword) {
			mHeader = new KeywordHeader(keyword);
		} else {
			mHeader = new SearchConditionHeader(area, genre);
		}
		mSearchPhotoError = "0000";
	}
	
	/**
	 * 全てのデータを保有するアダプタ。
	 * @param context
	 */
	public PhotoCgiAdapter(Context context, List<PhotoAndSubject> photoAndSubjectList) {
		// This constructor takes its data as given: no header, mode fields or dialog ID are set.
		super(context.getApplicationContext(), photoAndSubjectList);
		mSearchPhotoError = "0000";
	}
	
	/**
	 * idがそのままposition
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 写真/地点どちらのタイプの場合もデータを取得可能。
	 */
	@Override
	public void getPageData(int page) {
		// The dialog opened here is closed in each listener's finally block, so every reply path
		// closes it.
		showCommunicateDialog();
		if (null != mStartPhotoId) {
			KankoCgi cgi = new KankoCgi(getContext(), new PhotoListener(page));
			cgi.searchPhoto(mStartPhotoId, mNumInPage, page, mPremiumFlg);
		} else if (null != mResortId) {
			KankoCgi cgi = new KankoCgi(getContext(), new ResortListener(page));
			cgi.getResort(mResortId, mContDivision);
		} else {
			// 検索結果(複数ページ)
			KankoCgi cgi = new KankoCgi(getContext(), new PhotoListener(page));
			cgi.searchPhoto(mKeyword, mArea, mGenre, mSearchStartId, page, mNumInPage);
		}
	}

	/**
	 * SearchPhotoエラー判定
	 * @return 0000時はfalse
	 */
	public Boolean isSearchPhotoError()
	{
		// Before any reply, and after a successful one, the status is "0000", so this returns
		// false.
		return !mSearchPhotoError.equals("0000");
	}
	
	
    private void showProhibitionAlertDialog() {
        if (null != mDialogActivity) {
            mDialogActivity.showDialog(4002);
        }
    }
    
    /**
     * アラートダイアログを表示する。
     * DialogActivityの実装が必須配置。
     */
    private void showAlertDialog() {
    	if (null != mDialogActivity) {
            mDialogActivity.showDialog(4000);
    	}
    }
    
    /**
     * 通信中ダイアログを表示する
     * (使用条件) DialogActivityの実装
     */
    private void showCommunicateDialog() {
    	if (isShowCommDialog() && null != mDialogActivity) {
    		mDialogActivity.showDialog(2000);
    	}
    }
    
    private void dismissCommunicateDialog() {
    	if (isShowCommDialog() && null != mDialogActivity) {
    		mDialogActivity.dismissDialog(2000);
    	}
    }
    
    /**
     * 写真が見つからなかった場合のアラートダイアログを表示する
     */
    private void showNotFoundDialog() {
    	if (null != mDialogActivity && DIALOG_NOT_FOUND_NO_DISP != mDialogIdNotFound) {
    		mDialogActivity.showDialog(mDialogIdNotFound);
    	}
    }
    
    /**
     * Handles replies to both photo searches. It records the header status, then either reports
     * the page as not obtained and shows a matching dialog, or builds the page from the body.
     */
    private class PhotoListener implements KankoCgi.KankoCgiListener {
    	private int mPage;
    	
    	private PhotoListener(int page) {
    		mPage = page;
    	}
		public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
	    	try {
	    		// Set before the header is parsed. If the header conversion throws, the status
	    		// stays non-"0000" and isSearchPhotoError reports an error.
	    		mSearchPhotoError = "0900";// セット検知エラー状態
	    		CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
	    		mSearchPhotoError = commHeader.getStatus();
	    		
	    		if (!mSearchPhotoError.equals("0000"))
	    		{
		    		// The base class is told the page failed before any dialog is shown, for every
		    		// non-"0000" status.
		    		onPageDataNoObtained(mPage);
		    		
		    		if (mSearchPhotoError.equals("0200"))
		    		{
		    			showNotFoundDialog();
		    		}
		    		else if (mSearchPhotoError.equals("0100"))
		    		{
		    			showProhibitionAlertDialog();
		    		}
		    		else
		    		{
		    			showAlertDialog();
		    		}
		    		return;
	    		}
    	    	int totalCount = body.getInt("search_cnt");
				JSONArray photos = body.getJSONArray("photo_data");
				List<PhotoAndSubject> photoAndSubjectList =
							PhotoAndSubjectJSONConverter.toPhotoAndSubjectList(photos);

				if (null == mSearchStartId) {
					mSearchStartId = photoAndSubjectList.get(0).getPhoto().getId();	
				}
				
				// On page 1 the first photo keeps its place and only the rest are shuffled. For
				// example, [A,B,C,D] may become [A,D,B,C]. Later pages are shuffled whole.
				if (mIsShuffle) {
					if (mPage == 1) {
						// 先頭写真を1枚目に残し、残りだけをシャッフル
						if (photoAndSubjectList.size() > 1) {
							PhotoAndSubject firstOne = photoAndSubjectList.remove(0);
							Collections.shuffle(photoAndSubjectList);
							photoAndSubjectList.add(0, firstOne);
						}
					} else {
						Collections.shuffle(photoAndSubjectList);
					}
				}

				PagingResult result = new PagingResult(0, null);
				// With a limit, the reported total is the smaller of mMax and search_cnt. For example,
				// max 30 with search_cnt 500 gives a total of 30.
				if (NO_SEARCH_LIMIT == mMax) {
					result.setTotalCount(totalCount);
				} else {
					result.setTotalCount(Math.min(mMax, totalCount));
				}
				result.setPageData(photoAndSubjectList);
				onPageDataObtained(mPage, result);
			} catch(JSONException e) {
				// A malformed body ends the same way as an error status: the page is reported as
				// not obtained and the general alert is shown.
				onPageDataNoObtained(mPage);
				showAlertDialog();
				e.printStackTrace();
			} catch(ParseException e) {
				onPageDataNoObtained(mPage);
				showAlertDialog();
				e.printStackTrace();
			} finally {
				dismissCommunicateDialog();
			}
		}
    }
    
    /**
     * 地点詳細取得後、写真のみ取り出すCallback
     */
    private class ResortListener implements KankoCgi.KankoCgiListener {
    	private int mPage;
    	private ResortListener(int page) {
    		mPage = page;
    	}
		public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
			try {
				CommHeader commHeader = CommHeaderJsonConverter.toCommHeader(header);
				// Unlike PhotoListener, a non-"0000" status here leaves mSearchPhotoError
				// unchanged and does not report the page as failed.
				if (!commHeader.getStatus().equals("0000")) {
					showAlertDialog();
					return;
				}
				Resort resort = ResortJSONConverter.toResort(body);
				List<Photo> photos = resort.getPhotos();
				if (null != photos) {
					List<PhotoAndSubject> photoAndSubjectList = new ArrayList<PhotoAndSubject>();
					Iterator<Photo> itr = resort.getPhotos().iterator();
					while(itr.hasNext())
					{
						Photo photo = itr.next();
						// 代表写真は先頭に追加
						if(photo.isRepresent())
						{
							photoAndSubjectList.add(0, new PhotoAndSubject(photo, resort));
						}
						else
						{
							photoAndSubjectList.add(new PhotoAndSubject(photo, resort));
						}
					}
					PagingResult result = new PagingResult(0, null);
					// With a limit, the total is mMax itself, not the smaller of mMax and the list
					// size.
					if (NO_SEARCH_LIMIT == mMax) {
						result.setTotalCount(photoAndSubjectList.size());
					} else {
						result.setTotalCount(mMax);
					}
					result.setPageData(photoAndSubjectList);
					onPageDataObtained(mPage, result);
				} else {
					showAlertDialog();
				}
			} catch(JSONException e) {
				showAlertDialog();
				e.printStackTrace();
			} catch(ParseException e) {
				showAlertDialog();
				e.printStackTrace();
			} finally {
				dismissCommunicateDialog();
			}
		}
    }
    
    public String getArea() { return mArea; }
    public String getKeyword() { return mKeyword; }
    
    public void setShowCommDialog(boolean isShow) {
    	mShowCommDialog = isShow;
    }
    
    public boolean isShowCommDialog() {
    	return mShowCommDialog;
    }

    /**
     * Does nothing unless the communication dialog is enabled. It closes that dialog, then shows
     * the dialog for the last recorded status: not-found for "0200", the general alert for any
     * other non-"0000" status, and nothing for "0000".
     */
    public void cleanupCommDialog() {
    	boolean isShow = isShowCommDialog();
    	if (isShow) {
    		dismissCommunicateDialog();
    		
    		if (mSearchPhotoError.equals("0200")) {
    			// 写真なし
    			showNotFoundDialog();
    		}
    		else if (!mSearchPhotoError.equals("0000")) {
    			// その他のエラー時
    			showAlertDialog();
    		}
    	}
    	
    }
}
