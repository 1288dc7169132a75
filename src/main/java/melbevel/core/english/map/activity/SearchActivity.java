/*
 * Runs the map's searches. requestSearchPoi reads the visible rectangle and scale under
 * mRequestParam, then on the UI thread picks one path by scale: a POI list query that also loads
 * favourites, a marker query, or no query, in which case ordinary POIs and markers are cleared.
 * requestCluster fetches prefecture clusters and falls back to area clusters. Every request raises
 * a counter under mRequestLock when it starts and lowers it in searchEnded, and the searching
 * notice stops only when no request is left. mSurvivedPoiIds gathers POIs that were shown both
 * before and after a POI list reload.
 */
package melbevel.core.english.map.activity;

import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import melbevel.core.english.database.KankoDB;
import melbevel.core.english.map.poi.ClusterPoi;
import melbevel.core.english.map.poi.KankoPoiView;
import melbevel.core.english.map.poi.MarkerPoi;
import melbevel.core.english.model.Kanko;
import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.GetMarkerPoiListJSONConverter;
import melbevel.core.english.util.jsonconverter.PoiJSONConverter;

/**
 * The map's searches: the POIs of the shown area (getPoiList.php from the POI search level in,
 * getMarkerPoiList.php from the marker level up to it), the user's favourite spots there, and the
 * prefecture and area clusters of the scale. A search may be asked for from any thread.
 */
public abstract class SearchActivity extends MapActivity {
    /**
     * Guards both counters, which are raised on the asking thread and lowered in load callbacks.
     */
    private final Object mRequestLock = new Object();
    /**
     * Counts the POI and marker searches, which are those started with poi true. mRunningRequests
     * counts these plus favourite and cluster loads.
     */
    private int mRunningPoiRequests;
    private int mRunningRequests;
    private final List<ClusterPoi> mClusters = new ArrayList<ClusterPoi>();
    private boolean mClusterVisible = true;
    /**
     * Scale of the clusters now shown. It is -1 before the first build and after releaseCluster.
     */
    private int mClusterScale = -1;
    /**
     * Ids of shown POIs that a later POI list reload found again. Only PoiListener adds to it, and
     * only clearSuvivedPoiIdList empties it.
     */
    private final Set<String> mSurvivedPoiIds = new HashSet<String>();

    /** Builds the gallery from the POIs now on the map. */
    protected abstract void setUpGallery();

    protected boolean isRunningPoiRequest() {
        synchronized (mRequestLock) {
            return mRunningPoiRequests > 0;
        }
    }

    protected boolean isRunningRequest() {
        synchronized (mRequestLock) {
            return mRunningRequests > 0;
        }
    }

    /**
     * Every call must be matched by requestEnded with the same flag, through searchEnded.
     * Otherwise the counts never fall back to zero and the searching notice stays up.
     */
    private void requestStarted(boolean poi) {
        synchronized (mRequestLock) {
            mRunningRequests++;
            if (poi) {
                mRunningPoiRequests++;
            }
        }
    }

    private void requestEnded(boolean poi) {
        synchronized (mRequestLock) {
            mRunningRequests--;
            if (poi) {
                mRunningPoiRequests--;
            }
        }
    }

    protected boolean containsSuvivedPoiIdList(String poiId) {
        synchronized (mSurvivedPoiIds) {
            return mSurvivedPoiIds.contains(poiId);
        }
    }

    protected void clearSuvivedPoiIdList() {
        synchronized (mSurvivedPoiIds) {
            mSurvivedPoiIds.clear();
        }
    }

    @Override
    protected void requestSearchPoi() {
        // Without a map view nothing is counted or started.
        if (mMapView == null) {
            return;
        }
        final int scale;
        final int ldy, ldx, ruy, rux;
        // The parameters are set and copied under one lock, so the UI-thread runnable works on one
        // consistent rectangle and scale even if another search rewrites mRequestParam meanwhile.
        synchronized (mRequestParam) {
            mRequestParam.setUpRequestParam(mMapView, mDisplayWidth, mDisplayHeight);
            scale = mRequestParam.mScale;
            ldy = mRequestParam.mLdy;
            ldx = mRequestParam.mLdx;
            ruy = mRequestParam.mRuy;
            rux = mRequestParam.mRux;
        }
        KankoDB db = KankoDB.getInstance(this);
        // For example, with a POI search level of 10 and a marker level of 6, scale 12 gives a POI
        // search, 8 a marker search and 4 neither. A marker level above the POI level would leave
        // the marker path unreachable.
        final boolean poiLevel = scale >= db.getPoiSearchLevel();
        final boolean markerLevel = !poiLevel && scale >= db.getMarkerSearchLevel();
        // Counted before posting, so isRunningPoiRequest is already true when this method returns,
        // though the query starts later on the UI thread.
        requestStarted(true);
        runOnUiThread(new Runnable() {
            public void run() {
                onPrepareUpdatePoi();
                startSearchingNotice();
                if (poiLevel) {
                    new KankoCgi(SearchActivity.this, new PoiListener(ldy, ldx, ruy, rux)).getPoiList(scale, ldy, ldx,
                            ruy, rux, 0);
                } else {
                    // Below the POI level, ordinary POIs and markers are cleared before any marker
                    // query, so stale pins from a closer zoom do not linger.
                    clearPoisWithOutBaseAndRoutePoint();
                    clearMakerPoi();
                    if (markerLevel) {
                        new KankoCgi(SearchActivity.this, new MarkerListener()).getMarkerPoiList(scale, ldy, ldx, ruy,
                                rux, 0);
                    } else {
                        // With no query the count is closed at once, so the notice can stop. The
                        // gallery is rebuilt from whatever clearing left.
                        searchEnded(true);
                        onPostUpdatePoi();
                        setUpGallery();
                    }
                }
            }
        });
    }

