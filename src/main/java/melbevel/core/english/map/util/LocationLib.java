/*
 * Converts between Android degree values, degree/minute/second parts and integer milliseconds of
 * arc, and formats such values as text. It also gives a scaled planar distance between two
 * millisecond points and shifts WGS84 coordinates to the Tokyo datum by a linear formula.
 * convertLat and convertLon chain Location.convert, convertDMS and drgreeToMS, while
 * formatDegree(int) chains msReverse and round.
 */
package melbevel.core.english.map.util;

import android.location.Location;

import java.math.BigDecimal;

public class LocationLib {

    // for JP position.
    public static final double UNITX_JP =  2.444444444444444; //position x_unit(in Japan)
    public static final double UNITY_JP = 3.0; //position y_unit(in Japan)

    public LocationLib() {
    }

    // get Double degree/min/second
    public static double[] convertDMS(String s) {
        // Splits a "deg:min:sec" string at its first two colons, so "-35:40:12.5" gives -35, 40
        // and 12.5; a string with fewer than two colons throws.
        double[] ret = new double[3];
        int cut1 = s.indexOf(":");
        String sDeg = s.substring(0,cut1);
        int cut2 = s.indexOf(":",cut1+1);
        String sMin = s.substring(cut1+1, cut2);
        ret[0] = Double.valueOf(sDeg);
        ret[1] = Double.valueOf(sMin);
        ret[2] = Double.valueOf(s.substring(cut2+1));
        return ret;
    }

    /** 度→ミリ秒変換 */
    public static int drgreeToMS(double wDrgree, double wMinute, double wSecond) {
        int wMS;
        // Adds the parts as seconds on the absolute degree and then takes the degree's sign, so
        // -35, 40, 12.5 gives -128412.5 s, which becomes -128412500 ms after the cast truncates.
        double dSecond = Math.copySign(wMinute * 60.0 + Math.abs(wDrgree) * 60.0 * 60.0 + wSecond, wDrgree);
        dSecond = dSecond * 1000.0; //ミリ秒に
        wMS = (int)(dSecond);
        return wMS;
    }

    /** ミリ秒→秒度変換
     *  double[0] -> degree, double[1] -> minute, double[2] -> second
     **/
    public static double[] msReverse(int second_ms) {

        // Integer division peels off whole degrees and then whole minutes, so 128412500 gives 35,
        // 40 and 12.5.
        int degree = second_ms / 1000 / 60 / 60;
        int minute = (second_ms - degree * 1000 * 60 * 60) / 1000 / 60;
        double second = (double)(second_ms - degree * 1000 * 60 * 60 - minute * 1000 * 60) / 1000;
        double retDouble[] = {
            degree, minute, second
         };
        return retDouble;
    }

    /** 度→ミリ秒変換 */
    public static int degreeToMS(double degree)
    {
        // The cast truncates toward zero, so 139.5 degrees gives 502200000.
        return (int) (3600000 * degree);
    }

    /** ミリ秒→度変換 */
    public static double MSToDegree(int ms)
    {
        return (double) ms / 3600000;
    }

    public static String formatDegree(double degree, double minute, double second) {
        return ((int)degree) + "°" + ((int)minute) + "'" + round(second,2) + "\"";
    }

    public static String formatDegree(int ms) {
        double[] d = msReverse(ms);
        return formatDegree(d[0], d[1], d[2]);
    }
    private static Double round(double doubleValue, int scale){
        // Going through the decimal string rounds the printed value, so 12.345 gives 12.35 rather
        // than following its binary expansion.
        String temp = "" + doubleValue;
        BigDecimal bd = new BigDecimal(temp);
        bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public static int convertLon(double fLon) {
        int lon;
        String sLon;
        double[] dLon;

        sLon = Location.convert(fLon, Location.FORMAT_SECONDS);
        dLon = convertDMS(sLon);
        lon = drgreeToMS(dLon[0],dLon[1],dLon[2]); //ミリ秒に変換
        return lon;
    }

    public static int convertLat(double fLat) {
        int lat;
        String sLat;
        double[] dLat;

        sLat  = Location.convert(fLat, Location.FORMAT_SECONDS); //度に
        dLat = convertDMS(sLat);
        lat = drgreeToMS(dLat[0],dLat[1],dLat[2]); //ミリ秒に変換
        return lat;
    }

    // for JP(Tokyo)
    public static int getTwoPointDistance(int src_lon, int src_lat, int dst_lon, int dst_lat) {
        int distance;

        // scale the longitude and latitude differences by the Japan units
        double x = UNITX_JP * (dst_lon - src_lon);
        double y = UNITY_JP * (dst_lat - src_lat);

        // For example, differences of 900 and 1200 give x 2200 and y 3600, so the truncated
        // distance is 4219.
        double d = Math.sqrt((x*x) + (y*y));
        distance = (int)d;
        return distance;
    }

   // degree = wgs84 -> tokyo
   public static Location convertWGS84ToTokyo(double latWgs84, double lonWgs84) {
       // 世界測地系→日本測地系 緯度（Latitude）の変換
       double mLatitude = latWgs84 + (0.00010696 * latWgs84)
               - (0.000017467 * lonWgs84) - 0.0046020;
       // 世界測地系→日本測地系 経度（Longitude）の変換
       double mLongitude = lonWgs84 + (0.000046047 * latWgs84)
               + (0.000083049 * lonWgs84) - 0.010041;
       // Only latitude and longitude are set on the returned Location.
       Location ret = new Location("");
       ret.setLatitude(mLatitude);
       ret.setLongitude(mLongitude);
       return ret;
   }
}
