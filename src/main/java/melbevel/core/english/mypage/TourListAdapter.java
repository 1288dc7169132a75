/*
 * Turns each TourListItem into one row of the registered-tour layout, showing a split start and
 * goal name, registration time, required time, spot count, a selection mark and a transport icon.
 * Both constructors load the name separator once for getView to reuse, and rows are recycled
 * through a ViewHolder kept as the view's tag.
 */
package melbevel.core.english.mypage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import melbevel.core.english.R;
import melbevel.core.english.map.activity.LocationSelectionMapActivity;
import melbevel.core.english.model.TourListItem;
import melbevel.core.english.widget.PagingAdapter;

public abstract class TourListAdapter extends PagingAdapter<TourListItem> {

    /**
     * Caches the row's child views so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView tourNameStart;
        TextView tourNameGoal;
        TextView timeStamp;
        TextView timeRequired;
        TextView numSpot;
        ImageView selected;
        ImageView icon;
    }

    /**
     * Parent for which mInflater was last fetched; a different parent makes getView fetch the
     * inflater again from that parent's context.
     */
    private ViewGroup mParent = null;
    private LayoutInflater mInflater = null;
    private String mTourNameSeparator;

    /**
     * Hands hasmore and a new empty TourListItem to the base class; the second constructor starts
     * from a given list instead.
     */
    public TourListAdapter(Context context, int hasmore) {
        super(context, hasmore, new TourListItem());
        this.mTourNameSeparator = context.getString(R.string.tour_name_sepalator);
    }

    public TourListAdapter(Context context, List<TourListItem> tours) {
        super(context, tours);
        this.mTourNameSeparator = context.getString(R.string.tour_name_sepalator);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TourListItem item = getItem(position);
        Context context = parent.getContext();
        ViewHolder holder;
        if (convertView == null) {
            if (mParent != parent || mInflater == null) {
                mParent = parent;
                mInflater = (LayoutInflater)parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = mInflater.inflate(R.layout.my_page_registered_tour_list, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.tourNameStart = (TextView)convertView.findViewById(R.id.tour_name_start);
            holder.tourNameGoal = (TextView)convertView.findViewById(R.id.tour_name_goal);
            holder.timeStamp = (TextView)convertView.findViewById(R.id.time_stamp);
            holder.timeRequired = (TextView)convertView.findViewById(R.id.time_required);
            holder.numSpot = (TextView)convertView.findViewById(R.id.num_spot);
            holder.selected = (ImageView) convertView.findViewById(R.id.selected);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // split treats the separator as a regular expression, and the name must contain it because
        // index 1 is read; the separator is put back in front of the goal, e.g. start, separator,
        // goal gives start and separator+goal.
        String[] tourName = item.getTourName().split(mTourNameSeparator);
        holder.tourNameStart.setText(tourName[0]);
        holder.tourNameGoal.setText(mTourNameSeparator + tourName[1]);

        // Uses the default time zone; MONTH is zero-based, hence the +1 before formatting.
        Calendar cal = Calendar.getInstance();
        cal.setTime(item.getRegistDate());
        holder.timeStamp.setText(context.getString(R.string.time_stamp_format,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

        // Splits the total by 60, e.g. 135 gives 2 and 15 and uses the hour form, while 45 gives 0
        // and 45 and uses the minutes-only form.
        int hours = item.getTotalTime() / 60;
        int minutes = item.getTotalTime() % 60;
        if (hours > 0) {
            holder.timeRequired.setText(context.getString(R.string.about_hour_minutes, hours, minutes));
        } else {
            holder.timeRequired.setText(context.getString(R.string.about_minutes, minutes));
        }

        holder.numSpot.setText(context.getString(R.string.spot_format, item
                .getSpotCount()));

        // Both branches set visibility because a recycled row may still show the mark of the item
        // it held before.
        if (isSelected(position)) {
            holder.selected.setVisibility(View.VISIBLE);
        } else {
            holder.selected.setVisibility(View.GONE);
        }

        // A type matching none of the three values leaves the icon as it was, which on a recycled
        // row is the earlier item's icon.
        String type = item.getNavitype();
        if (LocationSelectionMapActivity.TransType.WALK.getValue().equals(type)) {
            holder.icon.setImageResource(R.drawable.tourcell_walk);
        } else if (LocationSelectionMapActivity.TransType.BYKE.getValue().equals(type)) {
            holder.icon.setImageResource(R.drawable.tourcell_byke);
        } else if (LocationSelectionMapActivity.TransType.CAR.getValue().equals(type)) {
            holder.icon.setImageResource(R.drawable.tourcell_car);
        }

        return convertView;
    }

}
