/*
 * Checks sharing and importing of motions through ShareServerStub, which each test starts as the
 * HTTP proxy and whose motions map the tests fill and inspect. Sharing goes through the editor's
 * More menu and the director's share item. It is judged by the alert text, the clipboard and what
 * the stub stored. Importing is driven by share-link intents and by direct raw-data fetches, and
 * is judged by alerts and by MotionData's stored lists. The strings below must match the app's
 * messages exactly, since the tests wait for alerts with these texts.
 */
package com.bridedex.robohero.Common;

import static com.bridedex.robohero.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RootActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import stubs.ShareServerStub;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * SHARED receives the share link through %s.
     */
    static final String SHARED = "Motion Share Success, %s has copy to your clipboard";
    static final String FAILED = "Motion Share Error, Please check your internet connection and try again later.";
    static final String IMPORTED = "Import Motion Success!";
    static final String IMPORT_FAILED = "Import Motion failure, please try again later.";
    ShareServerStub share;

    @Before
    public void startShareServer() throws Exception {
        share = new ShareServerStub();
        share.useAsProxy();
    }

    /**
     * After reset() clears the app state, the stub stops, and http.proxyPort is pointed elsewhere
     * so later traffic does not go to the stopped server's port.
     */
    @After
    public void stopShareServer() {
        reset();
        share.stop();
        System.setProperty("http.proxyPort", "9");
    }

    static String clipboard(RootActivity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws NullPointerException if nothing was copied, which fails the test.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void shareFromEditorAndDirector() {
        RootActivity activity = launch();
        click(activity, R.id.btnMotionEditor);
        click(activity, R.id.btnAdd);
        click(activity, R.id.btnMore);
        pick(2);
        // The stub gives the first shared motion id 1, so the link is the share base address
        // followed by 1.
        String link = API.getShareBaseUrl() + "1";
        waitForAlert(String.format(SHARED, link), 5000);
        assertEquals(link, clipboard(activity));
        assertTrue(share.motions.containsKey(1));

        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        idle();
        click(activity, R.id.btnMotionDirector);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.item_share);
        waitForAlert(FAILED, 5000);   // an empty timeline has no frames
        // The failed share stored nothing, so the stub still holds only the editor's motion.
        assertEquals(1, share.motions.size());
    }

    @Test
    public void shareLinkOpensAppAndImportsMotion() throws Exception {
        MotionData pose = new MotionData();
        pose.setName("Shared Pose");
        pose.type = MotionData.Type.POSE;
        // The pose is placed in the stub under id 4 before launch, so the link below resolves to
        // it.
        share.motions.put(4, pose.toJSON());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(API.getShareBaseUrl() + "4"));

        RootActivity activity = launch(view);
        // Checks that the manifest's intent filter routes such a link to RootActivity.
        assertEquals(RootActivity.class.getName(),
                activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        waitForAlert(IMPORTED, 5000);
        assertEquals("Shared Pose", MotionData.getAllMotion(MotionData.Type.POSE).get(0).getName());

        // Cleared so that the next waitForAlert can match only the alert from the following
        // launch.
        ShadowAlertDialog.reset();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(API.getShareBaseUrl() + "5")));
        waitForAlert(IMPORT_FAILED, 5000);   // nothing is shared under 5
        ShadowAlertDialog.reset();
        launch();
        sleep(500);
        idle();
        // A launch without a link raises no alert and leaves the stored motions unchanged.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, MotionData.getAllMotion(MotionData.Type.POSE).size());
        assertEquals(0, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());
    }

    @Test
    public void importStoresOnlyCustomMotionsAndPoses() {
        launch();
        int[] types = {MotionData.Type.CUSTOM, MotionData.Type.NORMAL, MotionData.Type.POSE};
        for (int i = 0; i < types.length; i++) {
            MotionData m = new MotionData();
            m.type = types[i];
            // Ids run from 1 to 3 in the order CUSTOM, NORMAL, POSE.
            share.motions.put(i + 1, m.toJSON());
            ShadowAlertDialog.reset();
            // The raw-data address is built directly here, so the share-link rewrite is skipped.
            MotionData.ImportMotionDataByUrl(API.getServerUrl() + "motion_raw/" + (i + 1));
            // a built-in type is not stored, and says so
            waitForAlert(types[i] == MotionData.Type.NORMAL ? IMPORT_FAILED : IMPORTED, 5000);
        }
        assertEquals(1, MotionData.getAllMotion(MotionData.Type.CUSTOM).size());
        assertEquals(1, MotionData.getAllMotion(MotionData.Type.POSE).size());
    }

    @Test
    public void rawDataAddressRewritesSchemeAndPath() throws Exception {
        // Only the address text changes; for example, /motion/5 becomes /motion_raw/5.
        assertEquals("http://host/motion_raw/5", API.getRoboheroMotionRawDataUrl(new URL("http://host/motion/5")));
        // every "motion" is rewritten, the share host's name included; the proxy routes by path
        assertEquals("http://api.motion_rawshare.example/motion_raw/4",
                API.getRoboheroMotionRawDataUrl(new URL(API.getShareBaseUrl() + "4")));
    }
}
