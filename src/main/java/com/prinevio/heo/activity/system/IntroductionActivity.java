/*
 * Runs the first-run tutorial by showing three fixed fragments in a ViewPager, each calling back
 * here through its listener when its next button is pressed. The first two callbacks smooth-scroll
 * the pager forward. The third opens IntroductionFinalActivity and finishes this one. Leaving with
 * Back takes two presses within two seconds, and that exit sets the CLOSE_APP result.
 */
package com.prinevio.heo.activity.system;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.fragment.Tutorial1Fragment;
import com.prinevio.heo.fragment.Tutorial2Fragment;
import com.prinevio.heo.fragment.Tutorial3Fragment;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

public class IntroductionActivity extends BaseActivity implements Tutorial1Fragment.TutorialFragmentListener, Tutorial2Fragment.TutorialFragmentListener, Tutorial3Fragment.TutorialFragmentListener {


  /**
   * The fragments are created once along with the activity, and the adapter hands out these same
   * instances; loadLayout points their listeners at this activity before the adapter is attached.
   */
  Tutorial1Fragment tutorial1Fragment = new Tutorial1Fragment();
  Tutorial2Fragment tutorial2Fragment = new Tutorial2Fragment();
  Tutorial3Fragment tutorial3Fragment = new Tutorial3Fragment();

  ViewPager viewPager;
  MyFragmentAdapter adapter;

  /*
   * Overrided functions
   */
  @Override
  public int getLayoutId() {
    return R.layout.activity_tutorial;
  }

  @Override
  public void loadLayout() {
    tutorial1Fragment.listener = this;
    tutorial2Fragment.listener = this;
    tutorial3Fragment.listener = this;

    viewPager = (ViewPager) findViewById(R.id.viewPager);
    adapter = new MyFragmentAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);
  }

  @Override
  public void bindEvent() {
  }

  /**
   * UI view listeners
   */
  boolean doubleBackToExitPressedOnce = false;

  /**
   * The first press sets the flag, shows a toast and schedules a reset 2000 ms later; a second
   * press before the reset sets CLOSE_APP and closes. Presses at 0 ms and 1500 ms exit, while
   * presses at 0 ms and 2500 ms only show the toast twice.
   */
  @Override
  public void onBackPressed() {
    if (doubleBackToExitPressedOnce) {
      setResult(Constant.CLOSE_APP);
      super.onBackPressed();
    } else {
      this.doubleBackToExitPressedOnce = true;
      Toast.makeText(this, R.string.double_click_to_exit, Toast.LENGTH_SHORT).show();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          doubleBackToExitPressedOnce = false;
        }
      }, 2000);
    }
  }

  /**
   * 기능 구현 함수는 다음 섹션으로 넣어주세요
   */


  @Override
  public void onP1NextButtonClicked() {
    viewPager.setCurrentItem(1, true);
  }

  @Override
  public void onP2NextButtonClicked() {
    viewPager.setCurrentItem(2, true);
  }

  @Override
  public void onP3NextButtonClicked() {
    Utility.presentActivity(this, IntroductionFinalActivity.class);
    finish();
  }

  public class MyFragmentAdapter extends FragmentPagerAdapter {

    public MyFragmentAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      // getCount of 3 limits the pager to positions 0, 1 and 2, each mapped to its own tutorial
      // fragment.
      if (position == 0) {
        return tutorial1Fragment;
      } else if (position == 1) {
        return tutorial2Fragment;
      } else if (position == 2) {
        return tutorial3Fragment;
      }
      return null;
    }

    @Override
    public int getCount() {
      return 3;
    }
  }
}
