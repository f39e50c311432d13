/*
 * Drives the club screens against the stub server: choosing a club when none is current, joining
 * by a typed or scanned passcode, creating and editing, the detail menu for a member and for the
 * owner, and sharing. Each test sets up accounts and clubs with direct HEOServer calls through
 * AppHost, then builds the screens with Robolectric and taps their views. Robolectric does not
 * hand one screen's result to another, so each test peeks at the starting intent, builds the
 * started screen itself and passes its result back with receiveResult. The static helpers read
 * what a screen shows and what the server holds, so the two can be compared.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.ClubCreationActivity;
import com.prinevio.heo.activity.club.ClubDetailActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.club.ClubSharingActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.system.IntroductionActivity;
import com.prinevio.heo.activity.system.QRCodeScannerActivity;
import com.prinevio.heo.activity.system.SettingActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.GetClubPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.JoinedClubRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ClubsTest {

    /**
     * The stub server is started only once per run, so accounts and clubs from earlier tests stay
     * on it; reset clears only the app's session and singletons, and AppHost numbers each new
     * email so it stays unique.
     */
    @Before
    public void setUp() {
        AppHost.reset();
    }

    /** The screen started last, built from the intent it was given; from shows it started. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call gets
        // the start after it; callers that still need the intent for receiveResult peek at it
        // first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen has already sent its first requests
        // when it is returned.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** What a list or grid holds, one string per item. */
    static List<String> list(Adapter adapter, Function<Object, String> shown) {
        // Reads the adapter's items rather than its views, so the check does not depend on rows
        // being laid out.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(shown.apply(adapter.getItem(i)));
        }
        return items;
    }

    /** The club names the selection grid shows, once it shows count of them. */
    static List<String> grid(ClubSelectionActivity selection, int count) {
        GridView grid = selection.findViewById(R.id.gridView);
        // The grid fills from a server answer on the main looper; waiting for the exact count also
        // fails, by timing out, if the grid holds any extra entries such as duplicates.
        AppHost.waitFor(() -> grid.getAdapter().getCount() == count);
        return list(grid.getAdapter(), c -> ((ClubObject) c).name);
    }

    /** The items of the latest list dialog. */
    static List<String> items() {
        // String::valueOf turns each item into text the same way AppHost.clickDialogItem does when
        // it compares items.
        return list(AppHost.latestDialog().getListView().getAdapter(), String::valueOf);
    }

    static List<String> joined() {
        // Asks the server directly, so the result reflects the signed-in account's memberships
        // whatever the screens show.
        JoinedClubRequest result = AppHost.call(h -> HEOServer.getInstance().getAllJoinedClub(0, h));
        List<String> names = new ArrayList<>();
        result.clubs.forEach(c -> names.add(c.name));
        return names;
    }

    /**
     * Unlike AppHost.createClub, this does not choose the club as the current one, which leaves
     * the app with no club chosen.
     */
    static int newClub(String name) {
        GetIdRequest created = AppHost.call(h -> HEOServer.getInstance().createClub(null, name, "About " + name, h));
        return created.id;
    }

    static String passcode(int clubId) {
        // Called while the club's owner is signed in, as every caller here does before switching
        // accounts.
        GetClubPasscodeRequest result = AppHost.call(h -> HEOServer.getInstance().fetchClubPasscode(clubId, h));
        return result.passcode;
    }

    @Test
    public void clubSelection() {
        // Ann owns two clubs but neither is chosen, so the launcher sends her to club selection at
        // once.
        AppHost.signIn("Ann");
        newClub("Chess");
        newClub("Go");
        ActivityController<MainActivity> launcher = AppHost.launch();
        ClubSelectionActivity selection = next(launcher.get(), ClubSelectionActivity.class);
        // The grid lists both clubs in the order they were created.
        assertEquals(List.of("Chess", "Go"), grid(selection, 2));
        GridView gridView = selection.findViewById(R.id.gridView);
        // Position 1 is "Go"; the row view comes from the adapter because performItemClick needs
        // one.
        gridView.performItemClick(gridView.getAdapter().getView(1, null, gridView), 1, 1);

        // Peeked, not taken, so next() below still finds the intent, and it is kept to hand the
        // preview's result back.
        Intent request = shadowOf(selection).peekNextStartedActivity();
        ClubDetailActivity preview = next(selection, ClubDetailActivity.class);
        assertEquals("Go", AppHost.text(preview, R.id.tvClubName));
        // The owner is the only member of a new club.
        assertEquals("1 members", AppHost.text(preview, R.id.tvClubMember));
        assertEquals("About Go", AppHost.text(preview, R.id.tvClubDescription));
        // Joining from the preview makes the club current and closes the preview.
        preview.findViewById(R.id.btnJoinGroup).performClick();
        assertTrue(preview.isFinishing());
        assertEquals("Go", DataManger.getInstance().currentClub.name);
        // Only once the preview's result reaches it does the selection screen close itself.
        shadowOf(selection).receiveResult(request, shadowOf(preview).getResultCode(), null);
        assertTrue(selection.isFinishing());

        // The launcher notices the newly chosen club on its next resume; the feed tab has nothing
        // to wait on, so settle lets its load arrive.
        launcher.pause().resume();
        ClubPostsActivity feed = AppHost.tab(launcher.get(), ClubPostsActivity.class);
        AppHost.settle();
        assertEquals("Go", AppHost.text(feed, R.id.tvClubName));

        // Logout from the selection: back to the tutorial, signed out.
        selection = Robolectric.buildActivity(ClubSelectionActivity.class).setup().get();
        // Logging out signs the app out and drops the current club as well.
        selection.findViewById(R.id.btnLogout).performClick();
        next(selection, IntroductionActivity.class);
        assertTrue(selection.isFinishing());
        assertFalse(DataManger.getInstance().isLogin());
        assertNull(DataManger.getInstance().currentClub);
    }

    @Test
    public void joinClubByPasscode() {
        // Both passcodes are read while Ann, the owner, is still signed in.
        AppHost.signIn("Ann");
        String chess = passcode(newClub("Chess"));
        String go = passcode(newClub("Go"));
        // Bob is a new account and a member of no club.
        AppHost.signIn("Bob");
        // The controller is kept so the test can pause and resume the screen at the end.
        ActivityController<ClubSelectionActivity> controller = Robolectric.buildActivity(ClubSelectionActivity.class).setup();
        ClubSelectionActivity selection = controller.get();
        // The first load returns an empty grid, which gives nothing to wait on.
        AppHost.settle();

        // Typed: a wrong passcode first, then the right one.
        for (String code : new String[]{"000000", chess}) {
            selection.findViewById(R.id.btnJoinClub).performClick();
            AppHost.clickDialogItem("Enter passcode");
            ((EditText) AppHost.latestDialog().getCustomView()).setText(code);
            AppHost.clickDialog(DialogAction.POSITIVE);
            // Only the wrong code raises an error dialog to wait for; after the right one the grid
            // check below waits for the club.
            if (code.equals("000000")) {
                AppHost.waitFor(() -> AppHost.dialogText().equals("No club has this passcode."));
            }
        }
        assertEquals(List.of("Chess"), grid(selection, 1));

        // Scanned: the scanner reads the code and hands it back as "qrcode".
        selection.findViewById(R.id.btnJoinClub).performClick();
        // The join button's dialog offers both ways in; this one starts the scanner.
        AppHost.clickDialogItem("Scan QR code");
        Intent request = shadowOf(selection).peekNextStartedActivity();
        QRCodeScannerActivity scanner = next(selection, QRCodeScannerActivity.class);
        // The scanner is called as if a code had been read, with no points found.
        scanner.onQRCodeRead(go, new PointF[0]);
        assertTrue(scanner.isFinishing());
        // The scanner's result intent is handed over as well, since it carries the code read.
        shadowOf(selection).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(List.of("Chess", "Go"), grid(selection, 2));
        // The server agrees with the grid: Bob is a member of both clubs.
        assertEquals(List.of("Chess", "Go"), joined());

        // Two reloads in flight, as the join's and onResume's are: the grid holds each club once.
        controller.pause().resume().pause().resume();
        // A reload adds no visible step to wait on; asking for exactly two items afterwards would
        // time out if either club had been added twice.
        AppHost.settle();
        assertEquals(List.of("Chess", "Go"), grid(selection, 2));
    }

    @Test
    public void createOrEditClub() {
        // Ann has no club yet.
        AppHost.signIn("Ann");
        ClubSelectionActivity selection = Robolectric.buildActivity(ClubSelectionActivity.class).setup().get();
        selection.findViewById(R.id.btnCreateClub).performClick();
        ClubCreationActivity creation = next(selection, ClubCreationActivity.class);
        // The same screen creates and edits; its title tells the two modes apart.
        assertEquals("Create club", AppHost.text(creation, R.id.titleTextView));
        EditText name = creation.findViewById(R.id.edtName);
        EditText desc = creation.findViewById(R.id.edtDesc);
        View send = creation.findViewById(R.id.topRightButton);
        name.setText("Chess");
        // With only a name filled in, sending is refused with a dialog and nothing is sent.
        send.performClick();
        assertEquals("Please enter the club description.", AppHost.dialogText());
        desc.setText("Weekly games");
        send.performClick();
        // Creation waits for the server, so the screen closes only once the answer arrives.
        AppHost.waitFor(creation::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(creation).getResultCode());
        assertEquals(List.of("Chess"), joined());

        // Edit, from the club's detail as its admin.
        ClubObject club = AppHost.chooseClub(AppHost.<JoinedClubRequest>call(h -> HEOServer.getInstance().getAllJoinedClub(0, h)).clubs.get(0).id);
        // Built with no intent, the detail shows the current club chosen just above.
        ClubDetailActivity detail = Robolectric.buildActivity(ClubDetailActivity.class).setup().get();
        detail.findViewById(R.id.btnClubMore).performClick();
        // As the owner, Ann finds "Edit club" in the menu.
        AppHost.clickDialogItem("Edit club");
        // Peeked so the intent can be used both to build the editor and to return its result.
        Intent request = shadowOf(detail).peekNextStartedActivity();
        ClubCreationActivity edit = next(detail, ClubCreationActivity.class);
        assertEquals("Edit club", AppHost.text(edit, R.id.titleTextView));
        // The editor opens with the club's current name filled in.
        assertEquals("Chess", AppHost.text(edit, R.id.edtName));
        ((EditText) edit.findViewById(R.id.edtName)).setText("Chess club");
        ((EditText) edit.findViewById(R.id.edtDesc)).setText("Games on Fridays");
        edit.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(edit::isFinishing);
        shadowOf(detail).receiveResult(request, shadowOf(edit).getResultCode(), null);
        // The detail reloads the club once the editor's result reaches it.
        AppHost.waitFor(() -> AppHost.text(detail, R.id.tvClubName).equals("Chess club"));
        assertEquals("Games on Fridays", AppHost.text(detail, R.id.tvClubDescription));
        // The current club is saved as edited, so a restart shows it.
        AppHost.waitFor(() -> DataManger.getInstance().currentClub.name.equals("Chess club"));
        // Clearing the singleton makes DataManger read its state afresh, so the assertion below
        // proves the edited club was stored, not just held in memory.
        ReflectionHelpers.setStaticField(DataManger.class, "instance", null);
        assertEquals("Chess club", DataManger.getInstance().currentClub.name);

        // Editing a club previewed from club selection does not choose it.
        DataManger.getInstance().leaveGroup();
        // The intent carries the club as JSON under "club", as a preview from club selection
        // passes it.
        Intent preview = new Intent().putExtra("club", new Gson().toJson(club));
        ClubCreationActivity previewEdit = Robolectric.buildActivity(ClubCreationActivity.class, preview).setup().get();
        previewEdit.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(previewEdit::isFinishing);
        // The send's follow-up answers show nothing to wait on, so settle gives them time before
        // the check.
        AppHost.settle();
        assertFalse(DataManger.getInstance().hasSelectedClub());
    }

    @Test
    public void clubDetail() {
        // Ann owns Chess; Bob is created, then Ann is signed in again because join reads the
        // passcode as the owner before it switches to Bob.
        AppHost.Account ann = AppHost.signIn("Ann");
        ClubObject chess = AppHost.createClub("Chess");
        AppHost.Account bob = AppHost.signIn("Bob");
        AppHost.use(ann);
        AppHost.join(bob, chess);

        // Bob, a member, opens it from the feed's top-left button: leave and share.
        MainActivity main = AppHost.launch().get();
        // The feed is embedded in the launcher, so what it starts shows up on main, the parent
        // AppHost.tab gave it.
        ClubPostsActivity feed = AppHost.tab(main, ClubPostsActivity.class);
        feed.findViewById(R.id.topLeftButton).performClick();
        ClubDetailActivity detail = next(main, ClubDetailActivity.class);
        assertEquals("Chess", AppHost.text(detail, R.id.tvClubName));
        // Ann and Bob make two members.
        assertEquals("2 members", AppHost.text(detail, R.id.tvClubMember));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnChangeGroup).getVisibility());
        detail.findViewById(R.id.btnClubMore).performClick();
        // A member's menu offers no delete or edit.
        assertEquals(List.of("Leave club", "Share club"), items());
        AppHost.clickDialogItem("Leave club");
        AppHost.waitFor(detail::isFinishing);
        assertEquals(List.of(), joined());
        // It was the current club: none is chosen any more, club selection instead.
        assertFalse(DataManger.getInstance().hasSelectedClub());
        // Having left the current club, the detail sends the app to club selection.
        next(detail, ClubSelectionActivity.class);

        // Change group from Settings: the same without leaving. Settings closes on the detail's
        // result, so back twice on club selection closes the app.
        AppHost.use(ann);
        // Ann's current club is Chess again, so the launcher starts normally.
        AppHost.chooseClub(chess.id);
        ActivityController<MainActivity> launcher = AppHost.launch();
        // The launcher is paused while Settings is on top and resumed only at the end, where it
        // closes because no club is chosen.
        launcher.pause();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tvChangeGroup).performClick();
        // Settings starts the detail for a result; the intent is taken to build the detail and
        // later to return its result.
        Intent fromSettings = shadowOf(settings).getNextStartedActivityForResult().intent;
        detail = Robolectric.buildActivity(ClubDetailActivity.class, fromSettings).setup().get();
        detail.findViewById(R.id.btnChangeGroup).performClick();
        // Ann stays a member and owner; only the choice of club is dropped.
        assertFalse(DataManger.getInstance().hasSelectedClub());
        ClubSelectionActivity selection = next(detail, ClubSelectionActivity.class);
        assertTrue(detail.isFinishing());
        selection.onBackPressed();
        selection.onBackPressed();
        assertTrue(selection.isFinishing());
        // Settings closes itself when the detail's result arrives.
        shadowOf(settings).receiveResult(fromSettings, shadowOf(detail).getResultCode(), null);
        assertTrue(settings.isFinishing());
        launcher.resume();
        assertTrue(launcher.get().isFinishing());

        // Ann, the owner: delete, share and edit.
        AppHost.chooseClub(chess.id);
        // Ann is still the owner, so the menu shows the owner's three items.
        ClubDetailActivity owned = Robolectric.buildActivity(ClubDetailActivity.class).setup().get();
        owned.findViewById(R.id.btnClubMore).performClick();
        assertEquals(List.of("Delete club", "Share club", "Edit club"), items());
        AppHost.clickDialogItem("Delete club");
        AppHost.waitFor(owned::isFinishing);
        // Once deleted, the club appears in no one's list, Ann's included.
        assertEquals(List.of(), joined());
        assertFalse(DataManger.getInstance().hasSelectedClub());
        next(owned, ClubSelectionActivity.class);
    }

    @Test
    public void shareClub() throws Exception {
        // Ann is both owner and signed in for the whole test.
        AppHost.signIn("Ann");
        ClubObject chess = AppHost.createClub("Chess");
        String expected = passcode(chess.id);
        ClubDetailActivity detail = Robolectric.buildActivity(ClubDetailActivity.class).setup().get();
        detail.findViewById(R.id.btnClubMore).performClick();
        AppHost.clickDialogItem("Share club");
        ClubSharingActivity sharing = next(detail, ClubSharingActivity.class);
        // The passcode is loaded from the server, so the screen is polled until it shows it.
        AppHost.waitFor(() -> AppHost.text(sharing, R.id.tvClubPasscode).equals(expected));

        // The QR image is read back from the ImageView's bitmap.
        Bitmap qr = ((BitmapDrawable) ((ImageView) sharing.findViewById(R.id.ivClub)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels fills the array row by row as ARGB ints, the layout RGBLuminanceSource
        // expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the luminance into black and white, and QRCodeReader decodes it;
        // the text must be the passcode itself.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(expected, new QRCodeReader().decode(binary).getText());

        // Saving shows a confirmation dialog straight away.
        sharing.findViewById(R.id.btnSaveImage).performClick();
        assertEquals("Saved to the album.", AppHost.dialogText());
        // Robolectric records inserts into the content resolver; the first one is the saved image,
        // named after the club.
        ContentValues saved = shadowOf(sharing.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Chess", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Copying puts the passcode on the clipboard and reports it in a toast.
        sharing.findViewById(R.id.btnCopyPasscode).performClick();
        ClipboardManager clipboard = (ClipboardManager) sharing.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Passcode copied: " + expected, ShadowToast.getTextOfLatestToast());
    }
}
