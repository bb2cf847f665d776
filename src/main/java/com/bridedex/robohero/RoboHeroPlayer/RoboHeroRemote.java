/*
 * Controls the robot over HTTP relative to a base URL. Pose playback sends one online request per
 * frame from PoseThread and waits for each frame's time value. Slider moves go through a buffer
 * that SliderThread drains. Single servos, program numbers and EEPROM writes are individual GET
 * requests. The no-argument constructor starts a WatchThread that polls the eeprom endpoint to
 * keep watchAlive current, and findRoboHeroAuto searches the stored and default URLs on its own
 * thread. State is shared between threads through plain fields.
 */
package com.bridedex.robohero.RoboHeroPlayer;

import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bridedex.robohero.Common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoboHeroRemote {

    public static String TAG = "RoboHeroRemote";

    RequestQueue queue;
    /**
     * Frames of the running pose; together with poseThread it stops a second executePose while one
     * is playing.
     */
    ArrayList<ArrayList< Integer > > pose;
    /**
     * Callback of the latest findRoboHeroAuto call.
     */
    FindRoboheroCallback tempCB;

    /**
     * Base URL ending in a slash; endpoints are appended directly, e.g. url + "controller?pm=99".
     */
    public String url = "http://192.168.4.1/";
    boolean watchRunning = true;
    WatchThread watchThread = null;
    PoseThread poseThread = null;
    float ver = 1.0f;
    int volt = 0;
    String msg ="";
    int low = 0;
    /**
     * True while the last check succeeded or a pose is playing; written by WatchThread and by the
     * finder.
     */
    public boolean watchAlive = false;
    /**
     * Values from the last successful isAliveUrl; null before any success.
     */
    ArrayList< Integer > eeprom = null;
    /**
     * Round-trip time in ms of the latest answered online request; PoseThread resets it to 0 after
     * each frame.
     */
    long lastOnlineResponseTime = 0;
    /**
     * Guards sliderBuffer and sliderThread.
     */
    Object sliderLock = new Object();



    public class RunThread extends Thread{
        @Override
        public void run() {
        }
    }



    /**
     * Uses Common.activity as the Volley context. A stored URL takes precedence over the default,
     * and only this constructor starts the watch thread.
     */
    public RoboHeroRemote(){

        queue = Volley.newRequestQueue(Common.activity);
        url = Common.readSharePerf(Common.keys.RoboHeroUrl);

        if( url == null || url.isEmpty() ){
            url = RoboHeroScene.DefaultValues.RoboHeroUrl;
        }

        watchThread = new WatchThread();
        watchThread.start(); // always run

    }

    /**
     * No watch thread here, so watchAlive changes only through the finder.
     */
    public RoboHeroRemote( String url ){
        this.url = url;
        queue = Volley.newRequestQueue(Common.activity);
    }

    public static String getNotiName(){

        return "RoboHeroRemote";
    }

    /**
     * Stops the Volley queue as well, so requests still queued are not sent.
     */
    public void close(){

        try {
        watchRunning = false;
        if( watchThread != null ) {
            // Both loops end once their field or watchRunning is cleared; interrupt wakes them
            // from their sleeps.
            watchThread.interrupt();
            watchThread = null;
        }
        if( poseThread != null ) {
            poseThread.interrupt();
            poseThread = null;
        }
        queue.stop();

        }catch( Exception e ){
            Log.e(TAG, "Close Error" );
        }

    }

    /**
     * Returns true only if it started playback; the sound starts on the calling thread while the
     * frames go out on PoseThread.
     */
    public boolean executePose( MotionData data ){

        boolean ret = false;

        try {

            if (poseThread == null && pose == null) {

                pose = data.motion;
                poseThread = new PoseThread();
                poseThread.start();

                String base64 = data.getBase64Sound();
                if( base64 != null ){
                    Common.playByBase64( base64 );
                }else{
                    Log.e( TAG , "No Base la @@");
                }

                ret = true;

            } else {

                Log.e(TAG, "Pose Running");

            }
        }catch (Exception ex){
            Log.e(TAG, "execute Pose Error:"+ex.getMessage() );
        }

        return ret;
    }

    /**
     * A parse failure is logged, and false is returned.
     */
    public boolean executePose( String json ){

        boolean ret = false;
        try {

            MotionData data = MotionData.fromJSON( json );
            ret = executePose(data);

        }catch (Exception ex){
            Log.e(TAG, "execute Pose Error:"+ex.getMessage() );
        }
        return ret;

    }


    /**
     * True from executePose until PoseThread clears poseThread when it ends.
     */
    public boolean isPlayingMotion(){

        if( poseThread != null ){
            return true;
        }else{
            return false;
        }

    }

    public class PoseThread extends Thread{

        @Override
        public void run() {

            lastOnlineResponseTime = 0;

            if( pose != null ) {
                try {

                // close ends playback by clearing poseThread, which this condition checks.
                for( int index = 0 ; index < pose.size() && poseThread != null; index++ ) {

                    Log.i(TAG, "Pose Running:"+pose.get(index).toString() );
                    // online only enqueues the request; the sleep below covers the move.
                    online( pose.get(index) );
                    // The value at index MS is the move time; the wait is that value plus 20, e.g.
                    // 500 gives 520 ms.
                    int needSleepMS = pose.get(index).get(RoboHeroScene.DefaultValues.MS);

                    needSleepMS += 10; // 一点间隔
                    msleep( needSleepMS + 10 );

                    long tempLast = lastOnlineResponseTime;
                    Log.i(TAG, "lastOnlineResponseTime = "+lastOnlineResponseTime );
                    Log.i(TAG, "queue size = "+queue );

                    // The extra waits add up for slow replies: a 250 ms reply adds 100 ms, 500
                    // adds 300, and 800 adds 700.
                    if( tempLast > 200 ){
                        msleep(100);
                    }
                    if( tempLast > 400 ){
                        msleep(200);
                    }

                    if( tempLast > 700 ){
                        msleep(400);
                    }

                    // With the reset, the next frame sees only its own reply; an unanswered
                    // request leaves 0 and adds no wait.
                    lastOnlineResponseTime = 0;

                }

                Log.i(TAG, "Run Pose Finished!" );
                }catch (Exception ex){
                    // A frame without 18 entries ends the pose; the fields below are still cleared.
                    Log.e(TAG, "Run Pose Error:"+ex.getMessage() );
                }
            }

            // Clearing both fields lets executePose start again.
            pose = null;
            poseThread = null;
            return;
        }
    }

    public void msleep(int ms){

        try{
            Thread.sleep(ms);
        }catch(Exception e){

        }

    }

    // get single servod frame
    public void setServo( int index , int angle ){
        controlServo( index, angle );
    }

    public void setServos(ArrayList<Integer> m){
    }

    public void lockServo(){

    }

    /**
     * Fire-and-forget GET through the Volley queue; e.g. pm 99 sends url + "controller?pm=99".
     */
    public void runPM( int pm ){
        String url = this.url + "controller?pm=" + pm;
        httpGet( url );
    }

    public void runPMS( int pms ){
        String url = this.url + "controller?pm=" + pms;
        httpGet( url );
    }

    public void setServosZeroMS(ArrayList<Integer> m ){


    }


    //////////////////////////////////// HTTP REQUESTS ////////////////////////////////////
    public void controlServo(int servo, int value ){

        String url = null;
        if( servo >= 0 && servo <= 15 ) {
            url = this.url + "controller?servo=" + servo + "&value=" + value;
        }else{
            url = this.url + "controller?gpid=" + 12 + "&value=" + value;
        }
        Log.i(TAG, "RunUrl: "+url);
        try {
            Common.http_get_noResponse(url, 300);
        }catch( Exception ex ){
            Log.e(TAG, "Control SErvo fail"+ex.getMessage() );
        }

    }

    /**
     * 1000 ms timeout and no retries; both the response and any error are ignored.
     */
    public void httpGet(String url){

        StringRequest getRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        getRequest.setRetryPolicy(new DefaultRetryPolicy(1000 , 0, 1f));
        queue.add(getRequest);

    }

    /**
     * Blocks the caller with 17 synchronous GETs 50 ms apart, so it must run off the UI thread.
     * The list needs more than 17 values, e.g. a list of 17 is rejected. Returns true only if all
     * 17 requests complete without an exception.
     */
    public boolean saveEeprom( ArrayList< Integer > _eeprom ){

        boolean finalResult = false;

        int successCount = 0;
        int errorCount = 0;
        if( _eeprom != null ){

            if( _eeprom.size() <= 17 ){
                Log.e(TAG, "EEPROM SIZE too small = "+_eeprom.size() );
            }else {

                for (int i = 0; i < 17; i++) {

                    String url = this.url + "save?key=" + i + "&value=" + String.valueOf(_eeprom.get(i));

                    try {

                        String result = Common.http_get(url);
                        Log.i(TAG, "SaveEEPROM=" + result);

                        successCount ++;
                    } catch (Exception e) {

                        errorCount ++;

                    }
                    msleep( 50 );

                }

                if( successCount == 17 && errorCount == 0 ){
                    finalResult = true;
                }

            }

        }

        return finalResult;
    }

    /**
     * Copies the array into a list and sends it the same way.
     */
    public void online(int[] m2){
        ArrayList<Integer> m = new ArrayList< Integer >();
        for( int x : m2 ){
            m.add( x );
        }
        online(m);

    }

    /**
     * Sends m0 to m16 plus t1, taken from index MS; e.g. "online?m0=90&…&m16=0&t1=500".
     */
    public void online(ArrayList<Integer> m){


        if( m.size() < 18 ){
            Log.e(TAG, "Online Arr Size Error:"+m.toString() );
        }

        String url = this.url + "online?";

        for( int i = 0 ; i < 17 ; i ++ ){
            url += "m" + i + "=" + String.valueOf( m.get(i) ) + "&";
        }

        int time = m.get(RoboHeroScene.DefaultValues.MS);
        url += "t1=" + String.valueOf( time );


        Log.i(TAG, "Servo Online: "+url);

        // The response listener runs on Volley's delivery thread, the main thread by default, and
        // writes the timing that PoseThread reads.
        long startOnlineTime = System.currentTimeMillis() ;

        StringRequest getRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "Online Response:"+response );
                        lastOnlineResponseTime = System.currentTimeMillis() - startOnlineTime ;
                        Log.i(TAG, "Cost time ="+lastOnlineResponseTime );

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i(TAG, "Online Error:"+error.getMessage() );

                    }
                });

        // 3000 ms timeout and no retry; an error leaves lastOnlineResponseTime unchanged.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(3000 , 0, 1f));
        queue.add(getRequest);

    }

    public boolean isAliveUrl(){

        return isAliveUrl( url );

    }
    /**
     * Blocking GET of url + "eeprom". The reply must be comma-separated integers, which are
     * wrapped into a JSON array; e.g. "1,2,3" becomes {"eeprom":[1,2,3]}. Any network or parse
     * failure returns false and leaves eeprom as it was.
     */
    public boolean isAliveUrl( String url ){

        try {
            String eepromStr = Common.http_get(url + "eeprom");
            String jsonStr = "{ \"eeprom\": [ " + eepromStr + " ] }";

            JSONObject obj = new JSONObject(jsonStr);

            if (obj.has("eeprom")) {

                JSONArray arr = obj.getJSONArray("eeprom");
                ArrayList<Integer> eeprom = new ArrayList<Integer>();
                for (int i = 0; i < arr.length(); i++) {
                    eeprom.add(arr.getInt(i));
                }

                this.eeprom = eeprom;

                return true;
            }

        }catch(Exception ex ){
            Log.e(TAG, "isAlive Fail, return nil,"+ex.getMessage() );
        }
        return false;
    }

    public ArrayList< Integer > getEEPROM(){
        return eeprom;
    }

    public void startWatch(){

    }

    public void endWatch(){

    }

    /**
     * During playback it skips the check and keeps watchAlive true. Otherwise a failed check is
     * repeated after 3 s, and watchAlive turns false only if both fail. It sleeps 30 s while alive
     * and 2 s otherwise.
     */
    public class WatchThread extends Thread {

        boolean running = true;
        @Override
        public void run() {

            while( watchRunning ) {

                if( isPlayingMotion() ){
                    msleep( 5000 );
                    watchAlive = true;
                    continue;
                }


                boolean ret = isAliveUrl();
                if( ret ){
                    Log.i(TAG, "Watch Alive return True ???!?!!");
                    watchAlive = true;
                }else{
                    msleep( 3000 );
                    boolean ret2 = isAliveUrl();
                    if( ret2 == false ){ // double check
                        watchAlive = false;
                    }
                }
                // The broadcast follows every check, whatever its result.
                sendNoti();

                if( watchAlive == false ){
                    msleep( 2000 );
                }else{
                    msleep( 30000 );
                }

            }
        }
    }


    public void sendNoti(){

        Intent intent = new Intent( getNotiName() );
        if( Common.activity != null )
            Common.activity.sendBroadcast( intent );

    }


    /**
     * Sends one buffered servo per pass, then waits 120 ms plus 1 ms for each send so far, at most
     * 220 ms. When the buffer is empty, it clears sliderThread under the lock and ends, so the
     * next setServo_Slider starts a new thread.
     */
    public class SliderThread extends Thread{
        @Override
        public void run() {

            int delay = 0;

            boolean running = true;
            while( running ) {

                synchronized ( sliderLock ) {

                    if ( sliderBuffer.isEmpty() == false) {

                        Iterator<Map.Entry<Integer, Integer>> iter = sliderBuffer.entrySet().iterator();
                        while (iter.hasNext()) { //只循环一次

                            Map.Entry<Integer, Integer> entry = iter.next();

                            // The request is sent while sliderLock is held, so setServo_Slider
                            // callers wait for it.
                            controlServo( entry.getKey(), entry.getValue() );
                            // The entry is removed through the map and the loop breaks at once, so
                            // the iterator is not used after the change.
                            sliderBuffer.remove( entry.getKey() );
                            delay ++ ;
                            break;

                        }

                    }else{

                        running = false;
                        sliderThread = null;
                        delay = 0;

                    }
                }

                if( delay > 100 )
                    delay = 100;

                msleep( 120 + delay );
            }


        }
    }


    /**
     * Latest angle per servo index; a newer value replaces an unsent one, so fast slider moves
     * collapse into a single request.
     */
    Map< Integer , Integer > sliderBuffer = new HashMap< Integer, Integer > ();
    public SliderThread sliderThread = null;

    public void setServo_Slider( int index , int angle ){

        synchronized ( sliderLock ) {

            sliderBuffer.put( index , angle );

            if( sliderThread == null ){

                sliderThread = new SliderThread();
                sliderThread.start();

            }

        }

    }


    public void getInfo(){

    }

    public void parseInfo(){

    }


    /**
     * Runs on its own thread, and the callbacks run there too; tempCB must be set, which
     * findRoboHeroAuto does first. A URL found alive is not written back to preferences here.
     */
    Runnable findRoboHeroThread = new Runnable() {
        @Override
        public void run() {

            // check the last found Robohero url first, then the default one

            Log.e(TAG, "in FindRoboHero THread !!@@ " );

            watchAlive = false;
            boolean ret;

            String defaultURL = "http://192.168.4.1/";
            String fromDB = Common.readSharePerf( Common.keys.RoboHeroUrl );

            if( fromDB != null ){

                ret = isAliveUrl( fromDB );

                if( ret ){

                    url = fromDB;
                    tempCB.onFound( fromDB );
                    findRoboHeroInit();
                    return;

                }

            }

            ret = isAliveUrl( defaultURL );
            if( ret ){

                url = defaultURL;
                tempCB.onFound( defaultURL );
                findRoboHeroInit();

            }else{

                watchAlive = false;
                tempCB.onNotFound();

            }
        }
    };

    /**
     * Returns immediately; the result arrives later through cb.
     */
    public void findRoboHeroAuto( FindRoboheroCallback cb ){

        this.tempCB = cb;
        new Thread( findRoboHeroThread ).start();

    }

    /**
     * Marks the robot alive and sends program 99 through runPM.
     */
    private void findRoboHeroInit(){

        watchAlive = true;
        runPM(99);

    }



}
