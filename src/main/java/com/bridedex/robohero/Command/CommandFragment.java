/*
 * Inflates the command screen, sends basic robot motions through `Common.global.remote`, and shows
 * a grid of motions for the chosen category tab. A single map, `mapButtonKey`, links each button
 * view to an integer: a motion code for the nine basic buttons and a `MotionData.Type` value for
 * the tabs. A shared timestamp drops basic presses until the last motion's lockout has passed. A
 * tab press calls `setViewType`, which swaps `currentList` and rebuilds the adapter; a grid tap
 * sends the tapped `MotionData` to `executePose`. A broadcast receiver, registered in
 * `onCreateView`/`onResume` and unregistered in `onStop`, reloads the grid when thumbnails are
 * generated.
 */
package com.bridedex.robohero.Command;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.MotionEditor.ThumbnailGenerator;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.StateButton.RoboHeroStateButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment with the robot's basic motion buttons and a grid of motions per category tab.
 */
public class CommandFragment extends Fragment {
    public static String TAG = "CommandFragment";
    GridView gridView;
    public CommandFragment() {
        // Required empty public constructor
    }

    /**
     * The nine basic motion buttons, gathered so their icon and text size can be set in one loop.
     */
    ArrayList<Button> allButtons = new ArrayList<Button>();
    Button btnStand, btnForward, btnBackward, btnTurnLeft, btnTurnRight;
    Button btnMoveLeft, btnMoveRight, btnStandUp, btnGetUp;
    /**
     * Both the motion-button listener and the tab listener look up this one map, and views are
     * matched by identity, so the entry a view gets here decides what a press on it sends.
     */
    HashMap<View, Integer> mapButtonKey = new HashMap<View, Integer>();
    /**
     * Maps each motion code to the lockout in ms after it runs. A basic button whose code has no
     * entry here would make `get(...).intValue()` throw on its first accepted press.
     */
    HashMap<Integer, Integer> controllerPM_Time = new HashMap<Integer, Integer>();
    /**
     * Wall-clock time in ms before which basic presses are ignored; starting at creation time lets
     * the first press through.
     */
    long controllerPM_time_skip = System.currentTimeMillis();

    Button btnTabNormal, btnTabCombat, btnTabDance, btnTabSport, btnTabCustom, btnTabPose;
    ArrayList<Button> tabButtons = new ArrayList<Button>();
    /**
     * Both the adapter and the grid click listener index into this list by position. `setViewType`
     * replaces it whole.
     */
    ArrayList<MotionData> currentList = new ArrayList<MotionData>();

