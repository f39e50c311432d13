package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service's client, which no registry serves. init gives this install a
 * registration id (kept across restarts) and announces it to the app with an ACTION_REGISTRATION
 * broadcast; getRegistrationID returns the same id. A pushed message is delivered to the app as an
 * ACTION_MESSAGE_RECEIVED broadcast with EXTRA_MESSAGE, sent by whoever plays the push server.
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static final String PREFERENCES = "push.stand-in";

    public static void init(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, getRegistrationID(context));
        context.sendBroadcast(intent);
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = pref.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
