/*
 * Runs once at process start: publishes the application context in the static App.context, hands
 * the context and Application to BasicHelper, initializes Fresco and the org.xutils library, and
 * installs CrashHandler.
 */
package com.altavik.dd_print.ddprint;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.altavik.dd_print.ddprint.core.BasicHelper;
import com.altavik.dd_print.ddprint.core.CrashHandler;

import org.xutils.x;

public class App extends Application{

    /**
     * Null until onCreate assigns it; ContactsExpandableAdapter reads it through App.context.
     */
    public static Context context;


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        new BasicHelper();
        BasicHelper.setApplicationContext(getApplicationContext());
        BasicHelper.setApplication(this);
        Fresco.initialize(getApplicationContext());
        x.Ext.init(this);
        x.Ext.setDebug(false);
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.setCrashHandler(getApplicationContext());
    }
}
