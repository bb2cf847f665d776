/*
 * Talks to the motion-sharing web service. It provides fixed base URLs for the API and for share
 * links, a URL rewrite for raw motion data, and an upload that turns a MotionData into a share
 * link. createRoboHeroMotionShareLink sets alert dialogs as the success and error actions, then
 * hands off to createRoboheroMotionShareLink, which posts the motion JSON with Volley. A
 * CreateMotionCallback is shared between the caller and the response listener. The listener fills
 * url and ret before running successRun, so the runnables can read them.
 */
package com.bridedex.robohero.Common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;

import java.net.URL;

import org.json.JSONObject;

public class API {
    public static String TAG = "API";
    public static String getServerUrl(){
        return "http://api.motionshare.example/v1/";
    }
    public static String getShareBaseUrl(){
        return "http://api.motionshare.example/motion/";
    }
    public static String getRoboheroMotionRawDataUrl(URL url){
        return url.toString().replace("robohero","http").replace("motion","motion_raw");
    }
    static public void createRoboHeroMotionShareLink(MotionData motion){
        final CreateMotionCallback cb = new CreateMotionCallback();
        // The success alert reads cb.url, which the response listener fills in before it runs this
        // runnable.
        cb.successRun = new Runnable() {
            @Override
            public void run() {
                Common.ShowAlert("Share Motion","Motion Share Success, " + cb.url + " has copy to your clipboard");
            }
        };
        cb.errorRun = new Runnable() {
            @Override
            public void run() {
                Common.ShowAlert("Share Motion","Motion Share Error, Please check your internet connection and try again later.");
            }
        };
        API.createRoboheroMotionShareLink(motion,cb);
    }
    /**
     * Mutable holder passed into the upload; url stays empty and ret stays null until a response
     * reports success.
     */
    static public class CreateMotionCallback {
        public String url = "";
        public JSONObject ret = null;
        public Runnable successRun;
        public Runnable errorRun;
    }
    /**
     * Posts the motion JSON and, on success, builds the share URL from "mid" and copies it to the
     * clipboard. A network failure runs errorRun too. The queue is stopped once it answers.
     */
    static public void createRoboheroMotionShareLink(MotionData motion,final CreateMotionCallback cb){
        final String posturl = API.getServerUrl() + "api.php?api=create_motion";
        // A fresh queue is created for each upload and stopped in both listeners, so its worker
        // threads do not outlive the single request.
        final RequestQueue queue = Volley.newRequestQueue(Common.activity);

        // post
        JSONObject json = null;
        // If toJSON cannot be parsed, json stays null and the request is still queued; this Volley
        // constructor sends POST only when the body is non-null.
        try{
            json = new JSONObject(motion.toJSON());
        }catch (Exception ex){
            Log.e(TAG,"Can't create mtion due to can't convert to jsonobject,"+ex.getMessage());
        }
        JsonObjectRequest request_json = new JsonObjectRequest(posturl, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        Log.e(TAG, "JOSN REsponse = " + response.toString());
                        try{

                            // Matching ignores case, so "SUCCESS" also counts. A missing
                            // "create_motion" or "mid" key throws JSONException, which the catch
                            // below turns into errorRun.
                            if(response.getString("create_motion").equalsIgnoreCase("success")){
                                cb.ret = response;
                                cb.url = API.getShareBaseUrl() + response.getInt("mid");
                                // success
                                Common.activity.runOnUiThread(cb.successRun);

                                // copy to clip board
                                ClipboardManager clipboard = (ClipboardManager)
                                        Common.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text",cb.url);
                                clipboard.setPrimaryClip(clip);

                            }
                            else{
                                // fail
                                Common.activity.runOnUiThread(cb.errorRun);
                            }

                        }catch (Exception ex){
                            Common.activity.runOnUiThread(cb.errorRun);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.e(TAG, String.valueOf(error.getMessage()));
                        Common.activity.runOnUiThread(cb.errorRun);
                    }
                });
        queue.add(request_json);
    }
}
