/*
 * Renders each row of an event list: a background color marking events whose is_attending is true,
 * the start date and time, the creator's name and photo, the title, description and attendee
 * count. reuseView inflates row_events once per new row, keeps its views in a ViewHolder tag, and
 * sets every field from the EventsObject at that position on each bind.
 */
package com.prinevio.heo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseAdapter;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;

public class EventsAdapter extends BaseAdapter<EventsObject> {

    public EventsAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated rows fill this holder; recycled rows replace it with the one stored
        // in their tag.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_events, parent, false);
            viewHolder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
            viewHolder.backgroundView = convertView.findViewById(R.id.backgroundView);
            viewHolder.tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            viewHolder.tvStartDate = (TextView) convertView.findViewById(R.id.tvStartDate);
            viewHolder.tvEventName = (TextView) convertView.findViewById(R.id.tvEventName);
            viewHolder.tvEventDescription = (TextView) convertView.findViewById(R.id.tvEventDescription);
            viewHolder.tvJoinedCount = (TextView) convertView.findViewById(R.id.tvJoinedCount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        EventsObject object = getItem(position);
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        // Red when is_attending is true, white otherwise; both branches set a color, so a recycled
        // row never keeps the previous event's highlight.
        viewHolder.backgroundView.setBackgroundColor(object.is_attending ?
                getContext().getResources().getColor(R.color.Red) :
                getContext().getResources().getColor(R.color.White));
        // Start shows the long date, a dash and the time, all in the device's formats.
        viewHolder.tvStartDate.setText(dateFormat.format(object.start_date) + " - " + timeFormat.format(object.start_date));
        // The creator's name is followed by a space and the localized create_by_event text.
        viewHolder.tvMemberName.setText(object.user.name + " " + getContext().getString(R.string.create_by_event));
        ImageLoader.getInstance().displayImage(object.user.profile_image_url, viewHolder.ivProfile);
        viewHolder.tvEventName.setText(object.title);
        viewHolder.tvEventDescription.setText(object.description);
        // attendees_count fills the placeholder of the joined_count string.
        viewHolder.tvJoinedCount.setText(String.format(getContext().getString(R.string.joined_count), object.attendees_count));
        return convertView;
    }

    class ViewHolder {
        View backgroundView;
        ImageView ivProfile;
        TextView tvMemberName;
        TextView tvStartDate;
        TextView tvEventName;
        TextView tvEventDescription;
        TextView tvJoinedCount;
    }
}
