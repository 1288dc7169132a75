/*
 * Part of the backend stand-in (stubs/test/kankostub/KankoServer): the iArea location service,
 * which can't be had. It answers the DDF reply the app's LbsXml reads, for the position it is
 * given (Tokyo Station until a test sets another).
 */
package kankostub;

class IAreaStandIn {
    private double mLatitude = 35.6812;
    private double mLongitude = 139.7671;

    /** A test's own call: the position the next answers report. */
    synchronized void setPosition(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    synchronized String answer() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DDF ver=\"1.0\">\r\n"
                + "<ResultInfo><ResultCode>2000</ResultCode></ResultInfo>\r\n"
                + "<Feature><Geometry><Lat>" + (mLatitude < 0 ? "S" : "N") + Math.abs(mLatitude) + "</Lat><Lon>"
                + (mLongitude < 0 ? "W" : "E") + Math.abs(mLongitude) + "</Lon></Geometry>\r\n"
                + "<OptionProperty><AreaCode>0</AreaCode><AreaName>Here</AreaName><Adr></Adr><AdrCode></AdrCode>"
                + "<PostCode></PostCode></OptionProperty></Feature>\r\n</DDF>\r\n";
    }
}
