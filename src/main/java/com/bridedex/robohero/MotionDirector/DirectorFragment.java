/*
 * Builds a motion from three timeline rows (whole body, hand and leg) by dragging motion cells
 * from a palette grid into the rows, then plays the result in a WebView and on the remote device
 * when one is set. The rows live in data, which load() fills from shared preferences and save()
 * writes back on back press. Each DirectorAdapter draws one row, and a cell is as wide as getWidth
 * gives for its duration. A long press stores its DragStartListener in dragging, and the drop
 * listeners then remove and insert entries in data under lock before they refresh every row. Play
 * merges the rows with getMergeMotion, sends the JSON out and scrolls the rows at timeline speed
 * while isAnimating blocks zoom and play.
 */
package com.bridedex.robohero.MotionDirector;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridedex.robohero.Common.API;
import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.Common.OnBackPressInterface;
import com.bridedex.robohero.MotionEditor.DebugWebChromeClient;
import com.bridedex.robohero.MotionEditor.ThumbnailGenerator;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.MotionData.Type;
import com.bridedex.robohero.RootActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Back presses reach this fragment through onBackPress, which saves the rows before it leaves.
 */
public class DirectorFragment extends Fragment implements OnBackPressInterface {

    public static String TAG = "DirectorFragment";
    HorizontalScrollView svScrollView;
    WebView webView;
    Button btnPlay;
    Button btnHome;
    Button btnZoomIn, btnZoomOut;
    TextView tvTitle, tvSizeControl, tvTimer, tvLine, tvBlock;
    GridView gridView;
    HorizontalGridView hsvFirst, hsvSecond, hsvThird;
    Button btnTabNormal, btnTabCombat,btnTabDance,btnTabSport,btnTabCustom,btnTabPose, btnSpace;
    /**
     * Maps each tab button to the motion type that onTabPress passes to setViewType.
     */
    HashMap<View, Integer> mapButtonKey = new HashMap<View, Integer>();

    ArrayList<Button> tabButtons = new ArrayList<Button>();

    /**
     * Motions for the current tab, shown by MotionAdapter in gridView; setViewType replaces the
     * whole list.
     */
    ArrayList<MotionData> currentList = new ArrayList<MotionData>();
    /**
     * Listener of the cell whose long press started the current drag; row -1 marks a palette item,
     * and drop handlers set this back to null.
     */
    DragStartListener dragging;
    /**
     * Guards the edits to data made by removeMotion and insertMotion.
     */
    Object lock = new Object();
    /**
     * Type shown last, so the broadcast receiver can reload the same tab.
     */
    int lastType = 0;

    /**
     * The index of a row is also its adapter level, its drag listener rowIndex and its key in the
     * saved JSON.
     */
    ArrayList<ArrayList<MotionData>> data = null;   // 3 rows: whole body, hand, leg
    ArrayList<HorizontalGridView> dataView = new ArrayList<HorizontalGridView>();
    ArrayList<DirectorAdapter> dataAdapter = new ArrayList<DirectorAdapter>();
    int minSize = 440;
    /**
     * Milliseconds per pixel at zoom factor 1; getWidth divides by msLength times the current
     * zoomMetor entry.
     */
    int msLength = 4;

    /**
     * Index into zoomMetor; the starting 3 gives factor 3, so 12 ms per pixel and a 1000 ms cell
     * is 83 px wide.
     */
    int zoomScale = 3;
    /**
     * Zoom factors by index; changeZoom clamps the index to 1 through length minus 1, so entry 0
     * is never used once zoom changes.
     */
    int[] zoomMetor = {1, 1 ,2 ,3 ,4 ,6 ,8} ;
    int tempWindowSize = -1;

