/*
 * Drives DirectorFragment end to end. It covers a library grid of motions and pauses, three
 * timeline rows filled by simulated drag and drop, and zoom. It also covers playback to the robot
 * stub and the 3D page, export, and save and restore through preferences. The helpers build the
 * drag source from a library view or a freshly bound timeline cell and long-press it before
 * sending the drag events. The merge test checks how the three rows are cut at each timing
 * boundary and which joints each row supplies.
 */
package com.bridedex.robohero.MotionDirector;

import static com.bridedex.robohero.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene.DefaultValues;
import com.bridedex.robohero.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.RobotControllerStub;

@RunWith(RobolectricTestRunner.class)
public class DirectorJobTest {

    @After
    public void tearDown() {
        reset();
    }

    static DirectorFragment open(RootActivity activity) {
        click(activity, R.id.btnMotionDirector);
        return (DirectorFragment) shown(activity);
    }

    /** Long-presses library item i of the shown tab. */
    static View pickFromLibrary(DirectorFragment d, int i) {
        // getView with a null convert view builds a fresh item; its long press runs the item's
        // long-click handling, and the view is returned to serve as the drag's local state.
        GridView grid = d.gridView;
        View item = grid.getAdapter().getView(i, null, grid);
        item.performLongClick();
        return item;
    }

