/*
 * Shows the last intro screen: it animates the logo as the layout loads and offers account
 * creation or login, each started for a result with its own request code. onActivityResult routes
 * on that code. A successful registration shows a success dialog and stays here, while a
 * successful login opens ClubSelectionActivity and finishes this screen. Back uses the same
 * two-press, two-second exit as the tutorial pager.
 */
package com.prinevio.heo.activity.system;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

public class IntroductionFinalActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Request codes that onActivityResult uses to tell which child screen returned; they only need
   * to differ from each other.
   */
  private final static int REGISTER_REQUEST = 1000;
  private final static int LOGIN_REQUEST = 1001;

  boolean isAnimating = false;

  /*
   * Overrided functions
   */
  @Override
  public int getLayoutId() {
    return R.layout.activity_tutorial_final;
  }

  @Override
  public void loadLayout() {

    playAnimation();
  }

  @Override
  public void bindEvent() {
    // UI Listener here

    findViewById(R.id.btnCreateAccount).setOnClickListener(this);
    findViewById(R.id.btnLogin).setOnClickListener(this);
  }

  /**
   * UI view listeners
   */
  boolean doubleBackToExitPressedOnce = false;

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

  @Override
  public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    if (id == R.id.btnCreateAccount) {
      Utility.presentActivity(this, RegistrationActivity.class, REGISTER_REQUEST);
    } else if (id == R.id.btnLogin) {
      Utility.presentActivity(this, LoginActivity.class, LOGIN_REQUEST);
    }
  }


  /**
   * 기능 구현 함수는 다음 섹션으로 넣어주세요
   */

  private void playAnimation() {
    // The isAnimating guard makes the logo animation run at most once per activity instance, even
    // if playAnimation is called again.
    if (!isAnimating) {
      isAnimating = true;

      ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
      // Moves the logo down by 80 dp, converted to pixels, and scales it to 1.5 times its size
      // over 720 ms.
      ivLogo.animate().translationYBy(Utility.dp2Px(80)).scaleX(1.5f).scaleY(1.5f).setDuration(720);

    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REGISTER_REQUEST) {
      // RegistrationActivity sets RESULT_OK only after a valid sign-up response; this screen stays
      // open, so the login button remains available.
      if (resultCode == RESULT_OK) {
        showMessageDialog(R.string.register_success, R.string.register_success_message);
      }
    } else if (requestCode == LOGIN_REQUEST) {
      if (resultCode == RESULT_OK) {
        Utility.presentActivity(this, ClubSelectionActivity.class);
        finish();
      }
    }
  }
}
