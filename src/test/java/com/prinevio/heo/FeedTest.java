/*
 * Robolectric tests for the feed tab, writing a post, and a post with its comments, plus static
 * helpers that FeedEventRulesTest shares. setUp signs Ann in and makes her club, then signs Bob in
 * and joins him to it. The tests seed posts through HEOServer and tap real views. They then check
 * the screens through adapter, which waits for an exact row count. row builds a row view from the
 * unwrapped adapter, next reads started intents and shown searches the dialogs.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.club.post.CreatePostActivity;
import com.prinevio.heo.activity.club.post.LikedUserActivity;
import com.prinevio.heo.activity.club.post.PostCommentActivity;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.activity.system.ZoomImageActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.PostObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetAllCommentRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.GetLikedUserRequest;
import com.prinevio.heo.manager.server.request.GetPostRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 10-12: the feed tab, creating a post, a post with its comments; list helpers for EventsTest. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Ann creates the club and is treated as its admin; Bob is a plain member.
     */
    private AppHost.Account ann, bob;
    private ClubObject club;

    @Before
    public void setUp() {
        AppHost.reset();
        ann = AppHost.signIn("Ann");
        club = AppHost.createClub("Chess");
        // Bob is signed in after the club exists, then Ann is made current again before join.
        bob = AppHost.signIn("Bob");
        AppHost.use(ann);
        AppHost.join(bob, club);
    }

    @Test
    public void feedTab() {
        AppHost.use(ann);
        // Rules is the only official post and the only one with a photo.
        int rules = post("official", "Rules", jpeg());
        int hello = post("member", "Hello", null);
        AppHost.use(bob);
        post("member", "Mine", null);
        // Feed order is newest first, so Bob's "Mine" is row 0.
        ClubPostsActivity feed = feed();
        adapter(feed, 3);
        assertEquals("Mine", AppHost.text(row(feed, 0), R.id.tvMessage));
        // rbtn2 filters to official posts, leaving only Rules.
        feed.findViewById(R.id.rbtn2).performClick();
        assertEquals("Rules", ((PostObject) adapter(feed, 1).getItem(0)).content);
        // The official posts' refresh is still under way when All is chosen: only All's posts show.
        AppHost.refresh(feed);
        feed.findViewById(R.id.rbtn1).performClick();
        adapter(feed, 3);
        // settle lets the pending official refresh finish. The count is then checked again to show
        // its late result did not replace the All list.
        AppHost.settle();
        adapter(feed, 3);
        // After this refresh the rows are Later, Mine, Hello, Rules, which fixes the row numbers
        // used below.
        post("member", "Later", null);
        AppHost.refresh(feed);
        adapter(feed, 4);

        // Bob likes Ann's "Hello" (row 2), then looks at who liked it, its comments, its author.
        row(feed, 2).findViewById(R.id.btnLike).performClick();
        // The label changes right after the tap; the server's record of the like is checked next.
        assertEquals("Liked (1)", AppHost.text(row(feed, 2), R.id.btnLike));
        AppHost.waitFor(() -> AppHost.<GetLikedUserRequest>call(h -> HEOServer.getInstance().getLikedUser(club.id, hello, h))
                .likes.stream().anyMatch(u -> u.name.equals("Bob")));
        row(feed, 2).findViewById(R.id.btnLikedPeople).performClick();
        LikedUserActivity liked = Robolectric.buildActivity(LikedUserActivity.class, next(feed)).setup().get();
        AppHost.waitFor(() -> ((ListView) liked.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        row(feed, 2).findViewById(R.id.btnComment).performClick();
        Intent comments = next(feed);
        assertEquals(PostCommentActivity.class.getName(), comments.getComponent().getClassName());
        // The comment intent carries the row's position, 2.
        assertEquals(2, comments.getIntExtra("index", -1));
        row(feed, 2).findViewById(R.id.tvMemberName).performClick();
        Intent author = next(feed);
        assertEquals(MemberDetailActivity.class.getName(), author.getComponent().getClassName());
        // The author goes out as a JSON string holding Ann's name.
        assertTrue(author.getStringExtra("userObject").contains("\"name\":\"Ann\""));
        // Row 3 is Rules, so the zoom intent must carry its one image URL.
        row(feed, 3).findViewById(R.id.iv1).performClick();
        Intent zoom = next(feed);
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        assertTrue(zoom.getStringExtra("images").contains(posts(0).get(3).images.get(0).image_url));

        // Bob may only report Ann's post, and may delete his own.
        row(feed, 2).findViewById(R.id.btnMore).performClick();
        AppHost.clickDialogItem("Report to admin");
        AppHost.clickDialog(DialogAction.POSITIVE);
        assertEquals("The post has been reported to the club admins.", AppHost.dialogText());
        // Row 1 is "Mine", Bob's own post, which he may delete.
        row(feed, 1).findViewById(R.id.btnMore).performClick();
        AppHost.clickDialogItem("Delete post");
        AppHost.clickDialog(DialogAction.POSITIVE);
        // After the deletion three rows remain, and Rules, the oldest, is now at index 2.
        assertEquals(rules, ((PostObject) adapter(feed, 3).getItem(2)).id);
        assertEquals(3, posts(0).size());

        // Bob leaves the club (as its detail screen does): its posts go from the feed behind.
        DataManger.getInstance().leaveGroup();
        adapter(feed, 0);
    }

    @Test
    public void createPost() {
        AppHost.use(ann);
        ClubPostsActivity feed = feed();
        feed.findViewById(R.id.topRightButton).performClick();
        // The screen is started for a result, which is later handed back with receiveResult.
        Intent intent = shadowOf(feed).getNextStartedActivityForResult().intent;
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        // Submitting with no text and no photo is stopped by a local message.
        create.findViewById(R.id.topRightButton).performClick();
        assertEquals("Please enter some text or add a photo.", AppHost.dialogText());

        // Two picked photos show a third slot; after deleting the first, the third slot hides
        // again.
        pickPhoto(create, R.id.iv1);
        pickPhoto(create, R.id.iv2);
        assertEquals(View.VISIBLE, create.findViewById(R.id.iv3).getVisibility());
        create.findViewById(R.id.iv1).performClick();
        AppHost.clickDialogItem("Delete photo");
        assertEquals(View.GONE, create.findViewById(R.id.iv3).getVisibility());
        ((EditText) create.findViewById(R.id.edtMessage)).setText("Club rules");
        // The switch publishes by admin, which is why posts(1), the official list, holds it.
        create.findViewById(R.id.switchPublishByAdmin).performClick();
        create.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        PostObject sent = posts(1).get(0);
        assertEquals("Club rules", sent.content);
        assertEquals(1, sent.images.size());
        // Passing RESULT_OK back makes the feed reload and show the published message.
        shadowOf(feed).receiveResult(intent, Activity.RESULT_OK, null);
        adapter(feed, 1);
        assertTrue(shown("Your post has been published."));
    }

    @Test
    public void postAndComments() {
        AppHost.use(bob);
        int id = post("member", "Bob's post", null);
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().createPostComment(club.id, id, "First", h));
        AppHost.use(ann);
        AppHost.chooseClub(club.id);
        ClubPostsActivity feed = feed();
        adapter(feed, 1);
        row(feed, 0).findViewById(R.id.btnComment).performClick();
        PostCommentActivity detail = Robolectric.buildActivity(PostCommentActivity.class, next(feed)).setup().get();
        ListView list = detail.findViewById(R.id.listView);
        // Two rows here are the post's own row plus the one comment "First".
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);

        // An empty field gets a local message and no request.
        detail.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter a comment.", AppHost.dialogText());
        ((EditText) detail.findViewById(R.id.edtComment)).setText("Second");
        detail.findViewById(R.id.btnSend).performClick();
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
        // The button counts comments, now 2, not rows.
        assertEquals("Comments (2)", AppHost.text(detail, R.id.btnComment));
        assertEquals(2, comments(id).comments.size());
        detail.findViewById(R.id.btnLike).performClick();
        assertEquals("Liked (1)", AppHost.text(detail, R.id.btnLike));

        // Ann, an admin, deletes Bob's older comment; back updates the feed's row.
        list.performItemClick(null, 2, 2);
        AppHost.clickDialogItem("Delete comment");
        AppHost.clickDialog(DialogAction.POSITIVE);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Second", comments(id).comments.get(0).content);
        detail.onBackPressed();
        // Returning updates the feed's row with the like made on the detail screen.
        AppHost.waitFor(() -> AppHost.text(row(feed, 0), R.id.btnLike).equals("Liked (1)"));

        // From a notification: the post's id and club; Ann deletes the post.
        Intent pushed = new Intent().putExtra("postId", id).putExtra("clubId", club.id);
        PostCommentActivity opened = Robolectric.buildActivity(PostCommentActivity.class, pushed).setup().get();
        AppHost.waitFor(() -> "Bob's post".equals(AppHost.text(opened, R.id.tvMessage)));
        opened.findViewById(R.id.btnMore).performClick();
        AppHost.clickDialogItem("Delete post");
        AppHost.clickDialog(DialogAction.POSITIVE);
        AppHost.waitFor(opened::isFinishing);
        assertEquals(0, posts(0).size());
    }

    private ClubPostsActivity feed() {
        return AppHost.tab(AppHost.launch().get(), ClubPostsActivity.class);
    }

    private int post(String type, String text, String image) {
        // Without an image the list is null, not an empty list.
        ArrayList<String> images = image == null ? null : new ArrayList<>(Arrays.asList(image));
        GetIdRequest r = AppHost.call(h -> HEOServer.getInstance().createPost(club.id, type, text, images, h));
        return r.id;
    }

    private ArrayList<PostObject> posts(int type) {
        // lastId -1 asks for the first page.
        GetPostRequest r = AppHost.call(h -> HEOServer.getInstance().fetchClubPosts(type, club.id, -1, h));
        return r.posts;
    }

    private GetAllCommentRequest comments(int postId) {
        return AppHost.call(h -> HEOServer.getInstance().getAllPostComment(club.id, postId, -1, h));
    }

    private static byte[] jpegBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed at quality 90 gives a small but real JPEG that the app can
        // decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static String jpeg() {
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return android.util.Base64.encodeToString(jpegBytes(), android.util.Base64.NO_WRAP);
    }

    /** Taps a photo button, chooses the album, and answers with a picked photo's content Uri. */
    static void pickPhoto(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        AppHost.clickDialogItem("Choose from album");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The viewId makes a distinct Uri for each photo slot.
        Uri uri = Uri.parse("content://media/external/images/media/" + viewId);
        // Registering the stream lets the activity's content resolver open the Uri and read the
        // JPEG bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpegBytes()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // After the result, the newest dialog is the decoding one, and the helper waits until it
        // closes.
        MaterialDialog decoding = AppHost.latestDialog();
        AppHost.waitFor(() -> !decoding.isShowing());
    }

    /** The screen's list adapter (without its headers), once it holds count items. */
    static ListAdapter adapter(Activity activity, int count) {
        // Waits until the count is exactly count.
        AppHost.waitFor(() -> unwrap(activity).getCount() == count);
        return unwrap(activity);
    }

    private static ListAdapter unwrap(Activity activity) {
        ListAdapter a = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        // Header rows are stripped so that positions and getItem index only data rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    static View row(Activity activity, int i) {
        // The view is built fresh with no recycled view, so it reflects the adapter's current
        // data.
        return unwrap(activity).getView(i, null, activity.findViewById(R.id.listView));
    }

    /** Whether a message dialog with this text was shown. */
    static boolean shown(String message) {
        // Searches every dialog shown during the test, matching the full message text exactly.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MaterialDialog
                && message.contentEquals(((MaterialDialog) d).getContentView().getText()));
    }

    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so repeated calls walk through the started
        // activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }
}
