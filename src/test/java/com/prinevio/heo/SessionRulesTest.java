/*
 * Robolectric tests of the app's session rules, run against the state that AppHost.reset leaves.
 * They check which status codes StatusCodeMessage treats as valid, and what DataManger keeps when
 * a fresh DataManger instance reads it back after a save, leaveGroup or clearAllData. They also
 * check the ownership test behind edit and delete rights, the double back-press exit on the first
 * screens, and the options in the photo dialog. DataManger.getInstance is the side that writes,
 * and a new DataManger() stands in for the app starting again.
 */
package com.prinevio.heo;

import static com.prinevio.heo.StartAndAccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;

import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.system.IntroductionActivity;
import com.prinevio.heo.activity.system.IntroductionFinalActivity;
import com.prinevio.heo.activity.system.RegistrationActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.EventsObject;
import com.prinevio.heo.manager.server.object.PostCommentObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.object.StatusCodeMessage;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.object.UserObject;
import com.prinevio.heo.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The rules jobs 1-4 and 23-28 rest on: status codes, session and club state, the launcher, photo options. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Before
    public void setUp() {
        // Each test starts from AppHost.reset, so session, club and push data left by an earlier
        // test cannot leak into it.
        AppHost.reset();
        AppHost.settle(); // the push registration broadcast of the start
    }

    @Test
    public void statusCodeValidity() {
        // One message object is reused, and only its code changes between checks.
        StatusCodeMessage meta = new StatusCodeMessage();
        // Every code from 200 to 204 inclusive must count as valid.
        for (int code : new int[] {200, 201, 202, 203, 204}) {
            meta.code = code;
            // Using code + "" as the assertion message makes a failure name the code that broke.
            assertTrue(code + "", meta.isValid());
        }
        // These cover both sides of the 200-204 range (199 and 205), common error codes, zero and
        // a four-digit number.
        for (int code : new int[] {0, 199, 205, 400, 401, 4061}) {
            meta.code = code;
            assertFalse(code + "", meta.isValid());
        }
    }

    @Test
    public void sessionAndClubState() {
        // The shared instance does the writing, while a separately constructed DataManger checks
        // what survives a restart.
        DataManger data = DataManger.getInstance();
        assertFalse(data.isLogin());
        assertFalse(data.hasSelectedClub());
        assertEquals(-1, data.getSelectedClubId());
        // An empty access token must not count as being signed in.
        data.saveAccessToken("");
        assertFalse(data.isLogin());

        UserObject ann = new UserObject();
        ann.name = "Ann";
        ClubObject club = new ClubObject();
        club.id = 7;
        data.saveAccessToken("token-1");
        data.saveUserObject(ann);
        data.saveClubObject(club);
        data.saveGCMToken("reg-1");
        // A new instance rebuilds its state from what the saves above stored, so each assertion
        // after it proves that a value persisted, not just that it was held in memory.
        DataManger restarted = new DataManger();
        assertTrue(restarted.isLogin());
        assertEquals("Ann", restarted.currentUser.name);
        assertEquals(7, restarted.getSelectedClubId());
        assertEquals("reg-1", restarted.regId);

        // Leaving the club keeps the session; signing out keeps only the push token.
        data.leaveGroup();
        assertFalse(data.hasSelectedClub());
        assertEquals(-1, data.getSelectedClubId());
        assertTrue(data.isLogin());
        // A freshly built instance must also see no club, so leaving the group removes the stored
        // club and not only the in-memory one.
        assertFalse(new DataManger().hasSelectedClub());
        // The club is saved again so that clearAllData has a club to remove.
        data.saveClubObject(club);
        data.clearAllData();
        assertFalse(data.isLogin());
        assertFalse(data.hasSelectedClub());
        restarted = new DataManger();
        assertFalse(restarted.isLogin());
        assertNull(restarted.currentUser);
        assertFalse(restarted.hasSelectedClub());
        // The push registration id is the one value that still reads back after clearAllData.
        assertEquals("reg-1", restarted.regId);
    }

    /**
     * Only the id is set, and the outcome turns on whether it matches the saved user's id of 5.
     */
    private static UserDetailObject user(int id) {
        UserDetailObject user = new UserDetailObject();
        user.id = id;
        return user;
    }

    @Test
    public void mySelfOrAdmin() {
        UserObject me = new UserObject();
        me.id = 5;
        DataManger data = DataManger.getInstance();
        data.saveUserObject(me);
        ClubObject member = new ClubObject();
        ClubObject admin = new ClubObject();
        admin.is_admin = true;
        PostObject post = new PostObject();
        PostCommentObject comment = new PostCommentObject();
        EventsObject event = new EventsObject();

        // The chained assignment gives post, comment and event one shared author object.
        post.user = comment.user = event.user = user(5);
        assertTrue(data.checkIsMySelfOrAdmin(member, post));
        assertTrue(data.checkIsMySelfOrAdmin(member, comment));
        assertTrue(data.checkIsMySelfOrAdmin(member, event));
        post.user = comment.user = event.user = user(6);
        // A plain member cannot act on content written by user 6.
        assertFalse(data.checkIsMySelfOrAdmin(member, post));
        assertFalse(data.checkIsMySelfOrAdmin(member, comment));
        assertFalse(data.checkIsMySelfOrAdmin(member, event));
        // With is_admin set on the club, the check passes even though the author is not the
        // current user.
        assertTrue(data.checkIsMySelfOrAdmin(admin, post));
        assertTrue(data.checkIsMySelfOrAdmin(admin, comment));
        assertTrue(data.checkIsMySelfOrAdmin(admin, event));
    }

    /** Back twice closes a first screen with CLOSE_APP, unless two seconds pass between the presses. */
    private static void backTwiceCloses(Activity screen) {
        screen.onBackPressed();
        // Idling 2100 ms lets the two-second window lapse, so the next press counts as a first
        // press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The screen reports CLOSE_APP as its result so that whatever opened it can close too.
        assertEquals(Constant.CLOSE_APP, shadowOf(screen).getResultCode());
    }

    @Test
    public void launcherAndFirstScreens() {
        // The launcher shown again after its tutorial was left signed out closes.
        ActivityController<MainActivity> launcher = AppHost.launch();
        // Pausing and resuming makes the launcher check the session again; signed out, it finishes
        // instead of reopening the tutorial.
        launcher.pause().resume();
        assertTrue(launcher.get().isFinishing());
        // Signed in with a club meanwhile, it shows the tabs instead.
        launcher = AppHost.launch();
        AppHost.signIn("Kim");
        AppHost.createClub("Tennis");
        // The same pause and resume now finds a signed-in user with a club.
        launcher.pause().resume();
        assertFalse(launcher.get().isFinishing());
        // AppHost.tab checks that the launcher now hosts the club posts tab.
        AppHost.tab(launcher.get(), ClubPostsActivity.class);

        backTwiceCloses(Robolectric.buildActivity(IntroductionActivity.class).setup().get());
        backTwiceCloses(Robolectric.buildActivity(IntroductionFinalActivity.class).setup().get());
        backTwiceCloses(Robolectric.buildActivity(ClubSelectionActivity.class).setup().get());
    }

    @Test
    public void photoOptions() {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A one-element array lets the lambda record the delete callback, since a captured local
        // must be effectively final.
        boolean[] deleted = {false};
        screen.popPhotoSelection(bitmap -> { }, () -> deleted[0] = true);
        ListAdapter options = AppHost.latestDialog().getListView().getAdapter();
        // The dialog offers three options, and delete comes first.
        assertEquals(3, options.getCount());
        assertEquals(text(R.string.delete_photo), options.getItem(0).toString());
        AppHost.clickDialogItem(text(R.string.delete_photo));
        assertTrue(deleted[0]);
        // Choosing delete runs only the callback and starts no camera or gallery screen for a
        // result.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
