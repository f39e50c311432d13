/*
 * Lists the selected club's events of two kinds, picked with a segmented control. The list
 * supports pull to refresh and loads more as it scrolls to its end, and it opens the detail and
 * create screens. Every load goes through fetchData, which reads the selected club from DataManger
 * and pages using the shared fields objects, offset, hasMore and fetching. A callback only applies
 * its result when the list it was requested for is still the current list. A reload broadcast
 * clears the list and paging state without fetching, while onResume reloads the current kind
 * whenever a club is selected.
 */
package com.prinevio.heo.activity.club.event;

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
import android.widget.RadioGroup;

import com.prinevio.heo.R;
import com.prinevio.heo.adapter.EventsAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.request.GetEventsRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class ClubEventsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    EventsAdapter adapter;
    ClubObject clubObject;

    /**
     * The list the adapter shows. A reload replaces it with a new list instead of clearing it, so
     * answers still in flight for the old list can be recognised by reference and dropped.
     */
    ArrayList<EventsObject> objects;
    /**
     * Taken from has_more after each valid answer for the current list and reset to true by a
     * reload or broadcast; scroll paging stops while it is false.
     */
    boolean hasMore = true;
    /**
     * True while a request is out; it blocks scroll paging but not reloads.
     */
    boolean fetching = false;
    int offset = 0;
    /**
     * 0 for the first segment, 1 for the second; passed as the type argument of fetchClubEvents.
     */
    int currentType = 0;

    PtrFrameLayout mPtrFrameLayout;
    ListView listView;
    BroadcastReceiver receiver;
    SegmentedGroup segmentedGroupButton;

    /**
     * Created in the constructor so that onScroll's size check and the receiver never meet a null
     * list.
     */
    public ClubEventsActivity() {
        objects = new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the parent activity that embeds this one, so the parent decides what
        // back does.
        getParent().onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_event;
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.event_title);
        updateTopRightButtonImageResource(R.mipmap.icon_add);

        setTopLeftButtonVisable(false);
        if (DataManger.getInstance().hasSelectedClub()) {
            clubObject = DataManger.getInstance().currentClub;
        }

        // Resets the list and paging state and empties the adapter but fetches nothing; the next
        // resume, segment change or pull loads fresh data.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                objects = new ArrayList<>();
                clubObject = null;
                hasMore = true;
                fetching = false;
                offset = 0;
                adapter.setData(objects);
                adapter.notifyDataSetChanged();
            }
        };

        // One receiver serves both actions; the single unregisterReceiver in onDestroy removes
        // both registrations.
        registerReceiver(receiver, new IntentFilter(Constant.RELOAD_CURRENT_CLUB_OBJECT));
        registerReceiver(receiver, new IntentFilter(Constant.RELOAD_USER_OBJECT));

        segmentedGroupButton = (SegmentedGroup) findViewById(R.id.segmentedGroupButton);
        segmentedGroupButton.setTintColor(getResources().getColor(R.color.White), getResources().getColor(R.color.blue_button));
        //Pull to refresh
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);

        MaterialHeader materialHeader = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        materialHeader.setColorSchemeColors(colors);
        materialHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        materialHeader.setPadding(0, Utility.dp2Px(15), 0, Utility.dp2Px(10));
        materialHeader.setPtrFrameLayout(mPtrFrameLayout);

        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1500);
        mPtrFrameLayout.setHeaderView(materialHeader);
        mPtrFrameLayout.addPtrUIHandler(materialHeader);
        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // A pull reloads the current kind without the loading dialog, since the header
                // already shows progress.
                fetchData(currentType, false, true);
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Only the event id is passed on; the detail screen gets the rest itself.
                bundle.putInt("eventId", adapter.getItem(position).id);
                Utility.presentActivity(ClubEventsActivity.this, EventDetailActivity.class, bundle);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: items 3 to 9 of 10 visible gives 3 + 7 = 10, which equals the total, so
                // the next page is requested. The size check keeps an empty list from paging
                // before the first load.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == totalItemCount && hasMore && !fetching && objects.size() > 0) {
                    fetchData(currentType, true, false);
                }
            }
        });
        adapter = new EventsAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindEvent() {
        findViewById(R.id.topRightButton).setOnClickListener(this);
        segmentedGroupButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching segment reloads the chosen kind from offset 0, with the dialog shown.
        if (checkedId == R.id.rbtn1) {
            currentType = 0;
            fetchData(currentType, true, true);
        } else if (checkedId == R.id.rbtn2) {
            currentType = 1;
            fetchData(currentType, true, true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.topRightButton) {
            Utility.presentActivity(this, EventCreateActivity.class);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (DataManger.getInstance().hasSelectedClub()) {
            clubObject = DataManger.getInstance().currentClub;
            // Reloads on every resume, so returning from the create screen shows the new event.
            fetchData(currentType, true, true);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Does nothing without a selected club. A reload always sends a request, while a page request
     * is sent only when nothing is in flight and hasMore is true. reload decides whether the
     * answer starts a new list or extends the current one.
     */
    private void fetchData(final int type, final boolean showDialog, boolean reload) {

        if (DataManger.getInstance().hasSelectedClub()) {
            clubObject = DataManger.getInstance().currentClub;

            if (reload || (!fetching && hasMore)) {
                fetching = true;
                // A reload gets a new empty list, while a page request keeps the current list,
                // which is the one its answer is later compared against.
                final ArrayList<EventsObject> requestedFor = reload ? new ArrayList<>() : objects;
                HEOServer.OnFetchCompleteListener<GetEventsRequest> listener = new HEOServer.OnFetchCompleteListener<GetEventsRequest>() {
                    @Override
                    public void onFetchComplete(GetEventsRequest result) {
                        // fetching is cleared even for a dropped stale answer, so paging can
                        // resume at once.
                        fetching = false;
                        if (showDialog) {
                            dismissLoadingDialog();
                        }
                        mPtrFrameLayout.refreshComplete();
                        // An answer for a list that a newer reload has replaced adds nothing.
                        if (result.meta.isValid() && requestedFor == objects) {
                            // hasMore and the items change only for the current list; a stale
                            // answer still ends the dialog and the refresh header above.
                            hasMore = result.has_more;
                            objects.addAll(result.events);
                            adapter.setData(objects);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFetchFail(String result) {
                        fetching = false;
                        if (showDialog) {
                            dismissLoadingDialog();
                        }
                        // A failure leaves the list, hasMore and offset as they were, so the next
                        // scroll to the end asks for the same offset again.
                        showErrorDialog(result);
                        mPtrFrameLayout.refreshComplete();
                    }
                };

                // offset is taken from the current list first. A reload then forces it to 0 and
                // starts the new list before the request goes out.
                offset = objects.size();
                // Example: with 20 events loaded, a page request sends offset 20, while a reload
                // sends 0. The adapter keeps showing the old 20 until the answer calls setData
                // with the new list.
                if (reload) {
                    hasMore = true;
                    offset = 0;
                    objects = requestedFor;
                }

                if (showDialog) {
                    showLoadingDialog();
                }

                // The listener holds requestedFor, which is what lets the answer be matched to the
                // list it was asked for.
                HEOServer.getInstance().fetchClubEvents(type, clubObject.id, offset, listener);
            }
        }
    }
}
