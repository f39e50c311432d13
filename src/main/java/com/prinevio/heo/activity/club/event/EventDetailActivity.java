/*
 * Shows one club event: it fetches the event, fills in title, dates, venue, description, a creator
 * row and attendee rows, and lets the user join or leave, open the event's photo album, or use the
 * top-right menu to edit or cancel the event. loadLayout reads eventId and clubId from the intent
 * extras. When that club differs from the selected one, the club detail is fetched first, so
 * clubObject is set before fetchEventDetail runs. Each successful detail fetch calls reloadUI,
 * which then calls fetchAttendees, so every refresh rebuilds both person lists. The edit and album
 * screens are started with request codes, and a RESULT_OK answer from either triggers a fresh
 * detail fetch.
 */
package com.prinevio.heo.activity.club.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetEventAttendeesRequest;
import com.prinevio.heo.manager.server.request.GetEventDetailRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventDetailActivity extends BaseDetailActivity {

    /**
     * Request code for the edit screen; onActivityResult fetches the event again when that screen
     * returns RESULT_OK.
     */
    private static int EDIT_EVENT = 5678;
    /**
     * Request code for the photo album; EventPhotoActivity sets RESULT_OK after a successful
     * upload, which leads to a new fetch here so the photo count shown is current.
     */
    private static int EVENT_PHOTO = 5679;

    TextView tvTitle, tvDate, tvStartDate, tvEndDate, tvVenue, tvEventDescription, tvPhotoNumber;

    /**
     * Filled only by a successful fetchEventDetail; reloadUI, editEvent and the join button all
     * read it, so they depend on that fetch having completed.
     */
    EventsObject eventObject;
    int eventId;

    /**
     * Club the event belongs to; every server call in this screen passes it along with the event
     * id.
     */
    int clubId;
    /**
     * Needed by the admin check in reloadUI; it is set, from the fetched club or from DataManger's
     * current club, before the event is fetched.
     */
    ClubObject clubObject;

    Button btnJoin;

    @Override
    public int getLayoutId() {
        return R.layout.activity_event_detail;
    }

    @Override
    public void bindEvent() {
        super.bindEvent();
        // The top-right menu and the album button both go through onClick below.
        findViewById(R.id.topRightButton).setOnClickListener(this);
        findViewById(R.id.btnEventAlbum).setOnClickListener(this);
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.event_title);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvStartDate = (TextView) findViewById(R.id.tvStartDate);
        tvEndDate = (TextView) findViewById(R.id.tvEndDate);
        tvVenue = (TextView) findViewById(R.id.tvVenue);
        tvEventDescription = (TextView) findViewById(R.id.tvEventDescription);
        tvPhotoNumber = (TextView) findViewById(R.id.tvPhotoNumber);

        btnJoin = (Button) findViewById(R.id.btnJoin);

        Bundle bundle = getIntent().getExtras();

        // Without an eventId the method returns early, so nothing is fetched and clubId stays
        // unset.
        if(bundle.containsKey("eventId")) {
            eventId = bundle.getInt("eventId");
        }
        else {
            return;
        }

        // A missing clubId falls back to the selected club, which then takes the else branch below
        // and reuses the cached current club.
        clubId = getIntent().getExtras().getInt("clubId", DataManger.getInstance().getSelectedClubId());

        if(clubId != DataManger.getInstance().getSelectedClubId()) {
            // For another club, its detail must arrive first because the admin check in reloadUI
            // needs clubObject; an invalid answer or a failed request closes the screen.
            HEOServer.getInstance().fetchClubDetail(clubId, new HEOServer.OnFetchCompleteListener<GetClubByPasscodeRequest>() {

                @Override
                public void onFetchComplete(GetClubByPasscodeRequest result) {
                    if(result.meta.isValid()) {
                        clubObject = result.club;
                        fetchEventDetail();
                    }
                    else {
                        finish();
                    }
                }

                @Override
                public void onFetchFail(String result) {
                    finish();
                }
            });
        }
        else {
            clubObject = DataManger.getInstance().currentClub;
            fetchEventDetail();
        }
    }

    /**
     * Builds one person row with photo, name and title, tags it with its UserDetailObject so
     * onClick can open that member, and appends it to the given layout.
     */
    private void initView(UserDetailObject object, LinearLayout layout) {
        View childView = LayoutInflater.from(this).inflate(R.layout.row_member_contacts, null);

        ImageView ivProfile = (ImageView) childView.findViewById(R.id.ivProfile);
        TextView tvMemberName = (TextView) childView.findViewById(R.id.tvMemberName);
        TextView tvMemberTitle = (TextView) childView.findViewById(R.id.tvMemberTitle);

        ImageLoader.getInstance().displayImage(object.profile_image_url, ivProfile);
        tvMemberName.setText(object.name);
        tvMemberTitle.setText(object.title);

        childView.setTag(object);

        childView.setOnClickListener(this);
        layout.addView(childView);
    }

    private void addMembers(UserDetailObject object) {
        LinearLayout memberView = (LinearLayout)findViewById(R.id.memberView);
        initView(object, memberView);
    }

    private void addAdmins(UserDetailObject object) {
        LinearLayout adminsView = (LinearLayout)findViewById(R.id.adminView);
        initView(object, adminsView);
    }

    /**
     * Runs after every successful detail fetch, so it clears the rows it owns before adding them
     * again.
     */
    private void reloadUI() {
        // Only the label changes here; onClick shows the cancel/edit menu for any tap on the
        // top-right button.
        if(DataManger.getInstance().checkIsMySelfOrAdmin(clubObject, eventObject)) {
            updateTopRightButtonText(R.string.more);
        }

        LinearLayout adminView = (LinearLayout)findViewById(R.id.adminView);
        adminView.removeAllViews();

        // The admin section holds only the event's user object; attendees go to memberView through
        // fetchAttendees.
        addAdmins(eventObject.user);

        tvPhotoNumber.setText(String.valueOf(eventObject.images_count));

        tvTitle.setText(eventObject.title);

        // This pattern gives a numeric year-month-day string with no time, while the start and end
        // lines use the device's long date and time formats.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        tvDate.setText(simpleDateFormat.format(eventObject.start_date));

        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTime(eventObject.start_date);

        // Long date, weekday name and time are joined with ", ". The result fills the placeholder
        // in R.string.start_date.
        String startDateString = dateFormat.format(eventObject.start_date);
        startDateString += ", " + startDateCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        startDateString += ", " + timeFormat.format(eventObject.start_date);

        tvStartDate.setText(String.format(getString(R.string.start_date), startDateString));

        Calendar endDateCal = Calendar.getInstance();
        endDateCal.setTime(eventObject.end_date);

        // The end line is built the same way as the start line and fills R.string.end_date.
        String endDateString = dateFormat.format(eventObject.end_date);
        endDateString += ", " + endDateCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        endDateString += ", " + timeFormat.format(eventObject.end_date);

        tvEndDate.setText(String.format(getString(R.string.end_date), endDateString));

        tvVenue.setText(eventObject.venue);
        // An empty or null description hides the view; the else branch makes it visible again when
        // a later fetch brings a description.
        if (TextUtils.isEmpty(eventObject.description)) {
            tvEventDescription.setVisibility(View.GONE);
        } else {
            tvEventDescription.setText(eventObject.description);
            tvEventDescription.setVisibility(View.VISIBLE);
        }

        // Blue with the joined label means attending, red with the join label means not;
        // onClickJoinButton and its revert use the same pairs.
        if(eventObject.is_attending) {
            btnJoin.setText(R.string.event_join_already);
            btnJoin.setBackgroundResource(R.drawable.rounded_blue_button);
        }
        else {
            btnJoin.setText(R.string.event_i_join);
            btnJoin.setBackgroundResource(R.drawable.rounded_red_button);
        }

        // Once the end time has passed, joining and leaving are disabled and the button is dimmed;
        // an event that has not ended stays enabled.
        if(eventObject.end_date.before(new Date())) {
            btnJoin.setEnabled(false);
            btnJoin.setAlpha(0.7f);
        }
        else {
            btnJoin.setEnabled(true);
            btnJoin.setAlpha(1f);
        }

        // Attendees are loaded only after the event, because the request uses eventObject.id.
        fetchAttendees();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Rows built by initView carry their UserDetailObject as tag; this branch serializes it to
        // JSON for MemberDetailActivity.
        if(id == R.id.childLayout) {
            UserDetailObject object = (UserDetailObject) v.getTag();

            Bundle bundle = new Bundle();
            bundle.putString("userObject", new Gson().toJson(object));
            Utility.presentActivity(this, MemberDetailActivity.class, bundle);

        }
        else if(id == R.id.topRightButton) {

            // The callback matches options by their text, not their position, so the labels here
            // and there must come from the same string resources.
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.event_cancel_event));
            items.add(getString(R.string.event_edit_event));

            new MaterialDialog.Builder(this)
                    .title(R.string.please_select_option)
                    .items(items.toArray(new String[items.size()]))
                    .negativeText(R.string.alert_cancel)
                    .itemsCallback(new MaterialDialog.ListCallback() {

                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                            if(charSequence.equals(getString(R.string.event_cancel_event))) {
                                cancelEvent();
                            }
                            else if(charSequence.equals(getString(R.string.event_edit_event))) {
                                editEvent();
                            }
                        }
                    })
                    .show();
        } else if (id == R.id.btnEventAlbum) {
            onClickedEventPhotosButton(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Edit and album results both trigger a new fetch only on RESULT_OK; any other result
        // leaves the screen as it is.
        if(requestCode == EDIT_EVENT) {

            if(resultCode == RESULT_OK) {
                fetchEventDetail();
            }
        }
         else if (requestCode == EVENT_PHOTO) {
            if (resultCode == RESULT_OK) {
                fetchEventDetail();
            }
        }
        else if(requestCode == Constant.PRESENT_CLUB_SELECTION_ACTIVITY) {

            if(resultCode == Constant.CLOSE_APP) {
                finish();
            }
        }
    }

    /**
     * Sends the current event as JSON plus its id to EventCreateActivity, started under EDIT_EVENT
     * so a successful edit refreshes this screen.
     */
    private void editEvent() {

        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventId);
        bundle.putString("eventObject", new Gson().toJson(eventObject));

        Utility.presentActivity(this, EventCreateActivity.class, bundle, EDIT_EVENT);

    }

    /**
     * Deletes the event, and success closes the screen. A server error shows its message, and
     * confirming that dialog leaves the current group and opens club selection.
     */
    private void cancelEvent() {
        showLoadingDialog();
        HEOServer.getInstance().deleteEvent(clubId, eventId, new HEOServer.OnFetchCompleteListener<CommonRequest>() {

            @Override
            public void onFetchComplete(CommonRequest result) {
                dismissLoadingDialog();
                if(result.meta.isValid()) {
                    finish();
                }
                else {
                    showErrorDialog(result.meta.error_message, new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);

                            DataManger.getInstance().leaveGroup();
                            Utility.presentActivity(EventDetailActivity.this, ClubSelectionActivity.class, Constant.PRESENT_CLUB_SELECTION_ACTIVITY);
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

    /**
     * A server rejection or a failed request closes the screen and reports RESULT_CANCELED to the
     * caller.
     */
    private void fetchEventDetail() {
        showLoadingDialog();
        HEOServer.getInstance().fetchEventDetail(clubId, eventId, new HEOServer.OnFetchCompleteListener<GetEventDetailRequest>() {

            @Override
            public void onFetchComplete(GetEventDetailRequest result) {
                dismissLoadingDialog();
                if(result.meta.isValid()) {
                    eventObject = result.event;
                    reloadUI();
                }
                else {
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

    private void fetchAttendees() {
        // Cleared before the request, so a failed load leaves the list empty and repeated reloads
        // never duplicate rows.
        LinearLayout memberView = (LinearLayout)findViewById(R.id.memberView);
        memberView.removeAllViews();

        showLoadingDialog();
        HEOServer.getInstance().fetchEventAttendees(clubId, eventObject.id, new HEOServer.OnFetchCompleteListener<GetEventAttendeesRequest>() {

            @Override
            public void onFetchComplete(GetEventAttendeesRequest result) {
                dismissLoadingDialog();
                if(result.meta.isValid()) {
                    // Rows are added in the order the server returns them.
                    for (UserDetailObject user : result.attendees) {
                        addMembers(user);
                    }
                }
            }

            @Override
            public void onFetchFail(String result) {
                dismissLoadingDialog();
            }
        });
    }


    /**
     * Changes the flag and the button at once, before the server answers, and the shared listener
     * acts only on failure, by flipping the flag back. Example: attending true becomes false and
     * leaveEvent is sent; if that fails, the flag returns to true and the button shows the joined
     * state again.
     */
    public void onClickJoinButton(View v) {
        HEOServer.OnFetchCompleteListener<CommonRequest> listener = new HEOServer.OnFetchCompleteListener<CommonRequest>() {

            @Override
            public void onFetchComplete(CommonRequest result) {
                dismissLoadingDialog();
                // A server-side rejection, like a failed request below, flips the state back.
                if(!result.meta.isValid()) {
                    showErrorDialog(result.meta.error_message);
                    revertToggle();
                }
            }

            @Override
            public void onFetchFail(String result) {
                dismissLoadingDialog();
                showErrorDialog(result);
                revertToggle();
            }

            private void revertToggle() {
                // Revert the optimistic toggle
                eventObject.is_attending = !eventObject.is_attending;

                if(eventObject.is_attending) {
                    btnJoin.setText(R.string.event_join_already);
                    btnJoin.setBackgroundResource(R.drawable.rounded_blue_button);
                }
                else {
                    btnJoin.setText(R.string.event_i_join);
                    btnJoin.setBackgroundResource(R.drawable.rounded_red_button);
                }
            }
        };

        // The dialog stays until either listener callback dismisses it.
        showLoadingDialog();

        if(eventObject.is_attending) {
            eventObject.is_attending = false;
            btnJoin.setText(R.string.event_i_join);
            btnJoin.setBackgroundResource(R.drawable.rounded_red_button);
            HEOServer.getInstance().leaveEvent(clubId, eventObject.id, listener);
        }
        else {
            eventObject.is_attending = true;
            btnJoin.setText(R.string.event_join_already);
            btnJoin.setBackgroundResource(R.drawable.rounded_blue_button);
            HEOServer.getInstance().joinEvent(clubId, eventObject.id, listener);
        }
    }

    /**
     * Only eventId is passed; the album takes the club from DataManger's selected club.
     */
    public void onClickedEventPhotosButton(View v){
        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventId);
        Utility.presentActivity(this, EventPhotoActivity.class, bundle, EVENT_PHOTO);
    }
}
