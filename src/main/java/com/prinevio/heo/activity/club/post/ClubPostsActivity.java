/*
 * Shows the posts of the club that DataManger holds as current, in a pull-to-refresh parallax
 * list, and lets the user page through, like, comment on, delete or report posts. fetchData is the
 * only path that loads posts. A refresh replaces the objects list, while scrolling to the end
 * appends the next page after the last post's id; hasMore and fetching gate that paging. Two
 * broadcast receivers keep this state in step with other screens: one clears everything when the
 * club or user is reloaded, and the other swaps in an edited post at a given index. Adapter
 * callbacks send row taps to detail screens or server calls, and onActivityResult refreshes after
 * a new post is created.
 */
package com.prinevio.heo.activity.club.post;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubDetailActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.adapter.FeedsAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.object.ZoomImageObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetPostRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class ClubPostsActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, FeedsAdapter.FeedsAdapterListener {

    /**
     * Posts currently shown. A refresh replaces this list with a new instance instead of clearing
     * it, so fetchData can recognise answers for an older list by reference.
     */
    ArrayList<PostObject> objects = new ArrayList<>();

    ParallaxListView listView;
    PtrFrameLayout mPtrFrameLayout;
    SegmentedGroup segmentedGroupButton;
    FeedsAdapter adapter;
    BroadcastReceiver receiver, postReceiver;

    TextView tvClubName;
    ImageView ivClub, ivBlurProfile;

    /**
     * Set from the server's has_more after each page and reset to true by every refresh and by the
     * reload receiver; while false, paging requests are dropped.
     */
    boolean hasMore = true;
    /**
     * True while a request for the current list is outstanding. It blocks paging requests but not
     * refreshes.
     */
    boolean fetching = false;
    ClubObject clubObject;

    /**
     * Post type sent to the server, 0 or 1. The segmented buttons set it, and every later refresh
     * and page reuses it.
     */
    int currentType = 0;

    @Override
    public void onBackPressed() {
        // Back is handed to the parent activity that embeds this one rather than handled here.
        getParent().onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Header views are looked up again if still null, because they are filled just below.
        if(tvClubName == null) {
            tvClubName = (TextView) findViewById(R.id.tvClubName);
        }
        if(ivClub == null) {
            ivClub = (ImageView) findViewById(R.id.ivClub);
        }
        if(ivBlurProfile == null) {
            ivBlurProfile = (ImageView) findViewById(R.id.ivBlurProfile);
        }
        // Every resume reloads the first page with a dialog when a club is selected. Without one,
        // the screen keeps what it showed, or the empty state the reload receiver left.
        if(DataManger.getInstance().hasSelectedClub()) {
            clubObject = DataManger.getInstance().currentClub;
            fetchData(currentType, true, true);
            // handle club image
            ImageLoader.getInstance().displayImage(clubObject.club_image_url, ivClub);
            tvClubName.setText(clubObject.name);
            // blur image
            blurImage(clubObject.club_image_url, ivBlurProfile);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        unregisterReceiver(postReceiver);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feed;
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.feed_title);
        updateTopRightButtonImageResource(R.mipmap.icon_write);
        // Clears the header and the list when the current club or user is reloaded. It resets
        // fetching even if a request is in flight; that request's answer then belongs to the old
        // list and fetchData drops it. Nothing is fetched here, so the next resume or pull loads
        // the new club.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(ivClub != null) {
                    ivClub.setImageBitmap(null);
                }
                if(ivBlurProfile != null) {
                    ivBlurProfile.setImageBitmap(null);
                }
                if(tvClubName != null) {
                    tvClubName.setText("");
                }
                objects = new ArrayList<>();
                clubObject = null;
                hasMore = true;
                fetching = false;
                adapter.setData(objects);
                adapter.notifyDataSetChanged();
            }
        };
        registerReceiver(receiver, new IntentFilter(Constant.RELOAD_CURRENT_CLUB_OBJECT));
        registerReceiver(receiver, new IntentFilter(Constant.RELOAD_USER_OBJECT));

        // Replaces one post when another screen sends it back as JSON, with its position under
        // "index" as put by onClickedCommentButton. A null post, or an index that is not below the
        // list size, leaves the list untouched.
        registerReceiver(postReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                PostObject postObject = new Gson().fromJson(b.getString("postObject"), PostObject.class);
                if(postObject != null) {
                    int index = b.getInt("index");
                    if (objects != null && objects.size() > index) {
                        // Remove and then add at the same index, so the other posts keep their
                        // positions.
                        objects.remove(index);
                        objects.add(index, postObject);
                        adapter.setData(objects);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }, new IntentFilter(Constant.RELOAD_POST_OBJECT));

        tvClubName = (TextView) findViewById(R.id.tvClubName);
        ivClub = (ImageView) findViewById(R.id.ivClub);
        ivBlurProfile = (ImageView) findViewById(R.id.ivBlurProfile);

        // init pull to refresh
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, Utility.dp2Px(15), 0, Utility.dp2Px(10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        // The header stays up at least 1000 ms while loading and takes 1500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always restarts from the first page without the dialog, since the header
                // already shows progress.
                fetchData(currentType, false, true);
            }
        });
        listView = (ParallaxListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(DataManger.getInstance().hasSelectedClub()) {
                    // Paging starts when the last visible row is the last item, and totalItemCount
                    // includes the parallax header. Example: first 3 plus 5 visible gives 8, which
                    // equals a total of 8, so the next page is requested; fetchData still drops
                    // the call while fetching or when hasMore is false.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if ((lastInScreen == totalItemCount) && hasMore && !fetching) {
                        fetchData(currentType, true, false);
                    }
                }
            }
        });

        View lvHeader = LayoutInflater.from(this).inflate(R.layout.feeds_header, null);
        segmentedGroupButton = (SegmentedGroup) lvHeader.findViewById(R.id.segmentedGroupButton);
        segmentedGroupButton.setTintColor(getResources().getColor(R.color.White), getResources().getColor(R.color.blue_button));
        listView.addParallaxedHeaderView(lvHeader);

        // This activity is the adapter's listener, so the onClicked methods below receive the row
        // taps.
        adapter = new FeedsAdapter(this, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindEvent() {
        findViewById(R.id.topLeftButton).setOnClickListener(this);
        findViewById(R.id.topRightButton).setOnClickListener(this);

        segmentedGroupButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each segment sets currentType and reloads from the first page with a dialog; any other
        // id is ignored.
        if(checkedId == R.id.rbtn1) {
            currentType = 0;
            fetchData(currentType, true, true);
        } else if(checkedId == R.id.rbtn2) {
            currentType = 1;
            fetchData(currentType, true, true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.topLeftButton:
                Utility.presentActivity(this, ClubDetailActivity.class);
                break;
            case R.id.topRightButton:
                // CREATE_POST_REQUEST is matched in onActivityResult to reload after a successful
                // post.
                Utility.presentActivity(this, CreatePostActivity.class, Constant.CREATE_POST_REQUEST);
                break;
        }
    }

    /**
     * Loads posts of the given type for the selected club and does nothing when no club is
     * selected. isRefresh starts from an empty list with hasMore reset and runs even while another
     * request is outstanding. Otherwise it appends, and it returns early while fetching or once no
     * pages remain. showDialog only decides whether the loading dialog appears.
     */
    private void fetchData(final int type, boolean showDialog, boolean isRefresh) {
        if(DataManger.getInstance().hasSelectedClub()) {
            clubObject = DataManger.getInstance().currentClub;
            if (!isRefresh) {
                if (fetching || !hasMore) {
                    return;
                }
            }
            fetching = true;
            if (isRefresh) {
                hasMore = true;
                objects = new ArrayList<>();
            }
            if (showDialog) {
                showLoadingDialog();
            }
            // The last loaded post's id is sent as lastId. The value is -1 when the list is empty,
            // which is always so right after a refresh; for example, after a page ending in id 57,
            // the next scroll sends 57.
            int lastId = -1;
            if (objects.size() > 0) {
                lastId = objects.get(objects.size() - 1).id;
            }
            // Captures the list this request fills so the callbacks can compare by reference.
            // Example: a page request for list A is in flight and a pull makes objects list B;
            // when A's answer arrives it neither appends to B nor clears the fetching flag that
            // B's request owns.
            final ArrayList<PostObject> requestedFor = objects;
            HEOServer.getInstance().fetchClubPosts(type, clubObject.id, lastId, new HEOServer.OnFetchCompleteListener<GetPostRequest>() {
                @Override
                public void onFetchComplete(GetPostRequest result) {
                    // Both callbacks clear fetching, close the dialog and stop the refresh header,
                    // so a failed request does not block later paging. An answer for a list that a
                    // newer refresh has replaced leaves fetching to that refresh and adds nothing.
                    if (requestedFor == objects)
                        fetching = false;
                    dismissLoadingDialog();
                    // Posts are appended only for a valid answer that still matches the shown
                    // list; the refresh header is stopped in every case.
                    if (result.meta.isValid() && requestedFor == objects) {
                        hasMore = result.has_more;
                        objects.addAll(result.posts);
                        adapter.setData(objects);
                        adapter.notifyDataSetChanged();
                    }
                    mPtrFrameLayout.refreshComplete();
                }

                @Override
                public void onFetchFail(String result) {
                    if (requestedFor == objects)
                        fetching = false;
                    dismissLoadingDialog();
                    // The error is shown even for an answer to a list that has since been
                    // replaced.
                    showErrorDialog(result);
                    mPtrFrameLayout.refreshComplete();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A created post triggers a reload from the first page so it appears in the list.
        if(requestCode == Constant.CREATE_POST_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                showDialogWithMessage(R.string.create_post_success);
                fetchData(currentType, true, true);
            }
        } else if(requestCode == Constant.PRESENT_CLUB_SELECTION_ACTIVITY) {
            // Club selection, opened after a rejected delete, can return CLOSE_APP; that finishes
            // this activity too.
            if(resultCode == Constant.CLOSE_APP) {
                finish();
            }
        }
    }

    @Override
    public void onClickedAtUser(UserDetailObject userDetailObject) {
        Bundle b = new Bundle();
        // The member screen receives the user as JSON under "userObject".
        b.putString("userObject", new Gson().toJson(userDetailObject));
        Utility.presentActivity(this, MemberDetailActivity.class, b);
    }

    @Override
    public void onClickedLikeButton(PostObject object) {
        // Optimistic toggle: the server calls get no listener, so the row updates at once and a
        // failed call is not reverted. likes_count changes before liked flips because it reads the
        // old state; for example, liked with 5 likes sends unlike and becomes unliked with 4.
        if(object.liked) {
            HEOServer.getInstance().unlikePost(clubObject.id, object.id, null);
        } else {
            HEOServer.getInstance().likePost(clubObject.id, object.id, null);
        }
        object.likes_count += (object.liked ? (-1) : (+1));
        object.liked = !object.liked;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickedCommentButton(PostObject object) {
        Bundle b = new Bundle();
        b.putString("postObject", new Gson().toJson(object));
        // The position is handed on so postReceiver can later replace this row when the edited
        // post is broadcast back.
        b.putInt("index", objects.indexOf(object));
        Utility.presentActivity(this, PostCommentActivity.class, b);
    }

    @Override
    public void onClickedLikedButton(int postId) {
        Bundle b = new Bundle();
        b.putInt("postId", postId);
        Utility.presentActivity(this, LikedUserActivity.class, b);
    }

    @Override
    public void onClickedComplainButton(final PostObject object) {
        // When checkIsMySelfOrAdmin accepts this club and post, the only option is deleting the
        // post; otherwise it is reporting it to the admin. Both paths ask for confirmation in a
        // second dialog before acting.
        if(DataManger.getInstance().checkIsMySelfOrAdmin(clubObject, object)) {
            String[] items = new String[] {getString(R.string.delete_post)};
            new MaterialDialog.Builder(this)
                    .title(R.string.please_select_option)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            // Index 0 is the single item offered in the list.
                            if (i == 0) {
                                new MaterialDialog.Builder(ClubPostsActivity.this)
                                        .title(R.string.delete_post)
                                        .content(R.string.confirm_to_do)
                                        .positiveText(R.string.alert_ok)
                                        .negativeText(R.string.alert_cancel)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                super.onPositive(dialog);
                                                HEOServer.getInstance().removePost(clubObject.id, object.id, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                                                    @Override
                                                    public void onFetchComplete(CommonRequest result) {
                                                        // A successful delete reloads the list from the
                                                        // first page.
                                                        if(result.meta.isValid()) {
                                                            fetchData(currentType, true, true);
                                                        } else {
                                                            // A rejected delete shows the server's message;
                                                            // confirming it leaves the club through DataManger
                                                            // and opens club selection, whose CLOSE_APP result
                                                            // finishes this screen.
                                                            showErrorDialog(result.meta.error_message, new MaterialDialog.ButtonCallback() {
                                                                @Override
                                                                public void onPositive(MaterialDialog dialog) {
                                                                    super.onPositive(dialog);
                                                                    DataManger.getInstance().leaveGroup();
                                                                    Utility.presentActivity(ClubPostsActivity.this, ClubSelectionActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onFetchFail(String result) {
                                                        showErrorDialog(result);
                                                    }
                                                });
                                            }
                                        })
                                        .show();
                            }
                        }
                    })
                    .negativeText(R.string.alert_cancel)
                    .show();
        } else {
            String[] items = new String[] {getString(R.string.complain_to_admin)};
            new MaterialDialog.Builder(this)
                    .title(R.string.please_select_option)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            if (i == 0) {
                                new MaterialDialog.Builder(ClubPostsActivity.this)
                                        .title(R.string.complain_to_admin)
                                        .content(R.string.confirm_to_do)
                                        .positiveText(R.string.alert_ok)
                                        .negativeText(R.string.alert_cancel)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                super.onPositive(dialog);
                                                // The success message appears before the request is
                                                // sent, and complainPost gets no listener, so its
                                                // outcome is never reported.
                                                showMessageDialog(R.string.done, R.string.complain_success);
                                                HEOServer.getInstance().complainPost(clubObject.id, object.id, null);
                                            }
                                        })
                                        .show();
                            }
                        }
                    })
                    .negativeText(R.string.alert_cancel)
                    .show();
        }
    }

    @Override
    public void onClickedAtImage(int index, PostObject object) {
        ArrayList<ZoomImageObject> imageObjects = new ArrayList<>();
        // Each image of the post becomes a zoom entry with its id and URL, with the middle value
        // fixed at -1; index is the tapped image's position and is passed on unchanged.
        for(ImageObject imageObject : object.images) {
            imageObjects.add(new ZoomImageObject(imageObject.id, -1, imageObject.image_url));
        }
        presentZoomImageActivity(index, imageObjects);
    }
}
