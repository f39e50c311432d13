/*
 * Screen that creates a new club, or edits an existing one when a "club" JSON extra arrives.
 * loadLayout parses that extra into clubObject and fills the form, and whether clubObject is set
 * later decides between the server's editClub and createClub calls. Tapping the top-right button
 * disables it and runs createClub. createClub checks the name and description, and re-enables the
 * button on every path that keeps the screen open. Tapping the image opens a photo picker; the
 * picked bitmap is shown and encoded, and the first base64 string is kept for upload. On success
 * the activity returns RESULT_OK and finishes.
 */
package com.prinevio.heo.activity.club;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.util.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ClubCreationActivity extends BaseDetailActivity {

    /**
     * Null in create mode. In edit mode it holds the club parsed from the extras, and its id
     * addresses the edit request.
     */
    private ClubObject clubObject;

    private RoundedImageView ivCamera;
    private EditText edtName;
    private EditText edtDesc;

    // base64 of the picked club image
    private String selectedPhotoBase64;


    @Override
    public int getLayoutId() {
        return R.layout.activity_create_club;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();

        ivCamera = (RoundedImageView) findViewById(R.id.ivCamera);
        edtName = (EditText) findViewById(R.id.edtName);
        edtDesc = (EditText) findViewById(R.id.edtDesc);

        // Any extras bundle switches the screen to edit mode, so callers that create a club must
        // pass no extras.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            String json = data.getString("club");
            this.clubObject = new Gson().fromJson(json, ClubObject.class);

            // update some UI
            updateTopRightButtonText(R.string.edit);
            updateTitleString(R.string.edit_club);

            // A remote image is loaded only when a URL exists; otherwise the view keeps whatever
            // the layout gave it.
            if (!TextUtils.isEmpty(clubObject.club_image_url)) {
                ImageLoader.getInstance().displayImage(clubObject.club_image_url, ivCamera);
            }
            edtName.setText(clubObject.name);
            edtDesc.setText(clubObject.description);

        } else {
            updateTopRightButtonText(R.string.club_create_button);
            updateTitleString(R.string.club_create_title);
        }
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        // Both clicks go to onClick below, which tells them apart by view id.
        findViewById(R.id.topRightButton).setOnClickListener(this);
        findViewById(R.id.ivCamera).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int clickedId = view.getId();
        if (clickedId == R.id.topRightButton) {
            // Disabling the button first stops a second tap from sending a duplicate request.
            // createClub turns it back on for every validation, server or network failure.
            view.setEnabled(false);
            createClub();
        } else if (clickedId == R.id.ivCamera) {
            popPhotoSelection(new BaseActivity.PhotoListener() {
                @Override
                public void didPhotoResultBack(Bitmap bitmap) {
                    // got the bitmap
                    ivCamera.setImageBitmap(bitmap);
                    encodeImage(bitmap, new BaseActivity.EncodeImageListener() {
                        @Override
                        public void didEncoded(ArrayList<String> listOfBase64) {
                            // Only the first encoded string is kept, and a later pick overwrites
                            // it.
                            selectedPhotoBase64 = listOfBase64.get(0);
                        }
                    });
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // create club
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void createClub() {
        String clubName = edtName.getText().toString();
        String clubDesc = edtDesc.getText().toString();

        // The name is checked before the description, so when both are empty only the missing-name
        // error appears.
        if (TextUtils.isEmpty(clubName)) {
            showErrorDialog(R.string.missing_club_name);
            findViewById(R.id.topRightButton).setEnabled(true);
        } else if (TextUtils.isEmpty(clubDesc)) {
            showErrorDialog(R.string.missing_club_desc);
            findViewById(R.id.topRightButton).setEnabled(true);
        } else {
            hideKeyboard();

            showLoadingDialog(R.string.alert_uploading);
            // A null clubObject means create mode. selectedPhotoBase64 may still be null here if
            // no photo was picked.
            if (clubObject == null) {
                HEOServer.getInstance().createClub(selectedPhotoBase64, clubName, clubDesc, new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
                    @Override
                    public void onFetchComplete(GetIdRequest result) {
                        dismissLoadingDialog();
                        if (!result.meta.isValid()) {
                            showErrorDialog(result.meta.error_message);
                            findViewById(R.id.topRightButton).setEnabled(true);
                        } else {
                            // success
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onFetchFail(String message) {
                        dismissLoadingDialog();
                        showErrorDialog(message);
                        findViewById(R.id.topRightButton).setEnabled(true);
                    }
                });
            } else {
                // selectedPhotoBase64 stays null unless a new photo was picked during this visit.
                HEOServer.getInstance().editClub(clubObject.id, selectedPhotoBase64, clubName, clubDesc, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                    @Override
                    public void onFetchComplete(CommonRequest result) {
                        dismissLoadingDialog();
                        if (result.meta.isValid()) {
                            // Called with the edited club's id before the result is returned and
                            // the screen closes.
                            updateCurrentClubFromServer(clubObject.id);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showErrorDialog(result.meta.error_message);
                            findViewById(R.id.topRightButton).setEnabled(true);
                        }
                    }

                    @Override
                    public void onFetchFail(String message) {
                        dismissLoadingDialog();
                        showErrorDialog(message);
                        findViewById(R.id.topRightButton).setEnabled(true);
                    }
                });
            }

        }
    }
}
