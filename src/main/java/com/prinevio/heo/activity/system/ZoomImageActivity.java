/*
 * Full-screen pager over images passed in as JSON, opening at a chosen index, with a top-right
 * menu to save the shown image to the gallery or, for club admins, delete it from its event.
 * loadLayout decodes the images and startIndex extras and builds the pager. onClick reads the
 * current page's object and builds the menu. deleteImage calls the server and on success returns
 * RESULT_OK and finishes. saveImage stores the bitmap through MediaStore, taken from the image
 * loader's memory cache when present or otherwise after a fresh load, behind a loading dialog.
 */
package com.prinevio.heo.activity.system;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinevio.heo.R;
import com.prinevio.heo.adapter.FullScreenImageAdapter;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ZoomImageObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ZoomImageActivity extends BaseDetailActivity {

    ViewPager viewPager;
    /**
     * Page shown first, read from the startIndex extra and 0 when that extra is absent.
     */
    int startIndex;
    /**
     * Decoded once in loadLayout and handed to the adapter; onClick indexes it by the pager's
     * current item, so both must describe the same list in the same order.
     */
    ArrayList<ZoomImageObject> imageObjects;

    @Override
    public int getLayoutId() {
        return R.layout.activity_zoom_image;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        Bundle b = getIntent().getExtras();
        // The images extra must hold a JSON array of ZoomImageObject; the TypeToken keeps the
        // element type so Gson builds ZoomImageObject items rather than generic maps.
        imageObjects = new Gson().fromJson(b.getString("images"), new TypeToken<ArrayList<ZoomImageObject>>() {
        }.getType());
        startIndex = b.getInt("startIndex", 0);
        FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, imageObjects);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Set after setAdapter, since the pager has no pages to move to before it has an adapter.
        viewPager.setCurrentItem(startIndex);
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        findViewById(R.id.topRightButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.topRightButton) {
            int index = viewPager.getCurrentItem();
            // Captured as finals so the dialog callback can use them later; they belong to the
            // page shown when the menu opened, even if the user swipes meanwhile.
            final int eventId = imageObjects.get(index).eventId;
            final int imageId = imageObjects.get(index).id;
            final String url = imageObjects.get(index).imageUrl;
            ArrayList<String> items = new ArrayList<>();
            // Delete is offered only to club admins and only when both eventId and imageId differ
            // from -1; otherwise Save is the single item.
            if (DataManger.getInstance().currentClub.is_admin && eventId != -1 && imageId != -1) {
                items.add(getString(R.string.delete_photo));
            }
            items.add(getString(R.string.save));
            new MaterialDialog.Builder(this)
                    .items(items.toArray(new String[items.size()]))
                    .title(R.string.please_select_option)
                    .negativeText(R.string.alert_cancel)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // Choices are matched by label text rather than by index i, because
                            // Save sits at index 1 when Delete is listed and at index 0 when it is
                            // not.
                            if (charSequence.equals(getString(R.string.save))) {
                                saveImage(url);
                            } else if (charSequence.equals(getString(R.string.delete_photo))){
                                deleteImage(eventId, imageId);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Deletes within the currently selected club. On success RESULT_OK tells the opening screen an
     * image is gone before this one closes; on any failure the loading dialog is dismissed before
     * the error shows.
     */
    private void deleteImage(int eventId, int imageId) {
        showLoadingDialog();
        int clubId = DataManger.getInstance().getSelectedClubId();
        HEOServer.getInstance().deleteEventImage(clubId, eventId, imageId, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
            @Override
            public void onFetchComplete(CommonRequest result) {
                dismissLoadingDialog();
                if (result.meta.isValid()){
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

    private void saveImage(String url) {
        showLoadingDialog();
        // Takes the screen-sized bitmap the loader already holds in memory first (the one
        // loadImageSync would find there), which does not block the main thread. A null bitmap
        // falls back to the asynchronous load below, which fetches it and saves from its callback.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap cachedBitmap = ImageLoader.getInstance().getMemoryCache().get(MemoryCacheUtils.generateKey(url, new ImageSize(metrics.widthPixels, metrics.heightPixels)));
        if (cachedBitmap != null) {
            Date now = new Date();
            // The gallery title is "heo" followed by a timestamp built from the current time.
            SimpleDateFormat formater = new SimpleDateFormat("yyyy_MM_dd_HHmmssss");
            // insertImage returns null when the image could not be stored.
            String saved = MediaStore.Images.Media.insertImage(getContentResolver(), cachedBitmap, "heo" + formater.format(now), "");
            dismissLoadingDialog();
            showDialogWithMessage(saved != null ? R.string.save_passcode_success : R.string.save_passcode_fail);
        } else {
            // loadImage fetches by URL with no target view; only the failure and completion
            // callbacks do any work.
            ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    dismissLoadingDialog();
                    // The FailReason text is what the error dialog shows.
                    showErrorDialog(failReason.toString());
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    Date now = new Date();
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy_MM_dd_HHmmssss");
                    // Same save as the cached branch, using the bitmap the loader delivered.
                    String saved = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "heo" + formater.format(now), "");
                    dismissLoadingDialog();
                    showDialogWithMessage(saved != null ? R.string.save_passcode_success : R.string.save_passcode_fail);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }
}
