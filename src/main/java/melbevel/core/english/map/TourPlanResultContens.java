/*
 * Holds the result of one tour plan in a single process-wide instance: the ordered route list from
 * start through intermediate stops to goal, the transport type, spot count, total time, dates and
 * several display flags. Callers get it with getInstance, fill it field by field or from a
 * TourDetail through convertTourDetail, and reset it with clean. Because every caller shares the
 * same object, loading a new plan overwrites the previous one.
 */
package melbevel.core.english.map;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melbevel.core.english.model.PhotoAndSubject;
import melbevel.core.english.model.Route;
import melbevel.core.english.model.TourDetail;

public class TourPlanResultContens {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final TourPlanResultContens mInstance = new TourPlanResultContens();
    private final List<Route> mRouteList = new ArrayList<Route>();
    private String mTransType;
    private int mSpotNum;
    private int mTotalTime;
    private Date mRegistDate;
    private Date mUpdateDate;
    private RouteOnMap mRouteOnMap;
    private boolean mIsSavedRoute;
    private List<PhotoAndSubject> mPhotoAndSubjectlist;
    private boolean mIsDisplayShooting;
    private boolean mIsCallFromMyPage;
    private TourPlanResultContens(){
        clean();
    }
    
    public static TourPlanResultContens getInstance(){
        return mInstance;
    }
    
    /**
     * Returns every field to its empty state; the list is cleared in place rather than replaced,
     * so references already obtained from getRouteList stay valid and see the empty list.
     */
    public void clean(){
        mRouteList.clear();
        mTransType = "";
        mSpotNum = 0;
        mTotalTime = 0;
        mRegistDate = null;
        mUpdateDate = null;
        mRouteOnMap = null;
        mIsSavedRoute = false;
        mPhotoAndSubjectlist = null;
        mIsDisplayShooting = false;
        mIsCallFromMyPage = false;
    }

    /**
     * Returns the live list, not a copy, so routes added by callers are what getStart and getGoal
     * read.
     */
    public List<Route> getRouteList(){
        return mRouteList;
    }
    
    public void setTransType(String transType){
        mTransType = transType;
    }

    public String getTransType(){
        return mTransType;
    }
    
    public void setSpotNum(int spotNum){
        mSpotNum = spotNum;
    }

    public int getSpotNum(){
        return mSpotNum;
    }
    
    public int getTotalTime(){
        return mTotalTime;
    }
    
    public void setTotalTime(int totalTime){
        mTotalTime = totalTime;
    }
    
    public void setRegistDate(Date registDate){
        mRegistDate = registDate;
    }
    
    public Date getRegistDate(){
        return mRegistDate;
    }
    
    public void setUpdateDate(Date updateDate){
        mUpdateDate = updateDate;
    }

    public Date getUpdateDate(){
        return mUpdateDate;
    }
    
    public RouteOnMap getRouteOnMap(){
        return mRouteOnMap;
    }
    
    public void setRouteOnMap(RouteOnMap data){
        mRouteOnMap = data;
    }
    
    public boolean isSavedRoute(){
        return mIsSavedRoute;
    }
    
    public void setSavedRoute(boolean isSavedRoute){
        mIsSavedRoute = isSavedRoute;
    }
    
    public Route getStart(){
        return mRouteList.isEmpty() ? null : mRouteList.get(0);
    }
    
    /**
     * Both getStart and getGoal return null on an empty list; with a single element they return
     * the same route.
     */
    public Route getGoal(){
        return mRouteList.isEmpty() ? null : mRouteList.get(mRouteList.size() - 1);
    }
    
    public List<PhotoAndSubject> getPhotoAndSubjectlist(){
        return mPhotoAndSubjectlist;
    }
    
    public void setPhotoAndSubjectlist(List<PhotoAndSubject> list){
        mPhotoAndSubjectlist = list;
    }

    public boolean isDisplayShooting() {
        return mIsDisplayShooting;
    }
    
    public void setDisplayShooting(boolean isDisplayShooting) {
        mIsDisplayShooting = isDisplayShooting;
    }
    
    public boolean isCallFromMyPage(){
        return mIsCallFromMyPage;
    }
    
    public void setCallFromMyPage(boolean isCallFromMyPage){
        mIsCallFromMyPage = isCallFromMyPage;
    }
    
    /**
     * Replaces all content with the detail; clean also resets the saved-route, shooting and
     * my-page flags, so set those after this call. The list becomes start, each transit route in
     * order, then goal. A total time that is not an integer string makes parseInt throw after
     * clean has already emptied the instance.
     */
    public void convertTourDetail(TourDetail detail){
        clean();
        mRegistDate = detail.getRegistDate();
        mUpdateDate = detail.getUpdateDate();
        mTotalTime = Integer.parseInt(detail.getTotalTime());
        mSpotNum = detail.getSpotNum();
        mTransType = detail.getNaviType();
        
        mRouteList.add(detail.getStart());
        for(Route r : detail.getTrans()){
            mRouteList.add(r);
        }
        mRouteList.add(detail.getGoal());
    }
    
}
