/*
 * Checks list behaviour on fresh server data in each test: member search by field, page-by-page
 * loading of the club grid and of a conversation, and how the app shows refusals from the server.
 * Each test first creates accounts, clubs and messages with HEOServer requests run through
 * AppHost.call as whichever account is current. It then builds the Robolectric activity under test
 * and waits for its asynchronous loads. Static helpers from ClubsTest and MembersAndChatTest read
 * grid cells, member rows and messages. Which account is current matters throughout: signIn, join
 * and use each change it.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.prinevio.heo.ClubsTest.grid;
import static com.prinevio.heo.ClubsTest.newClub;
import static com.prinevio.heo.ClubsTest.next;
import static com.prinevio.heo.ClubsTest.passcode;
import static com.prinevio.heo.MembersAndChatTest.act;
import static com.prinevio.heo.MembersAndChatTest.conversationWith;
import static com.prinevio.heo.MembersAndChatTest.messages;
import static com.prinevio.heo.MembersAndChatTest.row;
import static com.prinevio.heo.MembersAndChatTest.rows;
import static com.prinevio.heo.MembersAndChatTest.send;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.prinevio.heo.activity.club.ClubMembersActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.member.chat.ChatActivity;
import com.prinevio.heo.activity.member.chat.ConversationActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetMembersRequest;
import com.prinevio.heo.manager.server.request.SearchClubMembersRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from AppHost's reset state and not from what
        // the previous test left.
        AppHost.reset();
    }

    /**
     * Runs the member search from offset 0 as the current account and returns the matched names in
     * the server's order. The type argument is the spinner position, with 0 meaning every field.
     */
    static List<String> search(int clubId, String keyword, int type) {
        SearchClubMembersRequest result = AppHost.call(h -> HEOServer.getInstance().searchClubMembers(clubId, keyword, type, 0, h));
        List<String> names = new ArrayList<>();
        result.members.forEach(m -> names.add(m.name));
        return names;
    }

    @Test
    public void searchTypesFollowTheSpinnersOrder() {
        AppHost.Account bob = AppHost.signIn("Bob");
        // Bob gives every searchable field its own value, so a hit on one field cannot come from
        // another. The same values reappear in the map below, keyed by lowercased spinner label.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().updateUserProfile(null, "Bob", "ttl", "cty", "occ", "55501234", "sch", "kwd", "adr", h));
        // Ann owns the club and Bob joins it, so Bob is a member that Ann's searches can find.
        AppHost.signIn("Ann");
        ClubObject club = AppHost.createClub("Chess");
        AppHost.join(bob, club);
        Map<String, String> values = Map.of("name", "Bob", "title", "ttl", "occupation", "occ", "email", bob.email,
                "phone", "55501234", "city", "cty", "address", "adr", "school", "sch", "keyword", "kwd");

        // Each spinner position searches the field it names; position 0 (All) searches them all.
        String[] labels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.search_member_types);
        // Ten positions: All, plus one for each of the nine keys in the map.
        assertEquals(10, labels.length);
        assertEquals("All", labels[0]);
        for (int type = 1; type < labels.length; type++) {
            // The label gives the key once lowercased. For example, label City gives key city and
            // value cty.
            String value = values.get(labels[type].toLowerCase());
            assertEquals(labels[type], List.of("Bob"), search(club.id, value, type));
            assertEquals(List.of("Bob"), search(club.id, value, 0));
            // type % 9 + 1 names the next field and wraps round, so type 3 searches field 4 and
            // type 9 searches field 1. Because every value is distinct, searching another field
            // for this value must find nobody.
            assertEquals(labels[type], List.of(), search(club.id, value, type % 9 + 1));
        }
    }

    @Test
    public void clubSelectionPagesByOffsetUntilTheServerHasNoMore() {
        AppHost.signIn("Ann");
        List<String> all = new ArrayList<>();
        // The names are added in creation order, which is the order the grid is expected to show.
        for (int i = 1; i <= 21; i++) {
            all.add("Club " + i);
            newClub("Club " + i);
        }
        ClubSelectionActivity selection = Robolectric.buildActivity(ClubSelectionActivity.class).setup().get();
        // Only the first page shows at first: clubs 1 to 20 of the 21.
        assertEquals(all.subList(0, 20), grid(selection, 20));

        // Scrolling to the end asks for the next page from offset 20; the server then has no more.
        GridView grid = selection.findViewById(R.id.gridView);
        // Selecting index 19, the last loaded cell, counts as reaching the end and fetches the
        // 21st club.
        grid.setSelection(19);
        assertEquals(all, grid(selection, 21));
        // Selecting the new last cell asks once more. settle lets that request finish before the
        // count is read, and the empty answer leaves it at 21.
        grid.setSelection(20);
        AppHost.settle();
        assertEquals(21, grid.getAdapter().getCount());
    }

    @Test
    public void conversationLoadsOlderMessagesBehindItsLoadMoreRow() {
        AppHost.Account ann = AppHost.signIn("Ann");
        AppHost.signIn("Bob");
        int id = conversationWith(ann);
        List<String> sent = new ArrayList<>();
        // Twenty-one messages, one more than a page, sent in order m1 to m21 by the current
        // account.
        for (int i = 1; i <= 21; i++) {
            sent.add("m" + i);
            send(id, "m" + i, null);
        }
        // Ann opens the conversation from the receiving side.
        AppHost.use(ann);
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra("conversationId", id)).setup().get();

        // The newest page of 20, oldest first, under a row that loads the earlier ones.
        List<String> shown = new ArrayList<>(sent.subList(1, 21));
        // m2 to m21 are the newest 20. The null item at position 0 is the load-more row, which
        // messages() reports as (load more).
        shown.add(0, "(load more)");
        AppHost.waitFor(() -> messages(conversation).equals(shown));
        ListView list = conversation.findViewById(R.id.listView);
        // Builds the row at position 0 so it can be clicked directly.
        TextView loadMore = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Load earlier messages", loadMore.getText().toString());
        loadMore.performClick();
        // Equality with sent means m1 now leads and the load-more row has gone.
        AppHost.waitFor(() -> messages(conversation).equals(sent));
    }

    @Test
    public void serverRefusalsAsTheAppShowsThem() {
        AppHost.Account bob = AppHost.signIn("Bob");
        AppHost.Account cid = AppHost.signIn("Cid");
        AppHost.Account ann = AppHost.signIn("Ann");
        ClubObject club = AppHost.createClub("Chess");
        // The club's passcode, typed later by Bob, who is already a member.
        String passcode = passcode(club.id);
        // join leaves the joining account current, so Ann is made current before Bob joins. After
        // Bob joins, he stays current.
        AppHost.join(cid, club);
        AppHost.use(ann);
        AppHost.join(bob, club);

        // Joining a club one is already in.
        ClubSelectionActivity selection = Robolectric.buildActivity(ClubSelectionActivity.class).setup().get();
        // As Bob, opens the join dialog, picks the passcode option and types the passcode.
        selection.findViewById(R.id.btnJoinClub).performClick();
        AppHost.clickDialogItem("Enter passcode");
        ((EditText) AppHost.latestDialog().getCustomView()).setText(passcode);
        AppHost.clickDialog(DialogAction.POSITIVE);
        AppHost.waitFor(() -> AppHost.dialogText().equals("You are already a member of this club."));

        // Bob was made admin, then made member again while his screen still thinks him admin.
        AppHost.use(ann);
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().assignAdmin(club.id, bob.user.id, h));
        AppHost.use(bob);
        // Bob's app picks the club while he is still an admin, so its screens start with admin
        // rights.
        AppHost.chooseClub(club.id);
        AppHost.use(ann);
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().removeAdmin(club.id, bob.user.id, h));
        AppHost.use(bob);
        ClubMembersActivity contacts = Robolectric.buildActivity(ClubMembersActivity.class).setup().get();
        // The member rows are Bob and Cid, while Ann sits in the admin list.
        AppHost.waitFor(() -> rows(contacts, R.id.memberView).size() == 2);
        act(contacts, "Cid", "Remove from club");
        // The server refuses because Bob is no longer an admin.
        AppHost.waitFor(() -> AppHost.dialogText().equals("Only an admin of this club can do this."));
        AppHost.clickDialog(DialogAction.POSITIVE);
        // Confirming the refusal drops the chosen club and goes back to club selection.
        assertFalse(DataManger.getInstance().hasSelectedClub());
        next(contacts, ClubSelectionActivity.class);
        AppHost.use(ann);
        GetMembersRequest members = AppHost.call(h -> HEOServer.getInstance().fetchClubMembers(club.id, h));
        // Cid is still a member, so the refused removal changed nothing on the server.
        assertEquals(2, members.members.size());

        // Writing to oneself, picked from the members.
        AppHost.chooseClub(club.id);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.topRightButton).performClick();
        // The intent is peeked, not taken, so next() can still consume it and the same request can
        // be answered below.
        Intent request = shadowOf(chat).peekNextStartedActivity();
        ClubMembersActivity picker = next(chat, ClubMembersActivity.class);
        // Ann, the owner, is listed among the admins, and her own row is the one tapped.
        AppHost.waitFor(() -> rows(picker, R.id.adminView).contains("Ann"));
        row(picker, "Ann").performClick();
        assertTrue(picker.isFinishing());
        // Returns the picker's result to the chat screen the way the system would.
        shadowOf(chat).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.waitFor(() -> AppHost.dialogText().equals("You cannot start a conversation with yourself."));
    }
}
