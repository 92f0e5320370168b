/*
 * A BroadcastReceiver with an empty public no-argument constructor, the form the system uses to
 * create it when a matching broadcast arrives.
 */
package com.altavik.dd_print.ddprint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
