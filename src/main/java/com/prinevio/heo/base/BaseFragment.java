/*
 * Base for the app's fragments: onCreateView inflates layoutId into v and then calls loadLayout
 * and bindEvent, so subclasses look up their views through v. onClick uses the same one-second
 * click timestamp as BaseActivity.
 */
package com.prinevio.heo.base;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public int layoutId;
    public View v;
    private long mLastClickTime = 0;
    public BaseActivity baseActivity;

    /**
     * baseActivity stays null with this constructor.
     */
    public BaseFragment(int layoutId){
        super();
        this.layoutId = layoutId;
    }

    public BaseFragment(BaseActivity activity ,int layoutId){
        super();
        this.baseActivity = activity;
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, as the fragment manager adds the returned view
        // itself.
        v = inflater.inflate(layoutId, container , false);
        loadLayout();
        bindEvent();
        return v;
    }

    @Override
    public void onClick(View v) {
        // Only record a click if at least one second has passed since the last one
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    public abstract void loadLayout();

    public abstract void bindEvent();

}
