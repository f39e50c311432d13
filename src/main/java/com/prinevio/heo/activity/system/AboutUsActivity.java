package com.prinevio.heo.activity.system;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;

/**
 * About the app: a title and a fixed text, opened from the settings.
 */
public class AboutUsActivity extends BaseDetailActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.about_us_title);
    }
}
