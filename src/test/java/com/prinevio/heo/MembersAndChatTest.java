/*
 * Covers the contacts tab, member search, member details, the chat list and a single conversation,
 * each driven with Robolectric against server data made per test. Most tests start from
 * clubOfThree, which fills the shared fields ann, bob, cid and club and leaves Ann current with
 * the club chosen. The static helpers read member rows, adapter names and conversation messages,
 * create conversations and messages, and hold the app's request pool shut with a latch.
 * ListRulesTest imports several of them. After driving the screens, tests check server state by
 * calling HEOServer through AppHost.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.prinevio.heo.ClubsTest.items;
import static com.prinevio.heo.ClubsTest.list;
import static com.prinevio.heo.ClubsTest.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.Gson;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.ClubMembersActivity;
import com.prinevio.heo.activity.member.MemberDetailActivity;
import com.prinevio.heo.activity.member.SearchMemberActivity;
import com.prinevio.heo.activity.member.chat.ChatActivity;
import com.prinevio.heo.activity.member.chat.ConversationActivity;
import com.prinevio.heo.activity.system.ZoomImageActivity;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ChatMessageObject;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.ConversationObject;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetChatMessageRequest;
import com.prinevio.heo.manager.server.request.GetConversationRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.GetMembersRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class MembersAndChatTest {

    /**
     * Filled by clubOfThree. They stay null in tests that don't call it.
     */
    AppHost.Account ann, bob, cid;
    ClubObject club;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from AppHost's reset state.
        AppHost.reset();
    }

    /** Ann's club Chess with Bob (a chef in Paris) and Cid (at school in Paris); Ann signed in. */
    void clubOfThree() {
        // signIn leaves the new account current, so each profile call updates the account just
        // signed in.
        bob = AppHost.signIn("Bob");
        profile("Bob", "Chef", "Paris", "12345678", "Sorbonne");
        cid = AppHost.signIn("Cid");
        // Cid lives in Lyon and studies at Paris Tech. A search for paris therefore finds him only
        // by school, while it finds Bob by city.
        profile("Cid", "Pupil", "Lyon", null, "Paris Tech");
        ann = AppHost.signIn("Ann");
        club = AppHost.createClub("Chess");
        // Each join leaves the joiner current, so Ann is made current again before the next join
        // and at the end.
        AppHost.join(bob, club);
        AppHost.use(ann);
        AppHost.join(cid, club);
        AppHost.use(ann);
        AppHost.chooseClub(club.id);
    }

    static void profile(String name, String title, String city, String phone, String school) {
        // Passes null for the first argument and for occupation, keyword and address, the fields
        // these tests don't set. The argument order matches the full call in ListRulesTest.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().updateUserProfile(null, name, title, city, null, phone, school, null, null, h));
    }

    static List<String> rows(Activity contacts, int layoutId) {
        // Reads each child's tvMemberName in display order. An empty layout gives an empty list.
        LinearLayout layout = contacts.findViewById(layoutId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            names.add(((TextView) layout.getChildAt(i).findViewById(R.id.tvMemberName)).getText().toString());
        }
        return names;
    }

    static View row(Activity contacts, String name) {
        // The admin list is searched first, so a name found in both resolves to the admin row.
        for (int id : new int[]{R.id.adminView, R.id.memberView}) {
            int i = rows(contacts, id).indexOf(name);
            // The match index is also the child index, since rows reads the children in the same
            // order.
            if (i >= 0) return ((ViewGroup) contacts.findViewById(id)).getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static void waitForRows(Activity contacts, List<String> admins, List<String> members) {
        AppHost.waitFor(() -> rows(contacts, R.id.adminView).equals(admins) && rows(contacts, R.id.memberView).equals(members));
    }

    static void act(Activity contacts, String name, String action) {
        // Opens the row's actions and picks the action by its label.
        row(contacts, name).findViewById(R.id.btnMore).performClick();
        AppHost.clickDialogItem(action);
    }

    static List<String> names(ListView list) {
        return list(list.getAdapter(), m -> ((UserDetailObject) m).name);
    }

    /** What the conversation shows, oldest first: the text, or the image's URL. */
    static List<String> messages(ConversationActivity conversation) {
        return list(((ListView) conversation.findViewById(R.id.listView)).getAdapter(), o -> {
            ChatMessageObject m = (ChatMessageObject) o;
            // A null item is the load-more row, and a message without text is an image.
            return m == null ? "(load more)" : m.content != null ? m.content : m.image.image_url;
        });
    }

    static int conversationWith(AppHost.Account other) {
        // Creates a conversation from the current account with the other one and returns its id.
        GetIdRequest created = AppHost.call(h -> HEOServer.getInstance().createConversation(other.user.id, h));
        return created.id;
    }

    static void send(int conversationId, String text, String image) {
        AppHost.<GetIdRequest>call(h -> HEOServer.getInstance().sendMessage(conversationId, text, image, h));
    }

    /** Holds the app's requests (sent one at a time) back until the returned gate opens. */
    static CountDownLatch hold() {
        CountDownLatch gate = new CountDownLatch(1);
        // The task waits on the latch inside the client's pool, so every request queued behind it
        // waits too. Each caller here counts the latch down in a finally block so the pool is
        // freed even when a check fails.
        HEOServer.asyncClient.getThreadPool().submit(() -> {
            gate.await();
            return null;
        });
        return gate;
    }

    static ChatActivity openChatTab() {
        // Launches the main screen and switches to its chat tab.
        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.tabChat).performClick();
        return AppHost.tab(main, ChatActivity.class);
    }

    @Test
    public void contactsTab() {
        clubOfThree();
        MainActivity main = AppHost.launch().get();
        main.findViewById(R.id.tabContact).performClick();
        ClubMembersActivity contacts = AppHost.tab(main, ClubMembersActivity.class);
        waitForRows(contacts, List.of("Ann"), List.of("Bob", "Cid"));
        // Ann's own admin row offers no actions.
        assertEquals(View.GONE, row(contacts, "Ann").findViewById(R.id.btnMore).getVisibility());

        row(contacts, "Bob").findViewById(R.id.btnMore).performClick();
        // For a plain member the actions are removal and promotion.
        assertEquals(List.of("Remove from club", "Make admin"), items());
        AppHost.clickDialogItem("Make admin");
        // Promoted, Bob moves to the admin list.
        waitForRows(contacts, List.of("Ann", "Bob"), List.of("Cid"));
        act(contacts, "Cid", "Remove from club");
        // Removed, Cid leaves both lists.
        waitForRows(contacts, List.of("Ann", "Bob"), List.of());
        act(contacts, "Bob", "Make member");
        waitForRows(contacts, List.of("Ann"), List.of("Bob"));
        GetMembersRequest members = AppHost.call(h -> HEOServer.getInstance().fetchClubMembers(club.id, h));
        // The server's member list holds only Bob, because Ann is an admin and Cid was removed.
        assertEquals(1, members.members.size());
        assertEquals("Bob", members.members.get(0).name);

        // Cid joins again: a pull to refresh shows him.
        AppHost.join(cid, club);
        AppHost.use(ann);
        // The list does not pick up the rejoin on its own; only the pull to refresh shows Cid.
        AppHost.refresh(contacts);
        waitForRows(contacts, List.of("Ann"), List.of("Bob", "Cid"));

        row(contacts, "Bob").performClick();
        // The detail screen is started from main, the activity that hosts the tab.
        MemberDetailActivity detail = next(main, MemberDetailActivity.class);
        // Chef is the title clubOfThree gave Bob.
        assertEquals("Chef", AppHost.text(detail, R.id.tvMemberTitle));
        contacts.findViewById(R.id.topRightButton).performClick();
        next(main, SearchMemberActivity.class);
    }

    @Test
    public void searchMembers() {
        clubOfThree();
        SearchMemberActivity search = Robolectric.buildActivity(SearchMemberActivity.class).setup().get();
        Spinner types = search.findViewById(R.id.searchTypeSpinner);
        SearchView query = search.findViewById(R.id.searchView);
        ListView list = search.findViewById(R.id.listView);
        // Each case is a spinner label followed by the names expected for the query paris. All
        // finds Bob by city and Cid by school, while Name finds nobody.
        String[][] cases = {{"All", "Bob", "Cid"}, {"City", "Bob"}, {"School", "Cid"}, {"Name"}};
        for (String[] c : cases) {
            for (int i = 0; i < types.getCount(); i++) {
                // The type is selected by its label text, not by a fixed position.
                if (types.getItemAtPosition(i).equals(c[0])) types.setSelection(i);
            }
            // Lets the selection take effect before the query is typed.
            AppHost.settle();
            query.setQuery("paris", true);
            // Moves the main looper's clock 300 ms ahead, so work the query schedules for later
            // runs before the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // subList(1) drops the label, leaving the expected names.
            List<String> expected = List.of(c).subList(1, c.length);
            AppHost.waitFor(() -> names(list).equals(expected));
        }

        types.setSelection(0);
        // Typed on while the first search is unanswered: only the newer search's answer shows.
        CountDownLatch held = hold();
        try {
            for (String typed : new String[]{"lyon", "sorbonne"}) {
                // lyon would find Cid by city and sorbonne would find Bob by school. Both requests
                // queue behind the hold.
                query.setQuery(typed, true);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        } finally {
            // Released in finally, so a failure cannot leave the pool blocked.
            held.countDown();
        }
        AppHost.waitFor(() -> names(list).contains("Bob"));
        // settle lets any later answer to the lyon search land too. Even so, only Bob may show.
        AppHost.settle();
        assertEquals(List.of("Bob"), names(list));

        query.setQuery("bob", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Tapped once the search's loading dialog is gone, as a user can only tap then.
        AppHost.waitFor(() -> names(list).equals(List.of("Bob")) && !AppHost.latestDialog().isShowing());
        // The click passes a built row view, as a real tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MemberDetailActivity detail = next(search, MemberDetailActivity.class);
        assertEquals("Bob", AppHost.text(detail, R.id.tvMemberName));

        // 21 members, 20 a page; one leaves, so the next page comes back empty and ends the paging.
        for (int i = 0; i < 18; i++) {
            // The 18 extra accounts are all named Eve. With Bob, Cid and Ann that makes 21. Each
            // join leaves Eve current, so Ann is made current again.
            AppHost.Account extra = AppHost.signIn("Eve");
            AppHost.use(ann);
            AppHost.join(extra, club);
        }
        AppHost.use(ann);
        // Expected to match every account by email, which fills the first page of 20.
        query.setQuery("example.com", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHost.waitFor(() -> names(list).size() == 20);
        // Cid is removed on the server after the first page, so only 20 remain and the page from
        // offset 20 is empty.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().removeClubMembers(club.id, cid.user.id, h));
        // Reaching the last row asks for the next page.
        list.setSelection(19);
        // hasMore is read by reflection. It turns false once a page comes back empty.
        AppHost.waitFor(() -> !ReflectionHelpers.<Boolean>getField(search, "hasMore"));
        assertEquals(20, names(list).size());
    }

    @Test
    public void memberDetail() {
        clubOfThree();
        GetMembersRequest members = AppHost.call(h -> HEOServer.getInstance().fetchClubMembers(club.id, h));
        // Member 0 is Bob, as the shown values below confirm. He is passed as JSON under
        // userObject.
        Intent intent = new Intent().putExtra("userObject", new Gson().toJson(members.members.get(0)));
        MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, intent).setup().get();
        // Each view is checked against the text at the same index in shown.
        int[] views = {R.id.tvMemberName, R.id.tvMemberTitle, R.id.tvMail, R.id.tvPhone, R.id.tvCity, R.id.tvSchool};
        String[] shown = {"Bob", "Chef", bob.email, "12345678", "Paris", "Sorbonne"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], AppHost.text(detail, views[i]));
        }

        detail.findViewById(R.id.btnMail).performClick();
        // The dialog shows the address before anything is sent.
        assertEquals(bob.email, AppHost.latestDialog().getTitleView().getText().toString());
        AppHost.clickDialog(DialogAction.POSITIVE);
        // The started activity is a chooser, and the mail intent sits inside its EXTRA_INTENT.
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto Uri the scheme-specific part is the address itself.
        assertEquals(bob.email, mail.getData().getSchemeSpecificPart());

        detail.findViewById(R.id.btnPhone).performClick();
        AppHost.clickDialog(DialogAction.POSITIVE);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345678", dial.getDataString());

        detail.findViewById(R.id.btnMessage).performClick();
        // The conversation is created by a request first, so the screen starts later.
        AppHost.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        ConversationActivity conversation = next(detail, ConversationActivity.class);
        // Exactly one conversation exists, with Bob, and the opened screen carries its id.
        GetConversationRequest mine = AppHost.call(h -> HEOServer.getInstance().fetchConversations(0, h));
        assertEquals(1, mine.conversations.size());
        assertEquals("Bob", mine.conversations.get(0).interlocutor.name);
        assertEquals(mine.conversations.get(0).id, conversation.getIntent().getIntExtra("conversationId", -1));
    }

    @Test
    public void chatTab() {
        clubOfThree();
        // Dan joins but has no conversation yet, so the picker below can find him.
        AppHost.Account dan = AppHost.signIn("Dan");
        AppHost.use(ann);
        AppHost.join(dan, club);
        AppHost.use(bob);
        int withBob = conversationWith(ann);
        send(withBob, "hello", null);
        send(withBob, "are you there?", null);
        AppHost.use(cid);
        // Cid sends only an image, with no text.
        send(conversationWith(ann), null, "iVBORw0KGgo=");
        AppHost.use(ann);

        ChatActivity chat = openChatTab();
        ListView list = chat.findViewById(R.id.listView);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // Newest first: Cid's image shows as [Photo] with 1 unread, and Bob's last text shows with
        // 2 unread.
        String[][] expected = {{"Cid", "[Photo]", "1"}, {"Bob", "are you there?", "2"}};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tvMemberName)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.tvUnreadNumber)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.tvUnreadNumber).getVisibility());
        }

        // Write: pick Dan among the club's members, then a new conversation opens.
        chat.findViewById(R.id.topRightButton).performClick();
        Intent request = shadowOf(chat).peekNextStartedActivity();
        // The picker is asked for with type 1, in which tapping a row returns that member instead
        // of opening details.
        assertEquals(1, request.getIntExtra("type", 0));
        ClubMembersActivity picker = next(chat, ClubMembersActivity.class);
        AppHost.waitFor(() -> rows(picker, R.id.memberView).contains("Dan"));
        row(picker, "Dan").performClick();
        assertTrue(picker.isFinishing());
        // The result carries the picked member's user id.
        assertEquals(dan.user.id, shadowOf(picker).getResultIntent().getIntExtra("userId", -1));
        shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        ConversationActivity conversation = next(chat, ConversationActivity.class);
        GetConversationRequest mine = AppHost.call(h -> HEOServer.getInstance().fetchConversations(0, h));
        ConversationObject newest = mine.conversations.get(0);
        // Three conversations now, with Dan's the newest and first.
        assertEquals(3, mine.conversations.size());
        assertEquals("Dan", newest.interlocutor.name);
        assertEquals(newest.id, conversation.getIntent().getIntExtra("conversationId", -1));

        // Dan's has no message yet: bound into Bob's recycled row, it shows no message.
        AppHost.refresh(chat);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
        // After refresh, position 2 is Bob's oldest row, which holds text. Passing it as the
        // recycled view for Dan at position 0 checks that the message text gets cleared.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list);
        assertEquals("Dan", AppHost.text(row, R.id.tvMemberName));
        assertEquals("", AppHost.text(row, R.id.tvMessage));

        // Offline, a pull to refresh fails at once, and its header closes.
        PtrFrameLayout frame = chat.findViewById(R.id.material_style_ptr_frame);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With the pool held, no server answer can close the header, so closing within a second
        // must come from the offline check.
        CountDownLatch held = hold();
        try {
            shadowOf(manager).setActiveNetworkInfo(null);
            frame.autoRefresh(true, 0);
            assertTrue(frame.isRefreshing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the header's shortest time
            assertFalse(frame.isRefreshing());
        } finally {
            // Both the network and the pool are restored in finally, so later steps and tests run
            // normally.
            shadowOf(manager).setActiveNetworkInfo(online);
            held.countDown();
        }
        // The failed refresh leaves the three conversations in place.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3);

        // Closed, a chat screen leaves none of its receivers registered.
        int registered = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        ActivityController<ChatActivity> closed = Robolectric.buildActivity(ChatActivity.class).setup();
        // Waits for this screen's own load to finish before destroying it.
        AppHost.waitFor(() -> ((ListView) closed.get().findViewById(R.id.listView)).getAdapter().getCount() == 3);
        closed.destroy();
        assertEquals(registered, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void conversation() {
        clubOfThree();
        AppHost.use(bob);
        int withBob = conversationWith(ann);
        send(withBob, "one", null);
        send(withBob, "two", null);
        AppHost.use(ann);
        ChatActivity chat = openChatTab();
        ListView chats = chat.findViewById(R.id.listView);
        AppHost.waitFor(() -> chats.getAdapter().getCount() == 1);
        // Tapping Bob's row opens that conversation.
        chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
        ConversationActivity conversation = next(chat, ConversationActivity.class);
        // Messages show oldest first.
        AppHost.waitFor(() -> messages(conversation).equals(List.of("one", "two")));

        EditText text = conversation.findViewById(R.id.edtMessage);
        conversation.findViewById(R.id.btnSend).performClick();
        // An empty message is caught locally and never sent.
        assertEquals("Please enter a message.", AppHost.dialogText());
        text.setText("three");
        conversation.findViewById(R.id.btnSend).performClick();
        AppHost.waitFor(() -> messages(conversation).equals(List.of("one", "two", "three")));
        // The input is cleared after sending.
        assertEquals("", text.getText().toString());

        // A photo from the album.
        ((ViewGroup) text.getParent()).getChildAt(0).performClick();
        AppHost.clickDialogItem("Choose from album");
        // Peeking keeps the intent for receiveResult below. getNextStartedActivity then takes it
        // to check the action.
        Intent pick = shadowOf(conversation).peekNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, shadowOf(conversation).getNextStartedActivity().getAction());
        // The album result carries a 40 by 30 bitmap under data.
        Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(conversation).receiveResult(pick, Activity.RESULT_OK, picked);
        AppHost.waitFor(() -> messages(conversation).size() == 4);
        // The server returns the newest message first, so index 0 is the image that the screen
        // shows last, at index 3.
        GetChatMessageRequest stored = AppHost.call(h -> HEOServer.getInstance().fetchConversationMessage(withBob, -1, h));
        String url = stored.messages.get(0).image.image_url;
        assertNotNull(url);
        assertEquals(url, messages(conversation).get(3));

        // Tap the image: it opens zoomed.
        ListView list = conversation.findViewById(R.id.listView);
        list.getAdapter().getView(3, null, list).findViewById(R.id.ivImage).performClick();
        Intent zoom = shadowOf(conversation).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen's images extra includes the message's image URL.
        assertTrue(zoom.getStringExtra("images").contains(url));
    }
}
