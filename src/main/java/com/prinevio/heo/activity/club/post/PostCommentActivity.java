/*
 * Shows one club post as a list header with its comments paged in below it, and lets the user add
 * or delete comments, like the post, delete or report it, and open its images, author profile or
 * list of likers. loadLayout builds the views and then gets the post in one of two ways: it
 * decodes a post passed in as JSON, or it fetches the post by id, first fetching the club when
 * that club is not the selected one. Both paths end in reloadUI, which fills the header and calls
 * fetchData. fetchData pages comments into objects, using the last loaded comment's id as a cursor
 * and the shared flags hasMore and fetching as guards. reloadAllData resets that paging state
 * after a comment is added or removed. Pressing back broadcasts the possibly changed post with its
 * index.
 */
package com.prinevio.heo.activity.club.post;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.adapter.PostCommentsAdapter;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.ImageObject;
import com.prinevio.heo.manager.server.object.PostCommentObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.ZoomImageObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetAllCommentRequest;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetPostDetailRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Registered as the click listener for the header views and the send button, so every tap on those
 * views arrives in onClick below, switched on view id.
 */
public class PostCommentActivity extends BaseDetailActivity {


    /**
     * Layout for this screen; loadLayout looks up the list, the comment field, the send button and
     * the pull-to-refresh frame from it.
     */
    public int getLayoutId() {
        return R.layout.activity_post_comments;
    }
    ListView listView;
    EditText edtComment;
    TextView btnSend;

    PostCommentsAdapter adapter;
    /**
     * Inflated from the feed row layout and added as the list header, so list position 0 is the
     * post and comment rows start at position 1.
     */
    View headerView;

    ImageView ivProfile;
    TextView tvMemberName;
    TextView tvMemberTitle;
    TextView tvDate;
    TextView tvMessage;
    TextView btnLike;
    TextView btnComment;
    TextView btnLikedPeople;
    View ImagesLayout;
    ImageView iv1;
    ImageView iv2;
    ImageView iv3;
    /**
     * Current post. It is replaced wholesale by fetchPostDetail and changed in place by the like
     * toggle and by comment adds and deletes; onBackPressed broadcasts its final state.
     */
    PostObject postObject;
    /**
     * Club used for the owner-or-admin checks that decide which menu options appear for the post
     * and for its comments.
     */
    ClubObject clubObject;
    /**
     * Post id used by fetchPostDetail; taken from the intent, or from the decoded post.
     */
    int postId;
    int clubId;
    /**
     * Position of this post in the caller's list, echoed back in the reload broadcast; stays 0
     * when the intent carries no index.
     */
    int index;
    PtrFrameLayout mPtrFrameLayout;

    /**
     * Paging guards. hasMore comes from the server's has_more flag and stops further page loads;
     * fetching blocks a second request while one is in flight.
     */
    boolean hasMore = true;
    boolean fetching = false;
    /**
     * Comments loaded so far, in server order; the id of its last element is the cursor for the
     * next page.
     */
    ArrayList<PostCommentObject> objects = new ArrayList<>();

    /**
     * Rebuilds the paging from the first page: it re-renders both counters, clears the flags and
     * swaps in an empty list, so fetchData sends lastId -1.
     */
    private void reloadAllData() {
        reloadLikeCount();
        reloadCommentCount();
        hasMore = true;
        fetching = false;
        objects = new ArrayList<>();
        fetchData();
    }

    /**
     * With likes_count 3 and liked true, the button reads the liked string formatted with 3, uses
     * the selected background and white text, and shows the likers button. With a count of 0 it
     * shows the plain like text and hides the likers button, since there is nobody to list.
     */
    private void reloadLikeCount() {
        if (postObject.likes_count > 0) {
            btnLike.setText(String.format(getString(postObject.liked ? R.string.liked : R.string.like_count), postObject.likes_count));
            btnLikedPeople.setVisibility(View.VISIBLE);
        } else {
            btnLike.setText(R.string.like);
            btnLikedPeople.setVisibility(View.GONE);
        }

        btnLike.setBackgroundResource(postObject.liked ? R.drawable.rounded_selected_bg : R.drawable.rounded_unselect_bg);
        int color = postObject.liked ? R.color.White : R.color.app_gray_color;
        btnLike.setTextColor(getResources().getColor(color));
    }