    /** A drag from start to drop to end, as the system sends it to the target. */
    static void drop(View target, View dragged, float x) {
        // Every event carries the same x and localState, so the target sees one drag whose drop
        // lands at x; y is fixed at 5.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(x).setY(5).setLocalState(dragged).build());
        }
        idle();
    }

    static View cell(DirectorFragment d, int row, int position) {
        DirectorFragment.DirectorAdapter adapter = d.dataAdapter.get(row);
        // A new holder is created and bound for this row and position, so its layout width
        // reflects the current zoom.
        TimelineViewHolder holder = adapter.onCreateViewHolder(d.dataView.get(row), 0);
        adapter.onBindViewHolder(holder, position);
        holder.rootView.performLongClick();
        return holder.rootView;
    }

    static ArrayList<String> names(ArrayList<MotionData> row) {
        ArrayList<String> out = new ArrayList<>();
        for (MotionData m : row) out.add(m.getName());
        return out;
    }

    @Test
    public void directorBuildsPlaysExportsAndRestoresTimeline() throws Exception {
        RobotControllerStub robot = new RobotControllerStub();
        try {
            saveRobotUrl(robot.url());
            RootActivity activity = launch();
            connect(activity, robot);
            DirectorFragment d = open(activity);
            // The dance tab is shown first; btnSpace switches the library to its 10 pause items.
            assertEquals(MotionData.dance.size(), d.gridView.getAdapter().getCount());
            click(activity, R.id.btnSpace);
            assertEquals(10, d.gridView.getAdapter().getCount());

            // whole body: a 1000 ms pause, then Bow before it; hands: Clap
            drop(d.hsvFirst, pickFromLibrary(d, 2), 0);
            click(activity, R.id.btnTabDance);
            // x = 1 falls in the first half of the 1000 ms cell, so Bow goes in before it.
            drop(d.hsvFirst, pickFromLibrary(d, 0), 1);
            drop(d.hsvSecond, pickFromLibrary(d, 1), 0);
            assertEquals(Arrays.asList("Bow", "1000ms"), names(d.data.get(0)));
            assertEquals(Arrays.asList("Clap"), names(d.data.get(1)));
            // The title shows the longest row in seconds with two decimals; for example, a 2400 ms
            // Bow would read 3.40 followed by the unit.
            int longest = MotionData.dance.get(0).getTotalTime() + 1000;
            assertEquals(String.format("%4.2f%s", longest / 1000.0, activity.getString(R.string.sec)),
                    d.tvTitle.getText().toString());

            // zoom changes cell widths within the table's bounds
            for (int i = 0; i < 5; i++) click(activity, R.id.btnZoomIn);
            // The width is 1000 ms divided by 4 × zoomMetor[index] in integer division; five
            // zoom-ins reach index 1, and nine zoom-outs stop at index 6.
            assertEquals(1000 / (4 * d.zoomMetor[1]), cell(d, 0, 1).getLayoutParams().width);
            for (int i = 0; i < 9; i++) click(activity, R.id.btnZoomOut);
            assertEquals(1000 / (4 * d.zoomMetor[6]), cell(d, 0, 1).getLayoutParams().width);

            // play: robot and 3D page get the merged motion; zoom is ignored while it runs
            robot.requests.clear();
            activity.findViewById(R.id.btnPlay).performClick();
            assertTrue(d.isAnimating);
            assertTrue(shadowOf(d.webView).getLastLoadedUrl().contains("executeMotion("));
            activity.findViewById(R.id.btnZoomIn).performClick();
            // The zoom-in during play left the index where the zoom-outs put it.
            assertEquals(6, d.zoomScale);
            // One robot request is expected for each frame of the merged motion.
            int frames = d.getMergeMotion().motion.size();
            waitFor(() -> robot.requests.size() == frames, 10000);
            waitFor(() -> !d.isAnimating, 10000);

            // export, then Back saves the rows and opening again restores them
            shadowOf(activity).clickMenuItem(R.id.item_export);
            waitForAlert(activity.getString(R.string.export_motion_success), 2000);
            // Export stores the merged timeline as one CUSTOM motion.
            assertEquals(1, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());
            activity.onBackPressed();
            idle();
            DirectorFragment again = open(activity);
            assertEquals(Arrays.asList("Bow", "1000ms"), names(again.data.get(0)));
            assertEquals(Arrays.asList("Clap"), names(again.data.get(1)));

            shadowOf(activity).clickMenuItem(R.id.item_clear);
            // Clear empties every row of the reopened director.
            for (ArrayList<MotionData> row : again.data) assertTrue(row.isEmpty());
        } finally {
            robot.stop();
        }
    }

    @Test
    public void dropPositionsMovesAndRemoval() {
        RootActivity activity = launch();
        DirectorFragment d = open(activity);
        // As the expected names show, pause item 0 is 500 ms, item 2 is 1000 ms, item 3 is 1500 ms
        // and item 4 is 2000 ms.
        click(activity, R.id.btnSpace);
        // 1000 ms cells are 1000 / 12 = 83 px wide at the first zoom
        drop(d.hsvFirst, pickFromLibrary(d, 2), 0);        // empty row: added
        drop(d.hsvFirst, pickFromLibrary(d, 0), 500);      // past the end: appended
        // 30 lies before the middle (about 41) of the lone 1000 ms cell, so the 1500 ms pause goes
        // first.
        drop(d.hsvFirst, pickFromLibrary(d, 3), 30);       // first half of cell 0: before it
        // Behind the 125 px 1500 ms cell, the 83 px 1000 ms cell has its middle near 166, and 200
        // is past it.
        drop(d.hsvFirst, pickFromLibrary(d, 4), 200);      // second half of cell 1 (125..208): after it
        assertEquals(Arrays.asList("1500ms", "1000ms", "2000ms", "500ms"), names(d.data.get(0)));

        // a cell moved within its row, to another row, and dropped on the library
        drop(d.hsvFirst, cell(d, 0, 0), 500);
        assertEquals(Arrays.asList("1000ms", "2000ms", "500ms", "1500ms"), names(d.data.get(0)));
        // Positions are measured on the row as it stands, moved cell included: widths 83, 166, 41
        // and 125 put the middle of cell 2 near 270, and 285 is past it.
        drop(d.hsvFirst, cell(d, 0, 0), 285);               // second half of cell 2 (250..291): after it
        assertEquals(Arrays.asList("2000ms", "500ms", "1000ms", "1500ms"), names(d.data.get(0)));
        drop(d.hsvFirst, cell(d, 0, 2), 10);                // and back before cell 0
        assertEquals(Arrays.asList("1000ms", "2000ms", "500ms", "1500ms"), names(d.data.get(0)));
        // Dropping onto the third row's view moves the cell across rows.
        drop(d.hsvThird, cell(d, 0, 1), 0);
        assertEquals(Arrays.asList("1000ms", "500ms", "1500ms"), names(d.data.get(0)));
        assertEquals(Arrays.asList("2000ms"), names(d.data.get(2)));
        // Dropping a timeline cell on the library grid or on the 3D view deletes it from its row.
        drop(d.gridView, cell(d, 0, 0), 10);
        drop(d.webView, cell(d, 2, 0), 10);
        assertEquals(Arrays.asList("500ms", "1500ms"), names(d.data.get(0)));
        assertTrue(d.data.get(2).isEmpty());
        drop(d.gridView, pickFromLibrary(d, 0), 10);        // a library item is just discarded
        assertEquals(2, d.data.get(0).size());
    }

    static MotionData motion(int joint, int... times) {
        MotionData m = new MotionData();
        // The default frames are cleared, so the motion has exactly one frame per time given.
        m.motion.clear();
        // Each frame holds 17 joint values, all set to joint, followed by its time in ms at index
        // 17.
        for (int t : times) {
            ArrayList<Integer> f = new ArrayList<>();
            for (int i = 0; i < 17; i++) f.add(joint);
            f.add(t);
            m.motion.add(f);
        }
        return m;
    }

    @Test
    public void mergeTakesHandsFromRowTwoAndLegsFromRowThree() {
        RootActivity activity = launch();
        DirectorFragment d = open(activity);
        d.data.get(0).add(motion(100, 1000));
        // Row lengths: the body row is 1000 ms, the hands row 3 × 500 = 1500 ms, and the legs row
        // 400 ms.
        d.data.get(1).add(motion(150, 500, 500, 500));
        d.data.get(2).add(motion(120, 400));
        MotionData merged = d.getMergeMotion();
        // cut at 400, 500, 1000, 1500
        assertEquals(4, merged.motion.size());
        // Consecutive cut points give the frame times 400, 100, 500 and 500 at index 17.
        assertEquals(Arrays.asList(400, 100, 500, 500),
                Arrays.asList(merged.motion.get(0).get(17), merged.motion.get(1).get(17),
                        merged.motion.get(2).get(17), merged.motion.get(3).get(17)));
        ArrayList<Integer> first = merged.motion.get(0);
        assertEquals(150, (int) first.get(DefaultValues.AllHand[0]));  // hands and head: row 2
        assertEquals(150, (int) first.get(DefaultValues.Head));
        assertEquals(120, (int) first.get(DefaultValues.AllLeg[0]));   // legs: row 3
        assertEquals(100, (int) merged.motion.get(1).get(DefaultValues.AllLeg[0]));  // then row 1
        // past the end of row 1 the last leg value holds
        assertEquals(100, (int) merged.motion.get(3).get(DefaultValues.AllLeg[0]));
    }

    @Test
    public void restoreSkipsEntriesThatFailToParse() throws Exception {
        MotionData pause = MotionData.createSpaceMotionData(750);
        // Rows are stored under the keys "0" to "2" as arrays of motion JSON strings; "{broken"
        // cannot be parsed, and row 1 is empty.
        org.json.JSONObject saved = new org.json.JSONObject()
                .put("0", new org.json.JSONArray().put(pause.toJSON()).put("{broken"))
                .put("1", new org.json.JSONArray())
                .put("2", new org.json.JSONArray().put(pause.toJSON()));
        // Launched first, so App's context and preferences exist before the write.
        launch();
        Common.writeSharePerf(Common.keys.MotionDirectorLastSave, saved.toString());
        DirectorFragment d = new DirectorFragment();
        // The fragment is never attached, so its three empty rows are set by hand.
        d.data = new ArrayList<>(Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
        d.load();
        assertEquals(Arrays.asList("750ms"), names(d.data.get(0)));
        // The broken entry is dropped, and the valid entry before it in row 0 is kept.
        assertEquals(Arrays.asList("750ms"), names(d.data.get(2)));
    }
}
