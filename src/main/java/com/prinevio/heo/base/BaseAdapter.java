package com.prinevio.heo.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * List and grid adapter over an ArrayList. getView hands every row to reuseView, where subclasses
 * inflate or recycle their own row layout.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    private Context context;

    /**
     * The list setData was given, kept by reference, so a caller that adds to its own list sees the
     * same positions here.
     */
    protected ArrayList<T> arrayList = new ArrayList<T>();

    /**
     * The int is not used; each subclass picks its row layout in reuseView. Callers pass 0.
     */
    public BaseAdapter(Context context, int resource) {
        this.context = context;
    }

    public abstract View reuseView(int position, View convertView, ViewGroup parent);

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the list and redraws the rows.
     */
    public void setData(ArrayList<T> arrayList) {
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public T getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return reuseView(position, convertView, parent);
    }
}
