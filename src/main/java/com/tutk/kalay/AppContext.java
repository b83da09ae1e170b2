package com.tutk.kalay;

import android.app.Application;
import android.content.Context;

import com.tutk.kalay.util.ActivityTracker;

/**
 * The application. Gives the app context to code that has none (getInstance(), b()) and holds
 * the device uid and channel of the live view on screen: the live views set them on resume and
 * TutkReceiver reads them to drop a notification for what is already shown. It registers
 * ActivityTracker, which knows the activity in the foreground.
 */
public class AppContext extends Application {
    private static AppContext instance;

    private String currentUid = "";
    private int currentChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context b() {
        return instance;
    }

    public void setCurrentUid(String uid) {
        currentUid = uid;
    }

    public void setCurrentChannel(int channel) {
        currentChannel = channel;
    }

    public String getLiveUid() {
        return currentUid;
    }

    public int getLiveChannel() {
        return currentChannel;
    }
}
