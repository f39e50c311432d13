/*
 * Shows one club's image, name, member count and description. The club comes from one of two
 * sources: JSON in the "club" extra, which shows btnJoinGroup, or, with no extras, the current
 * club held by DataManger, which shows btnChangeGroup. The more-options dialog builds its list
 * from is_owner and is_admin, and dispatches by comparing the chosen label with the same string
 * resources. Leave and delete call the server and then closeRemovedClub, which branches again on
 * whether extras were present. Edit opens ClubCreationActivity for a result, and a RESULT_OK reply
 * triggers a fresh fetch of the club detail to redraw the fields.
 */
package com.prinevio.heo.activity.club;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ClubDetailActivity extends BaseActivity {

    /**
     * Request code sent with the edit screen, so that onActivityResult can recognise its reply.
     */
    private static int EDIT_CLUB_REQUEST = 420;

    /**
     * Taken from the extras or the current club, and replaced by the server copy after a
     * successful edit.
     */
    ClubObject clubObject;

    ImageView ivClub;
    TextView tvClubName;
    TextView tvClubMember;
    TextView tvClubDescription;

    @Override
    public int getLayoutId() {
        return R.layout.activity_club_detail;
    }

    @Override
    public void loadLayout() {
        Bundle data = getIntent().getExtras();

        // Extras mean a club opened for preview, and only in that case is btnJoinGroup shown.
        if (data != null) {
            String json = data.getString("club");
            this.clubObject = new Gson().fromJson(json, ClubObject.class);

            findViewById(R.id.btnJoinGroup).setVisibility(View.VISIBLE);

        } else {
            // With no extras, a current club must already be stored, because every line below
            // reads clubObject.
            this.clubObject = DataManger.getInstance().currentClub;

            findViewById(R.id.btnChangeGroup).setVisibility(View.VISIBLE);
        }
        ivClub = (ImageView) findViewById(R.id.ivClub);
        tvClubName = (TextView) findViewById(R.id.tvClubName);
        tvClubMember = (TextView) findViewById(R.id.tvClubMember);
        tvClubDescription = (TextView) findViewById(R.id.tvClubDescription);

        ImageLoader.getInstance().displayImage(clubObject.club_image_url, ivClub);
        tvClubName.setText(clubObject.name);
        // no_of_member is a format string whose placeholder receives members_count. For example, a
        // count of 12 inserts 12 into that text.
        String memberStr = String.format(getString(R.string.no_of_member), clubObject.members_count);
        tvClubMember.setText(memberStr);

        tvClubDescription.setText(clubObject.description);
    }

    @Override
    public void bindEvent() {

    }


    /**
     * No result is set, so a caller waiting for one receives the default RESULT_CANCELED unless a
     * result was set earlier.
     */
    public void closeActivity(View sender) {
        finish();
    }

    public void leaveAndChangeClub(View sender) {
        // Leaves the current group, then opens club selection. Finishing keeps back navigation
        // from returning to the old club, and CLOSE_APP closes a caller that waits for a result.
        DataManger.getInstance().leaveGroup();

        Utility.presentActivity(this, ClubSelectionActivity.class);
        setResult(Constant.CLOSE_APP);
        finish();
    }

    /**
     * After a leave or delete: the current club is left for club selection, as change group does.
     * A club previewed from club selection comes in the extras and just closes.
     */
    private void closeRemovedClub() {
        // leaveAndChangeClub never reads its View argument, which is why null is passed.
        if (getIntent().getExtras() == null)
            leaveAndChangeClub(null);
        else
            finish();
    }

    /**
     * Stores this club as the current one through DataManger, then returns RESULT_OK so the caller
     * can carry on with it.
     */
    public void enterClub(View sender) {
        DataManger.getInstance().saveClubObject(clubObject);
        setResult(Activity.RESULT_OK);
        finish();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // more options
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onClickedMoreButton(View sender) {
        ArrayList<String> options = new ArrayList<>();
        // Owners get delete and everyone else gets leave. Share is always offered and edit only to
        // admins, so the list has two or three entries.
        if (clubObject.is_owner) {
            options.add(getString(R.string.delete_club_never));
        } else {
            options.add(getString(R.string.leave_club_never));
        }

        options.add(getString(R.string.share_club));
        if (clubObject.is_admin) {
            options.add(getString(R.string.edit_club));
        }
        new MaterialDialog.Builder(this)
                .items(options.toArray(new String[options.size()]))
                .title(R.string.please_select_option)
                .negativeText(R.string.alert_cancel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // The chosen label text is matched against the same resources used to
                        // build the list, so the two must stay in step; the index i is not used.
                        if (charSequence.equals(getString(R.string.delete_club_never))) {
                            deleteClub();
                        } else if (charSequence.equals(getString(R.string.leave_club_never))) {
                            leaveClub();
                        } else if (charSequence.equals(getString(R.string.share_club))) {
                            shareClub();
                        } else if (charSequence.equals(getString(R.string.edit_club))) {
                            editClub();
                        }
                    }
                })
                .show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // action
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void leaveClub() {
        // The loading dialog is dismissed in both callbacks. On failure the screen stays open with
        // an error.
        showLoadingDialog();
        HEOServer.getInstance().leaveClub(clubObject.id, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
            @Override
            public void onFetchComplete(CommonRequest result) {
                dismissLoadingDialog();
                if (result.meta.isValid()) {
                    // The removal succeeded, so closeRemovedClub either moves on to club selection
                    // or just closes this screen.
                    closeRemovedClub();
                } else {
                    showErrorDialog(result.meta.error_message);
                }
            }

            @Override
            public void onFetchFail(String message) {
                dismissLoadingDialog();
                showErrorDialog(message);
            }
        });
    }

    private void deleteClub() {
        showLoadingDialog();
        // Same flow as leaveClub, but against the delete endpoint.
        HEOServer.getInstance().deleteClub(clubObject.id, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
            @Override
            public void onFetchComplete(CommonRequest result) {
                dismissLoadingDialog();
                if (result.meta.isValid()) {
                    closeRemovedClub();
                } else {
                    showErrorDialog(result.meta.error_message);
                }
            }

            @Override
            public void onFetchFail(String message) {
                dismissLoadingDialog();
                showErrorDialog(message);
            }
        });
    }

    private void shareClub() {
        Bundle data = new Bundle();
        // The club travels as JSON under the "club" key, the same form that loadLayout reads.
        data.putString("club", new Gson().toJson(clubObject));
        Utility.presentActivity(this, ClubSharingActivity.class, data);
    }

    private void editClub() {
        Bundle data = new Bundle();
        data.putString("club", new Gson().toJson(clubObject));
        // The "club" extra opens ClubCreationActivity in edit mode, and the request code lets
        // onActivityResult refresh this screen afterwards.
        Utility.presentActivity(this, ClubCreationActivity.class, data, EDIT_CLUB_REQUEST);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // result
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK replies are handled; a cancelled edit leaves the shown data as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == EDIT_CLUB_REQUEST) {
                // refresh UI
                showLoadingDialog();
                // The club is fetched again because the edit screen returns only a result code,
                // not the updated club.
                HEOServer.getInstance().fetchClubDetail(clubObject.id, new HEOServer.OnFetchCompleteListener<GetClubByPasscodeRequest>() {
                    @Override
                    public void onFetchComplete(GetClubByPasscodeRequest result) {
                        dismissLoadingDialog();
                        if (result.meta.isValid()) {
                            // The server copy replaces clubObject, so later option, share and edit
                            // actions use the edited values.
                            clubObject = result.club;
                            ImageLoader.getInstance().displayImage(clubObject.club_image_url, ivClub);
                            tvClubName.setText(clubObject.name);
                            String memberStr = String.format(getString(R.string.no_of_member), clubObject.members_count);
                            tvClubMember.setText(memberStr);
                            tvClubDescription.setText(clubObject.description);

                        } else {
                            showErrorDialog(result.meta.error_message);
                        }
                    }

                    @Override
                    public void onFetchFail(String message) {
                        dismissLoadingDialog();
                        showErrorDialog(message);
                    }
                });
            }
        }
    }
}
