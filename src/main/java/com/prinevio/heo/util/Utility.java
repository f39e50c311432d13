package com.prinevio.heo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.prinevio.heo.base.HEOApplication;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers for opening screens, device details, and bitmap work.
 */
public class Utility {

    /**
     * Longest side, in pixels, that getScaledDownBitmap leaves a bitmap with.
     */
    public static final int MAX_IMAGE_SIDE = 1024;

    public static void presentActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    /**
     * The result comes back to activity.onActivityResult under requestCode.
     */
    public static void presentActivity(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    /**
     * The bundle's entries become the intent's extras.
     */
    public static void presentActivity(Activity activity, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void presentActivity(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, cls);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * False for null or empty text.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The manifest's versionName, or an empty string if the package cannot be read.
     */
    public static String getVersionName() {
        Context context = HEOApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(HEOApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * At density 2.0, 15 dp gives 30 px.
     */
    public static int dp2Px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shrinks the bitmap so its longer side is at most 1024 px, keeping the aspect ratio. A bitmap
     * that already fits is returned as it is.
     */
    public static Bitmap getScaledDownBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= MAX_IMAGE_SIDE) {
            return bitmap;
        }
        float scale = (float) MAX_IMAGE_SIDE / longer;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Box blur: every pixel becomes the mean of the (2 * radius + 1) pixels around it, first along
     * the rows, then along the columns; pixels past an edge repeat the edge pixel. Returns a new
     * bitmap and leaves the given one unchanged.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] rowsBlurred = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Rows: height lines of width pixels, one apart.
        boxBlur(pixels, rowsBlurred, height, width, width, 1, radius);
        // Columns: width lines of height pixels, a row apart.
        boxBlur(rowsBlurred, pixels, width, height, 1, width, radius);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One pass of the box blur over lineCount lines of lineLength pixels each. Line n starts at
     * n * lineStart in the arrays and its pixels are pixelStep apart. A running sum per channel
     * moves along the line, so each pixel costs the same whatever the radius.
     */
    private static void boxBlur(int[] in, int[] out, int lineCount, int lineLength, int lineStart, int pixelStep, int radius) {
        int div = 2 * radius + 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStart;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + Math.min(Math.max(i, 0), lineLength - 1) * pixelStep];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < lineLength; i++) {
                out[start + i * pixelStep] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slide the window one pixel on: add the pixel entering it, drop the one leaving.
                int entering = in[start + Math.min(i + radius + 1, lineLength - 1) * pixelStep];
                int leaving = in[start + Math.max(i - radius, 0) * pixelStep];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    /**
     * JPEG at quality 90, as Base64 text on a single line.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
