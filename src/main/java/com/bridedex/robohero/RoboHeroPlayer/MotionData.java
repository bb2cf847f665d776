/*
 * Holds one robot motion as a list of integer frames: joint values, -1 for a joint the frame
 * leaves unset, and a duration in ms. Name, sound, image and any other parsed fields live in a
 * JSON object that also serves as the serialized form. Built-in motions are loaded from asset JSON
 * into shared static lists by generatorDefaultMotion, which must run before getAllMotion is asked
 * for those types. CUSTOM and POSE motions are read from and written to an SQLite table keyed by
 * mid. The timing helpers split motions at their combined frame boundaries and interpolate a frame
 * at any time using per-frame states built by calcCurrentFrame.
 */
package com.bridedex.robohero.RoboHeroPlayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bridedex.robohero.App;
import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.Model.DBHelper;
import com.bridedex.robohero.MotionEditor.ThumbnailGenerator;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene.DefaultValues;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionData {
    public static String TAG = "MotionData";
    public static int MAX_MOTION_COUNT = 200;
    /**
     * Filled once in the static block below; keys are the English names stored in motions, values
     * the localized strings getDispName shows.
     */
    static Map<String, String> disp_name_map = new HashMap<String, String>();

    /**
     * These five lists stay null until generatorDefaultMotion runs. getAllMotion hands them out
     * directly, so a caller that edits a returned list edits the shared one.
     */
    public static ArrayList<MotionData> normal;
    public static ArrayList<MotionData> sport;
    public static ArrayList<MotionData> dance;
    public static ArrayList<MotionData> combat;
    public static ArrayList<MotionData> space;

    /**
     * One resolved state row per frame, parallel to motion and built by calcCurrentFrame.
     * getFrameAtTime rebuilds it only when it is null, while splitWithTime rebuilds it on every
     * call.
     */
    public ArrayList<ArrayList<Integer>> currentState;
    /**
     * Each row holds joint values followed by the frame duration; a joint value of -1 means the
     * frame gives no target for that joint.
     */
    public ArrayList<ArrayList<Integer>> motion; //Motion 的 Array

    /**
     * getTotalTime reads each frame's duration from this index, while the splitting and
     * interpolation methods use DefaultValues.MS.
     */
    public static int INDEX_MS = 17;

    /**
     * Milliseconds since the epoch; the constructor sets it to now, and fromJSON overwrites it
     * only when the JSON has create_time.
     */
    public long create_time;
    /**
     * fromJSON reads it from the JSON when present and getAllMotion then overwrites it with the
     * row's column; updateMotion and deleteMotion use it as the row key.
     */
    public int mid; //Motion的id，DB上的值
    public int state = 0; //DB上的值
    /**
     * One of the Type constants; it decides which list or table a motion belongs to and which icon
     * guessImage picks.
     */
    public int type = 0;
    /**
     * Ranges from 1 up to Integer.MAX_VALUE, because the int cast clamps the one double above the
     * maximum.
     */
    int rnd = 0;

    /**
     * Plain int codes stored in the type field, the JSON and the DB type column. CUSTOM and POSE
     * motions live in the database; the others come from the built-in lists.
     */
    public static class Type {
        public static int CUSTOM = 0;
        public static int NORMAL = 1;
        public static int SPORT = 2;
        public static int DANCE = 3;
        public static int POSE = 4;
        public static int COMBAT = 5;


        public static int SPACE = 100;//最後的特殊Type給沙漏使用
    }

    /**
     * Backing store for name, base64Sound, static_image and every field of the JSON this motion
     * was parsed from; toJSON writes the numeric fields and frames into it before serializing.
     */
    public JSONObject jsonData;
    /**
     * The exact string fromJSON parsed, kept next to the live jsonData.
     */
    String raw;

    static {
        disp_name_map.put("Get Up", App.getContext().getString(R.string.get_up));
        disp_name_map.put("Stand Up", App.getContext().getString(R.string.stand_up));

        disp_name_map.put("Backward", App.getContext().getString(R.string.backward));
        disp_name_map.put("Turn Right", App.getContext().getString(R.string.turn_right));
        disp_name_map.put("Forward", App.getContext().getString(R.string.forward));
        disp_name_map.put("Move Right", App.getContext().getString(R.string.move_right));
        disp_name_map.put("Move Left", App.getContext().getString(R.string.move_left));
        disp_name_map.put("Turn Left", App.getContext().getString(R.string.turn_left));

        disp_name_map.put("Stand", App.getContext().getString(R.string.stand));
        disp_name_map.put("Warm Up", App.getContext().getString(R.string.warm_up));
        disp_name_map.put("Strength", App.getContext().getString(R.string.strength));
        disp_name_map.put("Bow", App.getContext().getString(R.string.bow));
        disp_name_map.put("Clap", App.getContext().getString(R.string.clap));
        disp_name_map.put("Pray", App.getContext().getString(R.string.pray));
        disp_name_map.put("Dance", App.getContext().getString(R.string.dance));
        disp_name_map.put("Balance", App.getContext().getString(R.string.balance));
        disp_name_map.put("Attention", App.getContext().getString(R.string.attention));
        disp_name_map.put("Pass", App.getContext().getString(R.string.pass));
        disp_name_map.put("NoName", App.getContext().getString(R.string.no_name));
        disp_name_map.put("Sample1", App.getContext().getString(R.string.sample1));
        disp_name_map.put("Sample2", App.getContext().getString(R.string.sample2));

        disp_name_map.put("Splits", App.getContext().getString(R.string.splits));
        disp_name_map.put("March", App.getContext().getString(R.string.march));
        disp_name_map.put("No", App.getContext().getString(R.string.no));
        disp_name_map.put("Squat Down", App.getContext().getString(R.string.squat_down));
        disp_name_map.put("Squat UP", App.getContext().getString(R.string.squat_up));
        disp_name_map.put("To Push-Up", App.getContext().getString(R.string.to_push_up));
        disp_name_map.put("Push-Up Up", App.getContext().getString(R.string.push_up_up));
        disp_name_map.put("Push-Up Down", App.getContext().getString(R.string.push_up_down));
        disp_name_map.put("End Push-Up", App.getContext().getString(R.string.end_push_up));
        disp_name_map.put("Sit Down", App.getContext().getString(R.string.sit_down));
        disp_name_map.put("Sit-Up Down", App.getContext().getString(R.string.sit_up_down));
        disp_name_map.put("Sit-Up Up", App.getContext().getString(R.string.sit_up_up));
        disp_name_map.put("Fly", App.getContext().getString(R.string.fly));
        disp_name_map.put("Hands Over Head", App.getContext().getString(R.string.hands_over_head));
        disp_name_map.put("Hands Up", App.getContext().getString(R.string.hands_up));
        disp_name_map.put("Scratch Head", App.getContext().getString(R.string.scratch_head));
        disp_name_map.put("Shake Hand", App.getContext().getString(R.string.shake_hand));
        disp_name_map.put("Twist", App.getContext().getString(R.string.twist));
        disp_name_map.put("Left Hands Up", App.getContext().getString(R.string.left_hands_up));
        disp_name_map.put("Right Hands Up", App.getContext().getString(R.string.right_hands_up));
        disp_name_map.put("Victory", App.getContext().getString(R.string.victory));
        disp_name_map.put("Attention Pose", App.getContext().getString(R.string.attention_pose));
        disp_name_map.put("Clap Pose", App.getContext().getString(R.string.clap_pose));
        disp_name_map.put("Right Kick", App.getContext().getString(R.string.right_kick));
        disp_name_map.put("Kungfu", App.getContext().getString(R.string.kungfu));
        disp_name_map.put("Sumo Sonkyo", App.getContext().getString(R.string.sumo_sonkyo));
        disp_name_map.put("Sumo Tegatana", App.getContext().getString(R.string.sumo_tegatana));
        disp_name_map.put("Sumo Sikoku", App.getContext().getString(R.string.sumo_sikoku));
        disp_name_map.put("Flip Back To Front", App.getContext().getString(R.string.flip_back_to_front));
        disp_name_map.put("Flip Front To Back", App.getContext().getString(R.string.flip_front_to_back));
        disp_name_map.put("Sumo Move Left", App.getContext().getString(R.string.sumo_move_left));
        disp_name_map.put("Sumo Move Right", App.getContext().getString(R.string.sumo_move_right));
        disp_name_map.put("Wrestle Pin", App.getContext().getString(R.string.wrestle_pin));
        disp_name_map.put("Roll Forward", App.getContext().getString(R.string.roll_forward));
        disp_name_map.put("Back Flip", App.getContext().getString(R.string.back_flip));
        disp_name_map.put("Front Flip", App.getContext().getString(R.string.front_flip));
    }

    /**
     * Starting point for every other factory here: a motion named NoName with a single stand frame
     * from RoboHeroScene.getStandData and a creation time of now; fromJSON and the merge and split
     * helpers then replace or clear these frames.
     */
    public MotionData() {
        rnd = (int) (Math.random() * Integer.MAX_VALUE + 1);
        jsonData = new JSONObject();
        setName("NoName");
        motion = new ArrayList<ArrayList<Integer>>();
        ArrayList<Integer> mi = RoboHeroScene.getStandData();
        motion.add(mi);
        create_time = System.currentTimeMillis();
    }

    /**
     * Deep copy through a toJSON/fromJSON round trip, so the copy gets new frame lists. toJSON
     * also refreshes this motion's own jsonData. If the round trip throws, this same instance is
     * returned, so edits to the result then change the original too.
     */
    public MotionData copy(){
        MotionData m;
        try {
            m = MotionData.fromJSON(this.toJSON()) ;
            m.mid = this.mid;
        }
        catch (Exception ex){
            Log.e(TAG, "copy Motion Error:"  + ex.getMessage());
            m = this;
        }
        return m;
    }

    /**
     * A missing name key makes getString throw, which is caught, so the result is "" instead of an
     * exception.
     */
    public String getName(){
        String ret = "";
        try {
            if (jsonData.getString("name") != null) {
                ret = jsonData.getString("name");
            }
        }
        catch(Exception ex){}
        return ret;
    }

    public void setName(String name){
        try {
            jsonData.put("name" , name);
        }
        catch (Exception ex){}
    }



    /**
     * Returns the localized text when the stored name is a key of disp_name_map, otherwise the
     * stored name unchanged; for example "Forward" shows the R.string.forward text, while a user
     * name such as "My Move" is shown as it is.
     */
    public String getDispName(){
        String ret="";
        try {
            ret = getName();
            String new_group_name = disp_name_map.get(getName());
            if (new_group_name != null) {
                ret = new_group_name;
            }
        }
        catch (Exception ex){
            ret = "";
        }
        return ret;
    }

    /**
     * Unlike the other getters, a missing key gives null rather than "", and an error is logged.
     */
    public String getBase64Sound(){
        String ret="";
        try {
            ret = jsonData.getString("base64Sound");
        }
        catch (Exception ex){
            ret = null;
            Log.e(TAG , "Can't get Base 64 Sound @@");
        }
        return ret;
    }

    public void setBase64Sound(String sound){
        try {
            jsonData.put("base64Sound" , sound);
        }
        catch (Exception ex){
            Log.e(TAG , "Can't set base64Sound" );
        }
    }

    /**
     * Gives "" when the motion has no static_image key.
     */
    public String getStatic_Image(){
        String ret="";
        try {
            ret = jsonData.getString("static_image");
        }
        catch(Exception ex){}
        return ret;
    }
    public void setStatic_Image(String img){
        try {
            jsonData.put("static_image" , img);
        }
        catch (Exception ex){}
    }

    /**
     * Mutates jsonData in place: mid, state, create_time and type are overwritten and the old
     * motion array is replaced by the current frames. If anything throws, the JSON of a fresh
     * default motion is returned instead, losing this motion's frames.
     */
    public String toJSON(){
        try {
            if(jsonData == null){
                jsonData = new JSONObject();
            }
            jsonData.put("mid" , mid);
            jsonData.put("state" , state);
            jsonData.put("create_time" , create_time);
            jsonData.put("type" , type);
            jsonData.remove("motion");

            JSONArray motions = new JSONArray(motion);
            jsonData.put("motion", motions);
        }
        catch (Exception ex){
            Log.e(TAG, "to JSON Error");
            return new MotionData().toJSON();
        }
        return jsonData.toString();
    }

    /**
     * Sums the duration entry of every frame; frames of 500 and 750 ms give 1250, and an empty
     * motion gives 0.
     */
    public int getTotalTime(){
        int ret = 0;
        for(int i = 0 ;i < motion.size();i++){
            ret += motion.get(i).get(INDEX_MS );
        }
        return ret;
    }

    /**
     * Formats create_time with the device's default locale and time zone.
     */
    public String getFormatTime(){
        Date date = new Date(create_time);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Built-in types use their static_image drawable (value plus "_2x", looked up by name) or,
     * without one, an icon matched by name. SPACE always gets the clock icon. CUSTOM, POSE and
     * built-ins without a decodable match fall through to a thumbnail of the middle frame.
     */
    public Bitmap guessImage(){
        Bitmap bm ;
        if(type == Type.NORMAL || type == Type.SPORT || type == Type.DANCE || type == Type.COMBAT){
            if(jsonData.has("static_image")) {
                int resID = Common.activity.getResources().getIdentifier(getStatic_Image() + "_2x", "drawable", Common.activity.getPackageName());
                return Common.decodeForMotionIcon(resID);
            }
            else {
                //如果都沒有 就自動猜
                Bitmap guessImage = setStaticMotionImage(getName());
                if(guessImage != null){
                    return guessImage;
                }
            }
        }
        else if(type == Type.SPACE) {
            return Common.decodeForMotionIcon(R.drawable.ic_access_time_48pt_2x);
        }

        // The middle frame is motion.size() / 2, so 5 frames use index 2 and 4 frames also use
        // index 2; with no frames at all the report icon is returned.
        if(motion.size() > 0){
            ThumbnailGenerator.ThumbCallback cb = new ThumbnailGenerator.ThumbCallback(motion.get(motion.size() / 2), null);
            cb.frameIndex = 0;
            cb.runnable = new Runnable() {
                @Override
                public void run() {

                }
            };

            // The bitmap is taken from cb only when getSnapshotQueue returns true; otherwise the
            // stand icon stands in for the thumbnail.
            boolean holder_fast = Common.global.thumbnail.getSnapshotQueue(cb);

            if( holder_fast == true){
                Log.i(TAG, "holder has set CB = " + cb.bitmap);
                bm = cb.bitmap;
            }
            else{
                bm = Common.decodeForMotionIcon(R.drawable.motion_stand_2x);
            }
        }
        else{
            bm = Common.decodeForMotionIcon(R.drawable.ic_report_48pt_2x);
        }

        return bm;
    }

    /**
     * Builds on the default constructor, then swaps in the parsed object, so the name comes only
     * from the JSON and getName gives "" if it has none. mid and create_time are optional, keeping
     * 0 and now. state, type and motion are required: a missing key throws, and the exception is
     * logged and rethrown.
     */
    public static MotionData fromJSON(String json)throws Exception{
        try {
            MotionData m = new MotionData();
            JSONObject obj = new JSONObject(json);
            m.jsonData = obj;
            m.raw = json;

            if (obj.has("mid"))
                m.mid = obj.getInt("mid");

            m.state = obj.getInt("state");
            m.type = obj.getInt("type");

            if(obj.has("create_time")) {
                m.create_time = obj.getLong("create_time");
            }

            ArrayList<ArrayList<Integer>> temp;
            temp = new ArrayList<ArrayList<Integer>>();

            JSONArray motion = obj.getJSONArray("motion");
            Log.i(TAG, "Frames:" + motion.length());
            for (int i = 0; i < motion.length(); i++) {
                JSONArray row = motion.getJSONArray(i);
                ArrayList<Integer> li = new ArrayList<Integer>();

                for (int j = 0; j < row.length(); j++) {
                    li.add(row.getInt(j));
                }
                temp.add(li);
            }
            m.motion = temp;
            return m;
        }
        catch(Exception ex){
            Log.e(TAG , "FromJSON Error:" + ex.getMessage());
            throw ex;
        }
    }//fromJSON()

    /**
     * Converts a bare JSON array of arrays into frame rows with the same nested loop fromJSON
     * uses; any JSONException reaches the caller.
     */
    public static ArrayList<ArrayList<Integer>> ArrayTOMotion(JSONArray arr)throws JSONException{
        try {
            ArrayList<ArrayList<Integer>> ret = new ArrayList<ArrayList<Integer>>();
            for (int i = 0; i < arr.length(); i++) {
                ArrayList<Integer> row = new ArrayList<Integer>();
                JSONArray array = arr.getJSONArray(i);
                for (int j = 0; j < array.length(); j++) {
                    int val = array.getInt(j);
                    row.add(val);
                }
                ret.add(row);
            }
            return ret;
        }
        catch(Exception ex){
            throw ex;
        }
    }//ArrayToMotion

    /**
     * The parameter named Type hides the nested class, which is why the constants are written as
     * MotionData.Type. Built-in types return the shared static lists, and any unknown code falls
     * back to normal. CUSTOM and POSE run a new query on every call and return a fresh list.
     */
    public static ArrayList<MotionData> getAllMotion(int Type){
        ArrayList<MotionData> list;
        if(Type == MotionData.Type.NORMAL) {
            list = MotionData.normal;
        }
        else if(Type == MotionData.Type.SPORT) {
            list = MotionData.sport;
        }
       else if(Type == MotionData.Type.DANCE) {
            list = MotionData.dance;
        }
        else if(Type == MotionData.Type.COMBAT) {
            list = MotionData.combat;
        }
        else if(Type == MotionData.Type.CUSTOM || Type == MotionData.Type.POSE) {
            SQLiteDatabase db = Common.dbHelper.getReadableDatabase();
            // The selection is built by appending the int type code; only CUSTOM or POSE reach
            // this branch.
            Cursor cursor = db.query(DBHelper.DBMotion, null, "type = " + Type,
                    null, null, null, null, null);
            list = new ArrayList<MotionData>();
            while (cursor.moveToNext()) {
                try {
                    Log.i(TAG, "get name = " + cursor.getString(cursor.getColumnIndex("name")));
                    // A row whose JSON fails to parse is logged and skipped, so the list can be
                    // shorter than the number of matching rows.
                    MotionData m = MotionData.fromJSON(cursor.getString(cursor.getColumnIndex("json")));
                    // The column value overrides any mid stored inside the JSON, keeping update
                    // and delete aimed at this row.
                    m.mid = cursor.getInt(cursor.getColumnIndex("mid")); // Add DB index
                    list.add(m);
                } catch (Exception ex) {

                    Log.e(TAG, "read db fail:" + ex.getMessage());
                }

            }
            cursor.close();
        }
        else if(Type == MotionData.Type.SPACE) {
            list = MotionData.space;
        }
        else{
            list = MotionData.normal;
        }
        return list;
    }

    /**
     * Sizes the buffer from available() and fills it with one read, then decodes it as UTF-8. The
     * JSONObject parse only logs a failure; the string is returned either way, and fromJSON
     * decides later whether it is usable.
     */
    public static String readJSONFromAsset(String file) throws IOException {
        InputStream is = Common.activity.getAssets().open(file);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String json = new String(buffer, "UTF-8");
        Log.i(TAG, "Get raw json from file:" + json + ", length:" + size);
        try{
            new JSONObject(json);
        }
        catch(Exception ex){
            Log.e(TAG, "Test is to obj error:" + ex.getMessage());
        }
        return json;
    }

    /**
     * Returns null on any read or parse failure, after logging it.
     */
    public static MotionData readMotionFromFile(String file){
        MotionData m;
        try {
            String data = readJSONFromAsset(file);
            m = MotionData.fromJSON(data);
        }
        catch (Exception ex){
            Log.e(TAG , "parse file error:" + ex.getMessage());
            m = null;

        }
        return  m;
    }

    /**
     * Recreates all five lists on every call, so earlier references keep the old lists. The
     * motions read here are used without null checks: f and b are renamed at once, and the loops
     * below set type on every combat, dance and sport entry.
     */
    public static void generatorDefaultMotion(){
        //在這裡建立可以讓user開始選動作頁面的 default motion
        normal = new ArrayList<>();
        sport = new ArrayList<>();
        dance = new ArrayList<>();
        combat = new ArrayList<>();
        space = new ArrayList<>();

        MotionData f = readMotionFromFile("forward.json");
        f.setName("Forward");
        normal.add(f);

        MotionData b = readMotionFromFile("backward.json");
        b.setName("Backward");
        normal.add(b);

        // Normal motions keep the type stored in their own JSON, since no loop below resets them.
        normal.add(readMotionFromFile("turnleft.json"));
        normal.add(readMotionFromFile("turnright.json"));
        normal.add(readMotionFromFile("moveleft.json"));
        normal.add(readMotionFromFile("moveright.json"));
        normal.add(readMotionFromFile("getup.json"));
        normal.add(readMotionFromFile("standup.json"));


        sport.add(readMotionFromFile("warmup.json"));
        sport.add(readMotionFromFile("strength.json"));
        sport.add(readMotionFromFile("pass.json"));
        dance.add(readMotionFromFile("bow.json"));
        dance.add(readMotionFromFile("clap.json"));
        dance.add(readMotionFromFile("dance.json"));
        dance.add(readMotionFromFile("balance.json"));
        dance.add(readMotionFromFile("attention.json"));


        sport.add(readMotionFromFile("basic_plus_json_17.json"));
        dance.add(readMotionFromFile("basic_plus_json_18.json"));
        dance.add(readMotionFromFile("basic_plus_json_21.json"));
        dance.add(readMotionFromFile("basic_plus_json_22.json"));
        sport.add(readMotionFromFile("basic_plus_json_23.json"));
        sport.add(readMotionFromFile("basic_plus_json_24.json"));
        sport.add(readMotionFromFile("basic_plus_json_25.json"));
        sport.add(readMotionFromFile("basic_plus_json_26.json"));
        dance.add(readMotionFromFile("basic_plus_json_27.json"));
        dance.add(readMotionFromFile("basic_plus_json_28.json"));
        dance.add(readMotionFromFile("basic_plus_json_29.json"));
        dance.add(readMotionFromFile("basic_plus_json_30.json"));
        dance.add(readMotionFromFile("basic_plus_json_31.json"));
        sport.add(readMotionFromFile("basic_plus_json_32.json"));
        sport.add(readMotionFromFile("basic_plus_json_33.json"));
        sport.add(readMotionFromFile("basic_plus_json_34.json"));
        sport.add(readMotionFromFile("basic_plus_json_35.json"));
        sport.add(readMotionFromFile("basic_plus_json_36.json"));
        sport.add(readMotionFromFile("basic_plus_json_38.json"));
        sport.add(readMotionFromFile("basic_plus_json_39.json"));

        combat.add(readMotionFromFile("basic_plus_json_19.json"));
        combat.add(readMotionFromFile("basic_plus_json_37.json"));
        combat.add(readMotionFromFile("basic_plus_json_50.json"));
        combat.add(readMotionFromFile("basic_plus_json_53.json"));
        combat.add(readMotionFromFile("basic_plus_json_55.json"));
        combat.add(readMotionFromFile("basic_plus_json_62.json"));
        combat.add(readMotionFromFile("basic_plus_json_63.json"));
        combat.add(readMotionFromFile("basic_plus_json_51.json"));
        combat.add(readMotionFromFile("basic_plus_json_52.json"));
        combat.add(readMotionFromFile("basic_plus_json_57.json"));
        combat.add(readMotionFromFile("basic_plus_json_60.json"));
        combat.add(readMotionFromFile("basic_plus_json_64.json"));
        combat.add(readMotionFromFile("basic_plus_json_65.json"));
        combat.add(readMotionFromFile("basic_plus_json_40.json"));
        // basic_plus_json_19.json is read twice, giving combat two separate but equal motions and
        // 15 entries in all.
        combat.add(readMotionFromFile("basic_plus_json_19.json"));

        for(MotionData m:combat){
            m.type = MotionData.Type.COMBAT;
        }

        for(MotionData m : dance){
            m.type = MotionData.Type.DANCE;
        }

        for(MotionData m:sport){
            m.type = MotionData.Type.SPORT;
        }

        // Ten SPACE motions from 500 ms to 10000 ms, named by createSpaceMotionData as "500ms",
        // "750ms" and so on.
        int[] tempTimes = {500,750,1000,1500,2000,3000,4000,5000,7500,10000};
        for(int i= 0 ;i < tempTimes.length;i++){
            space.add(createSpaceMotionData(tempTimes[i]));
        }

        for(MotionData m:space){
            m.type = MotionData.Type.SPACE;
        }
    }

    /**
     * OrigTitle and newIconName are parallel arrays of 18 entries each, matched by index, so
     * adding a title means adding its icon at the same position. Matching ignores case and the
     * first hit wins, so the second "Clap" entry is never reached. An unknown name gets the delete
     * icon.
     */
    public static Bitmap setStaticMotionImage(String name){
        int[] newIconName = {R.drawable.motion_forward_2x, R.drawable.motion_backward_2x,
                R.drawable.motion_turnleft_2x, R.drawable.motion_turnright_2x,
                R.drawable.motion_moveleft_2x, R.drawable.motion_moveright_2x,
                R.drawable.motion_getup_2x, R.drawable.motion_standup_2x,
                R.drawable.motion_warmup_2x, R.drawable.motion_strength_2x,R.drawable.motion_bow,
                R.drawable.motion_clap_2x, R.drawable.motion_pray_2x, R.drawable.motion_dance_2x ,
                R.drawable.motion_balance_2x , R.drawable.motion_attention_2x, R.drawable.motion_clap_2x,  R.drawable.motion_pass_2x};
        String[] OrigTitle = {"Forward", "Backward", "Turn Left", "Turn Right","Move Left","Move Right",
                "Get Up", "Stand Up", "Warm Up", "Strength", "Bow" , "Clap" , "Pray","Dance","Balance", "Attention","Clap", "Pass"};
        for(int i=0; i<OrigTitle.length ;i++){
            if(name.equalsIgnoreCase(OrigTitle[i])){
                return BitmapFactory.decodeResource(Common.activity.getResources(), newIconName[i]);
            }
        }
        return BitmapFactory.decodeResource(Common.activity.getResources(), R.drawable.ic_delete_36pt_2x);
    }

    /**
     * The stored create_time is the moment of insertion, not the motion's own create_time. Returns
     * the new row id cast to int, or -1 when the insert fails or throws.
     */
    public static int insertMotion(String name, String json, String author, int state, int type){
        try {
            SQLiteDatabase db = Common.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("json", json);
            values.put("author", author);
            values.put("create_time", System.currentTimeMillis());
            values.put("state", state);
            values.put("type", type);
            long ret = db.insert(DBHelper.DBMotion, null, values);
            Log.e(TAG, "insert DB Result=" + ret);
            return (int) ret;
        }
        catch (Exception ex){
            Log.e(TAG, "Insert Motion Fail:" + ex.getMessage());
            return -1;
        }
    }

    /**
     * Writes every column of the row with this mid, clearing author and refreshing jsonData
     * through toJSON. It returns true whenever nothing throws; the number of rows changed is only
     * logged, so a mid that matches no row still gives true.
     */
    public static boolean updateMotion(MotionData m){
        try {
            SQLiteDatabase db = Common.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", m.getName());
            values.put("json", m.toJSON());
            values.put("author", "");
            values.put("create_time", m.create_time);
            values.put("state", m.state);
            values.put("type",m.type);
            String where = "mid = " + m.mid;
            long ret = db.update(DBHelper.DBMotion, values , where , null);
            Log.e(TAG, "update DB Result=" + ret);
            return true;
        }
        catch (Exception ex){
            Log.e(TAG, "Update Motion Fail:" + ex.getMessage());
            return false;
        }
    }


    /**
     * The download runs asynchronously through Volley, on a queue stopped once it answers. Only
     * CUSTOM and POSE motions are inserted. For any other type nothing is stored, ret stays 0 and
     * the failure alert is shown.
     */
    public static void ImportMotionDataByUrl(String url){
        final RequestQueue queue = Volley.newRequestQueue(Common.activity);
        StringRequest stringRequest = new StringRequest (Request.Method.GET, url ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        queue.stop();
                        try {
                            MotionData m = MotionData.fromJSON(response);
                            int ret = 0;
                            // Both types are stored with state 0. A failed insert gives -1 and an
                            // unstored type leaves 0, so the ret > 0 test below treats both as
                            // failure.
                            if(m.type == MotionData.Type.CUSTOM)
                            ret = MotionData.insertMotion(m.getName(), m.toJSON(), "", 0, MotionData.Type.CUSTOM);
                            if(m.type == MotionData.Type.POSE)
                            ret = MotionData.insertMotion(m.getName(), m.toJSON(), "", 0, MotionData.Type.POSE);

                            if(ret > 0)
                                Common.ShowAlert("Message" , "Import Motion Success!");
                            else
                                Common.ShowAlert("Message" , "Import Motion failure, please try again later.");
                        }catch(Exception ex){
                            Log.e(TAG, "Import Motion Fail:" + ex.getMessage());
                            Common.ShowAlert("Message" , "Import Motion failure, please try again later.");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Common.ShowAlert("Message" , "Import Motion failure, please try again later.");
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Deletes by mid with a raw statement and returns true unless execSQL throws, including when
     * no row has that mid.
     */
    public static boolean deleteMotion(MotionData m){
        try {
            SQLiteDatabase db = Common.dbHelper.getWritableDatabase();
            String DELETE_TABLE = "delete from " + DBHelper.DBMotion
                    + " where mid =" + m.mid;
            db.execSQL(DELETE_TABLE);
            Log.e(TAG, "delete DB Done?!?!? ");
            return true;
        }
        catch (Exception ex){
            Log.e(TAG, "Delete Motion Fail:" + ex.getMessage());

            return false;
        }
    }

    /**
     * Concatenates the frames of each motion in list order into a new CUSTOM motion named NoName;
     * an empty list gives a motion with no frames. addAll copies references, so the merged motion
     * shares its row lists with the sources.
     */
    public static MotionData mergeMotionDataInOne(ArrayList<MotionData> dataList){
        MotionData empty = new MotionData();
        ArrayList<ArrayList<Integer>> motions = new ArrayList<ArrayList<Integer>>();
        for(MotionData melement:dataList){
            motions.addAll(melement.motion);
        }
        empty.motion = motions;
        return empty;

    }

    /**
     * Works on a copy and sets every index in DefaultValues.AllLeg to -1 in each frame, leaving
     * the other joints as they were.
     */
    public MotionData getHandOnly(){
        MotionData m = this.copy();
        for(int i=0;i < m.motion.size();i++){
            for(int hand:DefaultValues.AllLeg){
                m.motion.get(i).set(hand , -1);
            }
        }
        return  m;
    }

    /**
     * Works on a copy and sets every index in DefaultValues.AllHand, plus DefaultValues.Head, to
     * -1 in each frame.
     */
    public MotionData getLegOnly(){
        MotionData m = this.copy();
        for(int i=0;i < m.motion.size();i++){
            for(int leg:DefaultValues.AllHand){
                m.motion.get(i).set(leg , -1);
            }
            m.motion.get(i).set(DefaultValues.Head , -1);
        }
        return m;
    }

    /**
     * Collects the running end time of every frame of every motion, removes duplicates through the
     * map keys, and sorts them. Motion A with frames of 500 and 500 ms gives 500 and 1000, motion
     * B with one 750 ms frame gives 750, so the result is [500, 750, 1000].
     */
    public static ArrayList<Integer> getSplitTime(ArrayList<MotionData> data){
        HashMap<Integer , Integer> dic = new HashMap<Integer, Integer>();
        for(MotionData m : data){
            int tt = 0;
            for(ArrayList<Integer> row : m.motion){
                tt+=row.get(DefaultValues.MS);
                dic.put(tt , 1);

            }
        }
        ArrayList<Integer> ret = new ArrayList<Integer>();
        for(Integer key : dic.keySet()){
            ret.add(key);
        }
        Collections.sort(ret); //sort比較
        Log.e(TAG, " Collections.sort( ret ) =" + ret );
        return  ret;

    }

    public void debugPrint(){
        Log.e(TAG, "=====" + getName() + "=========");
        for(int i = 0 ;i < motion.size() ;i++){
            Log.e(TAG ,"Frame " + i + "=" + motion.get(i));
        }
        Log.e(TAG, "===== total time= " + getTotalTime() + "=========");
    }

    /**
     * Samples this motion at each split time and then turns the absolute times into frame
     * durations; splits [500, 750, 1000] become durations 500, 250 and 250. The split list must be
     * ascending, as getSplitTime returns it, so times past the end are last and dropping their
     * null rows leaves the pairing of rows and split times intact.
     */
    public MotionData splitWithTime(ArrayList<Integer> split){
        MotionData m = new MotionData();
        m.motion.clear();

        calcCurrentFrame();
        for(int tt : split){
            ArrayList<Integer> row = getFrameAtTime(tt);
            if(row != null ) m.motion.add(row);
        }
        int pre = 0;
        for(int i = 0;i < m.motion.size();i++ ){
            m.motion.get(i).set(DefaultValues.MS , split.get(i) - pre );
            pre = split.get(i);
        }

        return m;
    }



    /**
     * Subtracts frame durations until ms lands inside frame i, then moves each joint linearly from
     * the previous frame's state toward frame i's value by scale = remain / duration. With a start
     * of 100, a target of 200, a 400 ms frame and remain 100, scale is 0.25 and the joint is 100 -
     * (int)(-25) = 125. A time past the total duration returns null.
     */
    public ArrayList<Integer> getFrameAtTime(int ms){
        int MS = DefaultValues.MS;

        int remain = ms;
        if(currentState == null) calcCurrentFrame();

        ArrayList<Integer> li = null;

        for(int i = 0 ; i < motion.size();i++){
            ArrayList<Integer> row = motion.get(i);
            // A time that lands exactly on a frame's end stays in that frame with scale 1, so the
            // sample equals the frame's targets.
            if(remain > row.get(MS)){
                remain -= row.get(MS);
            }
            else{
                // For a 0 ms frame with remain 0 the division gives NaN; (int) of NaN is 0, so ans
                // equals the start value.
                double scale = (double) remain / row.get(MS);

                li = new ArrayList<Integer>();
                for(int j = 0 ; j < row.size() ;j++){
                    int target = row.get(j);
                    // A joint the frame leaves unset takes the value from the state row, which may
                    // itself be -1.
                    if(target == -1){
                        li.add(currentState.get(i).get(j));
                    }
                    else{
                        // The start is the state the previous frame left; before frame 0 none.
                        int start = i > 0 ? currentState.get(i - 1).get(j) : -1; //j 代表 row的第幾個
                        if(start == -1){
                            li.add(target);
                        }
                        else {
                            int diff = start - target;
                            int ans = start - (int) (diff * scale);
                            li.add(ans);
                        }
                    }
                }
                // The MS slot was interpolated along with the joints; it is overwritten with the
                // offset into the frame, 100 in the example above.
                li.set(MS , remain);
                break;
            }
        }
        return li;
    }// getFrameAtTime()


    //上面可能會有-1沒動作的情況，補正成站正
    public void fixNoMotionAtStart(){
        // stand starts as a copy of ModelJointCenter and keeps the last value seen for each joint;
        // the shared stand pose itself is left as it is.
        int[] stand = DefaultValues.ModelJointCenter.clone();

        // Walks each joint through the frames in order, filling every -1 with the last value seen
        // for that joint, or with its ModelJointCenter value if none has been seen yet; values -1,
        // 90, -1 become center, 90, 90.
        for(int i = 0; i < stand.length;i++){
            for(int j = 0 ; j < this.motion.size();j++) {
                if (this.motion.get(j).get(i) == -1) {
                    this.motion.get(j).set(i, stand[i]);
                }
                else{
                    stand[i] = this.motion.get(j).get(i);
                }
            }
        }
    }//fixNoMotionAtStart

    /**
     * The result has as many frames as the longest input. For each slot it takes the value from
     * the last motion in the list whose frame at that index sets it, or -1 if none does. A motion
     * shorter than i frames adds nothing there. With A = 10 and B = -1 a joint gets 10; if both
     * set it, B's value wins.
     */
    public static MotionData mergeMotionWithSameLength(ArrayList<MotionData> arr){
        MotionData ret = new MotionData();
        ret.motion.clear();

        int length = 0;
        for(MotionData m : arr){
            if(m.motion.size() > length) length = m.motion.size();
        }

        for(int i = 0; i < length;i++){
            ArrayList<Integer> frame = new ArrayList<Integer>();

            // The ModelJointCenter values only fix the frame's size, because the loop below
            // overwrites every slot.
            for(int h:DefaultValues.ModelJointCenter){
                frame.add(h);
            }

            for(int j = 0; j < frame.size();j++){
                int degree = -1;
                for(MotionData m : arr){
                    if(m.motion.size() > i) {
                        ArrayList<Integer> row = m.motion.get(i);
                        if(row != null){
                            if(row.get(j) != -1) degree = row.get(j);
                        }
                    }
                }
                frame.set(j , degree);
            }
            if(frame.size() > 0)
                ret.motion.add(frame);
        }

        return ret;
    }//Merge()

    /**
     * Builds one state row per frame, starting from a copy of UndefinedPose. Both branches store
     * the frame's own value, so entries 0 to 16 of each state row equal the frame, -1 included.
     * The MS slot is copied from the frame, and any later entries keep their UndefinedPose values.
     * Every frame must hold at least 17 entries plus the MS slot.
     */
    public void calcCurrentFrame(){
        Log.e(TAG, "CurrnetState = " + this.getName());
        ArrayList<Integer> pre = new ArrayList<Integer>();
        for(int n : DefaultValues.UndefinedPose) pre.add(n);
        Log.e(TAG, "after pre = " + pre.toString());

        currentState = new ArrayList<ArrayList<Integer>>();
        for(ArrayList<Integer> r : motion){
            for(int i = 0; i < 17;i++){
                if(r.get(i) == -1) pre.set(i,-1);
                else pre.set(i , r.get(i));
            }
            pre.set(DefaultValues.MS , r.get(DefaultValues.MS));

            // Each state row is a separate copy, so changing pre on the next frame leaves rows
            // already stored unchanged.
            ArrayList<Integer> copy = new ArrayList<Integer>();
            for(Integer p:pre){
                copy.add(p);
            }
            currentState.add(copy);
        }
        Log.e(TAG, "after for each:" );
        Log.e(TAG, currentState.toString());
    }
    /*Test Change motionData db*/
    public static void TestDB(){
        // Both calls query the database separately, so the two lists hold separate MotionData
        // objects for the same rows.
        ArrayList<MotionData> list = MotionData.getAllMotion(Type.CUSTOM);
        for(MotionData m :list){
            Log.i(TAG, "MotionData:" + m.getName() + "," + m.mid);
        }
        ArrayList<MotionData> list2 = MotionData.getAllMotion(Type.CUSTOM);
        Log.e(TAG, "list 2 has motion: " + list2.size());
    }//TestDB

    /**
     * Builds a single-frame motion that sets no joint and only waits, and names it after its
     * duration, so 1500 becomes "1500ms". It is typed SPACE here, before generatorDefaultMotion
     * sets the same type again.
     */
    public static MotionData createSpaceMotionData(int ms){
        MotionData m = new MotionData();
        m.type = Type.SPACE;

        // 17 個關節都不動，只保留時間
        int tempArr[] = { -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1, ms };
        ArrayList<Integer> frame = new ArrayList<Integer>();
        // The frame has 18 entries: 17 unset joints and the duration last.
        for(int i = 0;i < 18;i++) frame.add(tempArr[i]);

        m.motion.clear();
        m.motion.add(frame);
        m.setName(ms + "ms");
        return  m;
    }

}//MotionData
