/*
 * Shows stored motions in a ListView in one of three modes: the user's custom motions, preset
 * motions split into type tabs, or poses. changeDisplayType sets the toolbar title and which
 * controls are visible, then updateList reloads currentList and installs a new adapter that reads
 * it. Tapping a row, the add button or the open menu item replaces R.id.fragment with an editor or
 * another list and puts the change on the back stack. mapButtonKey is shared by the tab buttons
 * and the per-row delete buttons. A receiver for ThumbnailGenerator notices refreshes the rows
 * while the fragment is started.
 */
package com.bridedex.robohero.MotionEditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;

import java.util.ArrayList;
import java.util.HashMap;

public class MotionListFragment extends Fragment {
    public static String TAG = "MotionListFragment";

    /**
     * Values for displayType; each one selects a branch in changeDisplayType, onItemPress and the
     * add button.
     */
    public static int DisplayCustom = 0;
    public static int DisplayTTMotions = 1;
    public static int DisplayPose = 2;
    // UI
    ListView lvList;
    Button btnAdd;
    Button btnDeleteMode;
    HorizontalScrollView hsvType;
    Button btnTabNormal,btnTabCombat,btnTabDance,btnTabSport;

    ArrayList<MotionData> currentList = new ArrayList<>();
    ArrayList<Button> tabButtons = new ArrayList<>();
    /**
     * Tab buttons map to MotionData.Type codes and row delete buttons map to list positions. Both
     * kinds of key live here, and each listener is attached only to its own kind of button.
     */
    HashMap<View,Integer> mapButtonKey = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_motion_list, container, false);
        lvList = (ListView)view.findViewById(R.id.lvList);
        btnAdd = (Button)view.findViewById(R.id.btnAdd);
        btnDeleteMode = (Button)view.findViewById(R.id.btnDeleteMode);
        hsvType = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollView);
        btnTabNormal = (Button)view.findViewById(R.id.btnTabNormal);
        btnTabCombat = (Button)view.findViewById(R.id.btnTabCombat);
        btnTabDance = (Button)view.findViewById(R.id.btnTabDance);
        btnTabSport = (Button)view.findViewById(R.id.btnTabSport);

        tabButtons.add(btnTabNormal);
        tabButtons.add(btnTabCombat);
        tabButtons.add(btnTabDance);
        tabButtons.add(btnTabSport);

        mapButtonKey.put(btnTabNormal, MotionData.Type.NORMAL);
        mapButtonKey.put(btnTabCombat, MotionData.Type.COMBAT);
        mapButtonKey.put(btnTabDance, MotionData.Type.DANCE);
        mapButtonKey.put(btnTabSport, MotionData.Type.SPORT);


        btnTabNormal.setOnClickListener(onTabPress);
        btnTabCombat.setOnClickListener(onTabPress);
        btnTabDance.setOnClickListener(onTabPress);
        btnTabSport.setOnClickListener(onTabPress);

        // Runs after the tab map and listeners are set, because the preset branch presses
        // btnTabNormal through onTabPress. displayType may already have been set by whoever
        // created this fragment, as onOptionsItemSelected does.
        changeDisplayType(displayType);



        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add Motion
                // switch to edit fragment

                final MotionEditorFragment fragment = new MotionEditorFragment();
                // btnAdd is hidden in preset mode, so the else branch is reached from the pose
                // list and opens a new pose.
                if(displayType == DisplayCustom) {
                    // display
                    fragment.setMode(MotionEditorFragment.Mode.NEW,null);
                }else{
                    // pose
                    fragment.setMode(MotionEditorFragment.Mode.POSE_NEW,null);
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Putting the replace on the back stack lets the back button return to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragment, fragment, null);
                fragmentTransaction.commit();
            }
        });

        btnDeleteMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling rebuilds the adapter through changeDisplayType, so every row checks
                // delete mode again in getView.
                btnDeleteMode.setActivated(!btnDeleteMode.isActivated());
                changeDisplayType(displayType);
                if(btnDeleteMode.isActivated())
                    btnDeleteMode.setBackgroundResource(R.drawable.ic_delete_forever_36pt_2x);
                else
                    btnDeleteMode.setBackgroundResource(R.drawable.ic_delete_36pt_2x);
            }
        });
        lvList.setOnItemClickListener(onItemPress);

        // Set before registering, so the onStart that follows creation does not register the
        // receiver a second time.
        isRegisterBR = true;
        // Unregistered in onStop, and registered again in onStart or when the view is recreated.
        Common.activity.registerReceiver(br, new IntentFilter(ThumbnailGenerator.NotiName));
        return view;
    }

    /**
     * The tint is applied to the DrawableCompat wrapper, and the returned wrapper, not d, is the
     * drawable to use.
     */
    public static Drawable setTint(Drawable d, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Public so a creator can pick the mode before the view exists; onCreateView then applies it.
     */
    public int displayType = DisplayCustom;
    /**
     * A type outside the three constants only stores displayType and changes nothing else. Each
     * branch looks up R.id.toolbar in the host activity, so this needs the fragment attached and
     * its view created.
     */
    public void changeDisplayType(int type){
        displayType = type;
        if(type == DisplayCustom) {
            // Only this mode enables the options menu that holds the open-presets item.
            setHasOptionsMenu(true);
            hsvType.setVisibility(View.GONE);
            updateList(MotionData.Type.CUSTOM);
            btnAdd.setVisibility(View.VISIBLE);
            btnDeleteMode.setVisibility(View.VISIBLE);
            Toolbar t = (Toolbar) getActivity().findViewById(R.id.toolbar);
            t.setTitle(getString(R.string.my_program));
        }else if(type == DisplayTTMotions){
            setHasOptionsMenu(false);
            // Pressing Normal sets every tab to white and inactive, highlights Normal in black and
            // loads the Normal list.
            onTabPress.onClick(btnTabNormal);
            hsvType.setVisibility(View.VISIBLE);
            btnTabNormal.setActivated(true);
            updateList(MotionData.Type.NORMAL);
            btnAdd.setVisibility(View.GONE);
            btnDeleteMode.setVisibility(View.GONE);
            Toolbar t = (Toolbar)getActivity().findViewById(R.id.toolbar);
            t.setTitle(getString(R.string.open_motion));
        }else if(type == DisplayPose){
            setHasOptionsMenu(false);
            hsvType.setVisibility(View.GONE);
            updateList(MotionData.Type.POSE);
            btnAdd.setVisibility(View.VISIBLE);
            btnDeleteMode.setVisibility(View.VISIBLE);
            Toolbar t = (Toolbar) getActivity().findViewById(R.id.toolbar);
            t.setTitle(getString(R.string.my_pose));
        }
    }
    public void updateList(int type){
        // The adapter reads the fragment's currentList field, so a new list plus a new adapter
        // fully replaces what the ListView shows.
        currentList = MotionData.getAllMotion(type);
        listAdapter = new MotionListAdapter();
        lvList.setAdapter(listAdapter);
    }



    MotionListAdapter listAdapter;
    AdapterView.OnItemClickListener onItemPress = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // mode
            MotionData motion = currentList.get(position);
            if(displayType == DisplayCustom) {
                MotionEditorFragment fragment = new MotionEditorFragment();
                fragment.setMode(MotionEditorFragment.Mode.EDIT,motion);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragment, fragment, null);
                fragmentTransaction.commit();
            }
            else if(displayType == DisplayTTMotions){
                // copy To create
                Log.i(TAG, "Open in New Mode");
                MotionEditorFragment fragment = new MotionEditorFragment();
                // Presets are not edited in place: a copy stamped with the current time in
                // milliseconds opens in NEW mode.
                MotionData new_data = motion.copy();
                new_data.create_time  = System.currentTimeMillis();
                fragment.setMode(MotionEditorFragment.Mode.NEW,new_data);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragment, fragment, null);
                fragmentTransaction.commit();
            }
            else if(displayType == DisplayPose){
                // mode
                MotionEditorFragment fragment = new MotionEditorFragment();
                fragment.setMode(MotionEditorFragment.Mode.POSE_EDIT,motion);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragment, fragment, null);
                fragmentTransaction.commit();
            }
        }
    };

    View.OnClickListener onTabPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every tab is reset first, so only the pressed one ends up activated with black text.
            for(Button b : tabButtons){
                b.setActivated(false);
                b.setTextColor(Color.WHITE);
            }

            v.setActivated(true);
            ((Button)v).setTextColor(Color.BLACK);
            Log.i(TAG,"Tab Press:"+v);
            // A view missing from the map is only logged, and the list stays as it was.
            if(mapButtonKey.containsKey(v)){
                Log.e(TAG,"Get type = "+String.valueOf(mapButtonKey.get(v)));
                updateList(mapButtonKey.get(v));
            }
            else{
                Log.e(TAG,"Can't find map Button");
            }
        }
    };

    View.OnClickListener onDeleteItemPress = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mapButtonKey.containsKey(v)) {
                // The position was stored for this button by the latest getView that bound it.
                int position = mapButtonKey.get(v);
                MotionData data = currentList.get(position);
                MotionData.deleteMotion(data);
                // Reloading through changeDisplayType refreshes the positions. Delete mode stays
                // on because btnDeleteMode is not toggled.
                changeDisplayType(displayType);
            }
        }
    };

    public class MotionListAdapter extends BaseAdapter {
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
            // The inflater is fetched on the first getView, which runs while the fragment is
            // attached.
            if(inflater == null)
                inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = convertView;
            if(v == null)
                v = inflater.inflate(R.layout.listview_motion_item,null);

            TextView title = (TextView)v.findViewById(R.id.tvTitle);
            ImageView imageView = (ImageView)v.findViewById(R.id.ivImage);
            TextView time = (TextView)v.findViewById(R.id.tvTime);
            Button button = (Button)v.findViewById(R.id.btnDelete);
            // A recycled row reuses its delete button, so this put overwrites the position stored
            // for its earlier row.
            mapButtonKey.put(button,position);
            button.setOnClickListener(onDeleteItemPress);

            MotionData motion = (MotionData)getItem(position);

            if(motion != null){
                title.setText(motion.getDispName());
                imageView.setImageBitmap(motion.guessImage());
                time.setText(motion.getFormatTime());
                // Preset rows hide their time; rows in the other modes show it.
                if(displayType == DisplayTTMotions){
                    time.setVisibility(View.GONE);
                }
                else{
                    time.setVisibility(View.VISIBLE);
                }
            }

            // Delete buttons follow the mode toggle as it stands when the row is bound.
            if(btnDeleteMode.isActivated()) {
                button.setVisibility(View.VISIBLE);
            }
            else{
                button.setVisibility(View.GONE);
            }
            return v;
        }
    }



    // menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only while setHasOptionsMenu(true) is in effect, which changeDisplayType sets for
        // the custom list.
        inflater.inflate(R.menu.menu_motion_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if(item.getItemId() == R.id.item_open){
            // open the preset motion list
            MotionListFragment fragment = new MotionListFragment();
            // Set before commit, so the new fragment's onCreateView opens in preset mode.
            fragment.displayType = DisplayTTMotions;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fragment, fragment);
            fragmentTransaction.commit();
            ret = true;
        }
        else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }



    // Data Recv
    boolean isRegisterBR = false;
    /**
     * Each ThumbnailGenerator notice runs getView again for the visible rows, so their images are
     * fetched again through guessImage.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"Has Recv Noti, realod data");
            listAdapter.notifyDataSetChanged();
        }
    };
    @Override
    public void onStart(){
        super.onStart();
        // Skips the first start after onCreateView, which has already registered the receiver.
        if(!isRegisterBR){
            Common.activity.registerReceiver(br, new IntentFilter(ThumbnailGenerator.NotiName));
            isRegisterBR = true;
        }
    }
    @Override
    public void onStop(){
        if(isRegisterBR){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is swallowed and the flag cleared, so the next onStart
            // registers again.
            try{
                Common.activity.unregisterReceiver(br);
            }catch (Exception ex){

            }
            isRegisterBR = false;
        }
        super.onStop();
    }
}
