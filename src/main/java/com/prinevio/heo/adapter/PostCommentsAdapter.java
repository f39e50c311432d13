package com.prinevio.heo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseAdapter;
import com.prinevio.heo.manager.server.object.PostCommentObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * One row per comment: the author's picture, name and title, how long ago, and the text. Taps are
 * handled by the list, not here.
 */
public class PostCommentsAdapter extends BaseAdapter<PostCommentObject> {

    public PostCommentsAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_comment, parent, false);
            viewHolder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
            viewHolder.tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            viewHolder.tvMemberTitle = (TextView) convertView.findViewById(R.id.tvMemberTitle);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PostCommentObject object = getItem(position);
        ImageLoader.getInstance().displayImage(object.user.profile_image_url, viewHolder.ivProfile);
        viewHolder.tvMemberName.setText(object.user.name);
        viewHolder.tvMemberTitle.setText(object.user.title);
        // Relative to now, like "5 minutes ago".
        viewHolder.tvDate.setText(new PrettyTime().format(object.created_at));
        viewHolder.tvMessage.setText(object.content);
        return convertView;
    }

    class ViewHolder {
        ImageView ivProfile;
        TextView tvMemberName;
        TextView tvMemberTitle;
        TextView tvDate;
        TextView tvMessage;
    }
}
