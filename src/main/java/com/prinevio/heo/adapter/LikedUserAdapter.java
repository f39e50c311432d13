/*
 * Shows UserDetailObject entries as row_member_contacts rows with a profile image, name and title.
 * reuseView inflates the layout only when no recycled row is given, caches the three child views
 * in a ViewHolder stored as the row's tag, then fills them from the item at the position. No click
 * handling is attached to rows here.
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
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LikedUserAdapter extends BaseAdapter<UserDetailObject> {

    class ViewHolder {
        ImageView ivProfile;
        TextView tvMemberName, tvMemberTitle;
    }

    public LikedUserAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_member_contacts, parent, false);
            holder.ivProfile = (ImageView) convertView.findViewById(R.id.ivProfile);
            holder.tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            holder.tvMemberTitle = (TextView) convertView.findViewById(R.id.tvMemberTitle);

            // The holder rides on the row's tag so a recycled row gets its views back without
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserDetailObject object = getItem(position);
        // The image, name and title are all set on every bind, which overwrites what a recycled
        // row showed for its previous user.
        ImageLoader.getInstance().displayImage(object.profile_image_url, holder.ivProfile);
        holder.tvMemberName.setText(object.name);
        holder.tvMemberTitle.setText(object.title);

        return convertView;
    }
}
