/*
 * Robolectric tests for the paging, event-date, permission and refusal rules of the club screens.
 * setUp signs Ann in and makes the Chess club. Each test first seeds data through HEOServer calls
 * run by AppHost.call. It then opens real activities and checks their list adapters, dialogs and
 * started intents. Waiting, row building, intent reading and JPEG data come from FeedTest's static
 * helpers.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.club.event.ClubEventsActivity;
import com.prinevio.heo.activity.club.event.EventDetailActivity;
import com.prinevio.heo.activity.club.event.EventPhotoActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.club.post.PostCommentActivity;
import com.prinevio.heo.activity.system.ZoomImageActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.object.PostCommentObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetEventDetailRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.GetPostRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;

/** The rules the feed and event jobs rest on: paging, event dates, who may do what, refusals. */
@RunWith(RobolectricTestRunner.class)
public class FeedEventRulesTest {

    /**
     * The account signed in at setup; tests make it current again with AppHost.use after acting as
     * Bob.
     */
    private AppHost.Account ann;
    private ClubObject club;

    @Before
    public void setUp() {
        // Runs before signIn and createClub, so each test builds its account and club on a reset
        // host.
        AppHost.reset();
        ann = AppHost.signIn("Ann");
        club = AppHost.createClub("Chess");
    }

