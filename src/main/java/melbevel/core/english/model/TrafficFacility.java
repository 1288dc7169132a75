package melbevel.core.english.model;

/**
 * A Kanko entry with an icon, a coordinate and an airport flag.
 */
public class TrafficFacility extends Kanko {

	/** 空港フラグ */
	public static final String AIRPORT_FLG = "airport_flg";

	private String mIconId;
	/**
	 * Null until setCoordinate is called, unlike mIconId, which starts as "".
	 */
	private Coordinate mCoordinate;
	/**
	 * False unless set explicitly.
	 */
	private boolean mIsAirPort;

	/**
	 * Creates a new instance of TrafficFacility.
	 */
	public TrafficFacility() {
		super();

		mIconId = "";
	}

	/**
	 * 座標情報を取得します。
	 *
	 * @return 座標情報
	 */
	public Coordinate getCoordinate() {
		return mCoordinate;
	}
	/**
	 * 座標情報を設定します。
	 *
	 * @param coordinate 座標情報
	 */
	public void setCoordinate(Coordinate coordinate) {
		mCoordinate = coordinate;
	}
	/**
	 * アイコンIDを取得します。
	 *
	 * @return アイコンID
	 */
	public String getIconId() {
		return mIconId;
	}
	/**
	 * アイコンIDを設定します。
	 *
	 * @param iconId アイコンID
	 */
	public void setIconId(String iconId) {
		mIconId = iconId;
	}

	/**
	 * 空港フラグを取得します。
	 *
	 * @return 空港フラグ(true:空港)
	 */
	public boolean isAirPort() {
		return mIsAirPort;
	}

	/**
	 * 空港フラグを設定します。
	 *
	 * @param isAirPort 空港フラグ(true:空港)
	 */
	public void setIsAirPort(boolean isAirPort) {
		mIsAirPort = isAirPort;
	}

}
