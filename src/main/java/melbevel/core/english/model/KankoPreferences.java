package melbevel.core.english.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Wrapper over one private SharedPreferences file. Reads go straight to the file. Writes need
 * startEdit(), then put/remove/clear, then commitEdit().
 */
public class KankoPreferences {

    /**
     * Changing this name points at a different file, and values saved under the old name would no
     * longer be read.
     */
    private static final String SHARED_PREF_FILENAME = "kanko_setting_file";


    //アプリ設定ファイルのキー定義
    public enum PreferenceKey {

        /**
         * お知らせID
         */
        ANNOUNCE_ID,
        /**
         * お知らせタイトル
         */
        ANNOUNCE_TITLE,
        /**
         * お知らせメッセージ
         */
        ANNOUNCE_MESSAGE,
        /**
         * お知らせ表示残り回数
         */
        ANNOUNCE_DISPLAYED_COUNT,
        /**
         * お知らせURL
         */
        ANNOUNCE_INFO_URL,
        /**
         * 3G認証時刻(long)
         */
        AUTH_TIME_3G,
        /**
         * 初期ＳＩＭシリアルNo
         */
        INIT_SIM_SERIAL_NO,
        /**
         * 初期OLI
         */
        INIT_OLI,
        /**
         * スライドショー表示間隔
         */
        SET_SLIDE_SHOW_SWITCH_TIME,
        /**
         * 施設名表示
         */
        SET_DISP_FACILITY_NAME,
        /**
         * チェックイン初回注意表示抑止をするか
         */
        HIDE_CHECKIN_FIRST_NOTEICE,
        /**
         * マップ用設定
         * マップ用スケール値
         */
        MAP_SCALE,
        /**
         * マップ用ピクセルスケール
         */
        MAP_PIXELSCALE,
        /**
         * マップ用ギャラリー表示状態
         */
        MAP_GALLERY_VISIBLE,
        /**
         * マップ用POI名表示状態
         */
        MAP_POI_NAME_VISIBLE,
        /**
         * マップルートプラン設定ダイアログ表示設定_ダイアログ終了時選択値
         */
        MAP_ROUTE_PLAN_DIALOG_DISABLE,
        /**
         * マップルートプラン経由地設定ダイアログ表示設定_ダイアログ終了時選択値
         */
        MAP_ROUTE_PLAN_VIA_DIALOG_DISABLE,
        /**
         * マップPOIジャンル切り替え時に地図更新をするかのフラグ
         */
        MAP_POI_GENRE_NEED_REFRESH,
        /**
         * SNS Facebookアクセストークン
         */
        SNS_FACEBOOK_ACESS_TOKEN,
        /**
         * SNS mixiMixiリフレッシュトークン
         */
        SNS_MIXI_REFRESH_TOKEN,
        /**
         * SNS mixiアクセストークン
         */
        SNS_MIXI_ACCESS_TOKEN,
        /**
         * SNS mixiアクセストークンの有効期限日時
         */
        SNS_MIXI_EXPIRE_DATE,
        /**
         * SNS Twitterアクセストークン
         */
        SNS_TWITTER_ACCESS_TOKEN,
        /**
         * SNS Twitterアクセストークンシークレット
         */
        SNS_TWITTER_ACCESS_TOKEN_SECRET,
        /**
         * 現在のアプリバージョン
         */
        VERSION_CODE,
        /**
         * 支払い時刻
         */
        PAY_TIME,
        /**
         * ユーザによるモバイル通信データ通信設定確認済みフラグ
         */
        ROAMING_CHECK,
        /**
         * ユーザによる端末のGPS確認済みフラグ
         */
        GPS_CHECK,


    }

    Context mContext;
    SharedPreferences mPref;
    SharedPreferences.Editor mEditor;

    public KankoPreferences(Context context) {
        mContext = context;
        mPref = getPref(mContext);
        // No editor exists until startEdit(). put*, remove and clear dereference mEditor, so
        // calling them first throws NullPointerException.
        mEditor = null;
    }

    /**
     * アプリ設定ファイル取得
     *
     @return 設定ファイルのSharedPreferences
     */
    public static SharedPreferences getPref(Context context) {
        // Every caller using this name and private mode reads and writes the same stored data,
        // including the static path that skips an instance.
        final SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        return pref;
    }

    /**
     * 編集開始
     */
    public void startEdit() {
        // A second call before commitEdit() replaces the editor, and the first editor's pending
        // changes are discarded.
        mEditor = mPref.edit();
    }