    /**
     * Zoom in lowers the index, which lowers the divisor in getWidth and widens every cell; it is
     * ignored during playback.
     */
    OnClickListener onZoomInPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAnimating) {
                return;
            }
            changeZoom(-1);
        }
    };

    /**
     * Zoom out raises the index and narrows cells; it is ignored during playback.
     */
    OnClickListener onZoomOutPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAnimating) {
                return;
            }
            changeZoom(1);
        }
    };
    /**
     * Play merges the three rows, starts the scroll for the merged total time, sends the JSON to
     * the remote when one exists and runs it in the web page.
     */
    OnClickListener onPlayPress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "Play Press");
            if (isAnimating) {
                return;
            }

            MotionData merge = getMergeMotion();
            String jsonStr = merge.toJSON();
            scrollWithMotion(merge.getTotalTime());

            if (Common.global.remote != null) {
                Common.global.remote.executePose(jsonStr);
            }

            // The variable name carries the current time, so each press declares a different
            // global before executeMotion gets it.
            String varName = "tempVar" + System.currentTimeMillis();
            String result = String.format("javascript: var %s = %s ; executeMotion( %s );", varName, jsonStr, varName);
            Log.i(TAG, result);
            webView.loadUrl(result);
        }
    };

    /**
     * Set by scrollWithMotion and cleared only in onAnimationEnd; while true, zoom and play do
     * nothing and the timer thread keeps looping.
     */
    public boolean isAnimating = false;
    /**
     * Reset by the timer thread when it starts; the UI runnable subtracts it to get elapsed time.
     */
    long animateStartTime = System.currentTimeMillis();
    Thread tempThreadForTimer = null;
    /**
     * Home only calls resetCamera in the loaded page and leaves the rows alone.
     */
    OnClickListener onHomePress = new OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.loadUrl("javascript:resetCamera() ;");
        }
    };
    /**
     * Clears the active state and sets white text on every tab, marks the pressed one with black
     * text and then loads its mapped type into the palette.
     */
    OnClickListener onTabPress = new OnClickListener() {
        @Override
        public void onClick(View v) {

            for(Button b:tabButtons) {
                b.setActivated(false);
                b.setTextColor(Color.WHITE);

            }
            v.setActivated(true);
            ((Button) v).setTextColor(Color.BLACK);

            Log.i(TAG, "Tab Press:" + v);
            if (mapButtonKey.containsKey(v)) {
                setViewType(mapButtonKey.get(v));
            }
        }
    };
    /**
     * Screen width in pixels cached by updateSize; -1 until first measured.
     */
    int tempDisplayWidth = -1;

    /**
     * Runs on the ThumbnailGenerator.NotiName broadcast; setViewType rebuilds currentList and sets
     * a fresh adapter on the grid.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Has Recv Noti, realod data");

            // 判斷是收到改 custom, 不然就改 pose
            if(lastType == Type.CUSTOM || lastType == Type.POSE) {
                setViewType(lastType);
            }
        }
    };

    /**
     * The order matters: the rows exist before load fills them, views are found before
     * setupDataView uses them, and tabs are wired before the dance tab is clicked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        // Three empty rows must exist first, because load appends into data.get(i) by index.
        data = new ArrayList<ArrayList<MotionData>>();
        data.add(new ArrayList<MotionData>());
        data.add(new ArrayList<MotionData>());
        data.add(new ArrayList<MotionData>());

        load();

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_director, container,
                false);

        svScrollView = (HorizontalScrollView) view.findViewById(R.id.svScrollView);
        webView = (WebView) view.findViewById(R.id.webView);

        btnPlay = (Button) view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(onPlayPress);

        btnHome = (Button) view.findViewById(R.id.btnHome);
        btnHome.setOnClickListener(onHomePress);

        btnZoomIn   = (Button) view.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(onZoomInPress);

        btnZoomOut  = (Button) view.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(onZoomOutPress);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvSizeControl = (TextView) view.findViewById(R.id.tvSizeControl);
        tvTimer       = (TextView) view.findViewById(R.id.tvTimer);
        tvLine        = (TextView) view.findViewById(R.id.tvLine);
        tvBlock       = (TextView) view.findViewById(R.id.tvBlock);

        gridView = (GridView) view.findViewById(R.id.gridView);

        hsvFirst = (HorizontalGridView) view.findViewById(R.id.hsvFirst);
        hsvSecond = (HorizontalGridView) view.findViewById(R.id.hsvSecond);
        hsvThird = (HorizontalGridView) view.findViewById(R.id.hsvThird);

        // Needs hsvFirst, hsvSecond and hsvThird set just above, since it adds them to dataView in
        // that order.
        setupDataView();

        btnTabNormal     = (Button) view.findViewById(R.id.btnTabNormal);
        btnTabCombat     = (Button) view.findViewById(R.id.btnTabCombat);
        btnTabDance      = (Button) view.findViewById(R.id.btnTabDance);
        btnTabSport      = (Button) view.findViewById(R.id.btnTabSport);
        btnTabCustom     = (Button) view.findViewById(R.id.btnTabCustom);
        btnTabPose       = (Button) view.findViewById(R.id.btnTabPose);
        btnSpace         = (Button) view.findViewById(R.id.btnSpace);

        tabButtons.add(btnTabNormal);
        tabButtons.add(btnTabCombat);
        tabButtons.add(btnTabDance);
        tabButtons.add(btnTabSport);
        tabButtons.add(btnTabCustom);
        tabButtons.add(btnTabPose);
        tabButtons.add(btnSpace);
        mapButtonKey.put(btnTabNormal, Type.NORMAL);
        mapButtonKey.put(btnTabCombat, Type.COMBAT);
        mapButtonKey.put(btnTabDance, Type.DANCE);
        mapButtonKey.put(btnTabSport, Type.SPORT);
        mapButtonKey.put(btnTabCustom, Type.CUSTOM);
        mapButtonKey.put(btnTabPose, Type.POSE);
        mapButtonKey.put(btnSpace, Type.SPACE);

        btnTabNormal.setOnClickListener(onTabPress);
        btnTabCombat.setOnClickListener(onTabPress);
        btnTabDance.setOnClickListener(onTabPress);
        btnTabSport.setOnClickListener(onTabPress);
        btnTabCustom.setOnClickListener(onTabPress);
        btnTabPose.setOnClickListener(onTabPress);
        btnSpace.setOnClickListener(onTabPress);

        tvBlock.setClickable(true);

        // The root listener returns true for every drag event, so a drop outside the rows, grid
        // and web view changes nothing.
        view.setOnDragListener(new DisableDropListener());
        // Dropping a timeline cell on the palette grid or on the web view deletes it from its row.
        gridView.setOnDragListener(new DropRemoveListener("GridView"));
        webView.setOnDragListener(new DropRemoveListener("WebView"));

        // The title is set when the activity has this toolbar; any exception from the lookup is
        // ignored.
        try {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.motion_director));
        } catch (Exception ex) { }

        // Runs onTabPress for the dance tab, which marks it active and fills the grid with
        // Type.DANCE motions.
        btnTabDance.callOnClick();

        // Set here and cleared in onBackPress.
        RootActivity.catchBackFragment = this;

        initWebView();
        updateSize();

        // The flag stops onStart from registering the same receiver a second time.
        Common.activity.registerReceiver(br, new IntentFilter(ThumbnailGenerator.NotiName));
        isRegisterBR = true;

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_director, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Clear empties all three rows, share and export both build the merged motion, and export
     * stores it as a CUSTOM motion, taking a return of -1 from insertMotion as failure.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "Director Menu Press");

        if(item.getItemId() == R.id.item_clear) {
            for(ArrayList<MotionData> row:data) {
                row.clear();
            }
            updateTitle();
            reloadAllDataView();
        }
        if(item.getItemId() == R.id.item_share) {

            MotionData m = getMergeMotion();
            m.setName("Export From Director");
            API.createRoboHeroMotionShareLink(m);

        }
        if(item.getItemId() == R.id.item_export) {

            MotionData m = getMergeMotion();
            m.setName("Export From Director");
            m.type = Type.CUSTOM;

            if( MotionData.insertMotion(m.getName(), m.toJSON() , "", 0, m.type) != -1) {




                Common.ShowAlert(getString(R.string.motion_director), getString(R.string.export_motion_success));


            } else {

                Common.ShowAlert(getString(R.string.motion_director), getString(R.string.export_motion_fail));
            }


        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sleeps on the calling thread; an interruption is logged and ends the sleep early.
     */
    public void msleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Width of the size spacer is screen width plus the larger of the longest row and screen
     * width; at 1080 px and a 24000 ms row at zoom index 3, 2000 px gives 3080.
     */
    public void updateSize() {
        ViewGroup.LayoutParams params = tvSizeControl.getLayoutParams();
        int size = getMaxSize();

        if(tempDisplayWidth == -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            tempDisplayWidth = displayMetrics.widthPixels;
        }
        if(size < tempDisplayWidth) {
            size = tempDisplayWidth;
        }
        Log.i(TAG, "new Max size = " + size);

        params.width = tempDisplayWidth + size;
        tvSizeControl.setLayoutParams(params);

    }

    /**
     * Clamps the index after the step; from 1 a zoom in gives 0 and becomes 1, from 6 a zoom out
     * gives 7 and becomes 6.
     */
    public void changeZoom(int value) {

        zoomScale  += value;
        if(zoomScale <= 1) {
            zoomScale = 1;
        } else if (zoomScale >= zoomMetor.length){
            zoomScale = zoomMetor.length -1;
        }

        // Meter, spacer and cells all come from getWidth, so all three are redrawn at the new
        // zoom.
        updateDataViewMeter();
        updateSize();
        reloadAllDataView();

    }
    /**
     * One bitmap covering one second is tiled across each row's background, so the tick marks
     * repeat every second at the current zoom.
     */
    public void updateDataViewMeter() {

        BitmapDrawable bd = new BitmapDrawable(getResources(), getZoomMeterImage());
        bd.setTileModeX(TileMode.REPEAT);
        for (HorizontalGridView hgv : dataView) {
            hgv.setBackgroundDrawable(bd);
        }
    }

    /**
     * Expects a JSON object with keys "0", "1" and "2", each an array of motion JSON strings; a
     * bad entry is skipped, while any other exception ends loading and keeps the rows read so far.
     */
    public void load() {
        try {
            String json = Common.readSharePerf(Common.keys.MotionDirectorLastSave);

            JSONObject ret = new JSONObject(json);
            for (int i = 0; i < 3; i++) {
                JSONArray arr = ret.getJSONArray("" + i);
                for (int j = 0; j < arr.length(); j++) {
                    try {
                        MotionData m = MotionData.fromJSON(arr.getString(j));
                        if (m != null) {
                            data.get(i).add(m);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Skip an entry that can't be read");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't Read Serial to JSON @@");
        }
    }

    /**
     * Writes the same layout that load reads; on any exception it logs and writes nothing.
     */
    public void save() {

        try {
            JSONObject ret = new JSONObject();
            for (int i = 0; i < 3; i++) {
                JSONArray arr = new JSONArray();
                for(MotionData m:data.get(i)) {
                    arr.put(m.toJSON());
                }
                ret.put(""+i,arr);
            }

            Common.writeSharePerf(Common.keys.MotionDirectorLastSave, ret.toString());

        } catch (Exception e) {
            Log.e(TAG, "Can't convert to Serial JSON @@");
        }

    }

    /**
     * Sets only the left padding of each row view.
     */
    private void changeDataViewPadding(int padding) {
        for (HorizontalGridView hgv : dataView) {
            hgv.setPadding(padding, 0, 0, 0);
        }
    }

    /**
     * The rows get a left padding of half a screen, so at scrollX s the middle of the screen shows
     * timeline pixel s; animating scrollX linearly from 0 to getWidth(ms) over ms keeps it in step
     * with playback.
     */
    public void scrollWithMotion(final int ms) {
        isAnimating = true;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // Negative half screen width; only its absolute value is used, as the row padding.
        int offset = screenWidth * -1/2;
        int scrollEnd = getWidth(ms);

        // Playback always starts from the left edge of the timeline.
        svScrollView.scrollTo(0, 0);
        tvTimer.setVisibility(View.VISIBLE);
        tvLine.setVisibility(View.VISIBLE);
        tvBlock.setVisibility(View.VISIBLE);
        changeDataViewPadding(Math.abs(offset));

        Log.e(TAG, "Animate from:" + offset + " to " + scrollEnd + " with ms:" + ms);
        // Animates from the current scrollX, which is 0 after the scrollTo above; 6000 ms at zoom
        // index 3 ends at 500 px.
        ObjectAnimator xTranslate = ObjectAnimator.ofInt(svScrollView, "scrollX",scrollEnd);
        xTranslate.setInterpolator(new LinearInterpolator());
        AnimatorSet animators = new AnimatorSet();

        animators.setDuration(ms);
        animators.playTogether(xTranslate);


        // Updates the elapsed-time label every 100 ms while the animation runs
        tempThreadForTimer = new Thread() {

            // Loops every 100 ms until isAnimating is false or the fragment has no activity, and
            // posts each label update to the UI thread.
            @Override
            public void run() {

                // Start time is taken inside the thread, so the label measures from when the
                // thread starts.
                animateStartTime = System.currentTimeMillis();
                while (isAnimating) {

                    Activity act = getActivity();
                    if (act == null) {
                        return;
                    }
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            long atTime = System.currentTimeMillis() - animateStartTime;
                            // One decimal of seconds, for example 2345 ms shows 2.3 followed by
                            // the seconds string.
                            tvTimer.setText(String.format("%.1f%s", atTime/1000.0, getString(R.string.sec)) );
                        }
                    });

                    msleep(100);
                }
                tempThreadForTimer = null;
            }
        };
        tempThreadForTimer.start();

        // At the end the overlays are hidden, the padding and scroll are reset, the spacer is
        // resized, and only then is isAnimating cleared, which also ends the timer loop.
        animators.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                Log.e(TAG, "Animate Start");
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                Log.e(TAG, "Animate End");
                tvTimer.setVisibility(View.GONE);
                tvLine.setVisibility(View.GONE);
                tvBlock.setVisibility(View.GONE);
                changeDataViewPadding(0);

                svScrollView.scrollTo(0, 0);

                updateSize();
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

        animators.start();

    }

    /**
     * Copies each row into a new list of the same MotionData objects and merges each into one
     * motion; row two keeps the result of getHandOnly and row three that of getLegOnly.
     */
    public MotionData getMergeMotion() {


        ArrayList<ArrayList<MotionData>> ref = new ArrayList<ArrayList<MotionData>> ();

        for (int i = 0 ; i < 3 ; i++) {
            ArrayList<MotionData> row = new ArrayList<MotionData>();
            for(MotionData d: data.get(i)) {
                row.add(d);
            }
            ref.add(row);

        }

        MotionData first = MotionData.mergeMotionDataInOne(ref.get(0));
        MotionData second = MotionData.mergeMotionDataInOne(ref.get(1));
        MotionData third = MotionData.mergeMotionDataInOne(ref.get(2));


        // 區分好每個motion 只吃誰的部分
        second = second.getHandOnly();
        third = third.getLegOnly();
        second.setName("second after get Hand Only");
        second.debugPrint();


        ArrayList<MotionData> toGetSplitTime =  new ArrayList<MotionData>();
        toGetSplitTime.add(first);
        toGetSplitTime.add(second);
        toGetSplitTime.add(third);
        // Split times are taken from all three motions and applied to each, so all three have the
        // same segment boundaries that mergeMotionWithSameLength takes as input.
        ArrayList<Integer> split = MotionData.getSplitTime(toGetSplitTime);
        first = first.splitWithTime(split);
        second = second.splitWithTime(split);
        third = third.splitWithTime(split);
        second.setName("second after getSplitTime");
        second.debugPrint();

        ArrayList<MotionData> sameLengthList =  new ArrayList<MotionData>();
        sameLengthList.add(first);
        sameLengthList.add(second);
        sameLengthList.add(third);

        for(MotionData m: sameLengthList){
            m.debugPrint();
        }

        MotionData merge = MotionData.mergeMotionWithSameLength(sameLengthList);
        // The merged motion then goes through fixNoMotionAtStart before it is returned.
        merge.fixNoMotionAtStart();

        merge.setName("Merge 3 in one and fix ");
        merge.debugPrint();
        return merge;

    }

    /**
     * Longest row in pixels; row sums of 3000, 4800 and 0 ms pick 4800, which at zoom index 3 is
     * 400 px.
     */
    public int getMaxSize() {
        int max = 0;
        for(ArrayList<MotionData> row:data) {
            int sum = 0;
            for(MotionData data:row) {
                sum += data.getTotalTime();
            }
            if(sum > max) {
                max = sum;
            }
        }
        return getWidth(max);
    }

    /**
     * Pairs each row view with its own adapter and drag listener, using the same index for level
     * and rowIndex; views are appended, so this runs once per view creation.
     */
    public void setupDataView() {
        dataView.add(hsvFirst);
        dataView.add(hsvSecond);
        dataView.add(hsvThird);
        int i = 0;
        for (HorizontalGridView hsv : dataView) {
            DirectorAdapter adapter = new DirectorAdapter(getActivity());
            dataAdapter.add(adapter);

            adapter.level = i++;
            hsv.setAdapter(adapter);

            MyDragListener md = new MyDragListener();
            md.rowIndex = adapter.level;
            hsv.setOnDragListener(md);
        }
        updateDataViewMeter();
        updateTitle();
    }

    /**
     * Stores the type for the receiver, reloads currentList for it and sets a new MotionAdapter on
     * the grid.
     */
    public void setViewType(int type) {
        lastType = type;
        currentList = MotionData.getAllMotion(type);
        MotionAdapter adapter = new MotionAdapter();

        // Column width is the display width less 10 px.
        gridView.setColumnWidth(getDisplayWidth() - 10);
        gridView.setAdapter(adapter);

    }

    /**
     * Uses the width cached by updateSize when there is one, and otherwise queries the display
     * without caching the result.
     */
    public int getDisplayWidth() {
        int tempDisplayWidth;
        if (this.tempDisplayWidth != -1) {
            tempDisplayWidth = this.tempDisplayWidth;
        } else {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            tempDisplayWidth = display.getWidth();
        }
        return tempDisplayWidth;
    }

    /**
     * Unregisters the receiver once. It is registered again in onCreateView, which builds a new
     * fragment view, or in onStart when the view is kept.
     */
    @Override
    public void onStop() {
        if(isRegisterBR) {
            try {
                Common.activity.unregisterReceiver(br);
            } catch (Exception ex) {
            }
        }
        isRegisterBR = false;

        super.onStop();
    }

    /**
     * True while br is registered, so onStart and onStop register and unregister it only in pairs.
     */
    boolean isRegisterBR = false;

    /**
     * After onCreateView the flag is already true, so only a start after onStop registers again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!isRegisterBR) {
            Common.activity.registerReceiver(br, new IntentFilter(ThumbnailGenerator.NotiName));
            isRegisterBR = true;
        }
    }
    /**
     * Shows the longest row in seconds with two decimals, for example 4800 ms as 4.80; it does
     * nothing while tvTitle is null.
     */
    public void updateTitle() {
        int max = 0;
        for(ArrayList<MotionData> row:data) {
            int sum = 0;
            for(MotionData data:row) {
                sum += data.getTotalTime();
            }
            if(sum > max) {
                max = sum;
            }
        }

        if (tvTitle != null) {
            tvTitle.setText(String.format("%4.2f%s", max / 1000.0, getString(R.string.sec)));
        }
    }

    /**
     * Integer division truncates; 1000 ms is 250 px at index 1 (4 ms per px) and 31 px at index 6
     * (32 ms per px).
     */
    public int getWidth(int ms) {
        return ms / (msLength * zoomMetor[zoomScale]);
    }

    /**
     * Rebinds every row so cells pick up data changes and new widths, then refreshes the title.
     */
    public void reloadAllDataView() {
        for(DirectorAdapter adapter: dataAdapter) {
            adapter.notifyDataSetChanged();
        }
        updateTitle();
    }

    /**
     * Removes the entry at dragging.row and dragging.position; any exception, such as an index out
     * of range, is logged and leaves the row as it was.
     */
    public void removeMotion() {
        Log.e(TAG,"Remove Motion at" + dragging.row + " index " + dragging.position);
        synchronized (lock) {
            try {
                data.get(dragging.row).remove(dragging.position);
            } catch (Exception e) {
                Log.e(TAG, "Catch array out of buond exception @@");
            }
        }
    }

    /**
     * Inserts the dragged motion object at index; an index past the end or below zero throws
     * IndexOutOfBoundsException, and the motion is appended instead.
     */
    public void insertMotion(int toLevel,int index) {
        Log.e(TAG,"insert motion at " + toLevel + " index " + index);

        synchronized (lock) {
            try {
                data.get(toLevel).add(index,dragging.data);
            } catch (IndexOutOfBoundsException e) {
                data.get(toLevel).add(dragging.data);
            }
        }
    }

    /**
     * Enables JavaScript and file URL access for the local editor page; when that page is already
     * loaded it only resets the camera.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void initWebView() {
        DebugWebChromeClient client = new DebugWebChromeClient();
        webView.setWebChromeClient(client);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);

        String url = "file:///android_asset/html/editor.html";
        if (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase(url)) {
            Log.e(TAG, "Has Load the same url, don't load again");
            webView.loadUrl("javascript:resetCamera() ;");
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates the result.
     */
    public int dpToPx(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Draws one second of ruler, getWidth(1000) wide and 50 dp high, on a transparent bitmap, with
     * ten ticks one tenth of a second apart and a base line along the bottom.
     */
    public Bitmap getZoomMeterImage() {

        int height = 50;
        int heightInDP = dpToPx(height);
        int imageWidth = getWidth(1000);
        Log.i(TAG," @@ Get Zoom Meter Width = " + getWidth(1000));
        Bitmap bitmap = Bitmap.createBitmap(getWidth(1000), heightInDP, Bitmap.Config.ARGB_4444);
        bitmap.eraseColor(0);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.global_DarkColor));
        paint.setStrokeWidth(2);

        Paint gray = new Paint();
        gray.setColor(Color.DKGRAY);
        gray.setStrokeWidth(1);

        // Ticks rise from the bottom: index 0 is 16 dp, index 5 is 12 dp and the rest are 8 dp in
        // gray; at 83 px wide they fall at 0, 8, 16 and so on up to 74.
        for(int i = 0 ; i < 10; i++) {
            int left = imageWidth * i / 10;
            if(i==5) {
                canvas.drawLine(left, heightInDP , left, dpToPx(height - 13 + 1),paint);

            } else if (i == 0) {
                canvas.drawLine(left, heightInDP , left, dpToPx(height - 16),paint);
            } else {
                canvas.drawLine(left, heightInDP , left, dpToPx(height - 8 ),gray);
            }
        }
        paint.setStrokeWidth(3);
        canvas.drawLine(0, heightInDP -1 , imageWidth, heightInDP -1 , paint);
        return bitmap;
    }

    /**
     * A long press starts a system drag with empty clip data and the pressed view as local state,
     * and records this listener in dragging.
     */
    class DragStartListener implements OnLongClickListener {

        /**
         * Motion that a drop will insert; position and row are set when the cell is bound, and row
         * stays -1 for palette items.
         */
        public MotionData data;
        public int position = 0;
        public int row = -1;
        @Override
        public boolean onLongClick(View v) {

            ClipData data = ClipData.newPlainText("", "");
            DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, v, 0);

            dragging = this;
            return true;
        }


    }

    /**
     * Handles drops on one timeline row by finding the cell under the drop x and inserting before
     * or after it.
     */
    class MyDragListener implements OnDragListener{
        public int rowIndex = 0;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_LOCATION: {
                    Log.e(TAG, "Drag Moving Location=" + event.getX() + "," + event.getY());
                    break;
                }


                case DragEvent.ACTION_DROP:
                    View view = (View) event.getLocalState();
                    Log.e(TAG,"Drop At rowindex=" + rowIndex);
                    Log.e(TAG, "Drop At Location=" + event.getX() + "," + event.getY());

                    {

                        // The drop x in pixels is compared against the right edges of the cells,
                        // computed as getWidth of the running total time.
                        int distance = (int) event.getX();

                        boolean isFind = false;

                        // find the cell under the drop point; insert before or after it by which half was hit
                        ArrayList<MotionData> row =  data.get(rowIndex);
                        int sum = 0;
                        int i = 0;
                        for (MotionData data : row) {
                            sum += data.getTotalTime();
                            Log.e(TAG, "at row" + i + " getWidth=" + getWidth(sum) + " vs " + distance);

                            // With cells of 1200 and 2400 ms at 12 ms per px the edges are 100 and
                            // 300; a drop at 230 stops at the second cell with diff 130, which is
                            // past half of 200, so the insert index is 2.
                            if (getWidth(sum) > distance) {
                                int diff = distance - getWidth(sum) + getWidth(data.getTotalTime());

                                Log.e(TAG, "find Width > distance at index = " + i + ", diff=" + diff);
                                int currentCellSize = getWidth(data.getTotalTime());
                                int insertToIndex;
                                if (diff > currentCellSize / 2) {
                                    insertToIndex = i + 1;
                                    Log.e(TAG, "Insert After cell, " + currentCellSize);
                                } else {
                                    insertToIndex = i;
                                    Log.e(TAG, "Insert Before cell" + currentCellSize);
                                }
                                Log.e(TAG,"Insert to :" + insertToIndex);
                                // The remove happens before the insert and uses the old position.
                                if (dragging.row != -1) {
                                    // Moving A in row A, B, C to index 2 removes it first, leaving
                                    // B, C, so it goes in at 1 and gives B, A, C.
                                    removeMotion();
                                    // Within the same row, the cells after the removed one
                                    // shift left by one.
                                    if (dragging.row == rowIndex && dragging.position < insertToIndex) {
                                        insertToIndex--;
                                    }
                                }

                                insertMotion(rowIndex,insertToIndex);

                                dragging = null;
                                reloadAllDataView();
                                isFind = true;
                                break;
                            }
                            i++;
                        }
                        // A drop past the last cell appends; the size is read after any removal,
                        // so a move within the same row needs no index change.
                        if(!isFind) {
                            Log.e(TAG, "Is Find Drop Location to last one, " + distance);
                            if (dragging.row != -1) {
                                removeMotion();
                            }

                            insertMotion(rowIndex,data.get(rowIndex).size());
                            dragging = null;
                            reloadAllDataView();

                        }

                    }
                    // The longest row may have changed, so the spacer width is recomputed.
                    updateSize();

                    view.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * A drop here deletes a timeline cell; palette items, whose row is -1, are only dropped, and
     * the name is used only in logging.
     */
    class DropRemoveListener implements  OnDragListener {

        String name;
        DropRemoveListener(String n) {
            name = n;
        }
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_LOCATION: {
                    Log.e(TAG, "On DropRemove Move Location=" + event.getX() + "," + event.getY());
                    break;
                }

                case DragEvent.ACTION_DROP:
                    Log.e(TAG, "Drop Remove on View=" +v.toString());

                    Log.e(TAG, "Remove Current Cell la~~ from view:" + name);
                    Log.e(TAG, "xy=" + event.getX() + ", " + event.getY() + ",");
                    if(dragging != null) {
                        if (dragging.row != -1) {
                            removeMotion();
                        }
                    }
                    dragging = null;
                    reloadAllDataView();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
    /**
     * Accepts every drag event and does nothing with it.
     */
    class DisableDropListener implements  OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            Log.e(TAG, "Call Disable Drop once");
            return true;
        }
    }

    /**
     * One adapter per row; level selects the row in data, and each bind sets the cell width from
     * the motion's duration.
     */
    public class DirectorAdapter extends RecyclerView.Adapter<TimelineViewHolder> {
        private Context context;
        int level = 0;
        public DirectorAdapter(Context context) {
            this.context = context;
        }

        @Override
        public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.listview_timeline_item,parent,false);
            TimelineViewHolder holder = new TimelineViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(TimelineViewHolder holder, int position) {

            MotionData m = data.get(level).get(position);
            holder.ivImage.setImageBitmap(m.guessImage());
            holder.tvTitle.setText(m.getDispName());

            ViewGroup.LayoutParams rootParams = holder.rootView.getLayoutParams();
            // At zoom index 3 a 2400 ms motion gets a 200 px wide cell.
            rootParams.width = getWidth(m.getTotalTime());
            holder.rootView.setLayoutParams(rootParams);



            holder.tvTitle.setText(m.getDispName());

            // A new listener on every bind keeps its position current after inserts and removes
            // shift the rows.
            DragStartListener dsl = new DragStartListener();
            dsl.position = position;
            dsl.row = level;
            dsl.data = m;
            holder.rootView.setOnLongClickListener(dsl);


        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return data.get(level).size();
        }

    }

    /**
     * Palette adapter over currentList that reuses convertView when given and creates the inflater
     * on first use.
     */
    public class MotionAdapter extends BaseAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {

            if (inflater == null) {
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View v = convertView;

            if(v == null) {
                v = inflater.inflate(R.layout.gridview_motion_item, null);
            }
            TextView title = (TextView) v.findViewById(R.id.tvTitle);
            ImageView imageView = (ImageView) v.findViewById(R.id.ivImage);


            MotionData motion = (MotionData) getItem(position);

            // Row is left at -1, so dropping this item into a row inserts it and removes nothing.
            DragStartListener dsl = new DragStartListener();
            dsl.position = position;
            dsl.data = (MotionData) getItem(position);

            v.setOnLongClickListener(dsl);

            if (motion != null) {

                title.setText(motion.getDispName());
                imageView.setImageBitmap(motion.guessImage());
            }
            return v;
        }

    }

    Fragment getFragment() {
        return this;
    }
    /**
     * Saves the rows before the back stack is popped, then clears the back catcher.
     */
    @Override
    public void onBackPress() {
        Log.e(TAG, "On Back Press!!!! in Director fragment ");


        save() ;
        RootActivity.catchBackFragment = null;
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
