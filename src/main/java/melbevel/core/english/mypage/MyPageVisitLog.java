/*
 * Shows the user's visit log as a list of months, headed by one extra row that opens the log
 * without a month filter. Each resume clears the list and requests the log through KankoCgi, which
 * answers in onLoadedCgiCallback. That callback hides the loading image and then shows the no-data
 * message box, shows an error dialog, or builds the list through initCountView. A null entry put
 * at index 0 of the month list marks the extra row, and both the adapter and the click listener
 * test for that null. While resumed, the activity registers itself with MyPage.setFrontActivity
 * and clears that on pause.
 */
package melbevel.core.english.mypage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.KankoActivity;
import melbevel.core.english.R;
import melbevel.core.english.model.CommHeader;
import melbevel.core.english.model.DpiFactory;
import melbevel.core.english.util.KankoCgi;
import melbevel.core.english.util.jsonconverter.CommHeaderJsonConverter;
import melbevel.core.english.util.jsonconverter.MyPageJSONConverter;
import melbevel.core.english.widget.MyPageMsgBox;

public class MyPageVisitLog extends KankoActivity implements KankoCgi.KankoCgiListener{

    private LayoutInflater mInflater;
    /**
     * Message box added over the main layout; made visible when the log is empty or the header
     * status is "0200".
     */
    private TextView mMsgBox;
    private ListView mCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must be set before initNoDataMsgBox, which looks up R.id.main in it.
        setContentView(R.layout.my_page_visit_log);

        // message box
        initNoDataMsgBox();
    }

    @Override
    protected void onResume() {
        MyPage.setFrontActivity(this);
        ListView countList = (ListView) findViewById(R.id.count);
        // Dropping the old adapter means rows from an earlier load are not shown while the new
        // request runs; the callback sets a fresh adapter.
        countList.setAdapter(null);
        KankoCgi cgi = new KankoCgi(this, this);
        cgi.getMyLogList();
        super.onResume();
    }

    @Override
    protected void onPause() {
        MyPage.setFrontActivity(null);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the menu is filled in onPrepareOptionsMenu instead.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing before rebuilding through the superclass each time the menu opens keeps items
        // from piling up on repeated opens.
        menu.clear();
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onErrorDialogDismiss(DialogInterface dialog) {
        // Dismissing an error dialog ends this screen, since there is no list to show.
        finish();
    }
    
    /**
     * Builds an adapter over logList, where a null entry is the extra leading row and every other
     * entry is one month, and routes taps to MyPageVisitLogList.
     */
    private void initCountView(final List<VisitLogMonth> logList) {
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return logList.size();
            }

            @Override
            public Object getItem(int position) {
                return logList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Resources res = parent.getResources();
                String text;
                ViewHolder vh;
                int imgResId;

                if (convertView == null) {
                    // Rows are inflated only when no recycled view is passed; recycled rows reuse
                    // the child views cached in the ViewHolder tag.
                    convertView = mInflater.inflate(R.layout.my_page_visit_log_count, null);

                    vh = new ViewHolder();
                    vh.image = (ImageView) convertView.findViewById(R.id.photo_img);
                    vh.text = (TextView) convertView.findViewById(R.id.year_month);
                    convertView.setTag(vh);
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }

                // The null entry gets the icon_log50 image and the near50 string; month rows get
                // the calendar icon and the year_month string formatted with year then month.
                if (logList.get(position) == null) {
                    imgResId = R.drawable.icon_log50;
                    text = res.getString(R.string.near50);
                } else {
                    imgResId = R.drawable.icon_logcalendar;
                    text = res.getString(R.string.year_month, logList.get(position).getYear(), logList.get(position).getMonth());
                }

                DpiFactory dpi = new DpiFactory(getBaseContext());
                vh.image.setImageBitmap(dpi.createDpiBitmap(res, imgResId));
                vh.text.setText(text);
                return convertView;
            }
        };
        mCountView = (ListView) findViewById(R.id.count);
        mCountView.setAdapter(adapter);
        mCountView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map straight into logList because the list has no header views.
                    // Position 0 is the null entry, so it opens the list screen with no "year" or
                    // "month" extras.
                    VisitLogMonth visitLogMonth = logList.get(position);
                    if (visitLogMonth == null) {
                        Intent intent = new Intent(MyPageVisitLog.this, MyPageVisitLogList.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyPageVisitLog.this, MyPageVisitLogList.class);
                        intent.putExtra("year", visitLogMonth.getYear());
                        intent.putExtra("month", visitLogMonth.getMonth());
                        startActivity(intent);
                    }
                }
        });

    }

    @Override
    public void onLoadedCgiCallback(JSONObject body, JSONObject header) {

        ImageView listLoading = (ImageView) findViewById(R.id.image_not_load);
        listLoading.setVisibility(View.GONE);

        // A null body with header status "0200" counts as "no data" and only shows the message
        // box. Any other status, or a header that fails to parse, leaves isCgiError false, so the
        // finally block shows the communication error dialog.
        if (body == null) {
            boolean isCgiError = false;
            try {
                CommHeader hdr = CommHeaderJsonConverter.toCommHeader(header);
                if (hdr.getStatus().equals("0200")) {
                    mMsgBox.setVisibility(View.VISIBLE);
                    isCgiError = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } finally {
                if (!isCgiError) {
                    showDialog(DIALOG_COMM_ERROR);
                }
            }
            return;
        }

        try {
            JSONArray arrayLog = body.getJSONArray("log_data");
            // An empty "log_data" array shows the message box and returns before any adapter is
            // set, so the list stays empty.
            if (arrayLog.length() == 0) {
                mMsgBox.setVisibility(View.VISIBLE);
                return;
            } else {
                mMsgBox.setVisibility(View.GONE);
            }

            List<VisitLogMonth> list = MyPageJSONConverter.toVisitLogListMonth(arrayLog);
            // The null at index 0 adds the leading row: three months from the converter become
            // four rows, and row 0 is the null entry.
            list.add(0, null);
            initCountView(list);
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or malformed "log_data" array is reported with the same dialog as a failed
            // request.
            showDialog(DIALOG_COMM_ERROR);
        }
    }

    private void initNoDataMsgBox() {
        mMsgBox = new MyPageMsgBox(this);
        mMsgBox.setText(R.string.my_page_no_data_log);
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main);
        // If the layout has no R.id.main, the box is never attached, and later visibility changes
        // have no visible effect.
        if (mainLayout != null) {
            mainLayout.addView(mMsgBox);
        }
    }

    /**
     * Caches a row's image and text views so getView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        ImageView image;
        TextView text;
    }
}
