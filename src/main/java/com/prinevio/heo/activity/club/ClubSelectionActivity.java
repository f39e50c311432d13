/*
 * Lists the clubs the user has joined in a paged grid and lets the user open one, create one, join
 * one by typed passcode or scanned QR code, log out, or exit with a quick double back press.
 * fetchData is the single loading entry: onResume reloads from offset 0, and scrolling to the end
 * of the grid asks for the next page at an offset equal to the number of clubs already held,
 * guarded by fetching and hasMore. Joining first resolves the passcode to a club, then enters it,
 * and on success reloads the list. A ClubDetailActivity result of RESULT_OK closes this screen.
 */
package com.prinevio.heo.activity.club;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.system.IntroductionActivity;
import com.prinevio.heo.activity.system.QRCodeScannerActivity;
import com.prinevio.heo.adapter.ClubGridAdapter;
import com.prinevio.heo.base.BaseActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.manager.server.request.JoinedClubRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;

import java.util.ArrayList;

public class ClubSelectionActivity extends BaseActivity {

    /**
     * Request codes that tell the two kinds of result apart in onActivityResult.
     */
    private int CHOOSE_CLUB_REQUEST = 1000;
    private int QR_CODE_SCANNER_REQUEST = 1001;

    GridView gridView;
    ClubGridAdapter adapter;

    // Logic part
    boolean fetching;
    /**
     * Starts false, but every reload sets it true, and the first load always comes from onResume
     * with reload set.
     */
    boolean hasMore;
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Recomputed from the list size on every fetch rather than advanced by page size.
     */
    int offset = 0;

    /**
     * Replaced, not cleared, on reload, so a callback can tell by identity whether its page still
     * belongs to the current list.
     */
    ArrayList<ClubObject> clubs = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_club;
    }

    @Override
    public void bindEvent() {
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll also fires on layout, not only on user scrolling; for example, first 0
                // with 6 visible of 6 total gives 6 == 6 and loads the next page. Requiring
                // clubs.size() > 0 stops an empty grid from paging.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen == totalItemCount && hasMore && !fetching && clubs.size() > 0) {
                    fetchData(true, false);
                }
            }
        });
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.setting_ch_gp);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new ClubGridAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped club travels to ClubDetailActivity as JSON under "club".
                ClubObject clubObject = adapter.getItem(position);

                Bundle bundle = new Bundle();
                bundle.putString("club", new Gson().toJson(clubObject));

                Intent i = new Intent(ClubSelectionActivity.this, ClubDetailActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, CHOOSE_CLUB_REQUEST);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchData(true, true);
    }

    private void fetchData(final boolean showDialog, boolean reload) {

        // Proceeds on a reload, or when no fetch is in flight and more pages exist; a reload
        // ignores the fetching flag, which is why the callback checks requestedFor.
        if (!(reload || (!fetching && hasMore)))
            return;

        fetching = true;

        // With 20 clubs held the next page is requested at offset 20; a reload forces offset 0 and
        // an empty list.
        offset = clubs.size();
        if (reload) {
            hasMore = true;
            offset = 0;
            clubs = new ArrayList<>();
        }

        if (showDialog)
            showLoadingDialog();
        final ArrayList<ClubObject> requestedFor = clubs;
        HEOServer.getInstance().getAllJoinedClub(offset, new HEOServer.OnFetchCompleteListener<JoinedClubRequest>() {
            @Override
            public void onFetchComplete(JoinedClubRequest result) {
                if (showDialog)
                    dismissLoadingDialog();
                // A newer reload has replaced the list this page was asked for.
                if (requestedFor != clubs)
                    return;

                // The page is appended to the same list the adapter holds, so notifyDataSetChanged
                // redraws the whole grid.
                clubs.addAll(result.clubs);
                adapter.setData(clubs);
                adapter.notifyDataSetChanged();
                fetching = false;
                // The server's has_more decides whether reaching the end of the grid asks for
                // another page.
                hasMore = result.has_more;
            }

            @Override
            public void onFetchFail(String result) {
                if (showDialog)
                    dismissLoadingDialog();
                // A failed page leaves hasMore as it was, so reaching the end again retries the
                // same offset.
                fetching = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_CLUB_REQUEST) {
            // A club was chosen, close the selection
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == QR_CODE_SCANNER_REQUEST) {
            if (data != null) {
                // The scanner's code arrives under "qrcode" and is used whenever data is returned,
                // whatever the result code.
                String code = data.getExtras().getString("qrcode");
                enterClub(code);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes with Constant.CLOSE_APP, which lets a caller that
        // started this screen for result, such as ClubMembersActivity, close as well.
        if (doubleBackToExitPressedOnce) {
            setResult(Constant.CLOSE_APP);
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.double_click_to_exit, Toast.LENGTH_SHORT).show();

        // Resets the flag after 2000 ms, so a later single press only shows the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;

            }
        }, 2000);
    }

    public void logout(View view) {
        // Sign-out passes no listener, so its outcome is ignored and navigation happens at once.
        HEOServer.getInstance().memberSignOut(null);

        // present back to introduction
        Utility.presentActivity(this, IntroductionActivity.class);
        finish();
    }

    public void createClub(View view) {
        Utility.presentActivity(this, ClubCreationActivity.class);
    }

    public void joinClub(View view) {
        // The item order matches the indices checked in onSelection: 0 for typed passcode, 1 for
        // QR scan.
        String[] items = new String[2];
        items[0] = getString(R.string.club_input_by_text);
        items[1] = getString(R.string.club_input_by_scan);

        new MaterialDialog.Builder(this)
                .title(R.string.please_select_option)
                .items(items)
                .negativeText(R.string.alert_cancel)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        if (i == 0) { // Pin
                            final EditText input = new EditText(ClubSelectionActivity.this);
                            input.setHint(R.string.missing_club_number);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            input.setLayoutParams(lp);

                            new MaterialDialog.Builder(ClubSelectionActivity.this)
                                    .customView(input, false)
                                    .title(R.string.club_enter)
                                    .positiveText(R.string.alert_ok)
                                    .negativeText(R.string.alert_cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            super.onPositive(dialog);
                                            // Surrounding spaces are trimmed and an empty entry is
                                            // ignored, so the dialog just closes.
                                            String code = input.getText().toString().trim();
                                            if (!TextUtils.isEmpty(code)) {
                                                enterClub(code);
                                            }
                                        }
                                    }).show();
                        } else if (i == 1) { // QR Code
                            Utility.presentActivity(ClubSelectionActivity.this, QRCodeScannerActivity.class, QR_CODE_SCANNER_REQUEST);
                        }
                    }
                }).show();
    }

    /**
     * The loading dialog spans both requests; each of the four exit paths dismisses it exactly
     * once.
     */
    private void enterClub(final String clubCode) {
        showLoadingDialog();
        HEOServer.getInstance().fetchClubByPasscode(clubCode, new HEOServer.OnFetchCompleteListener<GetClubByPasscodeRequest>() {
            @Override
            public void onFetchComplete(GetClubByPasscodeRequest result) {
                if (result.club != null) {
                    HEOServer.getInstance().enterClub(result.club.id, clubCode, new HEOServer.OnFetchCompleteListener<CommonRequest>() {
                        @Override
                        public void onFetchComplete(CommonRequest result) {
                            dismissLoadingDialog();
                            if (result.meta.isValid()) {
                                // A reload with the dialog shows the newly joined club from the
                                // first page onward.
                                fetchData(true, true);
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
                } else {
                    // No club matches the passcode, so the server's error message is shown and no
                    // join is attempted.
                    dismissLoadingDialog();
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
