/*
 * Renders thumbnail bitmaps for motion frames by driving a hidden WebView page. Callers queue a
 * ThumbCallback, which pairs a frame with an ImageView, through getSnapshotQueue. The worker
 * thread in run takes one request at a time, posts a JavaScript call that carries the frame, and
 * polls until the page returns a JPEG data URL through getImageBase64WithKey, which caches the
 * decoded bitmap under the frame's key. Nothing is processed until the page calls viewDidLoad.
 * requestQueue and historyQueue are guarded by lock, and hashCache is a synchronized map shared
 * with the page's JavaScript thread.
 */
package com.bridedex.robohero.MotionEditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bridedex.robohero.Common.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThumbnailGenerator implements Runnable{

    public static String TAG = "ThumbnailGenerator";
    /**
     * Action string of the broadcast sent by sendDoneNoti.
     */
    public static String NotiName = "ThumbnailGeneratorDone";
    /**
     * getSnapshotQueue evicts the oldest key once the cache holds more than this many entries, one
     * key per call.
     */
    public static int hashCacheMax = 30;

    // Written on the page's JavaScript thread and read on the UI and worker threads.
    Map<String,Bitmap> hashCache = Collections.synchronizedMap(new HashMap<String,Bitmap>());
    /**
     * Keys in the order the worker dequeued them; this is the eviction order for hashCache.
     * Guarded by lock.
     */
    ArrayList<String> historyQueue = new ArrayList<String>();
    boolean running = true;
    Object lock = new Object();
    /**
     * Set by the page through viewDidLoad; until then run only sleeps in 500 ms steps.
     */
    boolean loaded = false;
    Thread thread = null;
    /**
     * Pending requests, oldest first, with at most one per ImageView. Guarded by lock.
     */
    ArrayList<ThumbCallback> requestQueue = new ArrayList<ThumbCallback>();
    WebView webView;

    /**
     * One thumbnail request; onReady runs runnable, so the caller sets runnable to react when the
     * image is ready.
     */
    public static class ThumbCallback{
        public ArrayList<Integer> frame = null;
        public String key = null;
        public int frameIndex = 0;
        public ImageView ivImage = null;
        public Bitmap bitmap = null;
        public Runnable runnable = null;

        public ThumbCallback( ArrayList<Integer> _frame , ImageView iv ){
            frame = _frame;
            ivImage = iv;
            // Equal frame values give equal keys and so share one cache entry; e.g. frame [90, 45,
            // 0] gives ",90,45,0".
            key =  toHistoryFormat(frame);

        }

        /**
         * Called from the worker thread, so any view work inside runnable must be posted to the UI
         * thread.
         */
        public void onReady(){
            if( runnable != null ){
                runnable.run();
            }
        }

    }


    /**
     * Touches the WebView, so call it on the UI thread; the WebView must already have layout
     * params, because initWebView writes into them.
     */
    public ThumbnailGenerator( WebView _webView ){
        webView = _webView;
        initWebView();
        thread = new Thread(this);
        thread.start();
    }


    void initWebView(){

        webView.getLayoutParams().height = 100;
        webView.getLayoutParams().width = 100;
        webView.setVisibility(View.INVISIBLE);
        webView.setFocusable(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        // The page reaches the @JavascriptInterface methods through the global object "android".
        webView.addJavascriptInterface(this, "android");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        // Loading is asynchronous; the worker waits for viewDidLoad, not for this call.
        webView.loadUrl("file:///android_asset/html/editor.html");

    }

    @JavascriptInterface
    public void getImageBase64(String base64) {
        Log.i(TAG, "android Get String Data:"+base64 );
        // data:image/jpeg;base64,/9j/lkjookl;
        String data = base64.substring("data:image/jpeg;base64,".length(), base64.length());
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

    }

    /**
     * Handshake between getImageBase64WithKey and run: the worker clears it before each request
     * and polls it afterwards. It carries no key, so any arriving image sets it.
     */
    boolean isWebViewCallback = false;
    @JavascriptInterface
    public void viewDidLoad() {
        loaded = true;
    }

    @JavascriptInterface
    public void getImageBase64WithKey(String key,String base64) {
        Log.i(TAG, "android Get image data: key="+key+","+base64 );
        String data = base64.substring("data:image/jpeg;base64,".length(), base64.length());
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        // Called on the WebView's JavaScript thread; the cache map is synchronized itself.
        hashCache.put(key, bitmap);
        isWebViewCallback = true;

    }


    /**
     * Expects raw Base64 with no data URL prefix; flag 0 is Base64.DEFAULT.
     */
    public  static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }


    /**
     * On a cache hit it fills tc.bitmap and returns true. On a miss it queues tc, replacing any
     * pending request for the same ImageView, and returns false; the caller then waits for
     * onReady.
     */
    public boolean getSnapshotQueue( ThumbCallback tc ) {


        boolean hitAtFirst = false;
        if (hashCache.containsKey(tc.key)) {

            tc.bitmap = hashCache.get(tc.key);
            Log.i(TAG, "HashCache Has Hit one = " + tc.bitmap);

            Log.i(TAG, "frameIndex=" + tc.frameIndex + ", key=" + tc.key);
            hitAtFirst = true;

        } else {

            // Also guards historyQueue for the eviction below. run calls this method while already
            // holding lock, which works because Java monitors are reentrant.
            synchronized (lock) {

                //check if there is the same imageView

                ArrayList<ThumbCallback> toRemove = new ArrayList<ThumbCallback>();
                // Matches are collected first and removed afterwards, since removing from an
                // ArrayList inside a for-each throws ConcurrentModificationException.
                for (ThumbCallback old : requestQueue) {
                    if (old.ivImage == tc.ivImage) {
                        toRemove.add(old);
                    }
                }
                for (ThumbCallback del : toRemove) {
                    requestQueue.remove(del);
                }

                requestQueue.add( tc );

                // Eviction happens only on a miss and removes a single entry; e.g. 31 cached
                // entries drop to 30.
                if (hashCache.size() > hashCacheMax) {

                    //Remove one oldest
                    // The bitmap is left to the garbage collector, since an ImageView may still
                    // show it.
                    String key = historyQueue.get(0);
                    hashCache.remove(key);
                    historyQueue.remove(0);
                    Log.i(TAG, "hashCache has remove old key:" + key);

                }


            }
        }

        return hitAtFirst;
    }

    /**
     * Clears the cache and history together so their order stays aligned; requests still in
     * requestQueue are kept.
     */
    public void clearCache(){

        synchronized (lock) {
            hashCache.clear();
            historyQueue.clear();
        }

    }




    /**
     * Each pass dequeues one request under lock, then, outside the lock, sends it to the page and
     * waits for the reply, so getSnapshotQueue callers are not blocked during the wait.
     */
    @Override
    public void run() {

        // A progress broadcast goes out once per 10 dequeued requests, counting retries; e.g. on
        // the 10th, 20th and so on.
        int SendNotiEveryNumFrame = 10;
        int sendNotiDoneCount = 0;

        while( running ){

            ThumbCallback tc = null;

            if( loaded == false ){
                msleep(500);
                continue;
            }

            synchronized (lock) {

                if( requestQueue.size() > 0 )
                    tc = requestQueue.get(0);

                if( tc != null ){

                    requestQueue.remove(0);

                    // The key is recorded at dequeue time, before the image arrives, and a retried
                    // request records its key again.
                    historyQueue.add( tc.key );

                    sendNotiDoneCount++;

                    if (sendNotiDoneCount >= SendNotiEveryNumFrame) {
                        sendNotiDoneCount = 0;
                        Log.i(TAG, "Every X Frame send noti once");
                        sendDoneNoti();
                    }


                }



            }


            if( tc != null ) {

                String line = "";
                // tc.frame must hold at least 17 values; a shorter frame throws here and ends the
                // worker thread.
                for( int i = 0 ; i < 17 ; i ++ ){

                    line += "setServo( "
                            + i + " , "
                            + tc.frame.get(i) + ") ;";

                }


                // The page receives an object with the cache key and every frame value.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("key",tc.key);

                    JSONArray arr = new JSONArray();
                    for( Integer i : tc.frame ){
                        arr.put(i);
                    }
                    obj.put("frame",arr);
                    Log.e(TAG, "get new data for setMotion="+obj.toString());

                }catch (Exception e){
                    Log.e(TAG, "Can't put data to the key" );
                }

                // The timestamp suffix gives each call its own global variable in the page, e.g.
                // temp_Var followed by the current milliseconds.
                String varName = "temp_Var"+ System.currentTimeMillis() ;
                final String finalLine = String.format(
                        "javascript: var %s = %s ; interface_SetServoAndGetImage( %s );",varName,obj.toString(),varName);


                //同步方法: 等待答复
                isWebViewCallback = false;
                // WebView calls must run on the UI thread, so the javascript: URL is posted
                // instead of loaded from this worker.
                webView.post(new Runnable() {
                    @Override
                    public void run() {

                        webView.loadUrl(finalLine);

                    }
                });



                // The flag is checked after 200, 400, up to 1200 ms; the loop gives up after 1400
                // ms. A reply in that last gap is still caught by the cache check in the retry
                // path.
                msleep(200);
                long startTime = System.currentTimeMillis();
                int count = 0;
                boolean tryAgain = false;
                while( true ){
                    if(isWebViewCallback){
                        break;
                    }
                    count++;
                    msleep(200);
                    Log.d(TAG, "Wait 200 ing");
                    if( count > 5 ){
                        tryAgain = true;
                        break;
                    }
                }

                if( tryAgain ){
                    Log.e(TAG, "Wait too long, try again, add it back" );
                    // A timed-out request goes back to the end of the queue, and it is dropped if
                    // a newer request for the same ImageView has arrived. If its image has
                    // arrived meanwhile, it is ready now.
                    boolean cached = false;
                    synchronized (lock) {
                        boolean hasNewer = false;
                        for (ThumbCallback queued : requestQueue) {
                            if (queued.ivImage == tc.ivImage) {
                                hasNewer = true;
                            }
                        }
                        if (!hasNewer) {
                            cached = getSnapshotQueue(tc);
                        }
                    }
                    // A request that was replaced, or is re-queued, skips onReady on this pass.
                    if (!cached) {
                        continue;
                    }
                }


                // On the reply path tc.bitmap is not filled; the image sits in hashCache under
                // tc.key.
                tc.onReady();

            }


            boolean allDone = false;


            if( allDone ){

                Log.i(TAG, "All Done once, sleep longer" );

                sendDoneNoti();
                msleep(200);
            }

            if( requestQueue.size() == 0 )
                msleep(100);
        }
    }


    /**
     * No broadcast is sent while Common.activity is null.
     */
    public void sendDoneNoti(){

        Intent intent = new Intent( NotiName );
        if( Common.activity != null )
            Common.activity.sendBroadcast( intent );
    }

    public static String toHistoryFormat( ArrayList<Integer> frame ){
        String output = "";
        for( int i = 0 ; i < frame.size() ; i ++ ){
            output += "," + String.valueOf( frame.get(i) );
        }
        return output;
    }

    /**
     * An interrupt is logged and swallowed, so the calling loop keeps running.
     */
    public void msleep( int t ){
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



}
