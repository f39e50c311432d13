package com.prinevio.heo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.UserObject;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.GetClubByPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetClubPasscodeRequest;
import com.prinevio.heo.manager.server.request.GetIdRequest;
import com.prinevio.heo.manager.server.request.SignInRequest;
import com.prinevio.heo.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the Android host's part for the tests and the start example: the server's replacement on
 * 127.0.0.1 with HEOServer pointed at it, a fresh session per test, waiting on the main looper for
 * answers, and what Robolectric leaves out for screens embedded in an ActivityGroup.
 */
public final class AppHost {

    public static StubServer server;
    private static int accounts = 0;

    /** An account of the server's replacement, signed in. */
    public static class Account {
        public String email;
        public String password = "secret1";
        public String token;
        public UserObject user;
    }

    /** Before each test: the server once per run, and no session left from another test. */
    public static void reset() {
        if (server == null) {
            server = StubServer.start(0);
            // loopj 1.4.8 runs all requests of a client with one shared HttpContext: two requests in
            // flight at once can read each other's released connection ("Adapter is detached"), and
            // one of them is lost without an answer. The tests send the app's requests one at a time.
            HEOServer.asyncClient.setThreadPool(Executors.newSingleThreadExecutor());
        }
        System.setProperty("heo.server.url", server.baseUrl());
        ReflectionHelpers.setStaticField(DataManger.class, "instance", null);
        ReflectionHelpers.setStaticField(HEOServer.class, "instance", null);
        HEOServer.asyncClient.removeAllHeaders();
        HEOServer.syncClient.removeAllHeaders();
        allowEmbeddedActivities();
    }

    /** Robolectric's ActivityThread can't launch the activities an ActivityGroup embeds while this flag is on. */
    public static void allowEmbeddedActivities() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }

    /** The launcher, started once its force-update check has answered. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ReflectionHelpers.<Boolean>getField(launcher.get(), "updateChecked"));
        return launcher;
    }

    /** A tab screen of the launcher, with the parent that an ActivityGroup gives it on Android. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(MainActivity main, Class<T> tabClass) {
        Activity child = main.getLocalActivityManager().getActivity(tabClass.getName());
        shadowOf(child).setParent(main);
        return (T) child;
    }

    /** Runs the main looper until done holds (answers of the server arrive there), for 10 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending answers arrive for a moment, for steps that show nothing to wait on. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Sends one HEOServer call and waits for its parsed answer. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<HEOServer.OnFetchCompleteListener<T>> request) {
        Object[] answer = new Object[1];
        boolean[] done = {false};
        request.accept(new HEOServer.OnFetchCompleteListener<T>() {
            @Override
            public void onFetchComplete(T object) {
                answer[0] = object;
                done[0] = true;
            }

            @Override
            public void onFetchFail(String error) {
                throw new AssertionError(error);
            }
        });
        waitFor(() -> done[0]);
        return (T) answer[0];
    }

    /** Opens the activation link that the server's replacement mailed to this address. */
    public static void activate(String email) {
        String prefix = "MAIL to " + email + ": Activate your account: ";
        for (String mail : server.outbox) {
            if (mail.startsWith(prefix)) {
                try (InputStream in = new URL(mail.substring(prefix.length())).openStream()) {
                    in.readAllBytes();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** A new activated account; the app is signed in with it as LoginActivity does. */
    public static Account signIn(String name) {
        Account account = new Account();
        account.email = name.toLowerCase() + (++accounts) + "@example.com";
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().memberSignUp(null, name, account.email, "Engineer", account.password, h));
        activate(account.email);
        SignInRequest result = call(h -> HEOServer.getInstance().memberSignIn(account.email, account.password, h));
        account.token = result.access_token;
        account.user = result.user;
        use(account);
        return account;
    }

    /** Signs the app in with this account. */
    public static void use(Account account) {
        DataManger.getInstance().saveAccessToken(account.token);
        DataManger.getInstance().saveUserObject(account.user);
        HEOServer.getInstance().updateHeader();
    }

    /** A new club of the signed-in account, chosen as the app's current club. */
    public static ClubObject createClub(String name) {
        GetIdRequest created = call(h -> HEOServer.getInstance().createClub(null, name, "About " + name, h));
        return chooseClub(created.id);
    }

    /** The club with this id, read from the server and saved as the current club. */
    public static ClubObject chooseClub(int clubId) {
        GetClubByPasscodeRequest detail = call(h -> HEOServer.getInstance().fetchClubDetail(clubId, h));
        DataManger.getInstance().saveClubObject(detail.club);
        return detail.club;
    }

    /** The account joins the club of the signed-in owner by its passcode, then stays signed in. */
    public static void join(Account account, ClubObject club) {
        GetClubPasscodeRequest passcode = call(h -> HEOServer.getInstance().fetchClubPasscode(club.id, h));
        use(account);
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().enterClub(club.id, passcode.passcode, h));
        chooseClub(club.id);
    }

    /**
     * A pull to refresh: runs the screen's refresh handler as the pull would. The pull's own
     * animation never ends under Robolectric's paused clock.
     */
    public static void refresh(Activity activity) {
        PtrFrameLayout frame = activity.findViewById(R.id.material_style_ptr_frame);
        ReflectionHelpers.<PtrHandler>getField(frame, "mPtrHandler").onRefreshBegin(frame);
    }

    /** The text of the TextView with this id in an activity or a row. */
    public static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    public static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The content text of the latest dialog. */
    public static String dialogText() {
        return latestDialog().getContentView().getText().toString();
    }

    public static void clickDialog(DialogAction action) {
        latestDialog().getActionButton(action).performClick();
    }

    /** Picks the item with this text in the latest list dialog. */
    public static void clickDialogItem(String text) {
        MaterialDialog dialog = latestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }
}
