/*
 * Drives the signed-in user's own screens: the notifications tab, settings, profile editing,
 * password change, unread badges with push messages, and picking a profile photo. Each test resets
 * AppHost and builds data through HEOServer calls made as the account AppHost currently uses. It
 * then builds the screen with Robolectric and checks both what the screen shows and what the
 * server holds afterwards. Screens started from a screen are read from the shadow's queue of
 * started intents. Waits cover answers that arrive asynchronously, and the typing and dialog
 * helpers come from StartAndAccountTest.
 */
package com.prinevio.heo;

import static com.prinevio.heo.StartAndAccountTest.open;
import static com.prinevio.heo.StartAndAccountTest.text;
import static com.prinevio.heo.StartAndAccountTest.type;
import static com.prinevio.heo.StartAndAccountTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.ClubDetailActivity;
import com.prinevio.heo.activity.club.event.EventDetailActivity;
import com.prinevio.heo.activity.club.post.PostCommentActivity;
import com.prinevio.heo.activity.member.MemberProfileEditingActivity;
import com.prinevio.heo.activity.member.NotificationActivity;
import com.prinevio.heo.activity.member.chat.ChatActivity;
import com.prinevio.heo.activity.system.AboutUsActivity;
import com.prinevio.heo.activity.system.ChangePasswordActivity;
import com.prinevio.heo.activity.system.IntroductionActivity;
import com.prinevio.heo.activity.system.RegistrationActivity;
import com.prinevio.heo.activity.system.SettingActivity;
import com.prinevio.heo.activity.system.TermsActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.ConversationObject;
import com.prinevio.heo.manager.server.object.NotificationObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.GetPushSettingRequest;
import com.prinevio.heo.manager.server.request.SignInRequest;
import com.prinevio.heo.manager.server.request.UserProfileRequest;
import com.prinevio.heo.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;

import cn.jpush.android.api.JPushInterface;

