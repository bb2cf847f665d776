/*
 * UI-level Robolectric tests that drive RootActivity against the stub robot: connecting and
 * disconnecting, editing and searching the robot URL, calibration, command buttons with their
 * cooldown, and the motion grid. Before each test a stub is started and its URL saved, so a
 * freshly launched activity talks to it. After each test the app is reset and the stub stopped.
 * The status helper reads the title bar, which shows the online, offline or off state, and connect
 * waits for the online state.
 */
package com.bridedex.robohero;

import static com.bridedex.robohero.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridedex.robohero.Command.CommandFragment;
import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RobotControllerStub;

@RunWith(RobolectricTestRunner.class)
public class RobotJobsTest {
    RobotControllerStub robot;

    @Before
    public void startRobot() throws Exception {
        robot = new RobotControllerStub();
        saveRobotUrl(robot.url());
    }

    @After
    public void stopRobot() {
        reset();
        robot.stop();
    }

    String status(RootActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Waits up to 5 s for the title to show the online string.
     */
    void connect(RootActivity activity) {
        TestSupport.connect(activity, robot);
        waitFor(() -> activity.getString(R.string.online).equals(status(activity)), 5000);
    }

    @Test
    public void connectFindsRobotAndDisconnects() {
        RootActivity activity = launch();
        connect(activity);
        // Connecting sends program 99.
        assertTrue(robot.requests.contains("/controller?pm=99"));

        // the watch thread's broadcast refreshes the status
        Common.global.remote.watchAlive = false;
        Common.global.remote.sendNoti();
        waitFor(() -> activity.getString(R.string.offline).equals(status(activity)), 2000);

        // A second click on the connect button disconnects: the global remote becomes null and the
        // title shows off.
        click(activity, R.id.btnConnect);
        assertNull(Common.global.remote);
        assertEquals(activity.getString(R.string.off), status(activity));
    }

    @Test
    public void connectWithNoRobotShowsError() {
        // The stub is stopped before launch, so connecting must fail with an alert and the title
        // shows offline.
        robot.stop();
        RootActivity activity = launch();
        click(activity, R.id.btnConnect);
        waitForAlert(activity.getString(R.string.cant_find_robohero), 10000);
        assertEquals(activity.getString(R.string.offline), status(activity));
    }

    @Test
    public void settingsShowSaveSearchAndRestore() {
        RootActivity activity = launch();
        click(activity, R.id.btnSetting);
        EditText url = activity.findViewById(R.id.etRoboheroUrl);
        // The settings screen shows the saved URL.
        assertEquals(robot.url(), url.getText().toString());

        click(activity, R.id.btnSearch);
        waitForAlert(activity.getString(R.string.found_robohero), 5000);

        // The URL no longer points at the stub, so searching must show the check-wifi variant of
        // the error.
        url.setText("http://127.0.0.1:9/");
        click(activity, R.id.btnSearch);
        waitForAlert(activity.getString(R.string.cant_find_robohero_check_wifi), 10000);

        // Restoring the default fills in the default address. Going back stores whatever the field
        // holds under RoboHeroUrl.
        click(activity, R.id.btnRestreDefault);
        assertEquals("http://192.168.4.1/", url.getText().toString());
        url.setText("http://10.0.0.7/");
        activity.onBackPressed();
        idle();
        assertEquals("http://10.0.0.7/", Common.readSharePerf(Common.keys.RoboHeroUrl));
    }

    @Test
    public void settingsShowDefaultWhenNothingSaved() {
        // With no URL saved, the field shows the same default address.
        saveRobotUrl(null);
        RootActivity activity = launch();
        click(activity, R.id.btnSetting);
        assertEquals("http://192.168.4.1/", ((EditText) activity.findViewById(R.id.etRoboheroUrl)).getText().toString());
    }

    @Test
    public void calibrationReadsMovesResetsAndSaves() {
        RootActivity activity = launch();
        click(activity, R.id.btnSetting);
        click(activity, R.id.btnAdjust);
        // Start reads the EEPROM into 17 rows, and row 3 shows the stub's stored value.
        click(activity, R.id.btnStart);
        ListView list = activity.findViewById(R.id.lvList);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 3, 10000);
        assertEquals(17, list.getAdapter().getCount());
        TextView value = list.getChildAt(3).findViewById(R.id.tvValue);
        assertEquals(String.valueOf(robot.eeprom[3]), value.getText().toString());
        sleep(400); // the rows settle before slider moves drive servos

        SeekBar slider = list.getChildAt(3).findViewById(R.id.sbSlider);
        // Moving the slider up 4 drives servo 3 to AdjustPose[3] + 4. The add-one button then
        // brings the shown value to the EEPROM value + 5, and the servo to one step further.
        slider.setProgress(slider.getProgress() + 4);
        int expected = RoboHeroScene.DefaultValues.AdjustPose[3] + 4;
        waitFor(() -> robot.servos[3] == expected, 3000);
        list.getChildAt(3).findViewById(R.id.btnAddOne).performClick();
        assertEquals(String.valueOf(robot.eeprom[3] + 5), value.getText().toString());
        waitFor(() -> robot.servos[3] == expected + 1, 3000);

        // Reset puts the shown value back to the stored EEPROM value.
        click(activity, R.id.btnReset);
        waitFor(() -> value.getText().toString().equals(String.valueOf(robot.eeprom[3])), 3000);

        // After the slider goes down 2 and the app makes a round trip, saving must write EEPROM
        // value - 2 to the stub.
        slider.setProgress(slider.getProgress() - 2);
        int edited = robot.eeprom[3] - 2;
        backgroundAndReturn();   // the robot stays connected across a return
        click(activity, R.id.btnSave);
        waitForAlert(activity.getString(R.string.save_success), 5000);
        assertEquals(edited, robot.eeprom[3]);

        // With the stub down, saving shows the save error.
        robot.stop();
        click(activity, R.id.btnSave);
        waitForAlert(activity.getString(R.string.save_error), 10000);
    }

