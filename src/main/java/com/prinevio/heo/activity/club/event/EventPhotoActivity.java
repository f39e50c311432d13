/*
 * Shows an event's photos in a grid, opens a zoom view on tap, and uploads one picked photo at a
 * time. fetchPhotos swaps in a new list and fills the adapter once the server answers; loadLayout
 * calls it once, and a successful upload or a RESULT_OK zoom result calls it again. A successful
 * upload also sets RESULT_OK, which EventDetailActivity uses to refresh its photo count. The event
 * id comes from the intent and the club id from DataManger's selected club.
 */
package com.prinevio.heo.activity.club.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.prinevio.heo.R;
import com.prinevio.heo.adapter.PhotosGridAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.prinevio.heo.manager.server.object.ZoomImageObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetEventAllImageRequest;
import com.prinevio.heo.util.Constant;

import java.util.ArrayList;

public class EventPhotoActivity extends BaseDetailActivity {

    GridView gridView;

    /**
     * clubId is not read from the extras; it is taken from DataManger's selected club.
     */
    int clubId, eventId;

    /**
     * Replaced by a new list on every fetchPhotos call, so the adapter keeps showing the previous
     * list until a fetch succeeds.
     */
    ArrayList<ImageObject> imageObjects = new ArrayList<>();

    PhotosGridAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_event_photos;
    }

    @Override
    public void loadLayout() {
        super.loadLayout();

        updateTitleString(R.string.event_album);

        Bundle bundle = getIntent().getExtras();

        // A missing eventId finishes the screen and skips the rest of setup, so no adapter is
        // attached and nothing is fetched.
        if(bundle.containsKey("eventId")) {
            eventId = bundle.getInt("eventId");
        }
        else {
            finish();
            return;
        }

        clubId = DataManger.getInstance().getSelectedClubId();

        gridView = (GridView) findViewById(R.id.gridView);

        adapter = new PhotosGridAdapter(this);
        gridView.setAdapter(adapter);



        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The zoom list is rebuilt from the grid's own items on every tap, so the position
                // matches what the grid shows even while a reload is pending or after it failed.
                ArrayList<ZoomImageObject> tempArray = new ArrayList<>();
                for(int i = 0; i < adapter.getCount(); i++) {
                    ImageObject temp = adapter.getItem(i);
                    // Each zoom entry pairs the image id and URL with this screen's event id.
                    tempArray.add(new ZoomImageObject(temp.id, eventId, temp.image_url));
                }

                presentZoomImageActivity(position, tempArray);
            }
        });

        fetchPhotos();
    }

    private void fetchPhotos() {
        // A new list is made instead of clearing the old one, which the adapter may still hold.
        imageObjects = new ArrayList<>();

        showLoadingDialog(R.string.alert_loading);
        HEOServer.getInstance().getEventAllImage(clubId, eventId, new HEOServer.OnFetchCompleteListener<GetEventAllImageRequest>() {

            @Override
            public void onFetchComplete(GetEventAllImageRequest result) {
                dismissLoadingDialog();
                // On an error answer the grid keeps the images it already shows.
                if (result.meta.isValid()) {

                    imageObjects.addAll(result.images);
                    adapter.setData(imageObjects);
                    adapter.notifyDataSetChanged();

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
     * Runs pick, base64 encode, upload and reload in sequence; a null bitmap from the picker ends
     * the sequence with no upload.
     */
    public void onClickedAddPhotosButton(View v){

        popPhotoSelection(new BaseActivity.PhotoListener() {

            @Override
            public void didPhotoResultBack(Bitmap bitmap) {
                if (bitmap != null) {

                    encodeImage(bitmap, new EncodeImageListener() {

                        @Override
                        public void didEncoded(ArrayList<String> base64Strings) {
                            showLoadingDialog(R.string.alert_uploading);
                            // Only the first encoded string is sent, so each upload carries one
                            // image.
                            HEOServer.getInstance().createEventImage(clubId, eventId, base64Strings.get(0), new HEOServer.OnFetchCompleteListener<CommonRequest>() {

                                @Override
                                public void onFetchComplete(CommonRequest result) {
                                    dismissLoadingDialog();

                                    if (result.meta.isValid()) {
                                        fetchPhotos();
                                        // Marks the album as changed, so EventDetailActivity
                                        // fetches its event again when this screen returns.
                                        setResult(RESULT_OK);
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
                    });
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A zoom screen returning RESULT_OK under this request code reloads the grid; this path
        // leaves this activity's own result unchanged.
        if (requestCode == Constant.POP_ZOOM_IMAGE_ACTIVITY && resultCode == RESULT_OK) {
            fetchPhotos();
        }
    }
}