/** Jobs 23-28: notifications tab, settings, edit profile, change password, unread counts and push, photo picking. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from AppHost's reset state.
        AppHost.reset();
    }

    /**
     * Takes the next started intent instead of peeking at it, so successive calls check successive
     * screens. It throws a NullPointerException if nothing was started.
     */
    private static String startedScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Ann owns a club with a post of hers; Bob joins it and stays signed in. Returns the post's id. */
    private static int annPostsAndBobJoins(AppHost.Account ann, AppHost.Account bob, ClubObject[] club) {
        AppHost.use(ann);
        // club is a one-slot array so the caller gets the new club back alongside the returned
        // post id.
        club[0] = AppHost.createClub("Sailing");
        // Ann posts before Bob joins. Bob's later likes and comments on this post are what notify
        // Ann.
        GetIdRequest post = AppHost.call(h -> HEOServer.getInstance().createPost(club[0].id, "member", "Regatta on Sunday", null, h));
        AppHost.join(bob, club[0]);
        return post.id;
    }

    @Test
    public void notificationsTab() {
        AppHost.Account ann = AppHost.signIn("Ann");
        AppHost.Account bob = AppHost.signIn("Bob");
        ClubObject[] club = new ClubObject[1];
        int postId = annPostsAndBobJoins(ann, bob, club);
        // Bob, still current, likes Ann's post, which gives her one notification.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().likePost(club[0].id, postId, h));
        long now = System.currentTimeMillis();
        // The event starts 86400000 ms (24 hours) from now and ends 90000000 ms (25 hours) from
        // now, so it lies in the future and lasts one hour.
        GetIdRequest event = AppHost.call(h -> HEOServer.getInstance().createEvent(club[0].id, "Race", new Date(now + 86400000L),
                new Date(now + 90000000L), "Harbour", "Bring a jacket", h));
        AppHost.use(ann);

        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.tabWall).performClick();
        NotificationActivity wall = AppHost.tab(main, NotificationActivity.class);
        ListView list = wall.findViewById(R.id.listView);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3); // the profile header and two notifications
        assertEquals("Ann", AppHost.text(wall, R.id.titleTextView));
        // Item 1 is the newest notification, the event, ahead of the like at item 2.
        assertEquals("Bob created the event Race.", ((NotificationObject) list.getAdapter().getItem(1)).message);

        // A notification about an event opens that event and its club with a plain start.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(event.id, detail.getIntExtra("eventId", -1));
        assertEquals(club[0].id, detail.getIntExtra("clubId", -1));
        // The like notification opens the post's comments for a result, so it is read from the
        // for-result queue and not the plain one.
        list.performItemClick(null, 2, 0);
        IntentForResult comments = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PostCommentActivity.class.getName(), comments.intent.getComponent().getClassName());
        assertEquals(postId, comments.intent.getIntExtra("postId", -1));
        assertEquals(club[0].id, comments.intent.getIntExtra("clubId", -1));

        wall.findViewById(R.id.topRightButton).performClick();
        assertEquals(SettingActivity.class.getName(), startedScreen(main));

        // The signed-in user reloaded: the list holds none of the notifications shown before.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constant.RELOAD_USER_OBJECT));
        // Lets the reload's request and the list update finish before counting. Only the profile
        // header is left.
        AppHost.settle();
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Fetches the current account's push settings from the server.
     */
    private static GetPushSettingRequest pushSetting() {
        return AppHost.call(h -> HEOServer.getInstance().getPushSetting(h));
    }

    @Test
    public void settings() {
        AppHost.Account fay = AppHost.signIn("Fay");
        AppHost.createClub("Yoga");
        // Chat pushes are set off and club pushes on, so the screen's switches are checked against
        // one value of each kind.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().setPushSetting(false, true, h));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(text(R.string.setting_version) + "\uff1a1.0", AppHost.text(settings, R.id.tvVersion));
        assertEquals(String.format(text(R.string.setting_account_email), fay.email), AppHost.text(settings, R.id.tvAccountEmail));

        // The switches show the server's values, and each change sends both back.
        Switch chat = settings.findViewById(R.id.chatSwitch);
        Switch post = settings.findViewById(R.id.postSwitch);
        // The switches fill from the server's answer, hence the wait.
        AppHost.waitFor(() -> !chat.isChecked() && post.isChecked());
        chat.performClick();
        // Turning chat on must reach the server. The wait covers the request finishing.
        AppHost.waitFor(() -> pushSetting().receive_chat_notification);
        post.performClick();
        AppHost.waitFor(() -> !pushSetting().receive_club_notification);
        // Chat is still on after the post switch changed, which shows the second request sent the
        // chat value too.
        assertTrue(pushSetting().receive_chat_notification);

        // Each row at an index opens the screen at the same index in screens.
        int[] rows = {R.id.tvPersonal, R.id.tvChangeGroup, R.id.tvChangePassword, R.id.btnAboutHEO, R.id.btnTermsAndCondition};
        Class<?>[] screens = {MemberProfileEditingActivity.class, ClubDetailActivity.class, ChangePasswordActivity.class,
                AboutUsActivity.class, TermsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), startedScreen(settings));
        }
        // The hotline asks first. Confirming starts a dial intent with the number filled in, not a
        // call.
        settings.findViewById(R.id.btnServiceHotline).performClick();
        AppHost.clickDialog(DialogAction.POSITIVE);
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:55501234", dial.getDataString());

        // Logout: the tutorial, no session here, and the server no longer takes the token.
        settings.findViewById(R.id.tvLogout).performClick();
        AppHost.clickDialog(DialogAction.POSITIVE);
        assertEquals(IntroductionActivity.class.getName(), startedScreen(settings));
        assertTrue(settings.isFinishing());
        // Locally the session is gone right after logout.
        assertFalse(DataManger.getInstance().isLogin());
        // The server answers 401 to the old token once logout's request has gone through. The wait
        // covers that request finishing later.
        AppHost.waitFor(() -> AppHost.<UserProfileRequest>call(h -> HEOServer.getInstance().getUserProfile(h)).meta.code == 401);
    }

    @Test
    public void editProfile() {
        AppHost.signIn("Gil");
        MemberProfileEditingActivity edit = Robolectric.buildActivity(MemberProfileEditingActivity.class).setup().get();
        EditText name = edit.findViewById(R.id.edtName);
        // The fields fill from the server's profile asynchronously.
        AppHost.waitFor(() -> name.getText().toString().equals("Gil"));
        assertEquals("Engineer", AppHost.text(edit, R.id.edtCompany));
        View done = edit.findViewById(R.id.topRightButton);
        // An empty name is caught before any request, since the dialog is up right after the click
        // with no wait.
        name.setText("");
        done.performClick();
        assertEquals(text(R.string.missing_name), AppHost.dialogText());

        name.setText("Gil Moss");
        type(edit, R.id.edtCity, "Lyon");
        type(edit, R.id.edtPhone, "555 0100");
        done.performClick();
        // The success dialog appears only after the server's answer.
        waitForDialog(text(R.string.alert_edit));
        UserProfileRequest profile = AppHost.call(h -> HEOServer.getInstance().getUserProfile(h));
        assertEquals("Gil Moss", profile.user.name);
        assertEquals("Lyon", profile.user.city);
        assertEquals("555 0100", profile.user.phone);
        // The in-memory user is updated once the save answers.
        AppHost.waitFor(() -> "Gil Moss".equals(DataManger.getInstance().currentUser.name));
        // Clearing the singleton forces a new DataManger, so the name read below comes from what
        // was stored rather than from the old instance.
        ReflectionHelpers.setStaticField(DataManger.class, "instance", null);
        assertEquals("Gil Moss", DataManger.getInstance().currentUser.name);
    }

    @Test
    public void changePassword() {
        AppHost.Account hal = AppHost.signIn("Hal");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View done = change.findViewById(R.id.topRightButton);
        type(change, R.id.edtCurrentPassword, hal.password);
        // abc is refused locally with the length message.
        type(change, R.id.edtNewPassword, "abc");
        type(change, R.id.edtConfirmNewPassword, "abc");
        done.performClick();
        assertEquals(text(R.string.password_not_more_than_6), AppHost.dialogText());
        // The two new passwords differ, which is also refused locally.
        type(change, R.id.edtNewPassword, "newpass1");
        type(change, R.id.edtConfirmNewPassword, "newpass2");
        done.performClick();
        assertEquals(text(R.string.password_mismatch), AppHost.dialogText());

        // Only the current password is wrong now: new and confirm both read newpass1. The refusal
        // therefore comes from the server, hence the wait for its dialog.
        type(change, R.id.edtCurrentPassword, "not-my-password");
        type(change, R.id.edtConfirmNewPassword, "newpass1");
        done.performClick();
        waitForDialog("The current password is wrong.");

        type(change, R.id.edtCurrentPassword, hal.password);
        done.performClick();
        waitForDialog(text(R.string.success_edit_password));
        // The new token is saved and used; the new password signs in.
        assertNotEquals(hal.token, DataManger.getInstance().accessToken);
        // The profile call uses the new token, and it still works.
        UserProfileRequest profile = AppHost.call(h -> HEOServer.getInstance().getUserProfile(h));
        assertEquals("Hal", profile.user.name);
        SignInRequest signIn = AppHost.call(h -> HEOServer.getInstance().memberSignIn(hal.email, "newpass1", h));
        assertTrue(signIn.meta.isValid());
        // Dismissing the success dialog closes the screen.
        AppHost.clickDialog(DialogAction.POSITIVE);
        assertTrue(change.isFinishing());
    }

    @Test
    public void unreadCountsAndPush() {
        // The push registration id, saved at start and read back by a new DataManger.
        String regId = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
        AppHost.Account ann = AppHost.signIn("Ann");
        AppHost.Account bob = AppHost.signIn("Bob");
        assertEquals(regId, DataManger.getInstance().regId);
        // A new DataManger, not the singleton, reads the same id, so the id was saved and not just
        // held in memory.
        assertEquals(regId, new DataManger().regId);

        ClubObject[] club = new ClubObject[1];
        int postId = annPostsAndBobJoins(ann, bob, club);
        // Bob's like is Ann's one notification.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().likePost(club[0].id, postId, h));
        // Bob starts a conversation with Ann and sends one message, which is her one unread chat.
        GetIdRequest chat = AppHost.call(h -> HEOServer.getInstance().createConversation(ann.user.id, h));
        AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().sendMessage(chat.id, "Hi Ann", null, h));
        AppHost.use(ann);

        MainActivity main = AppHost.launch().get();
        TextView chatCount = main.findViewById(R.id.tvChatCount);
        TextView noticeCount = main.findViewById(R.id.tvNotificationCount);
        // The badges become visible once the counts arrive.
        AppHost.waitFor(() -> chatCount.getVisibility() == View.VISIBLE && noticeCount.getVisibility() == View.VISIBLE);
        assertEquals("1", chatCount.getText().toString());
        assertEquals("1", noticeCount.getText().toString());

        // Opening the chat tab reads the conversation and clears its count.
        main.findViewById(R.id.tabChat).performClick();
        ListAdapter chats = ((ListView) AppHost.tab(main, ChatActivity.class).findViewById(R.id.listView)).getAdapter();
        // The chat badge hides (GONE) once the conversation has been read.
        AppHost.waitFor(() -> chats.getCount() == 1 && chatCount.getVisibility() == View.GONE);

        // Meanwhile Bob writes and comments; a pushed message reloads the chat list and the counts.
        AppHost.use(bob);
        AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().sendMessage(chat.id, "Are you coming?", null, h));
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createPostComment(club[0].id, postId, "Count me in", h));
        AppHost.use(ann);
        // setPackage makes the broadcast explicit to this app, so receivers registered for the
        // push action get it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // The notification count goes to 2: the like and the new comment.
        AppHost.waitFor(() -> "Are you coming?".equals(((ConversationObject) chats.getItem(0)).last_message.content)
                && "2".equals(noticeCount.getText().toString()));
    }

    /** A PNG of this size, as a camera or the album would hand it over. */
    private static InputStream png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank RGB image is enough, since only its size is checked.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            // Turns a write failure into a test failure.
            throw new AssertionError(e);
        }
    }

    private static Bitmap shown(ImageView view) {
        // Returns null while the view shows no bitmap, for example before any photo was picked.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void photoPicking() throws Exception {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ImageView photo = registration.findViewById(R.id.ivCamera);

        // Camera: the photo is written to the Uri the app gave.
        photo.performClick();
        ListAdapter options = AppHost.latestDialog().getListView().getAdapter();
        // Two options: taking a photo or choosing from the album.
        assertEquals(2, options.getCount());
        AppHost.clickDialogItem(text(R.string.take_photo));
        IntentForResult camera = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera and album use different request codes, 4741 and 4742, which is how their
        // results are told apart.
        assertEquals(4741, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the output Uri, so a PNG is registered at that Uri and the result
        // carries no data intent.
        shadowOf(registration.getContentResolver()).registerInputStream(output, png(300, 200));
        shadowOf(registration).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNotNull(shown(photo)); // at a size of Robolectric's own, not the file's

        // Album: a large picked image is scaled down to 1024 on its longer side, then encoded.
        photo.performClick();
        AppHost.clickDialogItem(text(R.string.choose_from_ablum));
        IntentForResult album = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(4742, album.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/77");
        // 2048 by 1536: the longer side, 2048, goes to 1024, so the height becomes 1536 × 1024 /
        // 2048 = 768.
        shadowOf(registration.getContentResolver()).registerInputStream(picked, png(2048, 1536));
        // The album returns the picked image's Uri as the result data.
        shadowOf(registration).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Also waits for the loading dialog to close, since the scaled photo shows only after the
        // result arrives.
        AppHost.waitFor(() -> shown(photo) != null && shown(photo).getWidth() == 1024 && !AppHost.latestDialog().isShowing());
        assertEquals(768, shown(photo).getHeight());

        // Registered with it: the server keeps that photo.
        type(registration, R.id.edtName, "Ida");
        type(registration, R.id.edtCompany, "Acme");
        type(registration, R.id.edtEmail, "ida.photo@example.com");
        type(registration, R.id.edtPassword, "secret1");
        // Sends the registration with the photo. The screen finishes once the server accepts it.
        registration.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(registration::isFinishing);
        // The account is activated before it can sign in.
        AppHost.activate("ida.photo@example.com");
        SignInRequest signIn = AppHost.call(h -> HEOServer.getInstance().memberSignIn("ida.photo@example.com", "secret1", h));
        // Downloads the stored image. At 1024 by 768 it is the scaled picture, not the 2048 by
        // 1536 one picked.
        BufferedImage stored = ImageIO.read(new URL(signIn.user.profile_image_url));
        assertEquals(1024, stored.getWidth());
        assertEquals(768, stored.getHeight());
    }
}