    @Test
    public void calibrationWithNoRobotShowsErrorAndResetDoesNothing() {
        robot.stop();
        RootActivity activity = launch();
        click(activity, R.id.btnSetting);
        click(activity, R.id.btnAdjust);
        click(activity, R.id.btnStart);
        waitForAlert(activity.getString(R.string.cant_find_robohero), 10000);
        // With no EEPROM read, reset does nothing and the list has no adapter.
        click(activity, R.id.btnReset);
        assertNull(((ListView) activity.findViewById(R.id.lvList)).getAdapter());
    }

    @Test
    public void commandButtonsSendProgramsWithCooldown() {
        RootActivity activity = launch();
        click(activity, R.id.btnCommand);
        assertTrue(shown(activity) instanceof CommandFragment);
        // nothing is sent before a robot is connected
        click(activity, R.id.btnForward);
        connect(activity);
        // The tap made while offline must not be sent after the robot connects.
        assertFalse(robot.requests.contains("/controller?pm=1"));
        robot.requests.clear();

        click(activity, R.id.btnForward);   // program 1, 2900 ms cooldown
        click(activity, R.id.btnBackward);  // inside it: nothing sent
        sleep(3000);
        click(activity, R.id.btnStand);     // after it: program 99
        waitFor(() -> robot.requests.size() >= 2, 3000);
        sleep(300);
        // Exactly two requests go out, in this order; the tap inside the cooldown sends nothing.
        assertEquals(java.util.Arrays.asList("/controller?pm=1", "/controller?pm=99"), robot.requests);
    }

    @Test
    public void commandTabsListMotionsAndTapPlaysFrames() {
        // A default MotionData is stored as a CUSTOM row so that the Custom tab has one entry.
        MotionData saved = new MotionData();
        RootActivity activity = launch();
        saved.setName("Mine");
        MotionData.insertMotion("Mine", saved.toJSON(), "", 0, MotionData.Type.CUSTOM);
        click(activity, R.id.btnCommand);
        GridView grid = activity.findViewById(R.id.gridView);
        // The first tab shown lists the sport motions.
        assertEquals(MotionData.sport.size(), grid.getAdapter().getCount());
        click(activity, R.id.btnTabCustom);
        assertEquals(1, grid.getAdapter().getCount());
        // after a return, new thumbnails still reload the Custom list
        backgroundAndReturn();
        MotionData.insertMotion("Mine 2", saved.toJSON(), "", 0, MotionData.Type.CUSTOM);
        // The thumbnail done notice makes the Custom tab reload and pick up the second row.
        Common.global.thumbnail.sendDoneNoti();
        idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(-16777216, ((Button) activity.findViewById(R.id.btnTabCustom)).getCurrentTextColor());
        click(activity, R.id.btnTabDance);
        MotionData bow = MotionData.dance.get(0);
        // The Dance tab's adapter holds the dance list's own objects.
        assertSame(bow, grid.getAdapter().getItem(0));

        connect(activity);
        robot.requests.clear();
        // Tapping a motion sends one online request per frame, in order, and each request ends
        // with that frame's time as t1.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> robot.requests.size() == bow.motion.size(), 5000);
        for (int i = 0; i < bow.motion.size(); i++) {
            assertTrue(robot.requests.get(i).startsWith("/online?m0="));
            assertTrue(robot.requests.get(i).endsWith("&t1=" + bow.motion.get(i).get(17)));
        }
    }
}
