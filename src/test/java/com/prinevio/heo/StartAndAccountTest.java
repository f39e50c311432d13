/*
 * End-to-end Robolectric tests of launch, registration, login and password reset. Real activities
 * are driven by typing and clicks, and each started intent is followed with open to reach the next
 * screen. Server calls go to the StubServer held as AppHost.server, and they are asynchronous, so
 * tests wait with AppHost.waitFor or waitForDialog before asserting on dialogs or finishing
 * screens. Checks that need no reply from the server read the dialog text at once. The
 * package-private helpers text and open are also used by SessionRulesTest.
 */
package com.prinevio.heo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.activity.club.ClubSelectionActivity;
import com.prinevio.heo.activity.club.post.ClubPostsActivity;
import com.prinevio.heo.activity.system.ForgetPasswordActivity;
import com.prinevio.heo.activity.system.IntroductionActivity;
import com.prinevio.heo.activity.system.IntroductionFinalActivity;
import com.prinevio.heo.activity.system.LoginActivity;
import com.prinevio.heo.activity.system.RegistrationActivity;
import com.prinevio.heo.activity.system.SettingActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.request.CommonRequest;
import com.prinevio.heo.manager.server.request.SignInRequest;
import com.prinevio.heo.stubserver.StubServer;
import com.prinevio.heo.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** Jobs 1-4: launch, register, login, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * Resolves a string resource from the test application, so assertions compare with the same
     * text the screens show.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The screen an intent opens, checked to be cls. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // A null intent, meaning nothing was started, fails here with a NullPointerException
        // rather than an assertion message.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() drives the new activity through its start-up lifecycle, so its views and
        // listeners are ready for clicks.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The view must be an EditText, or the cast throws.
     */
    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void waitForDialog(String content) {
        // The null check comes first because no dialog may be showing yet, and the text must match
        // exactly.
        AppHost.waitFor(() -> AppHost.latestDialog() != null && content.equals(AppHost.dialogText()));
    }

    private static long mails(String prefix) {
        // Counts outbox messages that start with the prefix, so a test can compare counts before
        // and after an action when earlier mail is present.
        return AppHost.server.outbox.stream().filter(m -> m.startsWith(prefix)).count();
    }

    @Test
    public void launch() {
        // A server that wants a newer app: only the launcher's dialog, whose OK closes the app.
        StubServer strict = StubServer.start(0, "2.0");
        try {
            // The cached HEOServer instance is cleared after the property is set, so the
            // launcher's calls go to this stub.
            System.setProperty("heo.server.url", strict.baseUrl());
            ReflectionHelpers.setStaticField(HEOServer.class, "instance", null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForDialog(text(R.string.force_update_message));
            // Nothing is started while the dialog waits for an answer.
            assertNull(shadowOf(main).getNextStartedActivity());
            AppHost.clickDialog(DialogAction.POSITIVE);
            assertTrue(main.isFinishing());
        } finally {
            strict.stop();
            AppHost.reset();
        }

        // No server listening: the check fails after onResume, and the launcher goes on to the tutorial.
        System.setProperty("heo.server.url", strict.baseUrl());
        ReflectionHelpers.setStaticField(HEOServer.class, "instance", null);
        open(IntroductionActivity.class, shadowOf(AppHost.launch().get()).getNextStartedActivity());
        AppHost.reset();

        // Signed out: the tutorial's three pages, each with Next, then the final screen.
        MainActivity main = AppHost.launch().get();
        Intent tutorialIntent = shadowOf(main).getNextStartedActivity();
        IntroductionActivity tutorial = open(IntroductionActivity.class, tutorialIntent);
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        for (int page = 0; page < 3; page++) {
            // Settling lets the pager's page change from the previous Next finish before the
            // current item is read.
            AppHost.settle();
            assertEquals(page, pager.getCurrentItem());
            // The tag has the form "android:switcher:<pager id>:<position>", which
            // FragmentPagerAdapter gives the fragments it adds.
            tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page)
                    .getView().findViewById(R.id.btnNext).performClick();
        }
        assertTrue(tutorial.isFinishing());
        open(IntroductionFinalActivity.class, shadowOf(tutorial).getNextStartedActivity());

        // Back twice on the tutorial closes the app.
        IntroductionActivity again = open(IntroductionActivity.class, tutorialIntent);
        again.onBackPressed();
        // The first press only shows the exit hint toast.
        assertEquals(text(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(Constant.CLOSE_APP, shadowOf(again).getResultCode());
        // Passing CLOSE_APP to the launcher as the tutorial's result makes the launcher finish as
        // well.
        shadowOf(main).receiveResult(tutorialIntent, Constant.CLOSE_APP, null);
        assertTrue(main.isFinishing());

        // Signed in without a club: club selection.
        AppHost.signIn("Ann");
        main = AppHost.launch().get();
        IntentForResult selection = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ClubSelectionActivity.class.getName(), selection.intent.getComponent().getClassName());
        // Club selection is started for a result under the PRESENT_CLUB_SELECTION_ACTIVITY request
        // code.
        assertEquals(Constant.PRESENT_CLUB_SELECTION_ACTIVITY, selection.requestCode);

        // Signed in with a club: the tab screen's feed shows it.
        AppHost.createClub("Chess");
        ActivityController<MainActivity> launcher = AppHost.launch();
        ClubPostsActivity feed = AppHost.tab(launcher.get(), ClubPostsActivity.class);
        AppHost.settle();
        assertEquals("Chess", ((TextView) feed.findViewById(R.id.tvClubName)).getText().toString());

        // Log out in Settings, then back twice on the tutorial it opens: the tab screen closes too.
        launcher.pause();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tvLogout).performClick();
        // Logout only takes effect after the confirmation dialog's positive button.
        AppHost.clickDialog(DialogAction.POSITIVE);
        IntroductionActivity left = open(IntroductionActivity.class, shadowOf(settings).getNextStartedActivity());
        left.onBackPressed();
        left.onBackPressed();
        assertTrue(left.isFinishing());
        launcher.resume();
        // Back on the launcher after the logout, it finishes instead of showing the tabs.
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void register() {
        IntroductionFinalActivity start = Robolectric.buildActivity(IntroductionFinalActivity.class).setup().get();
        start.findViewById(R.id.btnCreateAccount).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        RegistrationActivity registration = open(RegistrationActivity.class, intent);
        type(registration, R.id.edtName, "Cora");
        type(registration, R.id.edtCompany, "Acme");
        type(registration, R.id.edtEmail, "cora.register@example.com");
        type(registration, R.id.edtPassword, "12345");
        // A five-character password is refused, and the dialog text is read without waiting.
        registration.findViewById(R.id.topRightButton).performClick();
        assertEquals(text(R.string.password_not_more_than_6), AppHost.dialogText());

        type(registration, R.id.edtPassword, "123456");
        registration.findViewById(R.id.topRightButton).performClick();
        AppHost.waitFor(registration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        // The registration screen's RESULT_OK is passed back to the screen that started it, which
        // then shows the success dialog.
        shadowOf(start).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(text(R.string.register_success_message), AppHost.dialogText());

        // The server mailed the activation link; once used, the account signs in as registered.
        AppHost.activate("cora.register@example.com");
        // Signing in directly through HEOServer, outside any screen, confirms that the name
        // entered at registration was stored.
        SignInRequest signIn = AppHost.call(h -> HEOServer.getInstance().memberSignIn("cora.register@example.com", "123456", h));
        assertEquals("Cora", signIn.user.name);
    }

    @Test
    public void login() {
        AppHost.Account bea = AppHost.signIn("Bea");
        // Bea's account stays on the server while the app is signed out.
        DataManger.getInstance().clearAllData();
        String dan = "dan.login@example.com";
        // Dan is signed up directly through HEOServer and never activated.
        AppHost.<CommonRequest>call(h -> HEOServer.getInstance().memberSignUp(null, "Dan", dan, "Chef", "secret1", h));

        IntroductionFinalActivity start = Robolectric.buildActivity(IntroductionFinalActivity.class).setup().get();
        start.findViewById(R.id.btnLogin).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        LoginActivity login = open(LoginActivity.class, intent);
        View done = login.findViewById(R.id.topRightButton);
        type(login, R.id.edtEmail, bea.email);
        done.performClick();
        // With no password, the check fails locally, so the dialog appears without a server call.
        assertEquals(text(R.string.missing_password), AppHost.dialogText());

        type(login, R.id.edtPassword, "wrong-password");
        done.performClick();
        // This message is the server's own text for bad credentials.
        waitForDialog("Wrong email or password.");

        // Not activated yet: the offer to resend the activation mail.
        type(login, R.id.edtEmail, dan);
        type(login, R.id.edtPassword, "secret1");
        done.performClick();
        waitForDialog(text(R.string.resend_email_text));
        // Earlier activation mails to Dan are counted first, so the assertion after the resend
        // proves exactly one more was sent.
        long before = mails("MAIL to " + dan + ": Activate");
        AppHost.clickDialog(DialogAction.POSITIVE);
        waitForDialog(text(R.string.resend_email_success_text));
        assertEquals(before + 1, mails("MAIL to " + dan + ": Activate"));

        type(login, R.id.edtEmail, bea.email);
        type(login, R.id.edtPassword, bea.password);
        done.performClick();
        AppHost.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(DataManger.getInstance().isLogin());
        assertEquals(bea.email, DataManger.getInstance().currentUser.email);
        // register_device sent the push registration id.
        Map<Integer, ?> users = ReflectionHelpers.getField(AppHost.server, "users");
        Map<String, String> device = ReflectionHelpers.getField(users.get(bea.user.id), "device");
        assertEquals(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()), device.get("device_token"));

        shadowOf(start).receiveResult(intent, Activity.RESULT_OK, null);
        // Once login reports RESULT_OK, a user with no club is sent to club selection.
        assertEquals(ClubSelectionActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPassword() {
        AppHost.Account eve = AppHost.signIn("Eve");
        DataManger.getInstance().clearAllData();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ArrayList<View> links = new ArrayList<>();
        // The link is found by its visible text and clicked.
        login.getWindow().getDecorView().findViewsWithText(links, text(R.string.login_forget_password), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        ForgetPasswordActivity forgot = open(ForgetPasswordActivity.class, shadowOf(login).getNextStartedActivity());
        View done = forgot.findViewById(R.id.topRightButton);
        // "eve@" is rejected locally with the missing-email message before any request is made.
        type(forgot, R.id.edtEmail, "eve@");
        done.performClick();
        assertEquals(text(R.string.missing_email), AppHost.dialogText());

        type(forgot, R.id.edtEmail, "nobody.forgot@example.com");
        done.performClick();
        // An unknown address brings back the server's own error text.
        waitForDialog("No account uses this email.");

        type(forgot, R.id.edtEmail, eve.email);
        done.performClick();
        waitForDialog(text(R.string.forget_password_success));
        String prefix = "MAIL to " + eve.email + ": Your new password: ";
        // findFirst().get() throws if the reset mail never arrived, and the new password is
        // whatever follows the prefix.
        String mail = AppHost.server.outbox.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        SignInRequest signIn = AppHost.call(h -> HEOServer.getInstance().memberSignIn(eve.email, mail.substring(prefix.length()), h));
        // Signing in with the mailed password must give a valid status.
        assertTrue(signIn.meta.isValid());
    }
}
