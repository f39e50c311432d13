package com.prinevio.heo.activity.system;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;

/**
 * Terms and conditions: a title and a fixed text, opened from the settings.
 */
public class TermsActivity extends BaseDetailActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_terms;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.terms_title);
    }
}
