/*
 * Sets up both stub servers and the saved robot address before the activity exists, so whatever
 * the home screen does at start reaches them. It then lets queued main-thread work finish before
 * drawing.
 */
package com.bridedex.robohero;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bridedex.robohero.Common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.RobotControllerStub;
import stubs.ShareServerStub;

/**
 * The README's start command: runs the app in its host, Robolectric, with the robot and share
 * server stand-ins, and saves the home screen to target/start.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShareServerStub share = new ShareServerStub();
        share.useAsProxy();
        RobotControllerStub robot = new RobotControllerStub();
        // commit() writes synchronously, so the robot address is in the preferences before the
        // activity reads them during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences(Common.PREFS_NAME, 0).edit()
                .putString(Common.keys.RoboHeroUrl, robot.url()).commit();

        // setup() drives create, start, resume and the first layout; idling the main looper then
        // runs work the activity posted, such as alerts.
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the target directory must already
        // exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RoboHero started: robot stand-in at " + robot.url()
                + ", share stand-in as proxy on port " + share.port() + ", screen saved to target/start.png");
        robot.stop();
        share.stop();
    }
}
