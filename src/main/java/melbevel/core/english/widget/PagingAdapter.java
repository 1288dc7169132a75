package melbevel.core.english.widget;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter whose items arrive a page at a time. Pages are 1-based and asked for through
 * getPageData when an item of theirs is first wanted; until it arrives the placeholder stands in.
 * Items can be selected when the adapter is selectable.
 */
public abstract class PagingAdapter<T> extends BaseAdapter implements DialogShowable {
    protected Context mContext;
    protected Activity mDialogActivity;
    /** All items, -1 while unknown. */
    protected int mTotalCount = -1;
    /** The list given to the list constructor. */
    protected List<T> mDataSourceList;

    private final int mCountPerPage;
    private final T mPlaceholder;
    private final Map<Integer, List<T>> mPages = new HashMap<Integer, List<T>>();
    private final Set<Integer> mRequestedPages = new HashSet<Integer>();
    private final TreeSet<Integer> mSelected = new TreeSet<Integer>();
    private boolean mSelectable = false;

    /** The result of one page: the total count of all items and this page's items. */
    public class PagingResult {
        private int mResultTotalCount;
        private List<T> mPageData;

        public PagingResult(int totalCount, List<T> pageData) {
            mResultTotalCount = totalCount;
            mPageData = pageData;
        }

        public void setTotalCount(int totalCount) {
            mResultTotalCount = totalCount;
        }

        public void setPageData(List<T> pageData) {
            mPageData = pageData;
        }
    }

    /** All items at once, as one page. */
    public PagingAdapter(Context context, List<T> allData) {
        mContext = context;
        mDataSourceList = allData;
        mCountPerPage = Math.max(1, allData.size());
        mPlaceholder = null;
        mPages.put(1, allData);
        mTotalCount = allData.size();
    }

    public PagingAdapter(Context context, int countPerPage, T placeholder) {
        mContext = context;
        mCountPerPage = countPerPage;
        mPlaceholder = placeholder;
    }

    /** Asks for the given 1-based page; the answer comes through onPageDataObtained. */
    public abstract void getPageData(int page);

    protected void onPageDataObtained(int page, PagingResult result) {
        mRequestedPages.remove(page);
        mTotalCount = result.mResultTotalCount;
        mPages.put(page, result.mPageData != null ? result.mPageData : new ArrayList<T>());
        notifyDataSetChanged();
    }

    /** The page stays unasked again; items of it keep the placeholder. */
    protected void onPageDataNoObtained(int page) {
        if (mTotalCount == -1) {
            mTotalCount = 0;
        }
        notifyDataSetChanged();
    }

    private void requestPage(int page) {
        if (!mPages.containsKey(page) && mRequestedPages.add(page)) {
            getPageData(page);
        }
    }

    @Override
    public int getCount() {
        if (mTotalCount == -1) {
            requestPage(1);
            return 0;
        }
        return mTotalCount;
    }

    @Override
    public T getItem(int position) {
        int page = position / mCountPerPage + 1;
        List<T> items = mPages.get(page);
        if (items == null) {
            requestPage(page);
            return mPlaceholder;
        }
        int index = position % mCountPerPage;
        return index < items.size() ? items.get(index) : mPlaceholder;
    }

    public Context getContext() {
        return mContext;
    }

    /** Leaving the selectable state drops the selection. */
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
        if (!selectable) {
            mSelected.clear();
        }
    }

    public boolean isSelected(int position) {
        return mSelected.contains(position);
    }

    public void toggleItemSelected(int position) {
        if (!mSelectable) {
            return;
        }
        if (!mSelected.remove(position)) {
            mSelected.add(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectItemCount() {
        return mSelected.size();
    }

    /** The selected items in list order. */
    public List<T> getSelectItems() {
        List<T> items = new ArrayList<T>();
        for (int position : mSelected) {
            items.add(getItem(position));
        }
        return items;
    }

    public void registerActivity(Activity activity) {
        mDialogActivity = activity;
    }

    public void unregisterActivity(Activity activity) {
        if (mDialogActivity == activity) {
            mDialogActivity = null;
        }
    }
}
