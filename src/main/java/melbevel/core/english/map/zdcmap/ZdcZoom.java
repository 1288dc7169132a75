/*
 * Holds the fixed table of zoom scales and shared map constants. Each scale has units per pixel
 * across and down, two text labels, a magnitude and a limit. The constants cover tile size, origin
 * and pixel-scale range. The table is indexed by scale 1 to 15, with slot 0 left null.
 */
package melbevel.core.english.map.zdcmap;

public class ZdcZoom {
    /**
     * DEF is declared before the static block that reads it. PX and PY are compile-time constants,
     * so the constructor can use them although they are declared later.
     */
    public static final ZdcZoom[] DEF = {
    	null, // dummy
	    new ZdcZoom(158117.6471, 128836.6013, "13,000,000", "400km", 89, 2.5f),
	    new ZdcZoom(79058.82353 , 64418.30065 , "6,500,000", "200km", 87, 2.5f),
	    new ZdcZoom(34588.23529 , 28183.00654 , "3,000,000", "90km", 85, 2.5f),
	    new ZdcZoom(18352.94118 , 14954.24837 , "1,500,000", "45km", 82, 2.0f),
	    new ZdcZoom(12705.88235 , 10352.94118 , "1,000,000", "30km", 81, 2.5f),
	    new ZdcZoom(7058.823529 , 5751.633987 , "500,000", "15km", 77, 2.5f),
	    new ZdcZoom(3176.470588 , 2588.235294, "250,000", "7.7km", 72, 2.5f),
	    new ZdcZoom(1411.764706 , 1150.326797 , "100,000", "3.0km", 67, 2.5f),
	    new ZdcZoom(661.7647059 , 539.2156863 , "50,000", "1.5km", 62, 2.5f),
	    new ZdcZoom(253.6764706 , 206.6993464 , "20,000", "600m", 56, 2.0f),
	    new ZdcZoom(187.5, 152.7777778 , "15,000", "450m", 55, 2.3f),
	    new ZdcZoom(121.3235294 , 98.85620915 , "10,000", "300m", 52, 2.0f),
	    new ZdcZoom( 90.99264706 , 74.14215686 , "7,500", "230m", 50, 2.5f),
	    new ZdcZoom( 41.36029412 , 33.70098039 , "3,500", "100m", 44, 2.5f),
	    new ZdcZoom( 19.30147059 , 15.72712418 , "1,500", "40m", 39, 2.0f),
	};
    
    public static final float PIXEL_SCALE_UNIT = 0.02444800f;
    
    public static final int MAX_SCALE = 15;
    public static final int MIN_SCALE = 1;
    public static final int BIT_SHIFT = 8;  // = Math.log(PX) / Math.log(2);

    public static final int OX = 486000000;
    public static final int OY = 126000000;
    public static final float LL_RATIO = 1.2272727f;
    /**
     * Set in the static block: the minimum is half of scale 15's units per pixel, about 9.65; the
     * maximum is scale 2's value, 79058.82.
     */
    public static final float MIN_PIXEL_SCALE;
    public static final float MAX_PIXEL_SCALE;
    
    public static final int PX = 256;
    public static final int PY = 256;

	public double double_w;
	public double double_h;
	public float w;
	public float h;
	public String s;
	public String d;
	public int mag;
	public float limit;
	/**
	 * Size of a whole tile in coordinate units; at scale 1 this is 158117.6471 × 256, about
	 * 40478117.7.
	 */
	public float tileLon;
	public float tileLat;
    
    private ZdcZoom(double defw, double defh, String defs, String defd, int emag, float deflimit) {
    	double_w = defw;
    	double_h = defh;
    	// Float copies of the double values; ZdcMesh uses the doubles when computing image URLs.
    	w = (float) defw;
    	h = (float) defh;
    	s = defs;
    	d = defd;
    	mag = emag;
    	limit = deflimit;
    	tileLon = w * ZdcZoom.PX;
    	tileLat = h * ZdcZoom.PY;
    }
    
    static {
    	MIN_PIXEL_SCALE = DEF[ZdcZoom.MAX_SCALE].w / 2f;
    	MAX_PIXEL_SCALE = DEF[2].w;
    }
}
