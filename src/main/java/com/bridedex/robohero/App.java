package com.bridedex.robohero;

import android.app.Application;
import android.content.Context;

/**
 * The Application named in the manifest. It keeps the application context so that static code
 * (MotionData, RoboHeroScene, RoboHeroStateButton, Common's preferences) can reach resources
 * before any activity exists.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity is created; getContext() returns null until onCreate has run.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