    /**
     * The notice stops only when the last running request of either kind has ended.
     */
    private void searchEnded(boolean poi) {
        requestEnded(poi);
        if (!isRunningRequest()) {
            stopSearchingNotice();
        }
    }

    /** getPoiList.php: the shown area's POIs replace the earlier ones; those already shown stay. */
    private class PoiListener implements KankoCgi.KankoCgiListener {
        /**
         * The searched rectangle is kept so the favourite lookup after the response uses the same
         * area as the query.
         */
        private final int mLdy, mLdx, mRuy, mRux;

        PoiListener(int ldy, int ldx, int ruy, int rux) {
            mLdy = ldy;
            mLdx = ldx;
            mRuy = ruy;
            mRux = rux;
        }

        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            List<KankoPoiView> found = new ArrayList<KankoPoiView>();
            boolean loaded = false;
            try {
                // Only status "0000" with a body counts as loaded. An exception while parsing
                // leaves loaded false and drops the partly built list.
                if (header != null && "0000".equals(header.getString("status")) && body != null) {
                    JSONArray array = body.getJSONArray(Kanko.POI_DATA);
                    for (int i = 0; i < array.length(); i++) {
                        found.add(PoiJSONConverter.toKankoPoiView(array.getJSONObject(i), getApplicationContext()));
                    }
                    loaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Markers are cleared whether or not the load succeeded.
            clearMakerPoi();
            // A failed load leaves the shown POIs as they are.
            if (loaded) {
                // Each shown POI that checkIdentity matches to a new one is recorded before the
                // list is cleared. This costs shown × found comparisons.
                synchronized (mPois) {
                    for (KankoPoiView poi : mPois) {
                        for (KankoPoiView f : found) {
                            if (poi.checkIdentity(f)) {
                                synchronized (mSurvivedPoiIds) {
                                    mSurvivedPoiIds.add(poi.getPoiId());
                                }
                            }
                        }
                    }
                }
                // The new POIs are added after the clear. addPoi skips any for which checkExistPoi
                // is true.
                clearPoisWithOutBaseAndRoutePoint();
                for (KankoPoiView poi : found) {
                    addPoi(poi);
                }
                // The favourite load is counted inside this call, before searchEnded(true) below,
                // so the searching notice stays up until the favourites have ended too.
                addFavoritePois(mLdy, mLdx, mRuy, mRux);
            }
            // onPostUpdatePoi and setUpGallery run even after a failed load.
            searchEnded(true);
            onPostUpdatePoi();
            setUpGallery();
        }
    }

    /**
     * A POI for which checkExistPoi is true is not added again. Each added POI gets this activity
     * as touch listener and its visibility from setPoiVisible before it joins the map and mPois.
     */
    private void addPoi(KankoPoiView poi) {
        if (checkExistPoi(poi)) {
            return;
        }
        poi.setOnTouchListener(this);
        setPoiVisible(poi);
        mMapView.addPoi(poi);
        mPois.add(poi);
    }

    /** The user's favourite spots inside the searched area. */
    private void addFavoritePois(int ldy, int ldx, int ruy, int rux) {
        // Counted with poi false, so isRunningPoiRequest does not wait for favourites.
        requestStarted(false);
        KankoDB.getInstance(this).getFavoritePois(this, new KankoDB.PhotoAndSubjectsLoadListener() {
            public void onSuccess(List<? extends PhotoAndSubject> photoAndSubjects, boolean cancelled) {
                // If the load was cancelled or the map is gone, nothing is added, but the count is
                // still closed. A null from createPoi is skipped.
                if (!cancelled && mMapView != null) {
                    for (PhotoAndSubject pas : photoAndSubjects) {
                        KankoPoiView poi = createPoi(pas);
                        if (poi != null) {
                            poi.setFavorite(true);
                            addPoi(poi);
                        }
                    }
                }
                searchEnded(false);
            }

            // A failed load closes its count as well, so the notice cannot hang on it.
            public void onFailed(boolean cancelled) {
                searchEnded(false);
            }
        }, ldy, ldx, ruy, rux);
    }

