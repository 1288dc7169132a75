/*
 * Holds a year-month string plus a photo id and URL; getYear parses the first four characters and
 * getMonth parses the rest, so setDate must be called first with a string longer than four digits.
 */
package melbevel.core.english.mypage;

public class VisitLogMonth {
	public static final String YEAR_MONTH = "year_month";

	private String mYearMonth;
	private String mPhotoId;
	private String mPhotoUrl;

	public int getYear() {
		return Integer.parseInt(mYearMonth.substring(0, 4));
	}

	public int getMonth() {
		return Integer.parseInt(mYearMonth.substring(4));
	}

	public void setDate(String yearMonth) {
		this.mYearMonth = yearMonth;
	}
	public String getPhotoId() {
		return mPhotoId;
	}
	public void setPhotoId(String mPhotoId) {
		this.mPhotoId = mPhotoId;
	}
	public String getPhotoUrl() {
		return mPhotoUrl;
	}
	public void setPhotoUrl(String mPhotoUrl) {
		this.mPhotoUrl = mPhotoUrl;
	}
}
