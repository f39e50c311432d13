/*
 * Lists UserDetailObject members as row_member_contacts rows with a profile image, name and title.
 * A new row is inflated only when reuseView gets no recycled view. Its three child views are
 * cached in a ViewHolder kept as the row's tag, and every bind refills them from the item at the
 * given position. Taps are left to the hosting list.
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

public class MemberAdapter extends BaseAdapter<UserDetailObject> {

    class ViewHolder {
        ImageView ivProfile;
        TextView tvMemberName, tvMemberTitle;
    }

    public MemberAdapter(Context context) {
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

            // Keeping the holder as the row's tag lets a recycled row skip the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserDetailObject object = getItem(position);
        // The image, name and title are rewritten on every bind, so a recycled row shows nothing
        // left over from its earlier user.
        ImageLoader.getInstance().displayImage(object.profile_image_url, holder.ivProfile);
        holder.tvMemberName.setText(object.name);
        holder.tvMemberTitle.setText(object.title);

        return convertView;
    }
}
