/*
 * A favorite photo that adds a device ID to the photo-and-subject pair built by its superclass.
 * MAX_REGIST_COUNT is a fixed limit of 100.
 */
package melbevel.core.english.model;

/**
 *お気に入り写真情報
 */
public class FavoritePhoto extends PhotoAndSubject {
	/** 返却値 JSONタグ */
	public static final String PHOTO_DATA = "photo_data";
	public static final String DID = "did";

	public static final int MAX_REGIST_COUNT = 100;

	/**
	 * Field initializers run after super() returns, so mDid is first set to "" and then
	 * overwritten by setDid(did). The passed value is the one that remains.
	 */
	public FavoritePhoto(String did, Photo photo, Kanko kanko) {
		super(photo, kanko);
		setDid(did);
	}
	
	/** デバイスID */
	private String mDid="";

	public void setDid(String mDid) {
		this.mDid = mDid;
	}

	public String getDid() {
		return this.mDid;
	}
	
}
