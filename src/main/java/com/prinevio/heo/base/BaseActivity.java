/*
 * Base screen for the app's activities: onCreate sets the subclass's layout and then calls
 * loadLayout and bindEvent, and the title-bar helpers below look up shared view ids in that
 * layout. It wraps MaterialDialog for loading, message and error dialogs, and keeps at most one
 * loading dialog in a field that onDestroy also clears. Photo picking runs from popPhotoSelection
 * through startActivityForResult to onActivityResult. There the camera photo is decoded directly
 * and the album photo through LoadImageTask, and the bitmap goes to the photoListener stored by
 * the last popPhotoSelection call. Encoding and blurring run as AsyncTasks that hand their result
 * back on the UI thread.
 */
package com.prinevio.heo.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.system.ZoomImageActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.ZoomImageObject;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.manager.server.request.UserProfileRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The only loading dialog this activity tracks. showLoadingDialog replaces it, and
     * dismissLoadingDialog or onDestroy clear it.
     */
    private MaterialDialog loadingDialog;
    /**
     * Set by popPhotoSelection and read when a camera or album result arrives, so only the most
     * recent caller receives the photo.
     */
    private PhotoListener photoListener;
    /**
     * Set by encodeImage and read when an EncodeImageTask finishes.
     */
    private EncodeImageListener encodeImageListener;
    /**
     * MediaStore row created for the last camera capture; onActivityResult decodes the photo from
     * it.
     */
    Uri tempUri;
    /**
     * Zero lets the first click through in practice, since elapsedRealtime counts milliseconds
     * from boot.
     */
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before loadLayout so subclasses can find their views, and bindEvent
        // runs after loadLayout so it can use whatever loadLayout looked up.
        setContentView(getLayoutId());
        loadLayout();
        bindEvent();
    }

    @Override
    public void onClick(View v) {
        // Only record a click if at least one second has passed since the last one
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    public abstract int getLayoutId();

    public abstract void loadLayout();

    public abstract void bindEvent();


    public void updateTitleString(int title){
        updateTitleString(getString(title));
    }

    public void updateTitleString(String title){
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        // Layouts without a titleTextView are tolerated, and the title is then dropped.
        if (titleTextView != null){
            titleTextView.setText(title);
        }
    }

    public void setTopLeftButtonVisable(boolean visable){
        // Unlike the title, this has no null check, so a layout lacking the top button makes this
        // and the other top-button helpers throw.
        ImageView topLeft = (ImageView)findViewById(R.id.topLeftButton);
        topLeft.setVisibility(visable ? View.VISIBLE : View.GONE);
    }

    public void setTopRightButtonVisable(boolean visable){
        ImageView topRight = (ImageView)findViewById(R.id.topRightButton);
        topRight.setVisibility(visable ? View.VISIBLE : View.GONE);
    }

    public void updateTopLeftButtonImageResource(int imageResource){
        ImageView topLeft = (ImageView)findViewById(R.id.topLeftButton);
        topLeft.setImageResource(imageResource);
    }

    public void updateTopRightButtonImageResource(int imageResource){
        ImageView topRight = (ImageView)findViewById(R.id.topRightButton);
        // Setting an image also makes the button visible, so no separate setTopRightButtonVisable
        // call is needed.
        topRight.setVisibility(View.VISIBLE);
        topRight.setImageResource(imageResource);
    }

    public void updateTopRightButtonText(int text){
        // Casts topRightButton to Button while the image helpers cast the same id to ImageView, so
        // a layout supports only the helpers that match the view type it declares there.
        Button topRight = (Button)findViewById(R.id.topRightButton);
        topRight.setVisibility(View.VISIBLE);
        topRight.setText(text);
    }

    public void hideKeyboard(){
        // Only a focused view supplies the window token the input manager needs; with nothing
        // focused the keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null){
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showLoadingDialog(){
        showLoadingDialog(R.string.alert_loading);
    }

    public void showLoadingDialog(int title){
        // No dialog is shown once the activity is finishing. Each showDialogWithMessage,
        // showMessageDialog and showErrorDialog variant uses the same guard.
        if (!isFinishing()) {
            // Any earlier loading dialog is closed first, so only one spinner shows and the field
            // never loses a dialog still on screen.
            dismissLoadingDialog();

            // An indeterminate, non-cancelable spinner that the user cannot back out of, so every
            // show needs a matching dismissLoadingDialog.
            loadingDialog = new MaterialDialog.Builder(this)
                    .content(title)
                    .progress(true, 0)
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * The reference is cleared only when a showing dialog is dismissed; while finishing, it is
     * left as is, and onDestroy dismisses it.
     */
    public void dismissLoadingDialog(){
        if (!isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * A loading dialog still showing, e.g. of a task that finishes after the activity started
     * finishing, is dismissed so that its window does not leak with the activity.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Shows an untitled dialog with only an OK button. It is not tracked, so onDestroy does not
     * close it.
     */
    public void showDialogWithMessage(int message){
        if (!isFinishing()) {
            new MaterialDialog.Builder(this).content(message).positiveText(R.string.alert_ok).show();
        }
    }

    public void showDialogWithMessage(String message){
        if (!isFinishing()) {
            new MaterialDialog.Builder(this).content(message).positiveText(R.string.alert_ok).show();
        }
    }

    /**
     * The short overloads pass a null callback to the full ones, so OK triggers no extra action.
     */
    public void showMessageDialog(String title, int message){
        showMessageDialog(title, message, null);
    }

    public void showMessageDialog(int title, String message){
        showMessageDialog(title, message, null);
    }

    public void showMessageDialog(int title, int message){
        showMessageDialog(title, message, null);
    }

    public void showMessageDialog(String title, String message){
        showMessageDialog(title, message, null);
    }

    /**
     * The four full overloads differ only in whether title and message are resource ids or
     * strings. Each builds a titled dialog with one OK button whose press goes to callback.
     */
    public void showMessageDialog(String title, int message, MaterialDialog.ButtonCallback callback){
        if (!isFinishing()) {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .positiveText(R.string.alert_ok)
                    .callback(callback)
                    .show();
        }
    }

    public void showMessageDialog(int title, String message, MaterialDialog.ButtonCallback callback){
        if (!isFinishing()) {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .positiveText(R.string.alert_ok)
                    .callback(callback)
                    .show();
        }
    }

    public void showMessageDialog(String title, String message, MaterialDialog.ButtonCallback callback){
        if (!isFinishing()) {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .positiveText(R.string.alert_ok)
                    .callback(callback)
                    .show();
        }
    }

    public void showMessageDialog(int title, int message, MaterialDialog.ButtonCallback callback){
        if (!isFinishing()) {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .positiveText(R.string.alert_ok)
                    .callback(callback)
                    .show();
        }
    }

    /**
     * Errors reuse the message dialog with the alert_warning string as title.
     */
    public void showErrorDialog(int message){
        showMessageDialog(R.string.alert_warning, message);
    }

    public void showErrorDialog(int message, MaterialDialog.ButtonCallback callback){
        showMessageDialog(R.string.alert_warning, message, callback);
    }

    public void showErrorDialog(String message){
        showMessageDialog(R.string.alert_warning, message);
    }

    public void showErrorDialog(String message, MaterialDialog.ButtonCallback callback){
        showMessageDialog(R.string.alert_warning, message, callback);
    }

    /**
     * On a valid response this saves the shared currentUser and broadcasts RELOAD_USER_OBJECT
     * so open screens can refresh. An invalid response or a failure leaves the user unchanged and
     * sends nothing.
     */
    public void updateCurrentUserFromServer(){
        HEOServer.getInstance().getUserProfile(new HEOServer.OnFetchCompleteListener<UserProfileRequest>() {
            @Override
            public void onFetchComplete(UserProfileRequest result) {
                if (result.meta.isValid()){
                    DataManger.getInstance().saveUserObject(result.user);
                    sendBroadcast(new Intent(Constant.RELOAD_USER_OBJECT));
                }
            }

            @Override
            public void onFetchFail(String result) {

            }
        });

    }

    /**
     * Same pattern for the club with this id: on a valid response for the current club it saves
     * currentClub, which broadcasts RELOAD_CURRENT_CLUB_OBJECT; otherwise nothing changes.
     */
    public void updateCurrentClubFromServer(int id){
        HEOServer.getInstance().fetchClubDetail(id, new HEOServer.OnFetchCompleteListener<GetClubByPasscodeRequest>() {
            @Override
            public void onFetchComplete(GetClubByPasscodeRequest result) {
                // currentClub is read when the response arrives, not when the request was sent. If
                // the club was switched in between, the id check drops the stale response.
                ClubObject current = DataManger.getInstance().currentClub;
                if (result.meta.isValid() && current != null && current.id == result.club.id){
                    DataManger.getInstance().saveClubObject(result.club);
                }
            }

            @Override
            public void onFetchFail(String result) {

            }
        });
    }


    public void presentZoomImageActivity(String url){
        ArrayList<ZoomImageObject> imageObjects = new ArrayList<ZoomImageObject>();
        // A single URL is wrapped into a one-element list and shown from index 0.
        imageObjects.add(new ZoomImageObject(-1, -1, url));
        presentZoomImageActivity(0, imageObjects);
    }

    /**
     * The list is sent as JSON under "images" with "startIndex", and ZoomImageActivity must read
     * the same keys.
     */
    public void presentZoomImageActivity(int startIndex, ArrayList<ZoomImageObject> objects){
        Bundle bundle = new Bundle();

        // Gson turns the whole list into one string, so it travels in the Bundle as a plain string
        // value.
        Gson gson = new Gson();
        bundle.putString("images", gson.toJson(objects));
        bundle.putInt("startIndex", startIndex);
        Utility.presentActivity(this, ZoomImageActivity.class, bundle, Constant.POP_ZOOM_IMAGE_ACTIVITY);
    }

    public void blurImage(String path, ImageView imageView) {
        // Returns at once. The blurred image appears in imageView later, or never if the load
        // fails.
        new BlurImageTask(imageView).execute(path);
    }

    public void popPhotoSelection(final PhotoListener photoListener, final DeletePhotoListener deletePhotoListener){
        ArrayList<String> items = new ArrayList<String>();
        // The delete entry is listed only when a delete listener is given, which keeps
        // deletePhotoListener non-null whenever that entry is chosen.
        if (deletePhotoListener != null){
            items.add(getString(R.string.delete_photo));
        }
        items.add(getString(R.string.take_photo));
        items.add(getString(R.string.choose_from_ablum));

        new MaterialDialog.Builder(this)
                .title(R.string.please_select_option)
                .items(items.toArray(new String[items.size()]))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int index, CharSequence charSequence) {
                        // Entries are matched by text rather than index because the delete entry
                        // shifts the positions: with it, take photo is index 1; without it, index
                        // 0.
                        if (charSequence.equals(getString(R.string.delete_photo))) {
                            deletePhotoListener.onClickedDelete();
                        } else if (charSequence.equals(getString(R.string.take_photo))) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "New Picture");
                            values.put(MediaStore.Images.Media.DESCRIPTION,  "From your Camera");
                            // The camera writes the full-size image into this new MediaStore row.
                            // onActivityResult reads it back from tempUri under OPEN_CAMERA rather
                            // than from the returned Intent.
                            tempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                            startActivityForResult(cameraIntent, Constant.OPEN_CAMERA);
                        } else if (charSequence.equals(getString(R.string.choose_from_ablum))) {
                            Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            albumIntent.setType("image/*");
                            // The picked image comes back under CHOOSE_FROM_ALBUM and is decoded by
                            // LoadImageTask.
                            startActivityForResult(albumIntent, Constant.CHOOSE_FROM_ALBUM);
                        }
                    }
                })
                .negativeText(R.string.alert_cancel)
                .show();
        // Stored before the user can pick an entry and never cleared, so later results go to this
        // listener until the next call.
        this.photoListener = photoListener;
    }

    public void popPhotoSelection(final PhotoListener photoListener){
        popPhotoSelection(photoListener, null);
    }

    /**
     * Only RESULT_OK with OPEN_CAMERA or CHOOSE_FROM_ALBUM is handled; cancelled or other results
     * are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode== RESULT_OK){

            if (requestCode == Constant.OPEN_CAMERA) {
                try {
                    // Runs on the UI thread, unlike the album path. A null decode or an exception
                    // skips the listener without telling the user.
                    Bitmap photo = decodeSampledBitmap(tempUri);
                    if (photo != null) {
                        photo = Utility.getScaledDownBitmap(photo);
                        if (photoListener != null){
                            photoListener.didPhotoResultBack(photo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == Constant.CHOOSE_FROM_ALBUM) {
                // The album image is decoded off the UI thread. data carries the picked image's
                // URI or, lacking one, a bitmap extra.
                new LoadImageTask().execute(data);
            }
        }
    }

    /**
     * Decodes the image at uri halved as often as its longer side stays at least
     * Utility.MAX_IMAGE_SIDE, the side Utility.getScaledDownBitmap scales to, so a camera-sized
     * photo is never decoded at full size. Returns null when the image cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills in the dimensions in options and allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream inputStream = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves the longer side at or above
        // the limit, so the result is a power of two and the decoded side is below twice the
        // limit. Example with a limit of 1000 and a 4000-pixel side: 4000/2 ≥ 1000 gives 2, 4000/4
        // ≥ 1000 gives 4, and 4000/8 = 500 stops, so the image decodes at 1000.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= Utility.MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // A second stream is opened because the bounds pass has already consumed the first.
        inputStream = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bitmap;
    }

    public void popPhoneDialog(final String number){
        new MaterialDialog.Builder(this)
                .title(number)
                .positiveText(R.string.member_phone_call)
                .negativeText(R.string.alert_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        Intent dial = new Intent();
                        dial.setAction(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        dial.setData(Uri.parse("tel:"+number));
                        startActivity(dial);
                    }
                })
                .show();
    }

    public void popEmailDialog(final String email) {
        new MaterialDialog.Builder(this)
                .title(email)
                .positiveText(R.string.member_send_mail)
                .negativeText(R.string.alert_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // fromParts builds a mailto URI with the address as its scheme-specific
                        // part, and the chooser lets the user pick the mail app.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto",email, null));
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_to)));
                    }
                })
                .show();
    }

    /**
     * Loads an image through the shared ImageLoader, blurs it and sets it on the given view.
     * doInBackground only starts the load, and the result arrives through the listener.
     */
    private class BlurImageTask extends AsyncTask<String, Void, Void>{

        private ImageView blurImageView;

        public BlurImageTask(ImageView imageView){
            this.blurImageView = imageView;
        }

        @Override
        protected Void doInBackground(String... params) {
            // With a null path or view nothing is loaded and the view is left unchanged.
            if (params[0] != null && blurImageView != null){
                ImageLoader.getInstance().loadImage(params[0], new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        if (loadedImage != null){
                            final Bitmap blurImage = Utility.fastblur(loadedImage, 20);
                            // The blurred bitmap is posted to the UI thread because the listener
                            // may run on a loader thread, and views must only be touched on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blurImageView.setImageBitmap(blurImage);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            return null;
        }
    }

    /**
     * Decodes an album result off the UI thread with the loading dialog shown meanwhile, and
     * passes a non-null bitmap to photoListener.
     */
    public class LoadImageTask extends AsyncTask<Intent, Void, Bitmap>{

        @Override
        protected Bitmap doInBackground(Intent... params) {
            Bitmap head = null;
            try {
                // A content URI is decoded with sampling. Without one, the image is taken from the
                // "data" extra, which is then only scaled.
                if (params[0].getData() != null) {
                    head = decodeSampledBitmap(params[0].getData());
                } else {
                    head = (Bitmap) params[0].getExtras().get("data");
                }
                head = Utility.getScaledDownBitmap(head);
            } catch (Exception e) {
                Log.d("", e.getLocalizedMessage());
                head = null;
            }
            return head;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog(R.string.alert_loading_image);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The dialog is dismissed before the listener runs, so a listener that shows its own
            // loading dialog keeps it open.
            dismissLoadingDialog();

            if (bitmap != null){
                if (photoListener != null){
                    photoListener.didPhotoResultBack(bitmap);
                }
            }
        }
    }

    /**
     * Converts each bitmap to a base64 string off the UI thread in input order, with an encoding
     * loading dialog shown meanwhile.
     */
    public class EncodeImageTask extends AsyncTask<Bitmap, Void, ArrayList<String> > {

        @Override
        protected ArrayList<String> doInBackground(Bitmap[] params) {

            ArrayList<String> strings = new ArrayList<String>();
            for (Bitmap bitmap : params){
                strings.add(Utility.encodeTobase64(bitmap));
            }

            return strings;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog(R.string.alert_encoding_image);
        }

        @Override
        protected void onPostExecute(ArrayList<String> base64Strings) {
            dismissLoadingDialog();

            // The listener field is read when the task ends, so if encodeImage is called again
            // before then, both results go to the newer listener.
            if (encodeImageListener  != null){
                encodeImageListener.didEncoded(base64Strings);
            }
        }
    }

    public void encodeImage(ArrayList<Bitmap> bitmap, EncodeImageListener encodeImageListener){
        this.encodeImageListener = encodeImageListener;
        // The list becomes the varargs array. An empty list still runs the task and yields an
        // empty result list.
        new EncodeImageTask().execute(bitmap.toArray(new Bitmap[bitmap.size()]));
    }

    public void encodeImage(Bitmap bitmap, EncodeImageListener encodeImageListener){
        this.encodeImageListener = encodeImageListener;
        new EncodeImageTask().execute(bitmap);
    }

    /**
     * Receives the decoded, scaled photo from the camera or album path.
     */
    public interface PhotoListener{
        public void didPhotoResultBack(Bitmap bitmap);
    }

    /**
     * Called when the delete entry of popPhotoSelection is chosen.
     */
    public interface DeletePhotoListener{
        public void onClickedDelete();
    }

    /**
     * Receives one base64 string per encoded bitmap, in input order.
     */
    public interface EncodeImageListener{
        public void didEncoded(ArrayList<String> base64Strings);
    }

}
