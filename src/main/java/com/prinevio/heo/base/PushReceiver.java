package com.prinevio.heo.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.util.Constant;

/**
 * Receives the push client's broadcasts: saves the registration id, and on a pushed message tells
 * the open screens to reload messages and unread counts.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_REGISTRATION.equals(intent.getAction())) {
            DataManger.getInstance().saveGCMToken(intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            context.sendBroadcast(new Intent(Constant.RELOAD_MESSAGE));
            context.sendBroadcast(new Intent(Constant.RELOAD_UNREAD_COUNT));
        }
    }
}
