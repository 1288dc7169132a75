package melbevel.core.english.model;

/**
 * API返却値/ジャンプポイント情報
 */
public interface Cluster {
	/** ジャンプカメラ 緯度 */
	final public static String JUMP_LAT = "jump_lttd";
	/** ジャンプカメラ 経度 */
	final public static String JUMP_LON = "jump_lgtd";
	/** ジャンプカメラ レベル */
	final public static String JUMP_LVL = "jump_lvl";
	/** 表示カメラ レベル 上限 */
	final public static String MAX_LVL = "max_lvl";
	/** 表示カメラ レベル 下限 */
	final public static String MIN_LVL = "min_lvl";
}
