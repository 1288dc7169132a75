package melbevel.core.english.location;

import android.location.Location;
import android.os.Bundle;

/**
 * OnGetLastKnownLocation is called inside the start methods before they return, even when no
 * provider was registered. OnLocationTimeoutCallback comes from a separate background thread.
 */
public interface KankoLocationListener {
    /**
     * 位置諸報取得コールバック
     * @param location
     * 			位置情報
     */
    void OnLocationChangeCallback(Location location);
    /**
     * LBS GPS無効コールバック
     * @param provider
     * 			プロバイダ名
     */
    void OnProviderDisabledCallback(String provider);
    /**
     * LBS GPS有効コールバック
     * @param provider
     * 			プロバイダ名
     */
    void OnProviderEnabledCallback(String provider);
    /**
     * LBS ステータス変更コールバック
     * @param provider
     * 			プロバイダ名
     * @param status
     * 			ステータス
     * @param extras
     * 			拡張データ
     */
    void OnStatusChangedCallback(String provider, int status, Bundle extras);
    
    /**
     * 検索開始時の最終位置コールバック (最終位置が無い場合はnull)
     * @param gpsLocation GPS最終位置
     * @param networkLocation Network最終位置
     */
    void OnGetLastKnownLocation(Location gpsLocation, Location networkLocation);
    
    /**
     * タイムアウト時コールバック
     */
    void OnLocationTimeoutCallback();
}
