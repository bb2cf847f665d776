/*
 * Tests RoboHeroRemote's HTTP calls against RobotControllerStub, which records request paths and
 * keeps servo and EEPROM values. Before each test a fresh stub is started, the app is launched and
 * a remote is pointed at the stub's URL. After each test the app is reset and the stub stopped.
 * The tests cover sending online frames, saving EEPROM, alive checks, pose playback and slider
 * updates being collapsed into one request per servo.
 */
package com.bridedex.robohero.RoboHeroPlayer;

import static com.bridedex.robohero.TestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.RobotControllerStub;

@RunWith(RobolectricTestRunner.class)
public class RoboHeroRemoteTest {
    RobotControllerStub robot;
    RoboHeroRemote remote;

    @Before
    public void setUp() throws Exception {
        robot = new RobotControllerStub();
        launch();
        remote = new RoboHeroRemote(robot.url());
    }

    @After
    public void tearDown() {
        reset();
        robot.stop();
    }

    @Test
    public void onlineSendsSeventeenJointsAndFrameTime() {
        // Indices 0 to 16 go out as m0 to m16 and index 17 goes out as t1. The -1 for joint 16 is
        // sent as-is, and afterwards the stub reports servo 16 at 135.
        remote.online(new int[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, -1, 450});
        waitFor(() -> robot.requests.size() == 1, 3000);
        assertEquals("/online?m0=100&m1=101&m2=102&m3=103&m4=104&m5=105&m6=106&m7=107&m8=108&m9=109"
                + "&m10=110&m11=111&m12=112&m13=113&m14=114&m15=115&m16=-1&t1=450", robot.requests.get(0));
        assertEquals(115, robot.servos[15]);
        assertEquals(135, robot.servos[16]);
    }

    @Test
    public void saveEepromNeedsEighteenValuesAndAllWrites() {
        ArrayList<Integer> values = new ArrayList<>(Collections.nCopies(17, 3));
        // Seventeen values are refused before any request is made.
        assertFalse(remote.saveEeprom(values));
        assertTrue(robot.requests.isEmpty());

        values.add(0);
        assertTrue(remote.saveEeprom(values));
        assertEquals(3, robot.eeprom[16]);

        // Once the stub is down, the write fails and saveEeprom returns false.
        robot.stop();
        assertFalse(remote.saveEeprom(values));
    }

    @Test
    public void isAliveUrlReadsEepromAndRejectsOtherReplies() throws Exception {
        assertTrue(remote.isAliveUrl());
        // The parsed EEPROM list, printed without brackets or spaces, must match the stub's EEPROM
        // text.
        assertEquals(robot.eepromText(), remote.getEEPROM().toString().replaceAll("[\\[\\] ]", ""));

        // A server on a free port answers 200 with some other body, so a 200 status alone must not
        // count as alive.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            byte[] body = "robot busy".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            assertFalse(remote.isAliveUrl("http://127.0.0.1:" + busy.getAddress().getPort() + "/"));
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void poseWithAShortFrameEndsAndTheNextPosePlays() {
        MotionData shortFrame = new MotionData();
        // Removing index 17 leaves the default frame without its time. The pose must still be
        // accepted and playback must end, after which a new pose plays normally.
        shortFrame.motion.get(0).remove(17);
        assertTrue(remote.executePose(shortFrame));
        waitFor(() -> !remote.isPlayingMotion(), 2000);

        assertTrue(remote.executePose(new MotionData()));
        waitFor(() -> robot.requests.size() == 1, 3000);
        assertTrue(robot.requests.get(0).startsWith("/online?m0="));
    }

    @Test
    public void sliderSendsOnlyTheLatestAnglePerServo() {
        // The three calls are made while the test holds sliderLock. Servo 3's first value of 100
        // must be replaced by 120, leaving one request per servo.
        synchronized (remote.sliderLock) {
            remote.setServo_Slider(3, 100);
            remote.setServo_Slider(3, 120);
            remote.setServo_Slider(16, 80);
        }
        waitFor(() -> robot.requests.size() == 2, 3000);
        // The wait and recheck make sure that no third request arrives late.
        sleep(300);
        assertEquals(2, robot.requests.size());
        assertTrue(robot.requests.containsAll(Arrays.asList(
                "/controller?servo=3&value=120", "/controller?gpid=12&value=80")));
    }
}
