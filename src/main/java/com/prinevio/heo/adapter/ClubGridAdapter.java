/*
 * Fills each grid cell of a club list with the club image, name and member count, inflating
 * grid_club once per new cell and reusing its views through a ViewHolder tag.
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
import com.prinevio.heo.manager.server.object.ClubObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ClubGridAdapter extends BaseAdapter<ClubObject>{

    public ClubGridAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_club, parent, false);
            viewHolder.ivClub = (ImageView) convertView.findViewById(R.id.ivClub);
            viewHolder.tvClubName = (TextView) convertView.findViewById(R.id.tvClubName);
            viewHolder.tvClubMember = (TextView) convertView.findViewById(R.id.tvClubMember);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ClubObject object = getItem(position);
        ImageLoader.getInstance().displayImage(object.club_image_url, viewHolder.ivClub);
        viewHolder.tvClubName.setText(object.name);
        // members_count fills the placeholder of the localized no_of_member string, so the wording
        // around the number comes from the resource.
        String memberCount  = String.format(getContext().getString(R.string.no_of_member), object.members_count);
        viewHolder.tvClubMember.setText(memberCount);
        return convertView;
    }

    class ViewHolder{
        ImageView ivClub;
        TextView tvClubName;
        TextView tvClubMember;
    }
}