    RoboHeroStateButton rhsButton = new RoboHeroStateButton();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_command, container, false);
        gridView = (GridView)view.findViewById(R.id.gridView);

        btnStand     = (Button)view.findViewById(R.id.btnStand);
        btnMoveLeft  = (Button) view.findViewById(R.id.btnMoveLeft);
        btnMoveRight = (Button)view.findViewById(R.id.btnMoveRight);
        btnForward   = (Button)view.findViewById(R.id.btnForward);
        btnBackward  = (Button)view.findViewById(R.id.btnBackward);
        btnTurnLeft  = (Button)view.findViewById(R.id.btnTurnLeft);
        btnTurnRight = (Button)view.findViewById(R.id.btnTurnRight);
        btnStandUp   = (Button)view.findViewById(R.id.btnStandUp);
        btnGetUp     = (Button)view.findViewById(R.id.btnGetUp);

        allButtons.add(btnStand);
        allButtons.add(btnForward);
        allButtons.add(btnBackward);

        allButtons.add(btnMoveLeft);
        allButtons.add(btnMoveRight);

        allButtons.add(btnTurnLeft);
        allButtons.add(btnTurnRight);

        allButtons.add(btnStandUp);
        allButtons.add(btnGetUp);

        btnStand.setOnClickListener(onNormalMotionPress);
        btnMoveLeft.setOnClickListener(onNormalMotionPress);
        btnMoveRight.setOnClickListener(onNormalMotionPress);

        btnForward.setOnClickListener(onNormalMotionPress);
        btnBackward.setOnClickListener(onNormalMotionPress);
        btnTurnLeft.setOnClickListener(onNormalMotionPress);

        btnTurnRight.setOnClickListener(onNormalMotionPress);
        btnStandUp.setOnClickListener(onNormalMotionPress);
        btnGetUp.setOnClickListener(onNormalMotionPress);

        // These integers are the codes passed to `runPM`, and they are also the keys of
        // `controllerPM_Time`.
        mapButtonKey.put(btnStand, 99);
        mapButtonKey.put(btnForward, 1);
        mapButtonKey.put(btnBackward, 2);
        mapButtonKey.put(btnTurnLeft, 3);
        mapButtonKey.put(btnTurnRight, 4);
        mapButtonKey.put(btnMoveLeft, 5);
        mapButtonKey.put(btnMoveRight, 6);
        mapButtonKey.put(btnStandUp, 11);
        mapButtonKey.put(btnGetUp, 12);
        // time (ms)
        // after these time, then we can press a motion button again
        controllerPM_Time.put(99, 100);
        // For example, pressing forward at time t sets the skip time to t+2900, so any basic
        // button pressed within the next 2.9 s is dropped, not just forward.
        controllerPM_Time.put(1,2900);
        controllerPM_Time.put(2,2540);
        controllerPM_Time.put(3,5250);
        controllerPM_Time.put(4,5250);
        controllerPM_Time.put(5,560);
        controllerPM_Time.put(6,560);
        controllerPM_Time.put(11,6400);
        controllerPM_Time.put(12,4200);

        // `setDrawableSize` reads each button's top compound drawable, so every button here needs
        // one in the layout.
        for (final Button btn:allButtons){
            setDrawableSize(btn);
            btn.setTextSize(16);
        }

        btnTabNormal  = (Button)view.findViewById(R.id.btnTabNormal);
        btnTabCombat  = (Button)view.findViewById(R.id.btnTabCombat);
        btnTabDance   = (Button)view.findViewById(R.id.btnTabDance);
        btnTabSport   = (Button)view.findViewById(R.id.btnTabSport);
        btnTabCustom  = (Button)view.findViewById(R.id.btnTabCustom);
        btnTabPose    = (Button)view.findViewById(R.id.btnTabPose);

        tabButtons.add(btnTabNormal);
        tabButtons.add(btnTabCombat);
        tabButtons.add(btnTabDance);
        tabButtons.add(btnTabSport);
        tabButtons.add(btnTabCustom);
        tabButtons.add(btnTabPose);

        mapButtonKey.put(btnTabNormal, MotionData.Type.NORMAL);
        mapButtonKey.put(btnTabCombat, MotionData.Type.COMBAT);
        mapButtonKey.put(btnTabDance,  MotionData.Type.DANCE);
        mapButtonKey.put(btnTabSport,  MotionData.Type.SPORT);
        mapButtonKey.put(btnTabCustom, MotionData.Type.CUSTOM);
        mapButtonKey.put(btnTabPose,   MotionData.Type.POSE);

        btnTabNormal.setOnClickListener(onTabPress);
        btnTabCombat.setOnClickListener(onTabPress);
        btnTabDance.setOnClickListener(onTabPress);
        btnTabSport.setOnClickListener(onTabPress);
        btnTabCustom.setOnClickListener(onTabPress);
        btnTabPose.setOnClickListener(onTabPress);
        // Normal is hidden, and Sport becomes the starting tab through a simulated click: this
        // sets the highlight and loads its list the same way a real press does.
        btnTabNormal.setVisibility(View.GONE);
        // This runs `setViewType` before the view is returned, and that calls `getDisplayWidth`,
        // which needs the fragment to be attached to its activity.
        onTabPress.onClick(btnTabSport);


        // If the activity has no view with this id, or it isn't a `Toolbar`, the exception is
        // swallowed and the title stays unchanged.
        try {
            // default title
            Toolbar mActionBarToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            mActionBarToolbar.setTitle(getString(R.string.command));
        }
        catch (Exception ex)
        {

        }
        // Robo Button State
        Button btnConnect = (Button)view.findViewById(R.id.btnConnect);
        TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
        ImageView ivState = (ImageView)view.findViewById(R.id.ivConnectStatus);
        rhsButton.initWithView(btnConnect, tvTitle, ivState);

        // `setViewType` sets this same listener again each time it rebuilds the adapter.
        gridView.setOnItemClickListener(onMotionSelectListener);
        // reload the motion list when thumbnails have been generated
        Common.activity.registerReceiver(br, new IntentFilter(ThumbnailGenerator.NotiName));
        // Setting the flag here stops the `onResume` that follows creation from registering the
        // receiver a second time.
        isRegisterBR = true;
        return view;
    }
    @Override
    public void onResume()
    {
        super.onResume();


        if (rhsButton != null)
        {
            // onStop unregistered both receivers, so they are registered again here.
            rhsButton.registerNoti();
            rhsButton.toggleButtonState();
        }
        // Only true after `onStop` has cleared the flag, so returning from the background restores
        // thumbnail refreshes.
        if (!isRegisterBR)
        {
            Common.activity.registerReceiver(br, new IntentFilter(ThumbnailGenerator.NotiName));
            isRegisterBR = true;
        }

    }
    int tempIconSize = -1;
    /**
     * -1 means no cached width, in which case `getDisplayWidth` asks the default display each
     * time.
     */
    int tempDisplayWidth = -1;

    /**
     * Returns the display width in pixels from `Display.getWidth()`, or the cached value when one
     * is set.
     */
    public int getDisplayWidth()
    {
        int fullWidth;
        if(tempDisplayWidth!=-1)
            fullWidth=tempDisplayWidth;
        else {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            fullWidth = display.getWidth();
        }
        return fullWidth;
    }

    AdapterView.OnItemClickListener onMotionSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, "User Click The GridView");
            // The position lines up with the adapter because both read the same `currentList`.
            MotionData data = currentList.get(position);

            // With no remote, the tap is only logged and nothing is sent.
            if (Common.global.remote != null)
            {
                Log.i(TAG, "Call execute Pose with data:" + data.getName());
                Common.global.remote.executePose(data);
            }
            else
            {
                Log.i(TAG, "Error remote is null @@");
            }
        }
    };
    View.OnClickListener onNormalMotionPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG,"Command Press:"+v);
            if (v instanceof Button)
            {
                Log.i(TAG,"get title="+((Button)v).getText());
            }

            // Only mapped views act; the lockout check compares the current time against the
            // shared skip time.
            if (mapButtonKey.containsKey(v)) {
                // check time, if now time is valid then we make it active , other wise skip it
                if (controllerPM_time_skip > System.currentTimeMillis()) {
                    Log.e(TAG, "Motion Too near, skit to next");
                } else {
                    // When the remote is null no lockout starts, so the next press tries again
                    // right away.
                    if (Common.global.remote != null) {
                        Common.global.remote.runPM(mapButtonKey.get(v).intValue());
                        // The lockout is looked up by the pressed button's motion code but stored
                        // in one shared field, so it blocks every basic button.
                        controllerPM_time_skip = System.currentTimeMillis() + controllerPM_Time.get(mapButtonKey.get(v)).intValue();
                    }
                }
            }
        }
    };

    View.OnClickListener onTabPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // set default all not active
            for (Button b:tabButtons) {
                b.setActivated(false);
                b.setTextColor(Color.WHITE);
            }
            // set active by v
            v.setActivated(true);
            ((Button) v).setTextColor(Color.BLACK);
            Log.i(TAG,"Tab Press:"+v);
            // Each tab view is mapped to a `MotionData.Type`, and that int is used as the category
            // to load.
            if (mapButtonKey.containsKey(v)) {

                setViewType(mapButtonKey.get(v).intValue());
            }
        }
    };
    /**
     * Remembers the shown category so the broadcast receiver can reload the same list.
     */
    int lastType = 0;
    public void setViewType(int type)
    {
        lastType = type;
        // The new list is stored before the adapter is built, because the adapter reads
        // `currentList` on every call.
        currentList = MotionData.getAllMotion(type);

        MotionAdapter adapter = new MotionAdapter();
        // Each column is set to the display width minus 3 pixels.
        int width = getDisplayWidth() - 3;
        gridView.setColumnWidth(width);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onMotionSelectListener);
    }


    /**
     * Presents whatever `currentList` holds when each method is called, not a copy taken at
     * construction.
     */
    public class MotionAdapter  extends BaseAdapter {
        LayoutInflater inflater;

        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return currentList.get(position);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            // The inflater is fetched on first use from the fragment's activity, so a row can only
            // be built while the fragment is attached.
            if (inflater == null) {
                inflater = (LayoutInflater) getActivity().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
            }
            View v = convertView;
            // A recycled row is reused as is; only its title and image are replaced below.
            if (v == null) {
                v = inflater.inflate(R.layout.gridview_motion_item, null);
            }
            TextView title = (TextView) v.findViewById(R.id.tvTitle);
            ImageView imageView = (ImageView) v.findViewById(R.id.ivImage);
            MotionData motion = (MotionData) getItem(position);
            // For a null entry the recycled row keeps the text and image it last showed.
            if (motion != null) {
                title.setText(motion.getDispName());
                imageView.setImageBitmap(motion.guessImage());
            }
            return v;
        }

    }

    // scale the top compound drawable to 60dp
    public void setDrawableSize(Button button)
    {
        Drawable[] drawables = button.getCompoundDrawables();
        // The compound drawables come back in left, top, right, bottom order, so index 1 is the
        // top icon. A button without one would throw at `setBounds`.
        Drawable top = drawables[1];
        Resources resources = getActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // 160 dpi is the baseline, so at 320 dpi density is 2.0 and the icon becomes 120 by 120
        // pixels.
        float density = densityDpi / 160f;
        int height = (int) (60.0 * density);

        top.setBounds(0, 0, height, height);

        // `setCompoundDrawables` uses the bounds already set on the drawable, and this call also
        // clears any left, right or bottom drawable.
        button.setCompoundDrawables(null, top, null, null);
    }

    @Override
    public void onStop()
    {
        // Pairs with `registerNoti` in `onResume`.
        rhsButton.unRegister();
        if (isRegisterBR)
        {
            // A failure to unregister is ignored, and the flag is still cleared so `onResume`
            // registers again.
            try{
                Common.activity.unregisterReceiver(br);
            }
            catch (Exception ex)
            {

            }

            isRegisterBR = false;
        }
        super.onStop();
    }

    boolean isRegisterBR = false;
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update data
            Log.i(TAG,"Has Recv Noti, realod data");
            // Only the Custom and Pose lists are reloaded when the notification arrives; other
            // tabs keep their current grid.
            if (lastType == MotionData.Type.CUSTOM || lastType == MotionData.Type.POSE)
            {
                setViewType(lastType);
            }
        }
    };
}
