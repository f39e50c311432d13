package com.prinevio.heo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseAdapter;
import com.prinevio.heo.manager.server.object.NotificationObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * One row per notification: who caused it, the message and how long ago. Unread messages are
 * bold. Taps are handled by the list, not here.
 */
public class NotificationsAdapter extends BaseAdapter<NotificationObject> {

    public NotificationsAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_notification, parent, false);
            viewHolder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
            viewHolder.tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        NotificationObject object = getItem(position);
        ImageLoader.getInstance().displayImage(object.source_user.profile_image_url, viewHolder.ivProfile);
        viewHolder.tvMemberName.setText(object.source_user.name);
        viewHolder.tvMessage.setText(object.message);
        // Set in both states so a recycled row does not keep the previous row's weight.
        viewHolder.tvMessage.setTypeface(null, object.read ? Typeface.NORMAL : Typeface.BOLD);
        // Relative to now, like "3 hours ago".
        viewHolder.tvDate.setText(new PrettyTime().format(object.created_at));
        return convertView;
    }

    class ViewHolder {
        ImageView ivProfile;
        TextView tvMemberName;
        TextView tvMessage;
        TextView tvDate;
    }
}
