package com.prinevio.heo.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubMembersActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.club.event.ClubEventsActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.member.NotificationActivity;
import com.prinevio.heo.activity.member.chat.ChatActivity;
import com.prinevio.heo.activity.system.IntroductionActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.ForceUpdateRequest;
import com.prinevio.heo.manager.server.request.GetCountRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

/**
 * The launcher and the tab screen. Once the force-update check has answered, signed out it presents
 * the tutorial, signed in without a club the club selection, and otherwise hosts the five tab
 * screens, whose back press comes here through getParent(). When it shows again later without a
 * session or a club, that screen was left, or when a screen answers CLOSE_APP, the app closes.
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener {

    private static final Class<?>[] TABS = {ClubPostsActivity.class, ClubEventsActivity.class,
            ClubMembersActivity.class, ChatActivity.class, NotificationActivity.class};
    private static final int[] TAB_IDS = {R.id.tabFeed, R.id.tabEvent, R.id.tabContact, R.id.tabChat, R.id.tabWall};

    private FrameLayout tabContent;
    private TextView tvChatCount;
    private TextView tvNotificationCount;

    /** True once the first screen (tutorial, club selection or tabs) was presented. */
    private boolean presented = false;
    /** True once app/force_update answered without asking for an update, or the check failed. */
    private boolean updateChecked = false;
    private boolean resumed = false;
    private int currentTab = 0;

    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchUnreadCounts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabContent = (FrameLayout) findViewById(R.id.tabContent);
        tvChatCount = (TextView) findViewById(R.id.tvChatCount);
        tvNotificationCount = (TextView) findViewById(R.id.tvNotificationCount);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        registerReceiver(unreadCountReceiver, new IntentFilter(Constant.RELOAD_UNREAD_COUNT));

        HEOServer.getInstance().checkForceUpdate(new HEOServer.OnFetchCompleteListener<ForceUpdateRequest>() {
            @Override
            public void onFetchComplete(ForceUpdateRequest result) {
                if (updateChecked) {
                    return;
                }
                if (result != null && result.force_update && !isFinishing()) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .content(R.string.force_update_message)
                            .positiveText(R.string.alert_ok)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    updateChecked = true;
                    if (resumed) {
                        showScreen();
                    }
                }
            }

            @Override
            public void onFetchFail(String error) {
                // Offline (before onResume) or no answer (after it): goes on as without an update.
                onFetchComplete(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (updateChecked) {
            showScreen();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private void showScreen() {
        DataManger dataManger = DataManger.getInstance();
        if (dataManger.isLogin() && dataManger.hasSelectedClub()) {
            presented = true;
            showTab(currentTab);
            fetchUnreadCounts();
        } else if (presented) {
            finish();
        } else {
            presented = true;
            if (dataManger.isLogin()) {
                Utility.presentActivity(this, ClubSelectionActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
            } else {
                Utility.presentActivity(this, IntroductionActivity.class, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Constant.CLOSE_APP) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(unreadCountReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        currentTab = index;
        Intent intent = new Intent(this, TABS[index]);
        View view = getLocalActivityManager().startActivity(TABS[index].getName(), intent).getDecorView();
        if (view.getParent() != tabContent) {
            tabContent.removeAllViews();
            tabContent.addView(view);
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
    }

    private void fetchUnreadCounts() {
        HEOServer.getInstance().fetchUnreadChatMessageCount(new UnreadCountListener(tvChatCount));
        HEOServer.getInstance().fetchUnreadNotificationCount(new UnreadCountListener(tvNotificationCount));
    }

    /**
     * Shows a count on its tab, hidden at 0.
     */
    private class UnreadCountListener implements HEOServer.OnFetchCompleteListener<GetCountRequest> {

        private TextView countView;

        UnreadCountListener(TextView countView) {
            this.countView = countView;
        }

        @Override
        public void onFetchComplete(GetCountRequest result) {
            if (result != null && result.meta.isValid()) {
                countView.setText(String.valueOf(result.count));
                countView.setVisibility(result.count > 0 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onFetchFail(String error) {

        }
    }
}