    /** getMarkerPoiList.php: markers of the shown area. */
    private class MarkerListener implements KankoCgi.KankoCgiListener {
        /**
         * Markers join the map one by one as they are parsed. An exception stops the loop but
         * keeps the markers already added.
         */
        public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
            try {
                if (header != null && "0000".equals(header.getString("status")) && body != null) {
                    JSONArray array = body.getJSONArray(Kanko.POI_DATA);
                    for (int i = 0; i < array.length(); i++) {
                        MarkerPoi marker = GetMarkerPoiListJSONConverter.toMarkerPoi(array.getJSONObject(i),
                                getApplicationContext());
                        mMapView.addPoi(marker);
                        mMarkerPois.add(marker);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These run even when nothing was loaded.
            dispMarkerPoisEvalGenre();
            searchEnded(true);
            onPostUpdatePoi();
            onPostUpdateMarkerPoi();
        }
    }

    /**
     * Shows the prefecture or area clusters of the current scale. They are built again when the
     * scale changed or when forced.
     */
    @Override
    protected void requestCluster(boolean force) {
        if (mMapView == null) {
            return;
        }
        // The scale is checked and recorded under the lock before the fetch. A second call at the
        // same scale while the first is still loading therefore returns at once.
        final int scale = mMapView.getMapCenter().mScale;
        synchronized (mClusters) {
            if (!force && scale == mClusterScale) {
                return;
            }
            mClusterScale = scale;
        }
        // Corners in map coordinates: lower-left from the display's bottom edge and x 0,
        // upper-right from y 0 and the display width.
        final int ldy = mMapView.calcDisplayPointLat(mDisplayHeight);
        final int ldx = mMapView.calcDisplayPointLon(0f);
        final int ruy = mMapView.calcDisplayPointLat(0f);
        final int rux = mMapView.calcDisplayPointLon(mDisplayWidth);
        // One count covers the whole chain. Each branch ends in exactly one showClusters, which
        // closes it.
        requestStarted(false);
        runOnUiThread(new Runnable() {
            public void run() {
                final KankoDB db = KankoDB.getInstance(SearchActivity.this);
                db.getClusterTod(SearchActivity.this, new KankoCgi.KankoCgiListener() {
                    public void onLoadedCgiCallback(JSONObject body, JSONObject header) {
                        // A non-null body means prefecture clusters. Otherwise area clusters are
                        // asked for the rectangle, and showClusters runs even on a null area body,
                        // so the count still closes.
                        if (body != null) {
                            showClusters(body);
                            return;
                        }
                        db.getClusterArea(SearchActivity.this, new KankoCgi.KankoCgiListener() {
                            public void onLoadedCgiCallback(JSONObject areaBody, JSONObject areaHeader) {
                                showClusters(areaBody);
                            }
                        }, scale, ldy, ldx, ruy, rux);
                    }
                }, scale);
            }
        });
    }

    private void showClusters(JSONObject body) {
        // The old clusters go first, so a null or unparsable body leaves the map with no clusters.
        removeClusters();
        List<ClusterPoi> list = new ArrayList<ClusterPoi>();
        try {
            if (body != null) {
                ClusterPoi.toList(list, getApplicationContext(), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (mClusters) {
            // New clusters take the stored mClusterVisible, so an earlier setClusterVisible(false)
            // keeps them hidden.
            for (final ClusterPoi cluster : list) {
                cluster.setVisibility(mClusterVisible ? View.VISIBLE : View.INVISIBLE);
                cluster.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only finger-up zooms to the cluster's jump point. Returning true for
                        // every action keeps the whole gesture with this cluster.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            poiZoomInAndTrans(cluster.getJumpLon(), cluster.getJumpLat(), cluster.getJumpLv());
                        }
                        return true;
                    }
                });
                mMapView.addPoi(cluster);
                mClusters.add(cluster);
            }
        }
        searchEnded(false);
    }

    private void removeClusters() {
        synchronized (mClusters) {
            mClusters.clear();
        }
        if (mMapView != null) {
            // Both cluster kinds are removed from the map by type, independently of the cleared
            // list.
            mMapView.clearPoi(EnumSet.of(DeleteType.ClusterPref, DeleteType.ClusterArea));
        }
    }

    /** Takes every cluster pin off the map; the next requestCluster builds them again. */
    protected void releaseCluster() {
        removeClusters();
        synchronized (mClusters) {
            // Resetting the scale makes the next requestCluster build clusters even at an
            // unchanged scale.
            mClusterScale = -1;
        }
    }

    /**
     * The flag is stored as well as applied, so clusters built later follow it. requestRender
     * redraws the map with the change.
     */
    protected void setClusterVisible(boolean visible) {
        synchronized (mClusters) {
            mClusterVisible = visible;
            for (ClusterPoi cluster : mClusters) {
                cluster.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (mMapView != null) {
            mMapView.requestRender();
        }
    }
}