    /** More than 20 items: the feed and the comments go on by last_id, the events by offset. */
    @Test
    public void listsLoadTheirNextPageAtTheEnd() {
        // Twenty-five of each is five more than the first page of 20 that assertAllPages waits
        // for, so a second page is needed.
        for (int i = 1; i <= 25; i++) {
            int n = i;
            AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().createPost(club.id, "member", "Post " + n, null, h));
            // Event n starts n hours from now, so Event 25 starts last; the events list ending
            // with it means it is ordered soonest first.
            Date start = new Date(System.currentTimeMillis() + n * 3600000L);
            AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().createEvent(club.id, "Event " + n, start, start, "Hall", "-", h));
        }
        // Type 0 with lastId -1 asks for the first page of all posts. Its first item is the newest
        // post, Post 25, which the feed also shows at row 0.
        int newest = posts(0, -1).posts.get(0).id;
        for (int i = 1; i <= 25; i++) {
            String text = "Comment " + i;
            AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createPostComment(club.id, newest, text, h));
        }
        MainActivity main = AppHost.launch().get();
        ClubPostsActivity feed = AppHost.tab(main, ClubPostsActivity.class);
        assertAllPages(feed, o -> ((PostObject) o).content, "Post 1");
        // Row 0 is the same newest post that got the 25 comments, so its comment screen has two
        // pages to load.
        FeedTest.row(feed, 0).findViewById(R.id.btnComment).performClick();
        PostCommentActivity comments = Robolectric.buildActivity(PostCommentActivity.class, FeedTest.next(feed)).setup().get();
        assertAllPages(comments, o -> ((PostCommentObject) o).content, "Comment 1");
        main.findViewById(R.id.tabEvent).performClick();
        ClubEventsActivity events = AppHost.tab(main, ClubEventsActivity.class);
        // The feed and the comments end with their oldest entries, "Post 1" and "Comment 1". The
        // events list ends with its latest start, "Event 25".
        assertAllPages(events, o -> ((EventsObject) o).title, "Event 25");
    }

    /** 20 items, then the user scrolls to the end: all 25, each once, the last one last. */
    private static void assertAllPages(Activity activity, Function<Object, String> label, String last) {
        // Waits until the first page alone, exactly 20 rows, is in the adapter.
        FeedTest.adapter(activity, 20);
        ListView list = activity.findViewById(R.id.listView);
        // Selecting the last row is the scroll to the end that makes the screen ask for its next
        // page.
        list.setSelection(list.getCount() - 1);
        // Runs the queued main-thread work so the scroll callbacks and the page load can happen.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter all = FeedTest.adapter(activity, 25);
        // Twenty-five distinct labels among 25 rows shows no item of page one came back again on
        // page two.
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < 25; i++) {
            seen.add(label.apply(all.getItem(i)));
        }
        assertEquals(25, seen.size());
        assertEquals(last, label.apply(all.getItem(24)));
    }

    /** Start and end go out as yyyy-MM-dd'T'HH:mm'Z' in UTC, whatever the phone's zone. */
    @Test
    public void eventDatesAreSentInUtcToTheMinute() {
        // The phone's zone is saved here and restored in finally, so other tests keep the default.
        TimeZone zone = TimeZone.getDefault();
        // A +08:00 zone makes local time and UTC differ by eight hours, so a date sent in local
        // time would not match.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Calendar start = Calendar.getInstance();
            // Calendar.getInstance keeps the current milliseconds, and set leaves them, so the
            // sent date has 45 seconds and some milliseconds.
            start.set(2031, Calendar.MARCH, 4, 9, 30, 45);
            Date end = new Date(start.getTimeInMillis() + 3600000L);
            GetIdRequest made = AppHost.call(h -> HEOServer.getInstance().createEvent(club.id, "Match", start.getTime(), end, "Hall", "-", h));
            // The wire format stops at minutes, so the expected start drops seconds and
            // milliseconds. For example, 09:30:45.xxx local comes back as 09:30:00 local, which is
            // 01:30Z.
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            assertEquals(start.getTime(), event(made.id).start_date);
            // The end date was start plus one hour with the same stray seconds, so truncated it is
            // the truncated start plus 3600000 ms.
            assertEquals(start.getTimeInMillis() + 3600000L, event(made.id).end_date.getTime());

            // The edit moves both dates one day on and sets start equal to end. Only the end is
            // checked against the new date.
            start.add(Calendar.DAY_OF_MONTH, 1);
            AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().editEvent(club.id, made.id, "Final", start.getTime(), start.getTime(), "Hall", "-", h));
            assertEquals(start.getTime(), event(made.id).end_date);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Comments: delete for their author or an admin, nothing for others; photos: delete for admins, of events. */
    @Test
    public void actionsFollowAuthorAndAdmin() {
        // Ann is made current again before join, as in FeedTest's setUp.
        AppHost.Account bob = AppHost.signIn("Bob");
        AppHost.use(ann);
        AppHost.join(bob, club);
        ArrayList<String> image = new ArrayList<>(Arrays.asList(FeedTest.jpeg()));
        GetIdRequest post = AppHost.call(h -> HEOServer.getInstance().createPost(club.id, "member", "Bob's", image, h));
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createPostComment(club.id, post.id, "By Bob", h));
        AppHost.use(ann);
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createPostComment(club.id, post.id, "By Ann", h));
        Date start = new Date(System.currentTimeMillis() + 3600000L);
        GetIdRequest event = AppHost.call(h -> HEOServer.getInstance().createEvent(club.id, "Match", start, start, "Hall", "-", h));
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createEventImage(club.id, event.id, FeedTest.jpeg(), h));
        AppHost.chooseClub(club.id);

        // A post's image is no event image: an admin too may only save it.
        Intent open = new Intent().putExtra("postId", post.id).putExtra("clubId", club.id);
        // Ann, the club's creator, opens the post from ids alone, as a notification would.
        PostCommentActivity asAnn = Robolectric.buildActivity(PostCommentActivity.class, open).setup().get();
        AppHost.waitFor(() -> "Bob's".equals(AppHost.text(asAnn, R.id.tvMessage)));
        asAnn.findViewById(R.id.iv1).performClick();
        assertEquals(Arrays.asList("Save to album"), zoomOptions(asAnn));

        AppHost.use(bob);
        AppHost.chooseClub(club.id);
        PostCommentActivity detail = Robolectric.buildActivity(PostCommentActivity.class, open).setup().get();
        ListView list = detail.findViewById(R.id.listView);
        // Two comments give three rows. Position 1 then opens no dialog and position 2 offers only
        // deletion, so Bob's own comment is at 2 and Ann's at 1.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
        // The number of shown dialogs is taken before the tap, so an unchanged count proves the
        // tap on Ann's comment opened nothing.
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.performItemClick(null, 1, 1);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("Delete comment"), items());
        // Bob is not an admin, so the event photo's zoom screen offers only saving.
        EventPhotoActivity photos = Robolectric.buildActivity(EventPhotoActivity.class, new Intent().putExtra("eventId", event.id)).setup().get();
        GridView grid = photos.findViewById(R.id.gridView);
        AppHost.waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Save to album"), zoomOptions(photos));
    }

    /** What the server refuses reaches the user as its message. */
    @Test
    public void refusalsAreShown() {
        GetIdRequest post = AppHost.call(h -> HEOServer.getInstance().createPost(club.id, "member", "Hello", null, h));
        Intent open = new Intent().putExtra("postId", post.id).putExtra("clubId", club.id);
        PostCommentActivity detail = Robolectric.buildActivity(PostCommentActivity.class, open).setup().get();
        AppHost.waitFor(() -> "Hello".equals(AppHost.text(detail, R.id.tvMessage)));
        ((EditText) detail.findViewById(R.id.edtComment)).setText("   ");
        detail.findViewById(R.id.btnSend).performClick();
        AppHost.waitFor(() -> FeedTest.shown("A comment needs some text."));

        // The post is removed behind the open screen, so its Delete post request is refused with
        // the server's message.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().removePost(club.id, post.id, h));
        detail.findViewById(R.id.btnMore).performClick();
        AppHost.clickDialogItem("Delete post");
        AppHost.clickDialog(DialogAction.POSITIVE);
        AppHost.waitFor(() -> FeedTest.shown("This post does not exist."));
        AppHost.clickDialog(DialogAction.POSITIVE);
        // Confirming that refusal starts the club selection screen.
        assertEquals(ClubSelectionActivity.class.getName(), FeedTest.next(detail).getComponent().getClassName());

        AppHost.chooseClub(club.id);
        // No event has id 999, so the detail screen finishes with RESULT_CANCELED.
        EventDetailActivity gone = Robolectric.buildActivity(EventDetailActivity.class, new Intent().putExtra("eventId", 999)).setup().get();
        AppHost.waitFor(gone::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
    }

    /**
     * lastId -1 asks for the first page; type 0 is the all-posts list that the feed shows by
     * default.
     */
    private GetPostRequest posts(int type, int lastId) {
        return AppHost.call(h -> HEOServer.getInstance().fetchClubPosts(type, club.id, lastId, h));
    }

    /**
     * Fetched fresh on each call, so every assert reads what the server now stores.
     */
    private EventsObject event(int id) {
        GetEventDetailRequest r = AppHost.call(h -> HEOServer.getInstance().fetchEventDetail(club.id, id, h));
        return r.event;
    }

    /** The options of the zoom screen that the caller just asked for. */
    private static List<String> zoomOptions(Activity from) {
        // FeedTest.next returns the intent the earlier tap started, and that intent is what builds
        // the zoom screen.
        ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class, FeedTest.next(from)).setup().get();
        zoom.findViewById(R.id.topRightButton).performClick();
        return items();
    }

    private static List<String> items() {
        // Reads the items of the newest dialog's list as strings, in their order.
        ListAdapter adapter = AppHost.latestDialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }
}