    /**
     * 編集完了
     *
     @return 正常に保存されればtrueを返す
     */
    public boolean commitEdit() {

        // With no edit open there is nothing to save, so this counts as success.
        boolean result = true;
        if (mEditor != null) {
            // The write is synchronous and false means it failed. The editor is dropped either
            // way, so a failed edit is not retried and must be started again.
            result = mEditor.commit();
            mEditor = null;
        }
        return result;
    }

    /**
     * 保存データ存在確認
     *
     @param key キー
     @return 存在している場合はtrue
     */
    public boolean contains(PreferenceKey key) {
        return mPref.contains(key.name());
    }

    /**
     * String値設定
     *
     @param key キー
     @param value  String値
     */
    public void putString(PreferenceKey key, String value) {
        // Entries are stored under the enum constant's name(). Renaming a constant orphans its
        // saved value; reordering the constants does not.
        mEditor.putString(key.name(), value);
    }

    /**
     * String値取得
     *
     @param key キー
     @param defaultValue デフォルト値
     @return String値、取得できなければデフォルト値
     */
    public String getString(PreferenceKey key, String defaultValue) {
        return mPref.getString(key.name(), defaultValue);
    }

    /**
     * boolean値設定
     *
     @param key キー
     @param value boolean値
     */
    public void putBoolean(PreferenceKey key, boolean value) {
        mEditor.putBoolean(key.name(), value);
    }

    /**
     * boolean値設定
     *
     @param key キー
     @param value boolean値
     */
    public void putBoolean(String key, boolean value) {
        // The string key is stored as given. A string equal to an enum constant's name reads and
        // writes that same entry.
        mEditor.putBoolean(key, value);
    }

    /**
     * boolean値取得
     *
     @param key キー
     @param defaultValue デフォルト値
     @return boolean値、取得できなければデフォルト値
     */
    public boolean getBoolean(PreferenceKey key, boolean defaultValue) {
        return mPref.getBoolean(key.name(), defaultValue);
    }

    /**
     * boolean値取得
     *
     @param key キー
     @param defaultValue デフォルト値
     @return boolean値、取得できなければデフォルト値
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mPref.getBoolean(key, defaultValue);
    }

    /**
     * int値設定
     *
     @param key キー
     @param value int値
     */
    public void putInt(PreferenceKey key, int value) {
        mEditor.putInt(key.name(), value);
    }

    /**
     * int値取得
     *
     @param key キー
     @param defaultValue デフォルト値
     @return int値、取得できなければデフォルト値
     */
    public int getInt(PreferenceKey key, int defaultValue) {
        return mPref.getInt(key.name(), defaultValue);
    }

    /**
     * long値設定
     *
     @param key キー
     @param value long値
     */
    public void putLong(PreferenceKey key, long value) {
        mEditor.putLong(key.name(), value);
    }

    /**
     * long値取得
     *
     @param key キー
     @param defaultValue デフォルト値
     @return long値、取得できなければデフォルト値
     */
    public long getLong(PreferenceKey key, long defaultValue) {
        return mPref.getLong(key.name(), defaultValue);
    }

    /**
     * Float値設定
     *
     @param key キー
     @param value Float値
     */
    public void putFloat(PreferenceKey key, float value) {
        mEditor.putFloat(key.name(), value);
    }

    /**
     * float値取得
     *
     @param key キー
     @param defaultValue デフォルト値
     @return float値、取得できなければデフォルト値
     */
    public float getFloat(PreferenceKey key, float defaultValue) {
        return mPref.getFloat(key.name(), defaultValue);
    }

    /**
     * 指定値削除
     *
     @param key キー
     */
    public void remove(PreferenceKey key) {
        // Like the puts, this takes effect only at commitEdit(); until then reads still return the
        // old value.
        mEditor.remove(key.name());
    }

    /**
     * データクリア
     */
    public void clear() {
        // SharedPreferences applies clear before the puts in the same editor at commit, whatever
        // order they were called in.
        mEditor.clear();
    }

    /**
     * 保存データ取得
     *
     @return 保存データ
     */
    public Map<String, ?> getAll() {
        return mPref.getAll();
    }

    /**
     * すべての保存データをログ出力
     */
    public void logAllData() {
        // データ郡をログに出力
        Map<String, ?> allData = getAll();
        for (Map.Entry<String, ?> set : allData.entrySet()) {
            // Shows only committed data; uncommitted edits do not appear here.
            Object value = set.getKey().startsWith("SNS_") ? "(hidden)" : set.getValue();
            Log.v("KankoPreferences", "key:"+set.getKey()+" value:"+value);
        }
    }

}
