/*
 * Builds each row of the conversation list: the other participant's photo and name, a last-message
 * preview, the time since the last update and an unread badge. reuseView inflates row_chat_list
 * once per new row and keeps its views in a ViewHolder tag, then refills every field from the
 * ConversationObject at that position on each bind.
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
import com.prinevio.heo.manager.server.object.ConversationObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatAdapter extends BaseAdapter<ConversationObject> {

    public ChatAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        // New rows store their ViewHolder in the view tag; a recycled row reads it back, so
        // findViewById runs once per inflated row.
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_chat_list, parent, false);
            viewHolder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
            viewHolder.tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            viewHolder.tvUnreadNumber = (TextView) convertView.findViewById(R.id.tvUnreadNumber);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ConversationObject object = getItem(position);
        ImageLoader.getInstance().displayImage(object.interlocutor.profile_image_url, viewHolder.ivProfile);
        viewHolder.tvMemberName.setText(object.interlocutor.name);
        // A last message with no content is shown as the photo label. With no last message at all,
        // tvMessage is emptied, so a recycled row keeps no earlier conversation's message.
        if (object.last_message != null) {
            if (object.last_message.content != null){
                viewHolder.tvMessage.setText(object.last_message.content);
            } else {
                viewHolder.tvMessage.setText(R.string.photo);
            }
        } else {
            viewHolder.tvMessage.setText("");
        }
        // PrettyTime renders updated_at relative to the current time, so the text is recomputed on
        // every bind.
        viewHolder.tvDate.setText(new PrettyTime().format(object.updated_at));
        // The count text is always set, but the badge is visible only for a count above zero, so a
        // recycled row drops a badge it no longer needs.
        viewHolder.tvUnreadNumber.setText(String.valueOf(object.unread_count));
        if (object.unread_count > 0){
            viewHolder.tvUnreadNumber.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvUnreadNumber.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView ivProfile;
        TextView tvMemberName;
        TextView tvDate;
        TextView tvUnreadNumber;
        TextView tvMessage;
    }
}
