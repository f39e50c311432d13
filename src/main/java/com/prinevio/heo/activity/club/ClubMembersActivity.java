/*
 * Shows the current club's admins and members as two lists of inflated rows, refreshed by
 * pull-down and on every resume when a club is selected. The "type" intent extra read in
 * loadLayout decides what a row tap does: open the member's details, or return the picked member's
 * id to the caller. fetchData sends two independent server requests, one per list, and each clears
 * and refills its own LinearLayout on success. Club admins get a per-row menu that kicks, promotes
 * or demotes a member through the shared requestListener, which reloads both lists afterwards.
 * currentClub is re-read from DataManger before fetching and whenever a reload broadcast arrives.
 */
package com.prinevio.heo.activity.club;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.activity.member.SearchMemberActivity;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetAdminsRequest;
import com.prinevio.heo.manager.server.request.GetMembersRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;

public class ClubMembersActivity extends BaseActivity {

    ClubObject currentClub;
    PtrFrameLayout mPtrFrameLayout;
    BroadcastReceiver receiver;
    int type; // 0 browse club members, 1 pick a member and return its id

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ClubSelectionActivity returns Constant.CLOSE_APP when the user backs out of it twice
        // quickly, so this screen closes too instead of reappearing.
        if (requestCode == Constant.PRESENT_CLUB_SELECTION_ACTIVITY && resultCode == Constant.CLOSE_APP) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In browse mode the back press is handed to the hosting parent activity, which requires
        // this activity to be embedded, since getParent() is null otherwise.
        if (type == 0)
            getParent().onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_contact;
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.contact_title);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader materialHeader = new MaterialHeader(this);

        int[] colors = getResources().getIntArray(R.array.google_colors);
        materialHeader.setColorSchemeColors(colors);
        materialHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        materialHeader.setPadding(0, Utility.dp2Px(15), 0, Utility.dp2Px(10));
        materialHeader.setPtrFrameLayout(mPtrFrameLayout);

        // The refresh header stays visible for at least 1000 ms even if both responses arrive
        // sooner, then takes 1500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1500);
        mPtrFrameLayout.setHeaderView(materialHeader);
        mPtrFrameLayout.addPtrUIHandler(materialHeader);

        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh skips the loading dialog because the header already shows
                // progress; each fetch callback calls refreshComplete to end it.
                reloadLayout(false);
            }
        });

        // A missing extra defaults to 0, so browse mode is used unless a caller asks for pick
        // mode.
        type = getIntent().getIntExtra("type", 0);

        if (type == 0) {
            setTopLeftButtonVisable(false);
            updateTopRightButtonImageResource(R.mipmap.button_search);

            // On either reload broadcast the club is re-read and both lists are emptied, but
            // nothing is fetched, so the lists stay empty until the next onResume or pull.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    currentClub = DataManger.getInstance().currentClub;

                    LinearLayout memberView = (LinearLayout) findViewById(R.id.memberView);
                    memberView.removeAllViews();

                    LinearLayout adminsView = (LinearLayout) findViewById(R.id.adminView);
                    adminsView.removeAllViews();
                }
            };

            // The same receiver is registered under two filters; the single unregisterReceiver
            // call in onDestroy removes both registrations.
            registerReceiver(receiver, new IntentFilter(Constant.RELOAD_CURRENT_CLUB_OBJECT));
            registerReceiver(receiver, new IntentFilter(Constant.RELOAD_USER_OBJECT));
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is only registered in browse mode.
        if (receiver != null)
            unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void bindEvent() {
        findViewById(R.id.topLeftButton).setOnClickListener(this);
        findViewById(R.id.topRightButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a selected club nothing is cleared or fetched, and currentClub keeps its
        // previous value.
        if (DataManger.getInstance().hasSelectedClub()) {
            LinearLayout memberView = (LinearLayout) findViewById(R.id.memberView);
            memberView.removeAllViewsInLayout();

            LinearLayout adminsView = (LinearLayout) findViewById(R.id.adminView);
            adminsView.removeAllViewsInLayout();

            currentClub = DataManger.getInstance().currentClub;
            fetchData(true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();

        // The top-left button is hidden in browse mode, so this close path is normally reached
        // only in pick mode.
        if (id == R.id.topLeftButton) {
            finish();
        } else if (id == R.id.childLayout) {
            // Row views carry their UserDetailObject as the tag set in initView.
            UserDetailObject object = (UserDetailObject) v.getTag();
            if (type == 0) {
                Bundle bundle = new Bundle();
                bundle.putString("userObject", new Gson().toJson(object));
                Utility.presentActivity(this, MemberDetailActivity.class, bundle);
            } else if (type == 1) {
                Intent i = new Intent();
                // Pick mode returns only the member id, under "userId", with RESULT_OK.
                i.putExtra("userId", object.id);
                setResult(RESULT_OK, i);
                finish();
            }
        } else if (id == R.id.topRightButton) {
            Utility.presentActivity(this, SearchMemberActivity.class);
        } else if (id == R.id.btnMore) {
            // Only admins of the current club get the action menu; non-admins tapping the button
            // get nothing.
            if (currentClub.is_admin) {
                final UserDetailObject object = (UserDetailObject) v.getTag();
                ArrayList<String> items = new ArrayList<>();
                items.add(getString(R.string.kick_member));

                // initView set isAdmin from the list the row sits in, so the second option toggles
                // the role: a row in the admin list offers demotion, a row in the member list
                // offers promotion.
                if (object.isAdmin) {
                    items.add(getString(R.string.assign_to_member));
                } else {
                    items.add(getString(R.string.assign_to_admin));
                }

                new MaterialDialog.Builder(this)
                        .title(R.string.please_select_option)
                        .items(items.toArray(new String[items.size()]))
                        .negativeText(R.string.alert_cancel)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // Options are matched by their displayed text rather than
                                // position, so the order of items above can change without
                                // breaking the dispatch.
                                if (charSequence.equals(getString(R.string.kick_member))) {
                                    kickMember(object.id);
                                } else if (charSequence.equals(getString(R.string.assign_to_admin))) {
                                    assignToAdmin(object.id);
                                } else if (charSequence.equals(getString(R.string.assign_to_member))) {
                                    assignToMember(object.id);
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Builds one row and appends it to the given list; the row tag lets onClick recover the user
     * without a lookup.
     */
    private void initView(UserDetailObject object, LinearLayout layout) {
        View childView = LayoutInflater.from(this).inflate(R.layout.row_member_contacts, null);
        ImageView ivProfile = (ImageView) childView.findViewById(R.id.ivProfile);
        TextView tvMemberName = (TextView) childView.findViewById(R.id.tvMemberName);
        TextView tvMemberTitle = (TextView) childView.findViewById(R.id.tvMemberTitle);
        TextView btnMore = (TextView) childView.findViewById(R.id.btnMore);

        ImageLoader.getInstance().displayImage(object.profile_image_url, ivProfile);
        tvMemberName.setText(object.name);
        tvMemberTitle.setText(object.title);
        childView.setTag(object);
        childView.setOnClickListener(this);

        // The action button appears only for admins, and never on the signed-in user's own row, so
        // admins cannot kick or demote themselves.
        if (currentClub.is_admin && DataManger.getInstance().currentUser.id != object.id) {
            if (layout.getId() == R.id.adminView) {
                object.isAdmin = true;
            } else {
                object.isAdmin = false;
            }
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setTag(object);
            btnMore.setOnClickListener(this);
        }

        layout.addView(childView);
    }

    private void addMembers(UserDetailObject object) {
        LinearLayout memberView = (LinearLayout) findViewById(R.id.memberView);
        initView(object, memberView);
    }

    private void addAdmins(UserDetailObject object) {
        LinearLayout adminsView = (LinearLayout) findViewById(R.id.adminView);
        initView(object, adminsView);
    }

    /**
     * Both lists are cleared at once, so they stay empty until the responses arrive.
     */
    private void reloadLayout(boolean showDialog) {
        LinearLayout memberView = (LinearLayout) findViewById(R.id.memberView);
        memberView.removeAllViewsInLayout();

        LinearLayout adminsView = (LinearLayout) findViewById(R.id.adminView);
        adminsView.removeAllViewsInLayout();

        fetchData(showDialog);
    }

    /**
     * The admin and member requests complete independently and in any order; each callback
     * dismisses the dialog and ends the pull refresh on its own.
     */
    private void fetchData(final boolean showDialog) {
        if (showDialog)
            showLoadingDialog();

        if (DataManger.getInstance().hasSelectedClub()) {

            currentClub = DataManger.getInstance().currentClub;

            HEOServer.getInstance().fetchClubAdmins(currentClub.id, new HEOServer.OnFetchCompleteListener<GetAdminsRequest>() {
                @Override
                public void onFetchComplete(GetAdminsRequest result) {
                    if (showDialog)
                        dismissLoadingDialog();
                    mPtrFrameLayout.refreshComplete();

                    // An invalid response leaves the list as it was before this callback.
                    if (result.meta.isValid()) {
                        // Replaces the rows, so overlapping fetches do not list anyone twice.
                        ((LinearLayout) findViewById(R.id.adminView)).removeAllViews();
                        for (UserDetailObject object : result.admins) {
                            addAdmins(object);
                        }
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    if (showDialog)
                        dismissLoadingDialog();
                    mPtrFrameLayout.refreshComplete();
                }
            });

            HEOServer.getInstance().fetchClubMembers(currentClub.id, new HEOServer.OnFetchCompleteListener<GetMembersRequest>() {
                @Override
                public void onFetchComplete(GetMembersRequest result) {
                    if (showDialog)
                        dismissLoadingDialog();
                    mPtrFrameLayout.refreshComplete();

                    // Same rule as the admin list: an invalid response keeps whatever rows are
                    // present.
                    if (result.meta.isValid()) {
                        ((LinearLayout) findViewById(R.id.memberView)).removeAllViews();
                        for (UserDetailObject object : result.members) {
                            addMembers(object);
                        }
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    if (showDialog)
                        dismissLoadingDialog();
                    mPtrFrameLayout.refreshComplete();
                }
            });
        }
    }

    /**
     * Shared by kick, promote and demote, so every admin action ends in the same reload or error
     * handling.
     */
    HEOServer.OnFetchCompleteListener<CommonRequest> requestListener = new HEOServer.OnFetchCompleteListener<CommonRequest>() {
        @Override
        public void onFetchComplete(CommonRequest result) {
            dismissLoadingDialog();
            if (result.meta.isValid()) {
                // The list is reloaded without a second dialog, because the action's dialog was
                // just dismissed.
                reloadLayout(false);
            } else {
                // When the server rejects the action, confirming the error calls leaveGroup and
                // opens club selection for result, so its CLOSE_APP result can close this screen.
                showErrorDialog(result.meta.error_message, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        DataManger.getInstance().leaveGroup();
                        Utility.presentActivity(ClubMembersActivity.this, ClubSelectionActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
                    }
                });
            }
        }

        @Override
        public void onFetchFail(String result) {
            dismissLoadingDialog();
            showErrorDialog(result);
        }
    };

    /**
     * Each action shows the loading dialog, which requestListener dismisses on success and failure
     * alike.
     */
    private void kickMember(int userId) {
        showLoadingDialog();
        HEOServer.getInstance().removeClubMembers(currentClub.id, userId, requestListener);
    }

    private void assignToMember(int userId) {
        showLoadingDialog();
        // Demotion to a plain member is done by removing the admin role on the server.
        HEOServer.getInstance().removeAdmin(currentClub.id, userId, requestListener);
    }

    private void assignToAdmin(int userId) {
        showLoadingDialog();
        HEOServer.getInstance().assignAdmin(currentClub.id, userId, requestListener);
    }
}
