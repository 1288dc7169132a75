/*
 * Turns a route-search response into drawable SectionData lists. parse must run before
 * setUpSectionData, which dereferences the parsed detail. At scale 3 or above, only navi sections
 * whose bounding boxes intersect the request region are built, and points are thinned when the
 * scale is below 10. Below scale 3, every overview line from navi_info is built once and reused
 * until the scale rises or a new route is parsed. Colours are packed into native-order direct
 * IntBuffers.
 */
package melbevel.core.english.map;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import melbevel.core.english.map.opengl.SectionData;
import melbevel.core.english.map.zdcmap.ZdcTarget;

public class RouteOnMap {

	private SearchRouteDetail mDetail;
	private List<SectionData> mSectionList = new ArrayList<SectionData>();

	private static final int DETAIL_ROUTE_SCALE = 3;

	private static final int DETAIL_CULL_ROUTE_SCALE = 10;
	private static final float ROUTE_STROKE_BASE_SIZE = 14f;
	private static final float ROUTE_POINT_BASE_SIZE = 11f;


	// データが作成されているかどうかのフラグ true: create data
	private boolean mHasWideData = false;
	/**
	 * Density-scaled pixel sizes; at density 2.0 the stroke is 28 and the point is 22.
	 */
	private final int mRouteStrokeSize;
	private final int mRoutePointSize;

	public RouteOnMap(Context context) {
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		mRouteStrokeSize = (int)(ROUTE_STROKE_BASE_SIZE * dm.density);
		mRoutePointSize = (int)(ROUTE_POINT_BASE_SIZE * dm.density);
	}

	public boolean parse(JSONObject body) {
		boolean bResult = true;

		mDetail = new SearchRouteDetail();
		bResult = mDetail.parse(body);
		// Invalidates the cached overview lines so the next low-scale call rebuilds them from the
		// new route.
		mHasWideData = false;

		return bResult;
	}

	public void setUpSectionData(int scale, Rect req_region) {

		if (scale>=DETAIL_ROUTE_SCALE) {

			mSectionList.clear();

			SearchRouteDetail.NaviInfo info = mDetail.getNaviInfo();
			SearchRouteDetail.NaviSection naviSection = mDetail.getNaviSection();

			List<SearchRouteDetail.SectionBoundingBox> sbb_list = info.getSectionBoundingBoxList();
			List<SearchRouteDetail.LineDecVertex> list = naviSection.getLineInfo();

			int cell_size = 1;
			// Keeps every cell_size-th point: scale 3 gives (10-3)/2+1 = 4, scale 8 gives 2, and
			// scale 9 or above keeps all.
			if(scale < DETAIL_CULL_ROUTE_SCALE) {
				cell_size = (DETAIL_CULL_ROUTE_SCALE-scale)/2+1;
			}

			Rect reg = new Rect();
			int num = sbb_list.size();

			for (int i=0; i<num; i++) {
				SearchRouteDetail.SectionBoundingBox sbb = sbb_list.get(i);
				reg.set(sbb.getMinLon(), sbb.getMinLat(), sbb.getMaxLon(), sbb.getMaxLat());

				// Strict overlap test: a box that only touches the region's edge is skipped. Box i
				// is paired with navi_sct line i, so both lists must share order and length.
				if(req_region.left< reg.right &&
				req_region.right > reg.left &&
				req_region.top < reg.bottom &&
				req_region.bottom > reg.top) {
					buildSection(list.get(i), cell_size);
				}
			}

			mHasWideData = false;
		}
		else {

			// The overview lines do not depend on the region, so an existing build is kept.
			if (mHasWideData) return;

			mSectionList.clear();

			List<SearchRouteDetail.LineDecVertex> list = mDetail.getNaviInfo().getLineInfo();

			for (SearchRouteDetail.LineDecVertex lineInfo : list) {
				buildSection(lineInfo, 1);
			}

			mHasWideData = true;
		}
	}

	/**
	 * Rebuilds absolute positions from the start vertex plus running offset deltas. Every delta is
	 * always added, so thinning never shifts later points. A point is kept when the counter is a
	 * multiple of cell_size or is the final offset. Trace with cell_size 4 and 6 offsets: it keeps
	 * the start, the point after offset 4 and the point after offset 6.
	 */
	private void buildSection(final SearchRouteDetail.LineDecVertex lineInfo, final int cell_size) {
		final List<Integer> stroke_color = new ArrayList<Integer>();
		final List<Integer> point_color = new ArrayList<Integer>();
		final List<ZdcTarget> point = new ArrayList<ZdcTarget>();

		final List<SearchRouteDetail.Offset> offset = lineInfo.getOffset();
		int x = lineInfo.getLon();
		int y = lineInfo.getLat();
		int col = lineInfo.getColor();

		final int STROKE_NORMAL = 256 * 256;
		final int POINT_NORMAL = 256 * 256;
		int cell_counter = 1;
		int offset_size = offset.size();

		point.add(new ZdcTarget(x, y, 1));
		setColor(stroke_color, col, STROKE_NORMAL);
		setColor(point_color, col, POINT_NORMAL);

		// color use point normal, point pressed
		setColor(point_color, col, POINT_NORMAL);

		for (SearchRouteDetail.Offset ofs : offset) {

			if((cell_counter % cell_size)==0 ||
				cell_counter==offset_size) {

				++cell_counter;

				x += ofs.getX();
				y += ofs.getY();
				point.add(new ZdcTarget(x, y, 1));

				col = ofs.getColor() ;
				setColor(stroke_color, col, STROKE_NORMAL);
				setColor(point_color, col, POINT_NORMAL);

				// color use Point normal, point pressed
				setColor(point_color, col, POINT_NORMAL);
			} else {

				++cell_counter;

				x += ofs.getX();
				y += ofs.getY();
			}
		}

		int[] array_stroke_color = convertList2Array(stroke_color);
		int[] array_point_color = convertList2Array(point_color);

		mSectionList.add(new SectionData(point.size(), point.toArray(new ZdcTarget[point.size()]),
				mRouteStrokeSize, mRoutePointSize, makeIntBuffer((array_stroke_color)), makeIntBuffer(array_point_color)));
	}

	public SearchRouteDetail getRouteDetail() {
		return mDetail;
	}

	/**
	 * Returns the live list, which is cleared and refilled in place on each rebuild.
	 */
	public List<SectionData> getSectionList(){
		return mSectionList;
	}

	/**
	 * Scales each 8-bit channel by 256 and appends R, G, B and the given alpha; for example,
	 * 0xFF8000 gives 65280, 32768, 0.
	 */
	private static void setColor(List<Integer> buf, int color, int alpha) {
		int r = ((color >> 16) & 0xff) * 256;
		int g = ((color >> 8) & 0xff) * 256;
		int b = ((color) & 0xff) * 256;
		int a = alpha;
		buf.add(r);
		buf.add(g);
		buf.add(b);
		buf.add(a);

	}

	/**
	 * Four bytes per int in native byte order. The position is rewound to zero so a reader starts
	 * at the first value.
	 */
	private static IntBuffer makeIntBuffer(int[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer fb = bb.asIntBuffer();
		fb.put(arr);
		((Buffer) fb).position(0);
		return fb;
	}

	private int[] convertList2Array(List<Integer> list) {
		int[] ret;
		int size = list.size();
		ret = new int[size];

		for (int i = 0; i < size; ++i) {
			ret[i] = list.get(i);
		}

		return ret;
	}
}
