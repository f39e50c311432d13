/*
 * Drives the event screens against the stub server: the events tab with its two lists, creating
 * and editing an event, its detail for the owner and for a member, its photo album and the zoomed
 * photo view. Before each test Ann is signed in with a new club, Chess, as the current club, so
 * every test starts as the owner. Events and photos are made with direct HEOServer calls, dated
 * relative to the current time, and the tests compare what the screens show with what the server
 * then holds. Results between screens are passed by hand with receiveResult, as Robolectric does
 * not deliver them.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.event.ClubEventsActivity;
import com.prinevio.heo.activity.club.event.EventCreateActivity;
import com.prinevio.heo.activity.club.event.EventDetailActivity;
import com.prinevio.heo.activity.club.event.EventPhotoActivity;
import com.prinevio.heo.activity.system.ZoomImageActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetEventAllImageRequest;
import com.prinevio.heo.manager.server.request.GetEventAttendeesRequest;
import com.prinevio.heo.manager.server.request.GetEventsRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.util.Constant;
import com.prinevio.heo.util.DateTimePicker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Jobs 13-17: the events tab, creating and editing an event, its detail, its photos, zooming. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Milliseconds: HOUR is 3,600,000 and DAY 86,400,000; HOUR is a long, so DAY and every
     * multiple of it are computed in long arithmetic.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Kept so a test can switch back to the owner after signing in another account.
     */
    private AppHost.Account ann;
    private ClubObject club;

    @Before
    public void setUp() {
        // The server is reset only for the session, so each test's club is a new one on a shared
        // server.
        AppHost.reset();
        ann = AppHost.signIn("Ann");
        club = AppHost.createClub("Chess");
    }

    @Test
    public void eventsTab() {
        // Two events start in the future and one started two days ago.
        event("Match", DAY);
        event("Party", 2 * DAY);
        event("Cup", -2 * DAY);
        ActivityController<MainActivity> launcher = AppHost.launch();
        launcher.get().findViewById(R.id.tabEvent).performClick();
        ClubEventsActivity events = AppHost.tab(launcher.get(), ClubEventsActivity.class);
        // The tab opens on the future list, which shows Match and Party; Match, a day away, is the
        // first row.
        FeedTest.adapter(events, 2);
        assertEquals("Match", AppHost.text(FeedTest.row(events, 0), R.id.tvEventName));
        // Creating an event does not add any attendees.
        assertEquals("0 joined", AppHost.text(FeedTest.row(events, 0), R.id.tvJoinedCount));
        events.findViewById(R.id.rbtn2).performClick();
        // The second tab shows only the event in the past.
        assertEquals("Cup", ((EventsObject) FeedTest.adapter(events, 1).getItem(0)).title);
        // The past tab's reload is still under way when the future tab is chosen: only the future shows.
        AppHost.refresh(events);
        events.findViewById(R.id.rbtn1).performClick();
        // Checked once right away and again after settle, so the past list's late answer would
        // have had time to replace the future one.
        FeedTest.adapter(events, 2);
        AppHost.settle();
        FeedTest.adapter(events, 2);
        // Made after the list has loaded, so only the refresh can show it.
        int talk = event("Talk", 3 * DAY);
        AppHost.refresh(events);
        FeedTest.adapter(events, 3);

        events.findViewById(R.id.topRightButton).performClick();
        assertEquals(EventCreateActivity.class.getName(), FeedTest.next(events).getComponent().getClassName());
        ((ListView) events.findViewById(R.id.listView)).performItemClick(null, 2, 2);
        Intent detail = FeedTest.next(events);
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail is opened by the event's id, passed as "eventId".
        assertEquals(talk, detail.getIntExtra("eventId", -1));

        // A user reload drops the club until the next resume; a tab switch before it still loads.
        events.sendBroadcast(new Intent(Constant.RELOAD_USER_OBJECT));
        // The settle lets the user reload and its follow-ups finish before the tab switch.
        AppHost.settle();
        events.findViewById(R.id.rbtn2).performClick();
        FeedTest.adapter(events, 1);
        launcher.pause().stop().destroy();
        // Once destroyed, no receiver registered by ClubEventsActivity or one of its inner
        // classes, matched by class-name prefix, stays registered.
        assertTrue(shadowOf(events.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getName().startsWith(ClubEventsActivity.class.getName())));
    }

    @Test
    public void createOrEditEvent() {
        // The tab is opened from the launcher, so what it starts is read from the tab.
        ClubEventsActivity events = openTab();
        events.findViewById(R.id.topRightButton).performClick();
        EventCreateActivity create = Robolectric.buildActivity(EventCreateActivity.class, FeedTest.next(events)).setup().get();
        ((EditText) create.findViewById(R.id.et_eventName)).setText("Match");
        ((EditText) create.findViewById(R.id.et_eventLocation)).setText("Hall");
        Calendar start = Calendar.getInstance();
        // Five years ahead keeps the event in the future; seconds and, below, milliseconds are
        // zeroed so the stored dates can be compared exactly.
        start.set(start.get(Calendar.YEAR) + 5, Calendar.MARCH, 4, 18, 30, 0);
        start.set(Calendar.MILLISECOND, 0);
        pickDate(create, R.id.tv_eventStart, start.getTimeInMillis());
        // An end an hour before the start is refused: an error dialog shows, the picker stays open
        // and the field stays empty.
        Dialog picker = pickDate(create, R.id.tv_eventEnd, start.getTimeInMillis() - HOUR);
        assertEquals("The end time must be after the start time.", AppHost.dialogText());
        assertTrue(picker.isShowing());
        assertEquals("", AppHost.text(create, R.id.tv_eventEnd));
        ((DateTimePicker) picker.findViewById(R.id.DateTimePicker)).setupDate(at(start.getTimeInMillis() + 2 * HOUR));
        // Two hours after the start is accepted, which closes the picker and fills the field.
        picker.findViewById(R.id.SetDateTime).performClick();
        Date end = new Date(start.getTimeInMillis() + 2 * HOUR);
        // The field shows the end as day/month/year with a 12-hour clock.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(end), AppHost.text(create, R.id.tv_eventEnd));
        ((EditText) create.findViewById(R.id.et_eventDesc)).setText("Friendly");
        create.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The new event is the only one, so it is first in the list of type 0.
        EventsObject made = events(0).events.get(0);
        assertEquals("Hall", made.venue);
        assertEquals(start.getTime(), made.start_date);
        assertEquals(end, made.end_date);

        // Edit it from its detail's "more" menu, once it has lost its description elsewhere.
        AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().editEvent(club.id, made.id, "Match", made.start_date, made.end_date, "Hall", "", h));
        EventDetailActivity detail = detail(made.id);
        // An empty description hides its view on the detail.
        assertEquals(View.GONE, detail.findViewById(R.id.tvEventDescription).getVisibility());
        detail.findViewById(R.id.topRightButton).performClick();
        AppHost.clickDialogItem("Edit event");
        // The editor is started for a result, which the test passes back itself below.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        EventCreateActivity editor = Robolectric.buildActivity(EventCreateActivity.class, edit).setup().get();
        // The editor opens with the event's current fields filled in.
        assertEquals("Match", ((EditText) editor.findViewById(R.id.et_eventName)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_eventName)).setText("Final");
        ((EditText) editor.findViewById(R.id.et_eventDesc)).setText("Friendly");
        editor.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(editor::isFinishing);
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
        // The detail reloads the event once the editor's result arrives.
        AppHost.waitFor(() -> "Final".equals(AppHost.text(detail, R.id.tvTitle)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvEventDescription).getVisibility());
        // Saving the edit without touching the dates leaves the start as it was.
        assertEquals(start.getTime(), events(0).events.get(0).start_date);
    }

    @Test
    public void eventDetail() {
        // Match is a day away; Cup started a day ago.
        int match = event("Match", DAY);
        int cup = event("Cup", -DAY);
        AppHost.Account bob = AppHost.signIn("Bob");
        AppHost.use(ann);
        // After join, Bob is signed in and Chess is his current club.
        AppHost.join(bob, club);
        // Bob joins the event as himself, so he is its one attendee.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().joinEvent(club.id, match, h));
        EventDetailActivity asBob = detail(match);
        // A member who did not make the event gets no "more" button.
        assertEquals(View.GONE, asBob.findViewById(R.id.topRightButton).getVisibility());
        AppHost.use(ann);
        // Ann is signed in again with Chess as her current club for the rest of the test.
        AppHost.chooseClub(club.id);

        EventDetailActivity detail = detail(match);
        assertEquals("Hall", AppHost.text(detail, R.id.tvVenue));
        String weekday = new SimpleDateFormat("EEEE").format(events(0).events.get(0).start_date);
        // The weekday comes from the server's start date, formatted in the default locale, and
        // must appear between commas in the shown date.
        assertTrue(AppHost.text(detail, R.id.tvStartDate).contains(", " + weekday + ", "));
        assertEquals("About Match", AppHost.text(detail, R.id.tvEventDescription));
        LinearLayout creator = detail.findViewById(R.id.adminView), attendees = detail.findViewById(R.id.memberView);
        // The attendees load after the event itself, so the test waits for Bob's row.
        AppHost.waitFor(() -> attendees.getChildCount() == 1);
        assertEquals("Ann", AppHost.text(creator.getChildAt(0), R.id.tvMemberName));
        assertEquals("Bob", AppHost.text(attendees.getChildAt(0), R.id.tvMemberName));

        // The button label changes at once; the server's count is polled separately.
        detail.findViewById(R.id.btnJoin).performClick();
        assertEquals("Joined", AppHost.text(detail, R.id.btnJoin));
        AppHost.waitFor(() -> attendees(match) == 2);
        detail.findViewById(R.id.btnJoin).performClick();
        assertEquals("Join", AppHost.text(detail, R.id.btnJoin));
        // Ann's second tap takes only her out; Bob stays.
        AppHost.waitFor(() -> attendees(match) == 1);
        // An event that has already started cannot be joined.
        assertFalse(detail(cup).findViewById(R.id.btnJoin).isEnabled());

        detail.findViewById(R.id.btnEventAlbum).performClick();
        Intent album = FeedTest.next(detail);
        assertEquals(EventPhotoActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(match, album.getIntExtra("eventId", -1));
        // For the owner the top-right button reads "More".
        assertEquals("More", AppHost.text(detail, R.id.topRightButton));
        detail.findViewById(R.id.topRightButton).performClick();
        AppHost.clickDialogItem("Cancel event");
        AppHost.waitFor(detail::isFinishing);
        // Cup still exists, but this list is empty: the type 0 list does not count the past event.
        assertEquals(0, events(0).events.size());
    }

    @Test
    public void eventPhotos() {
        int match = event("Match", DAY);
        // The photo count on the detail comes from this one image.
        addImage(match);
        EventDetailActivity detail = detail(match);
        assertEquals("1", AppHost.text(detail, R.id.tvPhotoNumber));
        detail.findViewById(R.id.btnEventAlbum).performClick();
        // The album is built from the intent the detail started, so it gets the event's id.
        EventPhotoActivity photos = Robolectric.buildActivity(EventPhotoActivity.class, FeedTest.next(detail)).setup().get();
        GridView grid = photos.findViewById(R.id.gridView);
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 1);
        FeedTest.pickPhoto(photos, R.id.btnAddPhotos);
        // Picking a photo uploads it and reloads the grid.
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(2, images(match).images.size());
        // The album sets RESULT_OK after adding, so its caller can reload.
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());

        grid.performItemClick(null, 1, 1);
        Intent zoom = FeedTest.next(photos);
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom view is told which photo was tapped and gets every photo of the album as JSON
        // under "images".
        assertEquals(1, zoom.getIntExtra("startIndex", -1));
        assertTrue(zoom.getStringExtra("images").contains("\"eventId\":" + match));
    }

    @Test
    public void zoomImage() {
        // Two photos, so the pager has a page before the tapped one.
        int match = event("Match", DAY);
        addImage(match);
        addImage(match);
        Intent intent = new Intent().putExtra("eventId", match);
        EventPhotoActivity photos = Robolectric.buildActivity(EventPhotoActivity.class, intent).setup().get();
        GridView grid = photos.findViewById(R.id.gridView);
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        Intent zoomed = shadowOf(photos).getNextStartedActivityForResult().intent;
        ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class, zoomed).setup().get();
        ViewPager pager = zoom.findViewById(R.id.viewPager);
        // The pager opens on the tapped photo.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());

        // Shown, then dropped from the loader's caches: saving loads it off the main thread behind the loading dialog.
        String url = images(match).images.get(1).image_url;
        // Waits until the shown page has put the image into the loader's memory cache, so clearing
        // it below has an effect.
        AppHost.waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // Loads still under way (the grid's, the other page's) are stopped, so none puts it back.
        ImageLoader.getInstance().stop();
        // With both caches cleared, saving has to load the image again.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        zoom.findViewById(R.id.topRightButton).performClick();
        AppHost.clickDialogItem("Save to album");
        // The loading dialog shows while the image loads.
        assertEquals("Loading\u2026", AppHost.dialogText());
        AppHost.waitFor(() -> FeedTest.shown("Saved to the album."));
        pager.setCurrentItem(0);
        // The id of the second photo, taken before the delete, should be the only one left.
        int second = images(match).images.get(1).id;
        zoom.findViewById(R.id.topRightButton).performClick();
        AppHost.clickDialogItem("Delete photo");
        // Deleting closes the zoom view with RESULT_OK.
        AppHost.waitFor(zoom::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(zoom).getResultCode());
        assertEquals(second, images(match).images.get(0).id);
        assertEquals(1, images(match).images.size());

        // The event is cancelled meanwhile: the album's reload fails, and its grid still zooms what it shows.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().deleteEvent(club.id, match, h));
        // The result makes the album reload, which fails now that the event is gone.
        shadowOf(photos).receiveResult(zoomed, Activity.RESULT_OK, null);
        AppHost.waitFor(() -> FeedTest.shown("This event does not exist."));
        // Position 1 is still in the grid, so the earlier photos are still held after the failed
        // reload.
        grid.performItemClick(null, 1, 1);
        assertTrue(FeedTest.next(photos).getStringExtra("images").contains("\"eventId\":" + match));
    }

    private ClubEventsActivity openTab() {
        // The events tab is opened by tapping its button on the launcher.
        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.tabEvent).performClick();
        return AppHost.tab(main, ClubEventsActivity.class);
    }

    private EventDetailActivity detail(int eventId) {
        Intent intent = new Intent().putExtra("eventId", eventId);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // Ready once the title is filled in and the last dialog shown, the loading one, is closed.
        AppHost.waitFor(() -> AppHost.text(detail, R.id.tvTitle).length() > 0 && !AppHost.latestDialog().isShowing());
        return detail;
    }

    /** An event of the signed-in account that starts this far from now and lasts two hours. */
    private int event(String title, long fromNow) {
        // Events last two hours from their start; a negative fromNow makes one that has already
        // started.
        Date start = new Date(System.currentTimeMillis() + fromNow);
        Date end = new Date(start.getTime() + 2 * HOUR);
        // Venue and description are fixed, so tests can check them: "Hall" and "About " plus the
        // title.
        GetIdRequest r = AppHost.call(h -> HEOServer.getInstance().createEvent(club.id, title, start, end, "Hall", "About " + title, h));
        return r.id;
    }

    private GetEventsRequest events(int type) {
        // The type and the page are passed straight through; the callers here use page 0.
        return AppHost.call(h -> HEOServer.getInstance().fetchClubEvents(type, club.id, 0, h));
    }

    private int attendees(int eventId) {
        // Counts the attendees the server holds for the event.
        GetEventAttendeesRequest r = AppHost.call(h -> HEOServer.getInstance().fetchEventAttendees(club.id, eventId, h));
        return r.attendees.size();
    }

    private void addImage(int eventId) {
        // Uploads the JPEG that FeedTest supplies, as the signed-in account.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createEventImage(club.id, eventId, FeedTest.jpeg(), h));
    }

    private GetEventAllImageRequest images(int eventId) {
        return AppHost.call(h -> HEOServer.getInstance().getEventAllImage(club.id, eventId, h));
    }

    private static Calendar at(long millis) {
        // A Calendar in the default time zone, as the picker's setupDate takes.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** Taps a date field, turns the picker to this moment and sets it; returns the picker dialog. */
    private static Dialog pickDate(Activity activity, int field, long millis) {
        // Returns the dialog so a caller can check it stays open after a time is refused.
        activity.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DateTimePicker) dialog.findViewById(R.id.DateTimePicker)).setupDate(at(millis));
        dialog.findViewById(R.id.SetDateTime).performClick();
        return dialog;
    }
}
