/*
 * Checks the cold start of RootActivity and the Help round trip. For the start it checks the home
 * screen's version and status text, the built-in motions and the database table. For Help it
 * checks that the action bar stays up on a pushed screen across a pause and resume.
 */
package com.bridedex.robohero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.help.HelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void startShowsHomeScreen() {
        // Builds the activity directly rather than through TestSupport.launch, so this is a plain
        // first start.
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView ver = activity.findViewById(R.id.tvVer);
        assertEquals("v1.0", ver.getText().toString());
        TextView status = activity.findViewById(R.id.tvTitle);
        // With no robot connected, the status shows the "off" string.
        assertEquals(activity.getString(R.string.off), status.getText().toString());
        assertEquals(8, MotionData.getAllMotion(MotionData.Type.NORMAL).size());
        assertEquals("Forward", MotionData.getAllMotion(MotionData.Type.NORMAL).get(0).getName());
        // count(*) always yields one row, so this passes as soon as the DBMotion table exists and
        // the query runs.
        Cursor c = Common.dbHelper.getReadableDatabase().rawQuery("SELECT count(*) FROM DBMotion", null);
        assertTrue(c.moveToFirst());
        c.close();
    }

    @Test
    public void helpOpensAndBackReturnsHome() {
        RootActivity activity = TestSupport.launch();
        activity.findViewById(R.id.btnHelp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(shown instanceof HelpFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        // onResume re-applies the toolbar rule for half a second: one pushed screen keeps it
        TestSupport.backgroundAndReturn();
        // Eight 100 ms steps cover the half-second window, idling after each so the posted toolbar
        // updates run.
        for (int i = 0; i < 8; i++) {
            TestSupport.sleep(100);
            TestSupport.idle();
        }
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.btnHelp));
        // Back pops Help, and the home button is shown again.
        assertTrue(activity.findViewById(R.id.btnHelp).isShown());
    }
}
