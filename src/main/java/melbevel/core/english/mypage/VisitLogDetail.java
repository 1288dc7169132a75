/*
 * Plain holder for one visit log entry: an id, a KankoPoiView, a date and a comment, each with a
 * getter and setter. The string constants name keys such as the id and comment, but no code in
 * this class reads them.
 */
package melbevel.core.english.mypage;

import java.util.Date;

import melbevel.core.english.map.poi.KankoPoiView;

public class VisitLogDetail {
	public static final String DID = "did";
	public static final String REGIST_DATE = "regist_date";
	public static final String UPDATE_DATE = "update_date";
	public static final String POI_ID = "poi_id";
	public static final String LOG_DATA = "log_data";
	public static final String COMMENT = "comment";

	private String mDid;
	private KankoPoiView mPoi;
	private Date mDate;
	private String mComment;

	public String getDid() {
	    return mDid;
	}

	public void setDid(String mDid) {
	    this.mDid = mDid;
	}

	public KankoPoiView getPoi() {
		return mPoi;
	}
	public void setPoi(KankoPoiView mPoi) {
		this.mPoi = mPoi;
	}
	public Date getDate() {
		return mDate;
	}
	public void setDate(Date mDate) {
		this.mDate = mDate;
	}
	public String getComment() {
		return mComment;
	}
	public void setComment(String mComment) {
		this.mComment = mComment;
	}
}