    /**
     * Formats comments_count into the button text, for example 2 gives the comment_count string
     * with 2; a count of 0 or less falls back to the plain comment label.
     */
    private void reloadCommentCount() {
        if (postObject.comments_count > 0) {
            btnComment.setText(String.format(getString(R.string.comment_count), postObject.comments_count));
        } else {
            btnComment.setText(R.string.comment);
        }
    }

    /**
     * Club selection is opened from the error paths that leave the group. When it reports
     * CLOSE_APP, this screen closes as well instead of staying on a club the user has left.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constant.PRESENT_CLUB_SELECTION_ACTIVITY && resultCode == Constant.CLOSE_APP) {
            finish();
        }
    }

    /**
     * Sends the post as JSON together with its index so a listening list screen can update the
     * like and comment counts changed here, then returns RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Constant.RELOAD_POST_OBJECT);
        intent.putExtra("postObject", new Gson().toJson(postObject));
        intent.putExtra("index", index);
        sendBroadcast(intent);
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void loadLayout() {
        super.loadLayout();
        updateTitleString(R.string.comment);
        // Falls back to the currently selected club when the intent carries no clubId.
        clubId = getIntent().getExtras().getInt("clubId", DataManger.getInstance().getSelectedClubId());
        listView = (ListView) findViewById(R.id.listView);
        adapter = new PostCommentsAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the post header, not a comment, so taps on it are ignored; comment
                // rows map to adapter index position - 1.
                if (position == 0) {
                    return;
                }
                final PostCommentObject postCommentObject = adapter.getItem(position-1);
                // Only the comment's author or a club admin gets the delete option; for anyone
                // else a tap on a comment does nothing.
                if (DataManger.getInstance().checkIsMySelfOrAdmin(clubObject, postCommentObject)) {
                    String[] items = {getString(R.string.delete_comment)};
                    new MaterialDialog.Builder(PostCommentActivity.this)
                            .title(R.string.please_select_option)
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    if (which == 0) {
                                        new MaterialDialog.Builder(PostCommentActivity.this)
                                                .title(R.string.delete_comment)
                                                .content(R.string.confirm_to_do)
                                                .positiveText(R.string.alert_ok)
                                                .negativeText(R.string.alert_cancel)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        super.onPositive(dialog);
                                                        showLoadingDialog();
                                                        HEOServer.getInstance().removePostComment(clubId, postObject.id, postCommentObject.id, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                                                            @Override
                                                            public void onFetchComplete(CommonRequest result) {
                                                                dismissLoadingDialog();
                                                                if (result.meta.isValid()) {
                                                                    // The server has removed the comment, so the local
                                                                    // count drops by one to match and the comment list
                                                                    // is refetched from the start.
                                                                    postObject.comments_count--;
                                                                    reloadAllData();
                                                                } else {
                                                                    // When the server rejects the request, confirming
                                                                    // the error makes the user leave the group and opens
                                                                    // club selection. Its CLOSE_APP result then finishes
                                                                    // this screen through onActivityResult.
                                                                    showErrorDialog(result.meta.error_message, new MaterialDialog.ButtonCallback() {
                                                                        @Override
                                                                        public void onPositive(MaterialDialog dialog) {
                                                                            super.onPositive(dialog);
                                                                            DataManger.getInstance().leaveGroup();
                                                                            Utility.presentActivity(PostCommentActivity.this, ClubSelectionActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
                                                                        }
                                                                    });
                                                                }
                                                            }

                                                            @Override
                                                            public void onFetchFail(String result) {
                                                                dismissLoadingDialog();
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
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The row count includes the header. For example, with firstVisibleItem 5 and 6
                // rows visible, lastInScreen is 11; if totalItemCount is also 11, the bottom is
                // showing and the next page is requested. The objects.size() check stops this
                // scroll callback from starting a load before the first page has arrived.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == totalItemCount && hasMore && !fetching && objects.size() > 0) {
                    fetchData();
                }
            }
        });

        edtComment = (EditText) findViewById(R.id.edtComment);
        edtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's send action posts just like the send button does; other actions
                // are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    postComment(null);
                    handled = true;
                }
                return handled;
            }
        });
        btnSend = (TextView) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        // Inflated with no parent because the list attaches it as a header below.
        headerView = LayoutInflater.from(this).inflate(R.layout.row_feed_news, null);
        ivProfile = (ImageView) headerView.findViewById(R.id.ivProfile);

        tvMemberName = (TextView) headerView.findViewById(R.id.tvMemberName);
        tvMemberTitle = (TextView) headerView.findViewById(R.id.tvMemberTitle);
        tvDate = (TextView) headerView.findViewById(R.id.tvDate);
        tvMessage = (TextView) headerView.findViewById(R.id.tvMessage);
        btnLike = (TextView) headerView.findViewById(R.id.btnLike);
        btnComment = (TextView) headerView.findViewById(R.id.btnComment);
        btnLikedPeople = (TextView) headerView.findViewById(R.id.btnLikedPeople);
        // Kept local because it is only needed for click dispatch, which switches on its id.
        TextView btnMore = (TextView) headerView.findViewById(R.id.btnMore);
        ImagesLayout = headerView.findViewById(R.id.ImagesLayout);
        iv1 = (ImageView) headerView.findViewById(R.id.iv1);
        iv2 = (ImageView) headerView.findViewById(R.id.iv2);
        iv3 = (ImageView) headerView.findViewById(R.id.iv3);

        ivProfile.setOnClickListener(this);
        tvMemberName.setOnClickListener(this);
        tvMemberTitle.setOnClickListener(this);
        btnLike.setOnClickListener(this);
        btnComment.setOnClickListener(this);
        btnLikedPeople.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);

        // The header is added before setAdapter; older platform versions reject addHeaderView once
        // an adapter is set.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        final MaterialHeader materialHeader = new MaterialHeader(this);
        int[] colors = getResources().getIntArray(R.array.google_colors);
        materialHeader.setColorSchemeColors(colors);
        materialHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        materialHeader.setPadding(0, Utility.dp2Px(15), 0, Utility.dp2Px(10));
        materialHeader.setPtrFrameLayout(mPtrFrameLayout);

        // The refresh indicator stays at least 1000 ms, and closing the header takes 1500 ms.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(1500);

        mPtrFrameLayout.setHeaderView(materialHeader);
        mPtrFrameLayout.addPtrUIHandler(materialHeader);
        // Pull-to-refresh empties the comments and refetches the post. reloadUI then loads the
        // first page, and the fetchData callbacks call refreshComplete to close the header.
        mPtrFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                objects.clear();
                hasMore = true;
                fetchPostDetail();
            }
        });


        // The intent must carry either postObject or postId; if it has neither, the screen
        // finishes at once.
        final Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("index")) {
            index = bundle.getInt("index");
        }
        if (bundle.containsKey("postObject")) {
            // With a passed post, the current club is used as clubObject and no network call is
            // needed before reloadUI.
            clubObject = DataManger.getInstance().currentClub;
            String postObjectString = bundle.getString("postObject");
            postObject = new Gson().fromJson(postObjectString, PostObject.class);
            postId = postObject.id;
            reloadUI();
        } else if (bundle.containsKey("postId")) {
            postId = bundle.getInt("postId");
            // The post belongs to a club other than the selected one, so that club is fetched
            // first to get a matching clubObject for the permission checks. Any failure closes the
            // screen.
            if (clubId != DataManger.getInstance().getSelectedClubId()) {
                HEOServer.getInstance().fetchClubDetail(clubId, new HEOServer.OnFetchCompleteListener<GetClubByPasscodeRequest>() {
                    @Override
                    public void onFetchComplete(GetClubByPasscodeRequest result) {
                        if (result.meta.isValid()) {
                            clubObject = result.club;
                            fetchPostDetail();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onFetchFail(String result) {
                        finish();
                    }
                });

            } else {
                clubObject = DataManger.getInstance().currentClub;
                fetchPostDetail();
            }
        } else {
            finish();
        }
    }

    /**
     * Fetches the post behind a loading dialog. On success it replaces postObject and redraws; on
     * a rejected or failed fetch it finishes with RESULT_CANCELED, because the screen has no post
     * to show.
     */
    private void fetchPostDetail() {
        showLoadingDialog();
        HEOServer.getInstance().fetchPostDetail(clubId, postId, new HEOServer.OnFetchCompleteListener<GetPostDetailRequest>() {
            @Override
            public void onFetchComplete(GetPostDetailRequest result) {
                dismissLoadingDialog();
                if (result.meta.isValid()) {
                    postObject = result.post;
                    reloadUI();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            @Override
            public void onFetchFail(String result) {
                dismissLoadingDialog();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Fills the header from postObject and then starts the comment paging, so every load path
     * leads into fetchData.
     */
    private void reloadUI() {
        tvMemberName.setText(postObject.user.name);
        tvMemberTitle.setText(postObject.user.title);
        tvDate.setText(new PrettyTime().format(postObject.created_at));

        ImageLoader.getInstance().displayImage(postObject.user.profile_image_url, ivProfile);
        tvMessage.setText(postObject.content);
        reloadLikeCount();
        reloadCommentCount();
        // Only the first three images get thumbnails, in slots iv1 to iv3; images from index 3
        // onward are skipped here but are still passed to the zoom view in onClick.
        if (postObject.images != null && postObject.images.size() > 0) {
            ImagesLayout.setVisibility(View.VISIBLE);
            for (int i=0; i<postObject.images.size(); i++) {
                ImageObject imageObject = postObject.images.get(i);
                if (i == 0) {
                    iv1.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(imageObject.image_url, iv1);
                } else if (i == 1) {
                    iv2.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(imageObject.image_url, iv2);
                } else if (i == 2) {
                    iv3.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(imageObject.image_url, iv3);
                }
            }
        } else {
            ImagesLayout.setVisibility(View.GONE);
            iv1.setVisibility(View.GONE);
            iv2.setVisibility(View.GONE);
            iv3.setVisibility(View.GONE);
        }
        fetchData();
    }

    /**
     * Does nothing while a request is in flight or after the last page. Otherwise it sends -1 for
     * an empty list, or the id of the last loaded comment; if the list ends with a comment of id
     * 38, it sends 38 and the reply is appended after it.
     */
    private void fetchData() {
        if (!fetching && hasMore) {

            int lastId = -1;
            if (objects.size() > 0) {
                lastId = objects.get(objects.size()-1).id;
            }

            // Set before the request so scroll callbacks that arrive while it is pending cannot
            // start a duplicate load.
            fetching = true;
            showLoadingDialog();
            HEOServer.getInstance().getAllPostComment(clubId, postObject.id, lastId, new HEOServer.OnFetchCompleteListener<GetAllCommentRequest>() {
                @Override
                public void onFetchComplete(GetAllCommentRequest result) {
                    dismissLoadingDialog();
                    fetching = false;
                    // Called on both success and failure so the pull-to-refresh header never stays
                    // open.
                    mPtrFrameLayout.refreshComplete();
                    if (result.meta.isValid()) {
                        hasMore = result.has_more;
                        // New comments are appended and the whole list is handed back to the
                        // adapter, which then redraws.
                        objects.addAll(result.comments);
                        adapter.setData(objects);
                        adapter.notifyDataSetChanged();
                        // Both counters are re-rendered so the header matches postObject after
                        // comment adds or deletes.
                        reloadCommentCount();
                        reloadLikeCount();

                    } else {
                        showErrorDialog(result.meta.error_message);
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    fetching = false;
                    dismissLoadingDialog();
                    showErrorDialog(result);
                    mPtrFrameLayout.refreshComplete();
                }
            });
        }
    }

    /**
     * The View argument is unused, so both the keyboard send action (which passes null) and the
     * send button can call it. Empty text shows an error and puts focus back on the field without
     * any request.
     */
    public void postComment(View view) {
        String comment = edtComment.getText().toString();
        if (TextUtils.isEmpty(comment)) {
            showErrorDialog(R.string.missing_content);
            edtComment.requestFocus();
            return;
        }

        showLoadingDialog(R.string.alert_uploading);
        hideKeyboard();

        HEOServer.getInstance().createPostComment(clubId, postObject.id, comment, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
            @Override
            public void onFetchComplete(CommonRequest result) {
                dismissLoadingDialog();
                if (result.meta.isValid()) {
                    // After a successful post the count goes up by one, the field is cleared and
                    // the list reloads from the first page so the new comment appears.
                    postObject.comments_count++;
                    edtComment.setText("");
                    reloadAllData();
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

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnMore : {
                // The author or an admin is offered deletion of the post; other users are offered
                // a complaint to the admin instead.
                if (DataManger.getInstance().checkIsMySelfOrAdmin(clubObject, postObject)) {
                    String[] items = {getString(R.string.delete_post)};
                    new MaterialDialog.Builder(this)
                            .title(R.string.please_select_option)
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    if (which == 0) {
                                        new MaterialDialog.Builder(PostCommentActivity.this)
                                                .title(R.string.delete_post)
                                                .content(R.string.confirm_to_do)
                                                .positiveText(R.string.alert_ok)
                                                .negativeText(R.string.alert_cancel)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        super.onPositive(dialog);
                                                        // Unlike comment deletion, this request shows no
                                                        // loading dialog. On success the screen returns
                                                        // RESULT_OK and closes because the post no longer
                                                        // exists.
                                                        HEOServer.getInstance().removePost(clubId, postObject.id, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                                                            @Override
                                                            public void onFetchComplete(CommonRequest result) {
                                                                if (result.meta.isValid()) {
                                                                    setResult(RESULT_OK);
                                                                    finish();
                                                                } else {
                                                                    showErrorDialog(result.meta.error_message, new MaterialDialog.ButtonCallback() {
                                                                        @Override
                                                                        public void onPositive(MaterialDialog dialog) {
                                                                            super.onPositive(dialog);
                                                                            DataManger.getInstance().leaveGroup();
                                                                            Utility.presentActivity(PostCommentActivity.this, ClubSelectionActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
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
                    String[] items = {getString(R.string.complain_to_admin)};
                    new MaterialDialog.Builder(this)
                            .title(R.string.please_select_option)
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    if (which == 0) {
                                        new MaterialDialog.Builder(PostCommentActivity.this)
                                                .title(R.string.complain_to_admin)
                                                .content(R.string.confirm_to_do)
                                                .positiveText(R.string.alert_ok)
                                                .negativeText(R.string.alert_cancel)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        super.onPositive(dialog);
                                                        // The success message appears at once, and the
                                                        // request is sent with no listener, so its outcome
                                                        // is never checked.
                                                        showMessageDialog(R.string.done, R.string.complain_success);
                                                        HEOServer.getInstance().complainPost(clubId, postObject.id, null);
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            })
                            .negativeText(R.string.alert_cancel)
                            .show();
                }
                break;
            }
            // The like toggle updates the screen optimistically: the request goes out with no
            // listener and the local state flips straight away. For example, liked false with 4
            // likes sends likePost and shows 5 likes as liked.
            case R.id.btnLike : {
                if (postObject.liked) {
                    HEOServer.getInstance().unlikePost(clubId, postObject.id, null);
                } else {
                    HEOServer.getInstance().likePost(clubId, postObject.id, null);
                }
                // The count must change before liked is flipped, because the sign of the change
                // depends on the old liked value.
                postObject.likes_count += postObject.liked ? -1 : 1;
                postObject.liked = !postObject.liked;
                reloadLikeCount();
                break;
            }
            case R.id.btnLikedPeople : {
                Bundle bundle = new Bundle();
                bundle.putInt("postId", postObject.id);
                Utility.presentActivity(this, LikedUserActivity.class, bundle);
                break;
            }
            // The empty ivProfile and tvMemberName cases fall through to the tvMemberTitle case,
            // so all three open the author's member detail with the user passed as JSON.
            case R.id.ivProfile : {}
            case R.id.tvMemberName : {}
            case R.id.tvMemberTitle : {
                Bundle bundle = new Bundle();
                bundle.putString("userObject", new Gson().toJson(postObject.user));
                Utility.presentActivity(this, MemberDetailActivity.class, bundle);
                break;
            }
            // The send button goes through the same path as the keyboard send action.
            case R.id.btnSend : {
                postComment(v);
                break;
            }
            // Each thumbnail opens the zoom view on the full image list, starting at that
            // thumbnail's index: 0 here, then 1 and 2 in the next two cases.
            case R.id.iv1 : {
                ArrayList<ZoomImageObject> imageObjects = new ArrayList<>();
                for (ImageObject imageObject : postObject.images) {
                    imageObjects.add(new ZoomImageObject(imageObject.id, -1, imageObject.image_url));
                }
                presentZoomImageActivity(0, imageObjects);
                break;
            }
            case R.id.iv2 : {
                ArrayList<ZoomImageObject> imageObjects = new ArrayList<>();
                for (ImageObject imageObject : postObject.images) {
                    imageObjects.add(new ZoomImageObject(imageObject.id, -1, imageObject.image_url));
                }
                presentZoomImageActivity(1, imageObjects);
                break;
            }
            case R.id.iv3 : {
                ArrayList<ZoomImageObject> imageObjects = new ArrayList<>();
                for (ImageObject imageObject : postObject.images) {
                    imageObjects.add(new ZoomImageObject(imageObject.id, -1, imageObject.image_url));
                }
                presentZoomImageActivity(2, imageObjects);
                break;
            }
            default: break;
        }
    }

}
