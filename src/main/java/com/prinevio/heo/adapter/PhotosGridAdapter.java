package com.prinevio.heo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseAdapter;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One grid cell per event photo. Taps are handled by the grid, not here.
 */
public class PhotosGridAdapter extends BaseAdapter<ImageObject> {

    public PhotosGridAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View reuseView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_photo, parent, false);
            viewHolder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(getItem(position).image_url, viewHolder.ivPhoto);
        return convertView;
    }

    class ViewHolder {
        ImageView ivPhoto;
    }
}
