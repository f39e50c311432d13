package com.prinevio.heo.base;

import android.view.View;

import com.prinevio.heo.R;

/**
 * Base for screens opened on top of another one: the title bar's topLeftButton goes back through
 * onBackPressed(), so a screen's own onBackPressed override runs for it as well.
 */
public abstract class BaseDetailActivity extends BaseActivity {

    /**
     * Nothing to look up here; screens call it through super before their own lookups.
     */
    @Override
    public void loadLayout() {
    }

    /**
     * Wires the back button. Screens that override this call it through super, and those that do
     * not inherit it, so it runs on every detail screen. A layout without a topLeftButton is
     * skipped.
     */
    @Override
    public void bindEvent() {
        View topLeftButton = findViewById(R.id.topLeftButton);
        if (topLeftButton != null) {
            topLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
}
