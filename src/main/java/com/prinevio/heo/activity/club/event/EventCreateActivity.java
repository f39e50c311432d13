/*
 * A form to create an event for the selected club or edit an existing one, holding name, location,
 * start and end date-time, and description. Edit mode is chosen when the launching extras hold
 * "eventId"; "eventObject" JSON then fills the fields and both calendars. Tapping a date label
 * opens a date-time dialog that writes the matching calendar and label. Done runs vaildData, which
 * checks the fields in order and calls submitEvent. submitEvent sends an edit or a create
 * depending on eventId, then finishes with RESULT_OK on success. onClick disables the tapped view
 * first, and the error paths and dialog buttons enable it again.
 */
package com.prinevio.heo.activity.club.event;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.util.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EventCreateActivity extends BaseDetailActivity {

    EditText etName;
    EditText etLocation;
    TextView tvStartDate;
    TextView tvEndDate;
    EditText etDesc;


    /**
     * Read from DataManger once at load and sent with both create and edit.
     */
    int clubId;
    /**
     * -1 means create mode. submitEvent treats any other value as an edit of that event.
     */
    int eventId = -1;
    /**
     * A 12-hour pattern with an AM/PM marker; for example, a time of 14:05 shows as "02:05 PM".
     */
    SimpleDateFormat dateFormatter;

    /**
     * Null until picked or loaded from the edit extras; this class writes the date labels only
     * together with these calendars, which vaildData's empty-label checks depend on.
     */
    Calendar dtStartDate;
    Calendar dtEndDate;

    @Override
    public int getLayoutId() {
        return R.layout.activity_create_event;
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.event_create_title);
        updateTopRightButtonText(R.string.done);

        etName = (EditText) findViewById(R.id.et_eventName);
        etLocation = (EditText) findViewById(R.id.et_eventLocation);
        tvStartDate = (TextView) findViewById(R.id.tv_eventStart);
        tvEndDate = (TextView) findViewById(R.id.tv_eventEnd);
        etDesc = (EditText) findViewById(R.id.et_eventDesc);

        dateFormatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

        clubId = DataManger.getInstance().getSelectedClubId();

        //Edit event, change layout
        Bundle b = getIntent().getExtras();
        // Edit mode also needs "eventObject" in the same extras, since its dates and text fill the
        // form.
        if (b != null && b.containsKey("eventId")) {
            updateTitleString(R.string.event_edit_event);
            eventId = b.getInt("eventId");
            EventsObject object = new Gson().fromJson(b.getString("eventObject"), EventsObject.class);
            // The event's dates are copied into calendars so that the picker opens on them and
            // validation can compare them.
            dtStartDate = Calendar.getInstance();
            dtStartDate.setTime(object.start_date);
            dtEndDate = Calendar.getInstance();
            dtEndDate.setTime(object.end_date);


            etName.setText(object.title);
            etLocation.setText(object.venue);
            tvStartDate.setText(dateFormatter.format(object.start_date));
            tvEndDate.setText(dateFormatter.format(object.end_date));
            etDesc.setText(object.description);
        }
    }

    @Override
    public void bindEvent() {
        super.bindEvent();

        // super.bindEvent runs first; this class's onClick then handles Done and both date labels.
        findViewById(R.id.topRightButton).setOnClickListener(this);
        tvStartDate.setOnClickListener(this);
        tvEndDate.setOnClickListener(this);
    }

    /**
     * whichDate 0 edits the start date; any other value edits the end date. The picker is preset
     * with the existing value when there is one.
     */
    private void showDateTimeDialog(final int whichDate) {

        // Create the dialog
        final Dialog mDateTimeDialog = new Dialog(this);
        // Inflate the root layout
        final RelativeLayout mDateTimeDialogView = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.date_time_dialog, null);
        // Grab widget instance
        final DateTimePicker mDateTimePicker = (DateTimePicker) mDateTimeDialogView
                .findViewById(R.id.DateTimePicker);

        if (whichDate == 0) {
            if (dtStartDate != null) {
                mDateTimePicker.setupDate(dtStartDate);
            }
        } else {
            if (dtEndDate != null) {
                mDateTimePicker.setupDate(dtEndDate);
            }
        }


        // Update TextViews when the "OK" button is clicked
        mDateTimeDialogView.findViewById(R.id.SetDateTime)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDateTimePicker.clearFocus();
                        // onClick disabled the tapped label, so both are enabled again before the
                        // result is applied.
                        tvStartDate.setEnabled(true);
                        tvEndDate.setEnabled(true);
                        // A new Calendar from getInstance keeps the current seconds and
                        // milliseconds, because set only replaces year, month, day, hour and
                        // minute.
                        Calendar date = Calendar.getInstance();
                        date.set(mDateTimePicker.get(Calendar.YEAR), mDateTimePicker.get(Calendar.MONTH), mDateTimePicker.get(Calendar.DAY_OF_MONTH),
                                mDateTimePicker.get(Calendar.HOUR_OF_DAY), mDateTimePicker.get(Calendar.MINUTE));
                        if (whichDate == 0) {

                            dtStartDate = date;
                            tvStartDate.setText(dateFormatter.format(dtStartDate.getTime()));
                        } else {
                            // An end before the start shows an error and leaves the dialog open
                            // for another pick. With no start chosen yet, before(null) returns
                            // false and the end is accepted.
                            if (date.before(dtStartDate)) {
                                showErrorDialog(R.string.end_date_before_start_date);
                                return;
                            }
                            dtEndDate = date;
                            tvEndDate.setText(dateFormatter.format(dtEndDate.getTime()));
                        }

                        mDateTimeDialog.dismiss();
                    }
                });

        // Cancel the dialog when the "Cancel" button is clicked
        mDateTimeDialogView.findViewById(R.id.CancelDialog)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The labels are enabled again here because the dialog can't be cancelled
                        // any other way.
                        mDateTimeDialog.cancel();

                        tvStartDate.setEnabled(true);
                        tvEndDate.setEnabled(true);
                    }
                });

        // Reset Date and Time pickers when the "Reset" button is clicked
        mDateTimeDialogView.findViewById(R.id.ResetDateTime)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Puts the picker back to its reset values; the dialog stays open and
                        // nothing is stored.
                        mDateTimePicker.reset();
                    }
                });

        /**
         * Day-Month-Year Hour : Minute in AM/PM mode
         */
        mDateTimePicker.setIs24HourView(false);

        // No title on the dialog window
        mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the dialog content view
        mDateTimeDialog.setContentView(mDateTimeDialogView);
        // Display the dialog

        mDateTimeDialog.setCancelable(false);
        // setCancelable(false) above means back or an outside touch can't close the dialog, so the
        // disabled label is only enabled again through OK or Cancel.
        mDateTimeDialog.show();

    }

    /**
     * The same listener serves both requests: success returns RESULT_OK and closes the form, and a
     * failure shows the error and enables Done again for a retry.
     */
    private void submitEvent(int clubId, final String title, Date startDate, Date endDate, String venue, String desc) {

        HEOServer.OnFetchCompleteListener<GetIdRequest> listener = new HEOServer.OnFetchCompleteListener<GetIdRequest>() {
            @Override
            public void onFetchComplete(GetIdRequest result) {
                dismissLoadingDialog();

                if (result.meta.isValid()) {
                    setResult(RESULT_OK);
                    finish();

                } else {
                    showErrorDialog(result.meta.error_message);
                    findViewById(R.id.topRightButton).setEnabled(true);
                }
            }

            @Override
            public void onFetchFail(String result) {
                dismissLoadingDialog();

                showErrorDialog(result);
                findViewById(R.id.topRightButton).setEnabled(true);
            }
        };

        //If event not -1 -> Edit
        if (eventId != -1) {
            showLoadingDialog(R.string.alert_editing);

            // The edit call passes eventId after clubId; the create call has no event id.
            HEOServer.getInstance().editEvent(clubId, eventId, title, startDate, endDate, venue, desc, listener);
        } else {
            showLoadingDialog(R.string.alert_uploading);

            HEOServer.getInstance().createEvent(clubId, title, startDate, endDate, venue, desc, listener);
        }

    }

    /**
     * Checks name, location, start label, end label and description in that order, then that the
     * end is not before the start. The first failure shows its error and stops; only a fully valid
     * form reaches submitEvent.
     */
    public void vaildData() {
        String title = etName.getText().toString();
        String location = etLocation.getText().toString();
        String start = tvStartDate.getText().toString();
        String end = tvEndDate.getText().toString();
        String desc = etDesc.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showErrorDialog(R.string.missing_name);
            etName.requestFocus();
            findViewById(R.id.topRightButton).setEnabled(true);
        } else if (TextUtils.isEmpty(location)) {
            showErrorDialog(R.string.missing_location);
            etLocation.requestFocus();
            findViewById(R.id.topRightButton).setEnabled(true);
        } else if (TextUtils.isEmpty(start)) {
            // A missing date opens its picker once the error is confirmed, and Done is enabled
            // again only from that positive button.
            showErrorDialog(R.string.missing_start, new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);

                    showDateTimeDialog(0);
                    findViewById(R.id.topRightButton).setEnabled(true);
                }
            });
        } else if (TextUtils.isEmpty(end)) {
            showErrorDialog(R.string.missing_end, new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);

                    showDateTimeDialog(1);
                    findViewById(R.id.topRightButton).setEnabled(true);
                }
            });
        } else if (TextUtils.isEmpty(desc)) {
            showErrorDialog(R.string.missing_intro);
            etDesc.requestFocus();
            findViewById(R.id.topRightButton).setEnabled(true);
        } else if (dtEndDate.before(dtStartDate)) {
            showErrorDialog(R.string.end_date_before_start_date);
            findViewById(R.id.topRightButton).setEnabled(true);
        } else {
            // The location text is passed as the venue argument, which comes after the two dates.
            submitEvent(clubId, title, dtStartDate.getTime(), dtEndDate.getTime(), location, desc);
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // The view is disabled before dispatch so a second tap can't send twice or open a second
        // dialog.
        view.setEnabled(false);
        if (id == R.id.topRightButton) {
            vaildData();
        } else if (id == R.id.tv_eventStart) {
            showDateTimeDialog(0);
        } else if (id == R.id.tv_eventEnd) {
            showDateTimeDialog(1);
        }
    }

}
