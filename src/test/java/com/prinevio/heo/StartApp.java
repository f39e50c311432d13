/*
 * Builds MainActivity through Robolectric, waits until the force-update check has either shown a
 * dialog or marked itself done, and then builds whatever activity MainActivity started from its
 * intent. The captured view is the update dialog's window when one appeared, else the current
 * screen's window. It is laid out by hand and drawn into a bitmap of the same 480x800 size.
 * writeTexts then walks that same view tree depth-first, so the text file lists the strings in
 * view-tree order.
 */
package com.prinevio.heo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevio.heo.activity.MainActivity;
import com.prinevio.heo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app as Android would, from its launcher activity, with Robolectric as the host, against
 * the server's replacement at -Dheo.server.url (else one started here), and writes what the first
 * screen shows to target/first-screen.png and its visible texts to target/first-screen.txt.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("heo.server.url") == null) {
            // Port 0 lets the server pick a free port; its base URL then fills the property, so
            // the rest of the run sees one either way.
            System.setProperty("heo.server.url", StubServer.start(0).baseUrl());
        }
        AppHost.allowEmbeddedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = main;
        // The force-update check answers first: either with the update dialog, or the first screen follows.
        AppHost.waitFor(() -> AppHost.latestDialog() != null || ReflectionHelpers.<Boolean>getField(main, "updateChecked"));
        Dialog update = AppHost.latestDialog();
        // Robolectric records a started activity but does not launch it, so the next screen is
        // built here from that intent, extras included.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        AppHost.settle();

        // A dialog has its own window, so drawing the activity's decor view would leave the update
        // dialog out of the picture.
        View root = (update != null ? update.getWindow() : screen.getWindow()).getDecorView();
        // Measuring and laying out with EXACTLY specs at the bitmap's size makes the drawn tree
        // fill the 480x800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/first-screen.txt")) {
            // This names the activity even when the dialog's texts follow; it stays MainActivity
            // when no other activity was started.
            out.println(screen.getClass().getSimpleName());
            writeTexts(root, out);
        }
    }

    private void writeTexts(View view, PrintWriter out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields extend TextView, so their texts are written too; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
