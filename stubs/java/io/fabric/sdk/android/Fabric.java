package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's start-up entry point, which no registry serves. It
 * starts nothing: crashes go to the host's log as usual.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
