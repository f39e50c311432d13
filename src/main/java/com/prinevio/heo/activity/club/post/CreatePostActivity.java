/*
 * Lets the user write a post with text and up to three photos and submit it to the selected club.
 * The three image views act as slots: filling one reveals the next, and the images list is kept in
 * slot order so that slot n is index n-1. postFeed checks for text or a photo, encodes any photos
 * to base64 strings and sends them with the text. A valid answer finishes with RESULT_OK, which
 * ClubPostsActivity matches to refresh its list. The done button is disabled during a submission
 * and re-enabled on every path that keeps the screen open.
 */
package com.prinevio.heo.activity.club.post;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.GetIdRequest;

import java.util.ArrayList;

public class CreatePostActivity extends BaseDetailActivity {

    ImageView iv1, iv2, iv3;
    EditText edtMessage;
    /**
     * Shown only when the user is admin of the current club; when checked, the post is sent as
     * "official" instead of "member".
     */
    Switch switchPublishByAdmin;

    /**
     * Chosen photos in slot order, one per filled slot.
     */
    private ArrayList<Bitmap> images = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_post;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.publish_post);
        updateTopRightButtonText(R.string.done);

        ClubObject clubObject = DataManger.getInstance().currentClub;

        switchPublishByAdmin = (Switch) findViewById(R.id.switchPublishByAdmin);
        switchPublishByAdmin.setVisibility(clubObject.is_admin?View.VISIBLE:View.GONE);

        edtMessage = (EditText) findViewById(R.id.edtMessage);
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        findViewById(R.id.topRightButton).setOnClickListener(this);

        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.topRightButton:
                // Disabled before posting so a second tap cannot send the post twice; postFeed
                // re-enables it whenever the post is not accepted.
                view.setEnabled(false);
                postFeed();
                break;
            case R.id.iv1:
                popCamera(1);
                break;
            case R.id.iv2:
                popCamera(2);
                break;
            case R.id.iv3:
                popCamera(3);
                break;
        }
    }

    /**
     * A slot that already holds a photo (images.size() >= slot) opens the picker with a delete
     * option, while an empty slot opens a plain picker. The same photo listener handles both
     * picking and replacing.
     */
    private void popCamera(final int slot) {
        BaseActivity.PhotoListener photoListener = new BaseActivity.PhotoListener() {
            @Override
            public void didPhotoResultBack(Bitmap photoBitmap) {
                if(slot == 1) {
                    // Replacing slot 1 drops the old photo at index 0 before the new one is
                    // inserted there; slots 2 and 3 do the same at indexes 1 and 2.
                    if(images.size() > 0) {
                        images.remove(0);
                    }
                    iv1.setImageBitmap(photoBitmap);
                    iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv2.setVisibility(View.VISIBLE);
                } else if(slot == 2) {
                    if(images.size() > 1) {
                        images.remove(1);
                    }
                    iv2.setImageBitmap(photoBitmap);
                    iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv3.setVisibility(View.VISIBLE);
                } else if(slot == 3) {
                    if(images.size() > 2) {
                        images.remove(2);
                    }
                    iv3.setImageBitmap(photoBitmap);
                    iv3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    return;
                }
                // keep the list in the same order as the image slots
                images.add(Math.min(slot - 1, images.size()), photoBitmap);
            }
        };
        if(images.size() < slot) {
            popPhotoSelection(photoListener);
        } else {
            BaseActivity.DeletePhotoListener deletePhotoListener = new BaseActivity.DeletePhotoListener() {
                @Override
                public void onClickedDelete() {
                    // Deleting shifts later photos up: every slot is reset to the add icon, iv2
                    // and iv3 are hidden, and the views are redrawn from the list. Example: [A, B,
                    // C] with slot 2 deleted becomes [A, C], so iv1 shows A, iv2 shows C, and iv3
                    // is visible with the add icon.
                    images.remove(slot - 1);
                    iv1.setImageResource(R.mipmap.icon_add);
                    iv2.setImageResource(R.mipmap.icon_add);
                    iv3.setImageResource(R.mipmap.icon_add);
                    iv1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    iv2.setVisibility(View.GONE);
                    iv3.setVisibility(View.GONE);

                    for(int x = 0 ; x < images.size() ; x++) {
                        Bitmap bitmap = images.get(x);
                        if(x == 0) {
                            iv1.setImageBitmap(bitmap);
                            iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv2.setVisibility(View.VISIBLE);
                        } else if(x == 1) {
                            iv2.setImageBitmap(bitmap);
                            iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv3.setVisibility(View.VISIBLE);
                        } else if(x == 2) {
                            iv3.setImageBitmap(bitmap);
                            iv3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            };
            popPhotoSelection(photoListener, deletePhotoListener);
        }
    }

    private void postFeed() {
        final String content = edtMessage.getText().toString();
        boolean publishByAdmin = switchPublishByAdmin.isChecked();
        // The club id and post type are read once at tap time and captured for the upload
        // callbacks.
        final int clubid = DataManger.getInstance().getSelectedClubId();
        final String postType = (publishByAdmin?"official":"member");

        // A post needs text or at least one photo; otherwise the button is re-enabled and focus
        // returns to the message field.
        if(TextUtils.isEmpty(content) && images.size() <= 0) {
            showErrorDialog(R.string.missing_content_or_photo);
            edtMessage.requestFocus();
            findViewById(R.id.topRightButton).setEnabled(true);
        } else {
            hideKeyboard();
            final HEOServer.OnFetchCompleteListener<GetIdRequest> listener = new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
                @Override
                public void onFetchComplete(GetIdRequest result) {
                    dismissLoadingDialog();
                    if (result.meta.isValid()) {
                        // RESULT_OK tells the opening screen that the post was created.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        showErrorDialog(result.meta.error_message);
                        findViewById(R.id.topRightButton).setEnabled(true);
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    dismissLoadingDialog();
                    showErrorDialog(result);
                    findViewById(R.id.topRightButton).setEnabled(true);
                }
            };

            if(images.size() > 0) {
                // Photos are encoded first, and the uploading dialog appears only once the strings
                // are ready; without photos, a null image list is sent.
                encodeImage(images, new BaseActivity.EncodeImageListener() {
                    @Override
                    public void didEncoded(ArrayList<String> base64Strings) {
                        showLoadingDialog(R.string.alert_uploading);
                        HEOServer.getInstance().createPost(clubid, postType, content, base64Strings, listener);
                    }
                });
            } else {
                showLoadingDialog(R.string.alert_uploading);
                HEOServer.getInstance().createPost(clubid, postType, content, null, listener);
            }
        }
    }
}
