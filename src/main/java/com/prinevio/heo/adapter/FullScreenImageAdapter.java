package com.prinevio.heo.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prinevio.heo.R;
import com.prinevio.heo.manager.server.object.ZoomImageObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One full-screen page per image, in list order, for ZoomImageActivity's pager.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<ZoomImageObject> imageObjects;

    public FullScreenImageAdapter(Activity activity, ArrayList<ZoomImageObject> imageObjects) {
        this.activity = activity;
        this.imageObjects = imageObjects;
    }

    @Override
    public int getCount() {
        return imageObjects.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The page's view is its own key, so destroyItem can remove it directly.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.page_zoom_image, container, false);
        ImageView ivZoomImage = (ImageView) page.findViewById(R.id.ivZoomImage);
        ImageLoader.getInstance().displayImage(imageObjects.get(position).imageUrl, ivZoomImage);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
