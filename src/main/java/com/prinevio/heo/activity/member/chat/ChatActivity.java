/*
 * Lists the user's chat conversations with paging, pull-to-refresh and reloads driven by
 * broadcasts. Resuming the screen, pulling to refresh and the RELOAD_MESSAGE broadcast all call
 * fetchData as a reload, which starts a new list at offset 0. Scrolling to the end of a non-empty
 * list asks for the next page, starting from the current size. The RELOAD_USER_OBJECT broadcast
 * only empties the list. All of these paths share objects, hasMore and fetching, and each server
 * callback checks that the list it was started for is still current. The write button opens a club
 * member picker, and the chosen member becomes a new conversation that opens right away.
 */
package com.prinevio.heo.activity.member.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubMembersActivity;
import com.prinevio.heo.adapter.ChatAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ConversationObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetConversationRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;

public class ChatActivity extends BaseActivity {
    ListView listView;
    ChatAdapter adapter;

    PtrFrameLayout mPtrFrameLayout;

    ArrayList<ConversationObject> objects = new ArrayList<>();

    boolean hasMore = true;
    boolean fetching = false;

    /**
     * Index of the first conversation asked for: 0 on a reload, otherwise the number already
     * loaded.
     */
    int offset = 0;

    BroadcastReceiver userObjectReceiver, reloadMessageReceiver;

    @Override
    public void onBackPressed() {
        // Back is handed to the activity that embeds this one, so this screen expects to be hosted
        // inside another activity.
        getParent().onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.chat_title);
        updateTopRightButtonImageResource(R.mipmap.icon_write);
        setTopLeftButtonVisable(false);

        // Empties the list without fetching. Resetting fetching lets the next fetch start at once.
        // A request still in flight is ignored when it answers, because its list has been
        // replaced.
        userObjectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                objects = new ArrayList<>();
                hasMore = true;
                fetching = false;
                adapter.setData(objects);
                adapter.notifyDataSetChanged();
            }
        };
        this.registerReceiver(userObjectReceiver, new IntentFilter(Constant.RELOAD_USER_OBJECT));

        reloadMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reload without the loading dialog, so an incoming message refreshes the list
                // quietly.
                fetchData(false, true);
            }
        };
        this.registerReceiver(reloadMessageReceiver, new IntentFilter(Constant.RELOAD_MESSAGE));

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader materialHeader = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        materialHeader.setColorSchemeColors(colors);
        materialHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        materialHeader.setPadding(0, Utility.dp2Px(15), 0, Utility.dp2Px(10));
        materialHeader.setPtrFrameLayout(mPtrFrameLayout);
        // The refresh header stays for at least 1000 ms and then takes 1500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1500);
        mPtrFrameLayout.setHeaderView(materialHeader);
        mPtrFrameLayout.addPtrUIHandler(materialHeader);
        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // Pull-to-refresh reloads from offset 0 and relies on the header as its only
                // progress indicator.
                fetchData(false, true);
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Same end-of-list test as a plain scroll: first visible plus visible count equal
                // to the total means the last row is showing.
                if ((lastInScreen == totalItemCount) && hasMore && !fetching && objects.size() > 0) {
                    fetchData(true, false);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check covers a tap that arrives after a broadcast has emptied or
                // shortened the list.
                if (objects.size() > position) {
                    ConversationObject object = objects.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putInt("conversationId", object.id);
                    Utility.presentActivity(ChatActivity.this, ConversationActivity.class, bundle);
                }
            }
        });

        adapter = new ChatAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindEvent() {
        // Clicks on the top-right button are routed to this activity's onClick.
        findViewById(R.id.topRightButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DataManger.getInstance().isLogin()) {
            // Every resume while logged in reloads with the dialog, including a return from an
            // opened conversation.
            fetchData(true, true);
            // Clears the unread count on the server. Only on a valid answer is RELOAD_UNREAD_COUNT
            // broadcast so other screens can refresh their count; a failure is ignored.
            HEOServer.getInstance().resetUnreadChatMessageCount(new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                @Override
                public void onFetchComplete(CommonRequest result) {
                    if (result.meta.isValid()) {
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
        // Pairs with the two registrations made in loadLayout.
        unregisterReceiver(userObjectReceiver);
        unregisterReceiver(reloadMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.topRightButton) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            // Opened for a result under POP_CLUB_MEMBERS, which onActivityResult handles.
            Utility.presentActivity(this, ClubMembersActivity.class, bundle, Constant.POP_CLUB_MEMBERS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constant.POP_CLUB_MEMBERS) {
            if (resultCode == RESULT_OK) {
                // A missing "userId" extra gives -1, and then no conversation is created.
                int memberId = data.getIntExtra("userId", -1);
                if (memberId != -1) {
                    showLoadingDialog();
                    HEOServer.getInstance().createConversation(memberId, new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
                        @Override
                        public void onFetchComplete(GetIdRequest result) {
                            dismissLoadingDialog();
                            if (result.meta.isValid()) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("conversationId", result.id);
                                // The new conversation's id from the server opens it the same way
                                // a tapped row does.
                                Utility.presentActivity(ChatActivity.this, ConversationActivity.class, bundle);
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
            }
        }
    }

    /**
     * showDialog controls only the loading dialog. reload skips the fetching and hasMore guard and
     * starts a new list at offset 0.
     */
    private void fetchData(final boolean showDialog, boolean reload) {
        if (reload || (!fetching && hasMore)) {
            fetching = true;

            // With 20 conversations loaded, the next page starts at offset 20.
            offset = objects.size();

            if (showDialog) {
                showLoadingDialog();
            }

            if (reload) {
                hasMore = true;
                offset = 0;
                // A new list instance, not a cleared one, is what lets callbacks of earlier
                // requests see that they are stale.
                objects = new ArrayList<>();
            }

            final ArrayList<ConversationObject> requestedFor = objects;
            HEOServer.getInstance().fetchConversations(offset, new HEOServer.OnFetchCompleteListener<GetConversationRequest>() {
                @Override
                public void onFetchComplete(GetConversationRequest result) {
                    // The dialog and the refresh header are closed before the stale check, so even
                    // an ignored answer ends their indicators.
                    if (showDialog) {
                        dismissLoadingDialog();
                    }
                    mPtrFrameLayout.refreshComplete();
                    // A newer reload has replaced the list this page was asked for.
                    if (requestedFor != objects) {
                        return;
                    }
                    fetching = false;
                    if (result.meta.isValid()) {
                        // When meta is invalid, hasMore and the list stay as they were and no
                        // error is shown.
                        hasMore = result.has_more;
                        objects.addAll(result.conversations);
                        adapter.setData(objects);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    // An answer for a replaced list leaves the newer request's flag alone.
                    if (requestedFor == objects) {
                        fetching = false;
                    }
                    if (showDialog) {
                        dismissLoadingDialog();
                    }
                    mPtrFrameLayout.refreshComplete();
                    showErrorDialog(result);
                }
            });

            // Runs on every fetch that passes the guard. It has no listener, so unlike onResume it
            // sends no unread-count broadcast.
            HEOServer.getInstance().resetUnreadChatMessageCount(null);
        }
    }
}
