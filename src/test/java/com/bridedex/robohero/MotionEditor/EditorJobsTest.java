/*
 * Drives the motion editor and its lists through the UI. It covers the My Motions and My Poses
 * lists with add, open, delete and preset opening, and frame and joint editing with save and
 * save-as. It also covers thumbnails from the page-backed ThumbnailGenerator, and the More menu's
 * copy, paste, mirror, sound and play. Dialog buttons are pressed by role and list dialogs are
 * picked by index, so the tests depend on the order of the menu entries. The robot stub counts the
 * requests sent during play, and the WebView's last loaded URL shows which JavaScript call the
 * editor made.
 */
package com.bridedex.robohero.MotionEditor;

import static com.bridedex.robohero.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene.DefaultValues;
import com.bridedex.robohero.RootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.RobotControllerStub;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    @After
    public void tearDown() {
        reset();
        // clipBoard is static and would otherwise carry a copied part into the next test.
        MotionEditorFragment.clipBoard = null;
    }

    ListView list(RootActivity activity) {
        return activity.findViewById(R.id.lvList);
    }

    MotionEditorFragment editor(RootActivity activity) {
        return (MotionEditorFragment) shown(activity);
    }

    static int insert(String name, int type) {
        MotionData m = new MotionData();
        m.setName(name);
        m.type = type;
        // Stores the motion directly in the database under the given name and type, bypassing the
        // editor, and returns insertMotion's result.
        return MotionData.insertMotion(name, m.toJSON(), "", 0, type);
    }

    @Test
    public void myMotionsListAddEditDeleteAndOpenPreset() {
        RootActivity activity = launch();
        insert("Walk", MotionData.Type.CUSTOM);
        insert("Wave", MotionData.Type.POSE);
        click(activity, R.id.btnMotionEditor);
        // Only the CUSTOM motion is listed; the pose belongs to the pose list.
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Walk", ((MotionData) list(activity).getAdapter().getItem(0)).getName());

        click(activity, R.id.btnAdd);
        assertEquals(MotionEditorFragment.Mode.NEW, editor(activity).mode);
        activity.onBackPressed();
        idle();
        // Tapping a saved motion opens it in EDIT mode with its name shown.
        list(activity).performItemClick(null, 0, 0);
        idle();
        assertEquals(MotionEditorFragment.Mode.EDIT, editor(activity).mode);
        assertEquals("Walk", ((TextView) activity.findViewById(R.id.tvName)).getText().toString());
        activity.onBackPressed();
        idle();

        click(activity, R.id.btnDeleteMode);
        // Delete mode shows each row's delete button; clicking it removes the motion from both the
        // list and the database.
        View delete = list(activity).getChildAt(0).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals(0, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());

        // The Open item shows the preset tabs, starting on the normal motions.
        shadowOf(activity).clickMenuItem(R.id.item_open);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontalScrollView).getVisibility());
        assertEquals(MotionData.normal.size(), list(activity).getAdapter().getCount());
        click(activity, R.id.btnTabCombat);
        assertEquals(MotionData.combat.size(), list(activity).getAdapter().getCount());
        list(activity).performItemClick(null, 1, 1);
        idle();
        MotionEditorFragment opened = editor(activity);
        assertEquals(MotionEditorFragment.Mode.NEW, opened.mode);
        // The editor receives its own object rather than the preset itself, and saving stores it
        // as a new CUSTOM motion.
        assertNotSame(MotionData.combat.get(1), opened.motion);
        assertEquals(MotionData.combat.get(1).getName(), opened.motion.getName());
        opened.saveMotion();
        assertEquals(1, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());
    }

    @Test
    public void myPosesAddSaveListAndDelete() {
        RootActivity activity = launch();
        click(activity, R.id.btnPoseList);
        assertEquals(0, list(activity).getAdapter().getCount());
        click(activity, R.id.btnAdd);
        assertEquals(MotionEditorFragment.Mode.POSE_NEW, editor(activity).mode);
        // Saving a new pose switches the editor to POSE_EDIT, and the list then shows it with type
        // POSE.
        shadowOf(activity).clickMenuItem(R.id.item_save);
        idle();
        assertEquals(MotionEditorFragment.Mode.POSE_EDIT, editor(activity).mode);
        activity.onBackPressed();
        idle();
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals(MotionData.Type.POSE, ((MotionData) list(activity).getAdapter().getItem(0)).type);
        list(activity).performItemClick(null, 0, 0);
        idle();
        assertEquals(MotionEditorFragment.Mode.POSE_EDIT, editor(activity).mode);
        activity.onBackPressed();
        idle();
        click(activity, R.id.btnDeleteMode);
        list(activity).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(0, MotionData.getAllMotion(MotionData.Type.POSE).size());
    }

    @Test
    public void editorFramesJointsAndSave() {
        RootActivity activity = launch();
        click(activity, R.id.btnMotionEditor);
        click(activity, R.id.btnAdd);
        MotionEditorFragment e = editor(activity);
        WebView web = e.webView;
        TextView title = activity.findViewById(R.id.tvTitle);

        // New adds a second frame and Next selects it; the title starts with position/count and
        // then a time.
        click(activity, R.id.btnNew);
        assertEquals(2, e.motion.motion.size());
        click(activity, R.id.btnNext);
        assertEquals(1, e.frameIndex);
        assertTrue(title.getText().toString().startsWith("2/2, 1.00"));
        idle();
        ThumbViewHolder second = (ThumbViewHolder) e.thumbList.findViewHolderForAdapterPosition(1);
        // The selected frame's thumbnail title is bold, and tapping the first thumbnail selects
        // frame 0 again.
        assertEquals(Typeface.BOLD, second.tvTitle.getTypeface().getStyle());
        ((ThumbViewHolder) e.thumbList.findViewHolderForAdapterPosition(0)).itemView.performClick();
        idle();
        assertEquals(0, e.frameIndex);

        // joint 0 slider and its +1/-1
        ListView joints = activity.findViewById(R.id.jointList);
        // The joint rows appear asynchronously, so the test waits for the list to fill.
        waitFor(() -> joints.getChildCount() > 0, 2000);
        View row = joints.getChildAt(0);
        ((SeekBar) row.findViewById(R.id.sbSlider)).setProgress(10);
        // Progress 10 gives joint 0 the value 70 rather than 10, so this slider does not map
        // progress one to one; the value also reaches the page through setServo.
        assertEquals(70, (int) e.motion.motion.get(0).get(0));
        assertEquals("javascript:setServo( 0 , 70)", shadowOf(web).getLastLoadedUrl());
        row.findViewById(R.id.btnAddOne).performClick();
        row.findViewById(R.id.btnAddOne).performClick();
        row.findViewById(R.id.btnMinusOne).performClick();
        // Starting from 70, +1, +1 and -1 leave 71.
        assertEquals(71, (int) e.motion.motion.get(0).get(0));
        // the time row sets the frame's ms
        View timeRow = joints.getAdapter().getView(DefaultValues.MS, null, joints);
        ((SeekBar) timeRow.findViewById(R.id.sbSlider)).setProgress(700);
        assertEquals(700, (int) e.motion.motion.get(0).get(DefaultValues.MS));

        click(activity, R.id.btnStand);
        assertEquals(RoboHeroScene.getStandData(), e.motion.motion.get(0));

        // rename
        click(activity, R.id.tvName);
        EditText name = findEditText(latestDialog().getWindow().getDecorView());
        name.setText("Hop");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hop", e.motion.getName());

        // delete asks, then removes; the last frame resets to stand
        e.motion.motion.get(0).set(3, 90);
        click(activity, R.id.btnDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, e.motion.motion.size());
        e.motion.motion.get(0).set(3, 90);
        click(activity, R.id.btnDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, e.motion.motion.size());
        assertEquals(RoboHeroScene.getStandData(), e.motion.motion.get(0));

        // Save inserts, then Save updates and Save as adds a row
        shadowOf(activity).clickMenuItem(R.id.item_save);
        // The first Save of a new motion inserts it and switches the editor to EDIT.
        assertEquals(MotionEditorFragment.Mode.EDIT, e.mode);
        int mid = e.motion.mid;
        e.motion.setName("Hop 2");
        shadowOf(activity).clickMenuItem(R.id.item_save);
        // In EDIT mode Save asks first; the positive button updates the same row, so one CUSTOM
        // motion remains, under the new name.
        press(DialogInterface.BUTTON_POSITIVE);
        ArrayList<MotionData> saved = MotionData.getAllMotion(MotionData.Type.CUSTOM);
        assertEquals(1, saved.size());
        assertEquals("Hop 2", saved.get(0).getName());
        shadowOf(activity).clickMenuItem(R.id.item_save);
        // The neutral button, Save as, inserts a second row and gives the motion a new mid.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());
        assertNotEquals(mid, e.motion.mid);

        // Back with unsaved changes asks; a cancelled Save keeps asking; leaving pops the editor
        click(activity, R.id.btnNew);
        activity.onBackPressed();
        idle();
        // Neutral on the leave prompt chooses Save, and its dialog is then cancelled, so the
        // changes stay unsaved.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_NEGATIVE);
        activity.onBackPressed();
        idle();
        // Back still asks, and the editor stays until the prompt is answered.
        assertSame(e, shown(activity));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof MotionListFragment);
        // Leaving returns to the list, which shows both saved motions.
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void thumbnailsComeFromThePageAndStayDrawable() {
        RootActivity activity = launch();
        ThumbnailGenerator g = Common.global.thumbnail;
        g.viewDidLoad();   // what the page calls once loaded
        Bitmap pixel = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        pixel.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A 2×2 JPEG wrapped in a data URL serves as the page's answer to every request.
        String image = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);

        // the page answers a request: the request is ready and its image cached
        ImageView iv = new ImageView(activity);
        ThumbnailGenerator.ThumbCallback a = new ThumbnailGenerator.ThumbCallback(RoboHeroScene.getStandData(), iv);
        AtomicBoolean ready = new AtomicBoolean();
        a.runnable = () -> ready.set(true);
        // A first request misses the cache and is queued, so getSnapshotQueue returns false.
        assertFalse(g.getSnapshotQueue(a));
        waitFor(() -> sent(g, a), 3000);
        // Answering with the request's key runs its runnable and caches the image under that key.
        g.getImageBase64WithKey(a.key, image);
        waitFor(ready::get, 1000);   // well before the 1.4 s wait for an answer runs out
        ThumbnailGenerator.ThumbCallback hit = new ThumbnailGenerator.ThumbCallback(RoboHeroScene.getStandData(), iv);
        // A second request for the same frame is served from the cache.
        assertTrue(g.getSnapshotQueue(hit));

        // an unanswered request gives way to a newer one for the same view
        ImageView other = new ImageView(activity);
        ThumbnailGenerator.ThumbCallback b = new ThumbnailGenerator.ThumbCallback(frame(100), other);
        g.getSnapshotQueue(b);
        waitFor(() -> sent(g, b), 3000);
        ThumbnailGenerator.ThumbCallback c = new ThumbnailGenerator.ThumbCallback(frame(110), other);
        g.getSnapshotQueue(c);
        waitFor(() -> sent(g, c), 4000);

        // evicting the oldest entry leaves a bitmap that is shown drawable
        for (int i = 0; i < ThumbnailGenerator.hashCacheMax; i++) g.getImageBase64WithKey("other" + i, image);
        g.getSnapshotQueue(new ThumbnailGenerator.ThumbCallback(frame(120), new ImageView(activity)));
        assertFalse(g.hashCache.containsKey(a.key));
        // hit took its bitmap from a's cache entry, so eviction must leave that bitmap unrecycled
        // while an ImageView can still draw it.
        assertFalse(hit.bitmap.isRecycled());
    }

    static boolean sent(ThumbnailGenerator g, ThumbnailGenerator.ThumbCallback tc) {
        // String.valueOf turns a null URL into "null", so a page with nothing loaded yet reads as
        // not sent.
        return String.valueOf(shadowOf(g.webView).getLastLoadedUrl()).contains("\"key\":\"" + tc.key + "\"");
    }

    static ArrayList<Integer> frame(int joint) {
        ArrayList<Integer> f = RoboHeroScene.getStandData();
        // Setting all 17 joints to one value makes the frames built for different values differ.
        for (int i = 0; i < 17; i++) f.set(i, joint);
        return f;
    }

    static EditText findEditText(View v) {
        // A depth-first search that returns the first EditText it finds, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = findEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void editorMoreCopyPasteMirrorSoundAndPlay() throws Exception {
        RobotControllerStub robot = new RobotControllerStub();
        try {
            saveRobotUrl(robot.url());
            RootActivity activity = launch();
            connect(activity, robot);
            click(activity, R.id.btnMotionEditor);
            click(activity, R.id.btnAdd);
            MotionEditorFragment e = editor(activity);
            WebView web = e.webView;

            // Paste is offered only once something is copied
            click(activity, R.id.btnMore);
            pick(0);
            // With nothing copied, the copy/paste list has three entries; after copying it has
            // four, and the last one pastes.
            assertEquals(3, latestDialog().getListView().getAdapter().getCount());
            e.motion.motion.get(0).set(6, 180);
            e.motion.motion.get(0).set(1, 100);
            pick(1); // copy hands
            click(activity, R.id.btnNew);
            click(activity, R.id.btnStand);
            click(activity, R.id.btnMore);
            pick(0);
            assertEquals(4, latestDialog().getListView().getAdapter().getCount());
            pick(3);
            assertEquals(180, (int) e.motion.motion.get(0).get(6));
            // Joint 6 comes back with the copied 180, while joint 1 keeps its stand value of 135,
            // so joint 1 is not part of the hands copy.
            assertEquals(135, (int) e.motion.motion.get(0).get(1));

            // mirror: one hand onto the other, then swap both sides
            click(activity, R.id.btnMore);
            pick(1);
            pick(1);
            // Mirroring one hand writes the mirror of joint 6's 180 into joint 9.
            assertEquals(RoboHeroScene.getJointMirror(6, 180), (int) e.motion.motion.get(0).get(9));
            e.motion.motion.get(0).set(0, 100);
            click(activity, R.id.btnMore);
            pick(1);
            pick(4);
            assertEquals(RoboHeroScene.getJointMirror(0, 100), (int) e.motion.motion.get(0).get(15));
            // Swapping sides exchanges joints 0 and 15, each stored as the mirror of the other's
            // value.
            assertEquals(RoboHeroScene.getJointMirror(15, 135), (int) e.motion.motion.get(0).get(0));

            // record sound, then remove it
            click(activity, R.id.btnMore);
            pick(3);
            // Positive stops the recording and keeps it.
            press(DialogInterface.BUTTON_POSITIVE);
            assertNotNull(e.motion.getBase64Sound());
            // syncFrame refreshes the frame view, so the sound icon appears.
            e.syncFrame();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSound).getVisibility());
            click(activity, R.id.btnMore);
            pick(3);
            // The same entry removes an existing sound.
            assertNull(e.motion.getBase64Sound());
            // a recording whose countdown runs out is kept too
            click(activity, R.id.btnMore);
            pick(3);
            // Waits up to 13 s for the countdown to end and store the sound, and then removes it
            // again.
            waitFor(() -> e.motion.getBase64Sound() != null, 13000);
            click(activity, R.id.btnMore);
            pick(3);

            // play: the robot gets each frame, the 3D page the motion; Home resets the camera
            robot.requests.clear();
            click(activity, R.id.btnPlay);
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("executeMotion("));
            // The motion has two frames, so two /online? requests are expected.
            waitFor(() -> robot.requests.stream().filter(r -> r.startsWith("/online?")).count() == 2, 5000);
            click(activity, R.id.btnHome);
            // Home asks the page to reset its camera.
            assertEquals("javascript:resetCamera() ;", shadowOf(web).getLastLoadedUrl());
        } finally {
            robot.stop();
        }
    }
}
