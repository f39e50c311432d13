package com.prinevio.heo.fragment;

import android.view.View;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseFragment;

/**
 * Tutorial page 3 of 3: a short text and a Next button that tells the listener.
 */
public class Tutorial3Fragment extends BaseFragment {

    /**
     * Set by the hosting activity.
     */
    public TutorialFragmentListener listener;

    public Tutorial3Fragment() {
        super(R.layout.fragment_tutorial3);
    }

    @Override
    public void loadLayout() {
    }

    @Override
    public void bindEvent() {
        v.findViewById(R.id.btnNext).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btnNext) {
            listener.onP3NextButtonClicked();
        }
    }

    public interface TutorialFragmentListener {
        void onP3NextButtonClicked();
    }
}
