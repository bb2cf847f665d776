/*
 * Robolectric tests that pin down how MotionData stores, reshapes and persists motions: JSON round
 * trips and required keys, the frame at a given time, splitting rows at shared times and merging
 * them, filling unset joints, hand and leg views, pauses, joint mirroring, database rows and icon
 * cache eviction. TestSupport's launch and reset bracket every test. The frame and motion helpers
 * build motions whose frames hold 17 joint angles followed by a duration in ms, with -1 marking a
 * joint as unset.
 */
package com.bridedex.robohero.RoboHeroPlayer;

import static com.bridedex.robohero.TestSupport.launch;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.graphics.Bitmap;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.Common.IconCache;
import com.bridedex.robohero.Model.DBHelper;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene.DefaultValues;
import com.bridedex.robohero.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MotionDataTest {

    @Before
    public void setUp() {
        launch();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Builds one frame of 17 copies of joint followed by ms at index 17; for example, frame(100,
     * 300) gives seventeen 100s and then 300.
     */
    static ArrayList<Integer> frame(int joint, int ms) {
        ArrayList<Integer> f = new ArrayList<>();
        for (int i = 0; i < 17; i++) f.add(joint);
        f.add(ms);
        return f;
    }

    /**
     * Copies the frames into a new ArrayList so that tests can add to or change the motion list.
     */
    static MotionData motion(ArrayList<Integer>... frames) {
        MotionData m = new MotionData();
        m.motion = new ArrayList<>(Arrays.asList(frames));
        return m;
    }

    @Test
    public void jsonRoundTripAndRequiredKeys() throws Exception {
        MotionData m = motion(frame(100, 300), frame(-1, 200));
        m.setName("Hop");
        m.type = MotionData.Type.POSE;
        m.mid = 7;
        m.setBase64Sound("AAAA");
        // The total time is the sum of the frame durations, 300 + 200 = 500.
        MotionData back = MotionData.fromJSON(m.toJSON());
        assertEquals("Hop", back.getName());
        assertEquals(MotionData.Type.POSE, back.type);
        assertEquals(7, back.mid);
        assertEquals(m.motion, back.motion);
        assertEquals("AAAA", back.getBase64Sound());
        assertEquals(500, back.getTotalTime());

        // Each pass drops a single key from fresh JSON, so fromJSON must throw on each missing key
        // by itself.
        for (String key : new String[]{"state", "type", "motion"}) {
            org.json.JSONObject json = new org.json.JSONObject(m.toJSON());
            json.remove(key);
            try {
                MotionData.fromJSON(json.toString());
                fail("accepted a motion without " + key);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void frameAtTimeInterpolatesAndKeepsUnsetJoints() {
        ArrayList<Integer> second = frame(200, 500);
        // Joint 4 of the second frame is unset, so it must not be interpolated.
        second.set(4, -1);
        MotionData m = motion(frame(100, 500), second);
        // Time 750 lies 250 ms into the second frame, which runs from 500 to 1000. That is half of
        // its 500 ms, so joint 0 is 100 + (200 - 100) * 0.5 = 150, and the MS slot reads 250.
        ArrayList<Integer> mid = m.getFrameAtTime(750);
        assertEquals(150, (int) mid.get(0));   // half way from 100 to 200
        assertEquals(-1, (int) mid.get(4));    // -1 stays unset
        assertEquals(250, (int) mid.get(DefaultValues.MS));
        assertEquals(100, (int) m.getFrameAtTime(500).get(0));  // a frame's end picks that frame
        assertEquals(100, (int) m.getFrameAtTime(250).get(0));  // no start before frame 0: its target
        // Times past the 1000 ms total give null.
        assertNull(m.getFrameAtTime(1001));
    }

    @Test
    public void splitAtCommonTimesAndMergeRows() {
        MotionData a = motion(frame(100, 500), frame(200, 500));
        MotionData b = motion(frame(-1, 300), frame(-1, 700));
        b.motion.get(1).set(7, 150);
        ArrayList<MotionData> rows = new ArrayList<>(Arrays.asList(a, b));
        // The rows end at 500 and 1000, and at 300 and 1000, so the merged sorted end times are
        // 300, 500 and 1000, with the shared 1000 listed once.
        ArrayList<Integer> split = MotionData.getSplitTime(rows);
        assertEquals(Arrays.asList(300, 500, 1000), split);

        // The first 500 ms frame of a is cut at 300 into 300 and 200, and the second frame stays
        // at 500.
        MotionData a3 = a.splitWithTime(split);
        assertEquals(3, a3.motion.size());
        assertEquals(Arrays.asList(300, 200, 500),
                Arrays.asList(a3.motion.get(0).get(17), a3.motion.get(1).get(17), a3.motion.get(2).get(17)));

        // The split rows have the same frame count. Where the later row sets a joint it overrides
        // the earlier row, and where it holds -1 the earlier value stays, as joint 0 keeps 200.
        MotionData merged = MotionData.mergeMotionWithSameLength(
                new ArrayList<>(Arrays.asList(a3, b.splitWithTime(split))));
        assertEquals(3, merged.motion.size());
        assertEquals(150, (int) merged.motion.get(2).get(7));   // the later row wins
        assertEquals(200, (int) merged.motion.get(2).get(0));

        // When the rows differ in length, the merge takes the longer length, and joints that no
        // row sets stay at -1.
        MotionData shortRow = motion(frame(-1, 100));
        MotionData longer = MotionData.mergeMotionWithSameLength(
                new ArrayList<>(Arrays.asList(shortRow, motion(frame(-1, 100), frame(-1, 100)))));
        assertEquals(2, longer.motion.size());
        assertEquals(-1, (int) longer.motion.get(1).get(3));
    }

    @Test
    public void fixNoMotionAtStartFillsFromEarlierFramesOnly() {
        // The clone lets the test check that fixNoMotionAtStart leaves the shared ModelJointCenter
        // array unchanged.
        int[] center = DefaultValues.ModelJointCenter.clone();
        MotionData m = motion(frame(-1, 100), frame(90, 100), frame(-1, 100));
        // Frame 0 has no earlier frame and gets 135. Frame 2 takes 90 from frame 1 and not from
        // anything later.
        m.fixNoMotionAtStart();
        assertEquals(135, (int) m.motion.get(0).get(0));
        assertEquals(90, (int) m.motion.get(2).get(0));
        assertArrayEquals(center, DefaultValues.ModelJointCenter);
    }

    @Test
    public void handOnlyLegOnlyAndPauses() {
        MotionData m = motion(frame(100, 300));
        // Both views are new motions in which the other joints are set to -1. The leg view also
        // clears the head.
        MotionData hands = m.getHandOnly();
        MotionData legs = m.getLegOnly();
        for (int leg : DefaultValues.AllLeg) assertEquals(-1, (int) hands.motion.get(0).get(leg));
        for (int hand : DefaultValues.AllHand) assertEquals(100, (int) hands.motion.get(0).get(hand));
        for (int hand : DefaultValues.AllHand) assertEquals(-1, (int) legs.motion.get(0).get(hand));
        assertEquals(-1, (int) legs.motion.get(0).get(DefaultValues.Head));
        assertEquals(100, (int) m.motion.get(0).get(0));   // the original is untouched

        // A pause is named after its length in ms and lasts exactly that long.
        MotionData pause = MotionData.createSpaceMotionData(1500);
        assertEquals("1500ms", pause.getName());
        assertEquals(1500, pause.getTotalTime());
        // The SPACE type is expected to list ten pause motions.
        assertEquals(10, MotionData.getAllMotion(MotionData.Type.SPACE).size());
    }

    @Test
    public void jointMirrorReflectsAboutBothCentres() {
        // Each case maps an angle on one joint onto its mirror joint.
        assertEquals(120, RoboHeroScene.getJointMirror(0, 150));
        // right elbow (centre 60) onto the left elbow (centre 200)
        assertEquals(180, RoboHeroScene.getJointMirror(9, 80));
        assertEquals(100, RoboHeroScene.getJointMirror(16, 80));
    }

    @Test
    public void databaseRowsByTypeSkippingBadOnes() {
        MotionData m = motion(frame(100, 300));
        m.setName("Mine");
        // insertMotion returns the new row id, which later must match the mid read back.
        int mid = MotionData.insertMotion("Mine", m.toJSON(), "", 0, MotionData.Type.CUSTOM);
        MotionData.insertMotion("Pose", m.toJSON(), "", 0, MotionData.Type.POSE);
        // A row with broken JSON is written straight to the table, and getAllMotion must skip it,
        // so only one CUSTOM motion is listed.
        ContentValues bad = new ContentValues();
        bad.put("name", "broken");
        bad.put("json", "{not json");
        bad.put("type", MotionData.Type.CUSTOM);
        Common.dbHelper.getWritableDatabase().insert(DBHelper.DBMotion, null, bad);

        ArrayList<MotionData> custom = MotionData.getAllMotion(MotionData.Type.CUSTOM);
        assertEquals(1, custom.size());
        assertEquals(mid, custom.get(0).mid);

        custom.get(0).setName("Renamed");
        // Update and delete report success with true, and deleting the CUSTOM row leaves the POSE
        // row in place.
        assertTrue(MotionData.updateMotion(custom.get(0)));
        assertEquals("Renamed", MotionData.getAllMotion(MotionData.Type.CUSTOM).get(0).getName());
        assertTrue(MotionData.deleteMotion(custom.get(0)));
        assertEquals(0, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());
        assertEquals(1, MotionData.getAllMotion(MotionData.Type.POSE).size());
    }

    @Test
    public void iconCacheEvictsTheOldestTen() {
        IconCache cache = new IconCache();
        // After 36 inserts, k0 to k9 are gone and k10 to k35 remain, so the ten oldest keys were
        // evicted.
        for (int i = 0; i < 36; i++) {
            cache.putMap("k" + i, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        assertFalse(cache.hasMap("k9"));
        assertTrue(cache.hasMap("k10"));
        assertTrue(cache.hasMap("k35"));
    }
}
