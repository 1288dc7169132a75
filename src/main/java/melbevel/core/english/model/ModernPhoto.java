/*
 * Photo subtype that adds an optional map coordinate and a stay time starting at 0.
 */
package melbevel.core.english.model;

public class ModernPhoto extends Photo {

    public static final String PHOTOGRAPHER = "photographer";

    private Coordinate mCoordinate;
    private int mStayTime = 0;

    public ModernPhoto() {
        super();
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public void setCoordinate(Coordinate coordinate) {
        this.mCoordinate = coordinate;
    }

    public int getStayTime() {
        return mStayTime;
    }

    public void setStayTime(int stayTime) {
        mStayTime = stayTime;
    }

    public boolean hasPosition() {
        // True only while a non-null Coordinate is stored; setting null makes it false again.
        return mCoordinate != null;
    }
}
