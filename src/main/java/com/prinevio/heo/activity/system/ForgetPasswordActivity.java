/*
 * Takes an email address and asks the server to start a password reset for it. The top-right
 * button or the Done key on the email field submits it. An address that fails the local check is
 * rejected before any request is sent. The outcome is shown in a dialog, and the screen stays open
 * either way, unlike the other forms here, which finish on success.
 */
package com.prinevio.heo.activity.system;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.util.Utility;

public class ForgetPasswordActivity extends BaseDetailActivity {

  /**
   * UI Binding here
   */
  EditText edtEmail;

  /*
   * Overrided functions
   */
  @Override
  public int getLayoutId() {
    return R.layout.activity_forget_password;
  }

  @Override
  public void loadLayout() {
    super.loadLayout();

    updateTitleString(R.string.forget_password);
    updateTopRightButtonText(R.string.done);
    edtEmail = (EditText) findViewById(R.id.edtEmail);
  }

  @Override
  public void bindEvent() {
    super.bindEvent();

    // UI Listener here
    findViewById(R.id.topRightButton).setOnClickListener(this);
    // Done on the email field submits the form like the top-right button; other editor actions
    // return false.
    edtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          performForgetPassword();
          handled = true;
        }
        return handled;
      }
    });
  }

  /**
   * UI view listeners
   */
  @Override
  public void onClick(View view) {
    super.onClick(view);

    switch (view.getId()) {
      case R.id.topRightButton:
        performForgetPassword();
        break;
    }
  }

  /**
   * 기능 구현 함수는 다음 섹션으로 넣어주세요
   */

  private void performForgetPassword() {
    String email = edtEmail.getText().toString();
    // Utility.isValidEmail decides the format, so an empty field and a malformed address both get
    // the same missing-email message.
    if (!Utility.isValidEmail(email)) {
      showErrorDialog(R.string.missing_email);
      edtEmail.requestFocus();
    } else {
      showLoadingDialog();
      HEOServer.getInstance().forgetPassword(email, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
        @Override
        public void onFetchComplete(CommonRequest result) {
          dismissLoadingDialog();
          // A valid response only shows the success message; the activity is not finished, so the
          // form remains on screen.
          if (result.meta.isValid())
            showMessageDialog(R.string.alert_success, R.string.forget_password_success);
          else
            showErrorDialog(result.meta.error_message);
        }

        @Override
        public void onFetchFail(String result) {
          dismissLoadingDialog();
          showErrorDialog(result);
        }
      });
    }
  }
}
