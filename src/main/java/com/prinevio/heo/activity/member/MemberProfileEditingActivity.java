/*
 * Lets the signed-in user edit their own profile: the current values are fetched into text fields,
 * and the whole form is sent back to HEOServer. Picking a photo updates the preview at once and
 * encodes it to base64 in the background into a shared field that the submit reads. Submitting is
 * started by the top-right button or the Done key on the address field, and it requires a
 * non-empty name. After a valid reply the stored current user is reloaded from the server.
 */
package com.prinevio.heo.activity.member;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.UserProfileRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MemberProfileEditingActivity extends BaseDetailActivity {
    ImageView ivProfile;
    EditText edtName, edtCompany, edtCity, edtJob, edtPhone, edtSchool, edtKeyword, edtAddress;
    /**
     * Null until a picked photo has been encoded, and passed to updateUserProfile as it stands, so
     * a submit without a new photo passes null.
     */
    String selectedPhotoBase64;

    @Override
    public int getLayoutId() {
        return R.layout.activity_myprofile;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();

        updateTitleString(R.string.setting_personal_detail);
        updateTopRightButtonText(R.string.done);

        // bindEvent attaches listeners to ivProfile and edtAddress, so these lookups must run
        // before it.
        ivProfile = (ImageView) findViewById(R.id.ivProfile);
        edtName = (EditText) findViewById(R.id.edtName);
        edtCompany = (EditText) findViewById(R.id.edtCompany);
        edtCity = (EditText) findViewById(R.id.edtCity);
        edtJob = (EditText) findViewById(R.id.edtJob);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtSchool = (EditText) findViewById(R.id.edtSchool);
        edtKeyword = (EditText) findViewById(R.id.edtKeyword);
        edtAddress = (EditText) findViewById(R.id.edtAddress);

        // The fetch starts only after every view is found, because its callback writes straight
        // into them.
        fetchData();
    }

    @Override
    public void bindEvent() {
        super.bindEvent();

        findViewById(R.id.topRightButton).setOnClickListener(this);
        ivProfile.setOnClickListener(this);
        // Done on the address field submits just like the top-right button; returning false for
        // any other action leaves it to the default handling.
        edtAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateProfile();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId() == R.id.topRightButton){
            updateProfile();
        }else if(v == ivProfile){
            popPhotoSelection(new PhotoListener() {
                @Override
                public void didPhotoResultBack(Bitmap bitmap) {
                    // A null result leaves both the shown image and selectedPhotoBase64 unchanged.
                    if(bitmap != null){
                        ivProfile.setImageBitmap(bitmap);

                        // The preview updates at once, but selectedPhotoBase64 changes only when
                        // didEncoded runs. A submit before then sends its previous value.
                        encodeImage(bitmap, new EncodeImageListener() {
                            @Override
                            public void didEncoded(ArrayList<String> base64) {
                                // Only the first entry is kept; a single bitmap was passed in.
                                selectedPhotoBase64 = base64.get(0);
                            }
                        });
                    }
                }
            });
        }
    }

    //****************************Custom FUNCTION****************************//

    private void fetchData(){
        showLoadingDialog();
        HEOServer.getInstance().getUserProfile(new HEOServer.OnFetchCompleteListener<UserProfileRequest>() {
            @Override
            public void onFetchComplete(UserProfileRequest result) {
                dismissLoadingDialog();

                // Fields map by role, not by name: the server's title fills the company box and
                // occupation fills the job box, and updateProfile sends them back in those same
                // roles.
                ImageLoader.getInstance().displayImage(result.user.profile_image_url, ivProfile);
                edtName.setText(result.user.name);
                edtCompany.setText(result.user.title);
                edtCity.setText(result.user.city);
                edtJob.setText(result.user.occupation);
                edtPhone.setText(result.user.phone);
                edtSchool.setText(result.user.school);
                edtKeyword.setText(result.user.keyword);
                edtAddress.setText(result.user.address);
            }

            @Override
            public void onFetchFail(String result) {
                // On failure the fields stay as laid out and the error is shown.
                dismissLoadingDialog();
                showErrorDialog(result);
            }
        });
    }

    private void updateProfile(){
        // Each field is read exactly as typed; only the name is checked, so the others may be sent
        // as empty strings.
        String name = edtName.getText().toString();
        String company = edtCompany.getText().toString();
        String city = edtCity.getText().toString();
        String job = edtJob.getText().toString();
        String phone = edtPhone.getText().toString();
        String school = edtSchool.getText().toString();
        String keyword = edtKeyword.getText().toString();
        String address = edtAddress.getText().toString();

        // isEmpty is true only for null or length zero, so a name of just spaces passes this
        // check.
        if(TextUtils.isEmpty(name)){
            showErrorDialog(R.string.missing_name);
            edtName.requestFocus();
        }else{
            showLoadingDialog(R.string.alert_uploading);
            // The arguments are positional and must keep this order to match updateUserProfile;
            // the photo goes first whether or not one was chosen.
            HEOServer.getInstance().updateUserProfile(selectedPhotoBase64, name, company, city, job, phone, school, keyword, address, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                @Override
                public void onFetchComplete(CommonRequest request) {
                    dismissLoadingDialog();
                    if(request.meta.isValid()) {
                        // After a valid reply the success message shows and the current user is
                        // reloaded from the server; the form is not refetched.
                        showMessageDialog(R.string.alert_success, R.string.alert_edit);
                        updateCurrentUserFromServer();
                    }else{
                        showErrorDialog(request.meta.error_message);
                    }
                }

                @Override
                public void onFetchFail(String e) {
                    dismissLoadingDialog();
                    showErrorDialog(e);
                }
            });
        }
    }
}
