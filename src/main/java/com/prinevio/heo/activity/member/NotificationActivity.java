/*
 * Shows the signed-in user's notifications as a paged list under a parallax header with their
 * profile and blurred profile images. fetchData either reloads from the first page or appends the
 * next page, using the last loaded id as the cursor. Pull-to-refresh, a RELOAD_MESSAGE broadcast
 * and each resume start reloads, and scrolling to the end starts a page fetch. Three fields
 * coordinate paging: the list identity, hasMore and fetching. A reload swaps in a new list, and
 * any reply tied to an older list is dropped. Tapping a Post or Event row opens its detail screen.
 */
package com.prinevio.heo.activity.member;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.event.EventDetailActivity;
import com.prinevio.heo.activity.club.post.PostCommentActivity;
import com.prinevio.heo.activity.system.SettingActivity;
import com.prinevio.heo.adapter.NotificationsAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.NotificationObject;
import com.prinevio.heo.manager.server.object.UserObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetNotificationRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity implements View.OnClickListener{

    NotificationsAdapter adapter;
    /**
     * Shown by the adapter and replaced with a new instance on each reload; pending callbacks
     * compare their captured list against this one to spot stale replies.
     */
    ArrayList<NotificationObject> objects = new ArrayList<>();
    /**
     * hasMore follows the last page's has_more; fetching blocks a second page request while one is
     * pending, though a reload ignores both.
     */
    boolean hasMore = true;
    boolean fetching = false;

    /**
     * Request code for opening a post, matched again in onActivityResult.
     */
    static int present_post_activity = 400;

    PtrFrameLayout mPtrFrameLayout;
    ParallaxListView listView;
    ImageView ivProfile, ivBlurProfile;
    UserObject userObject;
    BroadcastReceiver userObjectReceiver, reloadMessageReceiver;

    @Override
    public void onBackPressed() {
        // Back is handed to the hosting parent activity instead of finishing this one.
        getParent().onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_wall;
    }

    @Override
    public void loadLayout() {
        updateTopRightButtonImageResource(R.mipmap.icon_setting);
        setTopLeftButtonVisable(false);

        // On RELOAD_USER_OBJECT the screen is cleared but not refetched: images, title and list
        // are emptied and the paging flags reset, and the next onResume loads the new user. The
        // new list also makes any reply still in flight be ignored.
        this.registerReceiver(userObjectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(ivProfile != null){
                    ivProfile.setImageBitmap(null);
                }

                if(ivBlurProfile != null){
                    ivBlurProfile.setImageBitmap(null);
                }

                updateTitleString("");

                objects = new ArrayList<>();
                adapter.setData(objects);
                adapter.notifyDataSetChanged();

                hasMore = true;
                fetching =false;
            }
        }, new IntentFilter(Constant.RELOAD_USER_OBJECT));

        // A RELOAD_MESSAGE broadcast reloads from the first page without a dialog.
        this.registerReceiver(reloadMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetchData(false, true);
            }
        }, new IntentFilter(Constant.RELOAD_MESSAGE));

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MaterialHeader header = new MaterialHeader(this);

        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, Utility.dp2Px(15), 0, Utility.dp2Px(10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        // The refresh spinner stays at least 1000 ms and the header takes 1500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads without a dialog; both fetch callbacks call refreshComplete to
                // close the header.
                fetchData(false, true);
            }
        });

        listView = (ParallaxListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the bottom of the list is visible
                int last = firstVisibleItem + visibleItemCount;

                // The header row counts in totalItemCount: with 20 items loaded the total is 21,
                // so first visible 12 plus 9 visible gives last 21 and requests the next page. The
                // size check stops the header alone from starting a fetch.
                if (last == totalItemCount && hasMore && !fetching && objects.size() > 0) {
                    fetchData(true, false);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header, so row i maps to objects[i - 1]; source types other
                // than Post and Event do nothing.
                if(objects.size() >= i){
                    if(i != 0){
                        NotificationObject item = objects.get(i -1);

                        if(item.source_type.equals("Post")){
                            Bundle bundle = new Bundle();
                            bundle.putInt("postId", item.source_id);
                            bundle.putInt("clubId", item.source_club_id);
                            // Only posts open with a request code, so only a cancelled post is
                            // reported back in onActivityResult.
                            Utility.presentActivity(NotificationActivity.this, PostCommentActivity.class, bundle, present_post_activity);
                        }else if(item.source_type.equals("Event")){
                            Bundle bundle = new Bundle();
                            bundle.putInt("eventId", item.source_id);
                            bundle.putInt("clubId", item.source_club_id);
                            Utility.presentActivity(NotificationActivity.this, EventDetailActivity.class, bundle);
                        }
                    }
                }
            }
        });

        View view = LayoutInflater.from(this).inflate(R.layout.notification_header, null);
        ivProfile = (ImageView) view.findViewById(R.id.ivProfile);
        ivBlurProfile = (ImageView) view.findViewById(R.id.ivBlurProfile);

        // The header is added before setAdapter, so it takes position 0 in the list.
        listView.addParallaxedHeaderView(view);

        adapter = new NotificationsAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume while logged in refreshes the header from the current user, reloads from the
        // first page with a dialog, and resets the unread count. A valid reset broadcasts
        // RELOAD_UNREAD_COUNT, and a failed one is ignored.
        if(DataManger.getInstance().isLogin()){
            userObject = DataManger.getInstance().currentUser;

            updateTitleString(userObject.name);
            ImageLoader.getInstance().displayImage(userObject.profile_image_url, ivProfile);
            blurImage(userObject.profile_image_url, ivBlurProfile);

            fetchData(true, true);

            HEOServer.getInstance().resetUnreadNotificationCount(new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                @Override
                public void onFetchComplete(CommonRequest result) {
                    if(result.meta.isValid()){
                        sendBroadcast(new Intent(Constant.RELOAD_UNREAD_COUNT));
                    }
                }

                @Override
                public void onFetchFail(String result) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // These undo the two registrations made in loadLayout.
        unregisterReceiver(userObjectReceiver);
        unregisterReceiver(reloadMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void bindEvent() {
        findViewById(R.id.topRightButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if(v.getId() == R.id.topRightButton){
            Utility.presentActivity(this, SettingActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == present_post_activity){
            // RESULT_CANCELED is taken to mean the post may have been removed.
            if(resultCode == RESULT_CANCELED){
                showErrorDialog(R.string.alert_post_may_remove);
            }
        }
    }

    private void fetchData(final boolean showDialog, final boolean reload){
        // A reload always goes ahead, even while a page is pending; a page request needs both no
        // pending fetch and hasMore. For example, with fetching true, hasMore true and reload
        // false, nothing is sent.
        if (reload || (!fetching && hasMore) ) {
            // Prevent multiple requests
            fetching = true;

            if(reload){
                hasMore = true;
                // A new instance instead of clear(), so replies owed to the old list fail the
                // identity check and are dropped.
                objects = new ArrayList<>();
            }

            if (showDialog) {
                showLoadingDialog();
            }

            // The cursor is the id of the last loaded notification once any is held. Otherwise -1
            // is sent, which requests the first page.
            int lastId = -1;
            if(objects.size() > 0){
                lastId = objects.get(objects.size() - 1).id;
            }

            // Captures which list this request belongs to, for the checks in both callbacks.
            final ArrayList<NotificationObject> requestedFor = objects;
            HEOServer.getInstance().fetchNotifications(lastId, new HEOServer.OnFetchCompleteListener<GetNotificationRequest>() {
                @Override
                public void onFetchComplete(GetNotificationRequest result) {
                    if (showDialog) {
                        dismissLoadingDialog();
                    }

                    // The pull header closes even when the reply turns out to be stale.
                    mPtrFrameLayout.refreshComplete();

                    // A newer reload has replaced the list this page was asked for.
                    if (requestedFor != objects) {
                        return;
                    }

                    fetching = false;

                    if (result.meta.isValid()) {
                        // This page's has_more decides whether reaching the end asks for another
                        // page.
                        hasMore = result.has_more;

                        // Pages are appended in arrival order, so the last item's id becomes the
                        // next cursor.
                        objects.addAll(result.notifications);

                        adapter.setData(objects);
                        adapter.notifyDataSetChanged();
                    }else{
                        showErrorDialog(result.meta.error_message);
                    }
                }

                @Override
                public void onFetchFail(String e) {
                    // An answer for a replaced list leaves the newer request's flag alone.
                    if (requestedFor == objects) {
                        fetching = false;
                    }

                    if (showDialog) {
                        dismissLoadingDialog();
                    }

                    showErrorDialog(e);
                    mPtrFrameLayout.refreshComplete();
                }
            });

            // Every fetch that goes ahead also asks for an unread-count reset, with no listener,
            // on top of the one in onResume.
            HEOServer.getInstance().resetUnreadNotificationCount(null);
        }
    }
}
