/*
 * Shows a club's passcode as a QR image and as text, and lets the user save that image to the
 * photo album or copy the passcode. The club arrives as JSON under the "club" extra. loadLayout
 * parses it and starts fetchData. The fetch callback stores the passcode in a field, and both user
 * actions read that field. saveImageToAlbum builds the QR bitmap again from the passcode rather
 * than reading it back from the image view.
 */
package com.prinevio.heo.activity.club;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.GetClubPasscodeRequest;

public class ClubSharingActivity extends BaseDetailActivity {

    /**
     * Parsed from the "club" extra; its id selects the passcode to fetch, and its name and
     * description become the title and description of the saved image.
     */
    ClubObject clubObject;

    ImageView ivClub;
    TextView tvPasscode;
    /**
     * Set only by a valid fetch result and null until then, which is why saveToClipboard checks
     * it.
     */
    String passcode;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_club;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        //Read club from extras
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String club = bundle.getString("club");
            // Gson turns the JSON text into a ClubObject; the extra must hold that JSON under the
            // key "club".
            clubObject = new Gson().fromJson(club, ClubObject.class);
        } else {
            finish();
        }

        updateTitleString(R.string.share_club);

        ivClub = (ImageView) findViewById(R.id.ivClub);
        tvPasscode = (TextView) findViewById(R.id.tvClubPasscode);
        fetchData();
    }

    private void fetchData() {
        showLoadingDialog();
        // Both callbacks dismiss the loading dialog first, so it closes whatever the answer is.
        HEOServer.getInstance().fetchClubPasscode(clubObject.id, new HEOServer.OnFetchCompleteListener<GetClubPasscodeRequest>() {
            @Override
            public void onFetchComplete(GetClubPasscodeRequest result) {
                dismissLoadingDialog();
                //Success
                if (result.meta.isValid()) {
                    // The passcode is stored before encoding, so copying works even if encoding
                    // below throws and the image and text stay empty.
                    passcode = result.passcode;

                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(passcode,
                            null,
                            "TEXT_TYPE",
                            BarcodeFormat.QR_CODE.toString(),
                            300);

                    try {
                        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                        ivClub.setImageBitmap(bitmap);
                        tvPasscode.setText(passcode);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }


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

    /**
     * Encodes the stored passcode again with the same arguments as fetchData and inserts the
     * bitmap through MediaStore; both an encoding failure and a failed insert show the same
     * failure message.
     */
    public void saveImageToAlbum(View view) {
        showLoadingDialog();
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(passcode,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                300);

        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            // The dialog is dismissed before the insert, so the store step runs with no loading
            // indicator.
            dismissLoadingDialog();

            // insertImage gives null when the image could not be stored.
            if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, clubObject.name, clubObject.description) != null)
                showDialogWithMessage(R.string.save_passcode_success);
            else
                showDialogWithMessage(R.string.save_passcode_fail);
        } catch (WriterException e) {
            dismissLoadingDialog();

            showDialogWithMessage(R.string.save_passcode_fail);
        }

    }

    /**
     * Puts the passcode on the clipboard as plain text and shows a toast of the success string
     * followed by the passcode. Without a passcode it does nothing.
     */
    public void saveToClipboard(View view) {
        // Nothing to copy until the passcode has loaded.
        if (passcode == null)
            return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text label", passcode);
        clipboard.setPrimaryClip(clip);

        // The success string and the passcode are joined directly, so any separator must come from
        // the string resource.
        String toast = getString(R.string.copy_passcode_success) + passcode;
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }
}
