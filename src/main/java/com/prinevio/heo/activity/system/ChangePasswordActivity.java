/*
 * Lets a signed-in user change their password. The top-right button and the Done key on the
 * confirm field both call performChangePassword, which checks the three fields locally and only
 * then contacts the server. On success the server returns a fresh access token, which is stored
 * and applied to the request headers before a success dialog closes the screen. Any failure leaves
 * the screen open with an error dialog.
 */
package com.prinevio.heo.activity.system;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.ChangePasswordRequest;

public class ChangePasswordActivity extends BaseDetailActivity {

  /**
   * UI Binding here
   */
  EditText edtCurrentPassword;
  EditText edtNewPassword;
  EditText edtConfirmNewPassword;

  /*
   * Overrided functions
   */
  @Override
  public int getLayoutId() {
    return R.layout.activity_change_password;
  }

  @Override
  public void loadLayout() {
    super.loadLayout();

    updateTitleString(R.string.setting_ch_password);
    updateTopRightButtonText(R.string.done);

    edtCurrentPassword = (EditText) findViewById(R.id.edtCurrentPassword);
    edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
    edtConfirmNewPassword = (EditText) findViewById(R.id.edtConfirmNewPassword);
  }

  @Override
  public void bindEvent() {
    super.bindEvent();

    // UI Listener here
    findViewById(R.id.topRightButton).setOnClickListener(this);
    // Done on the last field submits the form the same way the top-right button does; returning
    // true marks the action as handled, and other editor actions return false and keep their
    // default handling.
    edtConfirmNewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          performChangePassword();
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
        performChangePassword();
        break;
    }
  }

  /**
   * 기능 구현 함수는 다음 섹션으로 넣어주세요
   */

  private void performChangePassword() {

    // The checks run in a fixed order and stop at the first failure, which shows one error and
    // focuses that field; an empty current password is reported even if the new ones also
    // mismatch.
    String current = edtCurrentPassword.getText().toString();
    String newPass = edtNewPassword.getText().toString();
    String confirmNewPass = edtConfirmNewPassword.getText().toString();

    if (TextUtils.isEmpty(current)) {
      showErrorDialog(R.string.missing_current_password);
      edtCurrentPassword.requestFocus();
    } else if (TextUtils.isEmpty(newPass)) {
      showErrorDialog(R.string.missing_new_password);
      edtNewPassword.requestFocus();
    } else if (TextUtils.isEmpty(confirmNewPass)) {
      showErrorDialog(R.string.missing_confirm_new_password);
      edtConfirmNewPassword.requestFocus();
    } else if (newPass.length() < 6) {
      showErrorDialog(R.string.password_not_more_than_6);
      edtNewPassword.requestFocus();
    } else if (!newPass.equals(confirmNewPass)) {
      showErrorDialog(R.string.password_mismatch);
      edtNewPassword.requestFocus();
    } else {

      hideKeyboard();
      showLoadingDialog(R.string.alert_editing);

      // The call is asynchronous, so the loading dialog shown just before stays up until one of
      // the two callbacks dismisses it.
      HEOServer.getInstance().changePassword(current, newPass, new HEOServer.OnFetchCompleteListener<ChangePasswordRequest>() {
        @Override
        public void onFetchComplete(ChangePasswordRequest result) {
          dismissLoadingDialog();
          if (result.meta.isValid()) {
            // The token is stored and the headers are refreshed before the success dialog appears;
            // the screen closes only when the user confirms that dialog.
            DataManger.getInstance().saveAccessToken(result.access_token);
            HEOServer.getInstance().updateHeader();
            showMessageDialog(R.string.alert_edit_info, R.string.success_edit_password, new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                finish();
              }
            });
          } else
            showErrorDialog(result.meta.error_message);
        }

        @Override
        public void onFetchFail(String result) {
          dismissLoadingDialog();
          // Fetch failures arrive as a plain message string, which is shown unchanged.
          showErrorDialog(result);
        }
      });
    }
  }
}
