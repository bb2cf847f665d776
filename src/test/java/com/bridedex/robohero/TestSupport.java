package com.bridedex.robohero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.bridedex.robohero.Common.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way a user does, and waits for what arrives on the main looper.
 */
public class TestSupport {

    /** Drops what a test left in the app's static state: the remote, the back catcher. */
    public static void reset() {
        if (Common.global.remote != null) {
            Common.global.remote.close();
            Common.global.remote = null;
        }
        RootActivity.catchBackFragment = null;
    }

    public static void saveRobotUrl(String url) {
        // commit() writes synchronously, so an activity launched right after already reads this
        // URL.
        RuntimeEnvironment.getApplication().getSharedPreferences(Common.PREFS_NAME, 0).edit()
                .putString(Common.keys.RoboHeroUrl, url).commit();
    }

    public static RootActivity launch() {
        return launch(null);
    }

    /** The last launched activity's controller. */
    static ActivityController<RootActivity> controller;

    public static RootActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // backgroundAndReturn acts on this same activity.
        controller = Robolectric.buildActivity(RootActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The user leaves the app (home button) and comes back to the same screen. */
    public static void backgroundAndReturn() {
        // Needs an earlier launch; otherwise controller is null.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    public static void idle() {
        // Advances the paused main looper by 20 ms and runs only tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until condition holds, failing after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time, because replies from the stub servers arrive on real threads; a
        // condition that already holds returns at once, even with a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an alert (Common.ShowAlert) with this message and returns it. */
    public static AlertDialog waitForAlert(final String message, long timeoutMs) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        }, timeoutMs);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The latest support-library dialog a screen showed (confirmations, menus, rename). */
    public static android.support.v7.app.AlertDialog latestDialog() {
        // Throws ClassCastException if the latest dialog is not a support-library one.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks entry i of the latest list dialog. */
    public static void pick(int i) {
        android.widget.ListView items = latestDialog().getListView();
        // Passes the list itself as the clicked view, and i as the item id.
        items.performItemClick(items, i, i);
        idle();
    }

    public static void press(int button) {
        // button is a DialogInterface.BUTTON_* constant.
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** Presses the shown screen's connect button and waits until the robot got program 99. */
    public static void connect(RootActivity activity, stubs.RobotControllerStub robot) {
        click(activity, R.id.btnConnect);
        // Returns at once if the robot already got program 99 earlier.
        waitFor(() -> robot.lastProgram == 99, 5000);
    }

    public static void click(RootActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static Fragment shown(RootActivity activity) {
        // Null while no fragment is in R.id.fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
