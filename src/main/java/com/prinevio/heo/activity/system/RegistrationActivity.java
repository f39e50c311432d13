/*
 * Creates an account from name, company, email, password and an optional profile photo. Tapping
 * the camera image picks a photo through the base activity, previews it and keeps its Base64 form
 * for the upload. The top-right button or Done on the password field validates the fields in order
 * and then calls memberSignUp. A valid response sets RESULT_OK and finishes, which the calling
 * intro screen turns into a success dialog; errors are shown and the form stays filled in.
 */
package com.prinevio.heo.activity.system;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.util.RoundedImageView;
import com.prinevio.heo.util.Utility;

import java.util.ArrayList;

public class RegistrationActivity extends BaseDetailActivity {

  /**
   * UI Binding here
   */
  EditText edtName;

  EditText edtCompany;

  EditText edtEmail;

  EditText edtPassword;

  RoundedImageView ivCamera;

  // Base64 encoded profile photo
  String selectedPhotoBase64;

  /*
   * Overrided functions
   */
  @Override
  public int getLayoutId() {
    return R.layout.activity_register;
  }

  @Override
  public void loadLayout() {
    super.loadLayout();

    updateTitleString(R.string.register);
    updateTopRightButtonText(R.string.done);

    edtName = (EditText) findViewById(R.id.edtName);
    edtCompany = (EditText) findViewById(R.id.edtCompany);
    edtEmail = (EditText) findViewById(R.id.edtEmail);
    edtPassword = (EditText) findViewById(R.id.edtPassword);
    ivCamera = (RoundedImageView) findViewById(R.id.ivCamera);
  }

  @Override
  public void bindEvent() {
    super.bindEvent();

    // UI Listener here
    findViewById(R.id.topRightButton).setOnClickListener(this);
    ivCamera.setOnClickListener(this);
    // Done on the password field, the last input, submits the form like the top-right button;
    // other editor actions return false.
    edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          performRegister();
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

    int id = view.getId();

    if (id == R.id.topRightButton) {
      performRegister();
    } else if (id == R.id.ivCamera) {
      // The bitmap is shown at once, but the Base64 string is stored only when the encode callback
      // fires, and only the first string of the returned list is kept.
      popPhotoSelection(new BaseActivity.PhotoListener() {
        @Override
        public void didPhotoResultBack(Bitmap bitmap) {
          ivCamera.setImageBitmap(bitmap);
          encodeImage(bitmap, new BaseActivity.EncodeImageListener() {
            @Override
            public void didEncoded(ArrayList<String> base64Strings) {
              selectedPhotoBase64 = base64Strings.get(0);
            }
          });
        }
      });
    }
  }

  /**
   * 기능 구현 함수는 다음 섹션으로 넣어주세요
   */
  private void performRegister() {
    // Validation stops at the first failing field and focuses it; the order is name, company,
    // email format, empty password, then length.
    String name = edtName.getText().toString();
    String company = edtCompany.getText().toString();
    String email = edtEmail.getText().toString();
    String password = edtPassword.getText().toString();

    if (TextUtils.isEmpty(name)) {
      showErrorDialog(R.string.missing_name);
      edtName.requestFocus();
    } else if (TextUtils.isEmpty(company)) {
      showErrorDialog(R.string.missing_company);
      edtCompany.requestFocus();
    } else if (!Utility.isValidEmail(email)) {
      showErrorDialog(R.string.missing_email);
      edtEmail.requestFocus();
    } else if (TextUtils.isEmpty(password)) {
      showErrorDialog(R.string.missing_password);
      edtPassword.requestFocus();
    } else if (password.length() < 6) {
      showErrorDialog(R.string.password_not_more_than_6);
      edtPassword.requestFocus();
    } else {
      hideKeyboard();
      showLoadingDialog(R.string.alert_uploading);
      // selectedPhotoBase64 stays null when no photo was picked or its encoding has not completed,
      // and it is passed to memberSignUp as it is.
      HEOServer.getInstance().memberSignUp(selectedPhotoBase64, name, email, company, password, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
        @Override
        public void onFetchComplete(CommonRequest result) {
          dismissLoadingDialog();
          if (result.meta.isValid()) {
            // No token or user is stored here; the caller only learns that the account was
            // created.
            setResult(RESULT_OK);
            finish();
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
  }

}
