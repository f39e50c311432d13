/*
 * Signs a user in with email and password, then registers the device. Once sign-in itself has
 * succeeded, it returns RESULT_OK to the caller whatever the device call does. A valid sign-in
 * stores the access token and user object and refreshes the request headers, and a token in the
 * device response replaces the first one. A meta code of 4061 instead offers to resend the
 * activation email for the entered address. Any other server error is shown in a dialog.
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
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.DeviceRegisterRequest;
import com.prinevio.heo.manager.server.request.SignInRequest;
import com.prinevio.heo.util.Utility;

public class LoginActivity extends BaseDetailActivity {

  /**
   * UI Binding here
   */
  EditText edtEmail;

  EditText edtPassword;

  /*
   * Overrided functions
   */
  @Override
  public int getLayoutId() {
    return R.layout.activity_login;
  }

  @Override
  public void loadLayout() {
    super.loadLayout();

    updateTitleString(R.string.login);
    updateTopRightButtonText(R.string.done);
    edtEmail = (EditText) findViewById(R.id.edtEmail);
    edtPassword = (EditText) findViewById(R.id.edtPassword);
  }

  @Override
  public void bindEvent() {
    super.bindEvent();

    // UI Listener here
    findViewById(R.id.topRightButton).setOnClickListener(this);
    // Done on the password field submits like the top-right button; other editor actions return
    // false.
    edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          performLogin();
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
        performLogin();
        break;
    }
  }

  /**
   * 기능 구현 함수는 다음 섹션으로 넣어주세요
   */

  private void performLogin() {
    // email is final because the resend-activation callback further down reads it after this
    // method has returned.
    final String email = edtEmail.getText().toString();
    String password = edtPassword.getText().toString();

    // The checks stop at the first failure, so an empty password is reported only once the email
    // passes Utility.isValidEmail.
    if (!Utility.isValidEmail(email)) {
      showErrorDialog(R.string.missing_email);
      edtEmail.requestFocus();
    } else if (TextUtils.isEmpty(password)) {
      showErrorDialog(R.string.missing_password);
      edtPassword.requestFocus();
    } else {
      showLoadingDialog();
      HEOServer.getInstance().memberSignIn(email, password, new HEOServer.OnFetchCompleteListener<SignInRequest>() {
        @Override
        public void onFetchComplete(SignInRequest result) {
          dismissLoadingDialog();
          if (result.meta.isValid()) {
            // Token, user and headers are all updated before registerDevice is called, so the
            // device request is issued after the header refresh.
            DataManger.getInstance().saveAccessToken(result.access_token);
            DataManger.getInstance().saveUserObject(result.user);
            HEOServer.getInstance().updateHeader();
            HEOServer.getInstance().registerDevice(new HEOServer.OnFetchCompleteListener<DeviceRegisterRequest>() {
              @Override
              public void onFetchComplete(DeviceRegisterRequest r) {
                // A null token in the device response keeps the sign-in token; a non-null one
                // replaces it, and the headers are refreshed again.
                if (r.access_token != null) {
                  DataManger.getInstance().saveAccessToken(r.access_token);
                  HEOServer.getInstance().updateHeader();
                }
                setResult(RESULT_OK);
                finish();
              }

              // A failed device registration is not shown to the user: the login still ends with
              // RESULT_OK, which IntroductionFinalActivity answers by opening club selection.
              @Override
              public void onFetchFail(String result) {
                setResult(RESULT_OK);
                finish();
              }
            });
          } else if (result.meta.code == 4061) {
            new MaterialDialog.Builder(LoginActivity.this)
                .title(R.string.login)
                .content(R.string.resend_email_text)
                .negativeText(R.string.alert_cancel)
                .positiveText(R.string.resend_email_yes)
                .callback(new MaterialDialog.ButtonCallback() {
                  @Override
                  public void onPositive(MaterialDialog materialDialog) {
                    showLoadingDialog();
                    // This loading dialog belongs to the resend request; the sign-in's own loading
                    // dialog was already dismissed above.
                    HEOServer.getInstance().resendActivationEmail(email, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                      @Override
                      public void onFetchComplete(CommonRequest result) {
                        dismissLoadingDialog();
                        if (result.meta.isValid()) {
                          new MaterialDialog.Builder(LoginActivity.this).title(R.string.resend_email_success_title)
                              .content(R.string.resend_email_success_text).positiveText(R.string.alert_ok).show();
                        } else {
                          showErrorDialog(result.meta.error_message);
                        }
                      }

                      @Override
                      public void onFetchFail(String result) {
                        dismissLoadingDialog();
                        showErrorDialog(result);
                      }
                    });
                  }
                }).show();

          } else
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

  /**
   * Opens the password-reset screen without asking for a result, so this login screen stays
   * underneath it.
   */
  public void gotoForgetPasswordActivity(View v) {
    Utility.presentActivity(this, ForgetPasswordActivity.class);
  }
}
