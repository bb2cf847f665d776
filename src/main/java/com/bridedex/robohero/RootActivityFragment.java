/*
 * Home screen: each button replaces the content of R.id.fragment with another screen and records
 * the transaction on the back stack, which RootActivity counts to decide whether to show its
 * toolbar. The home fragment itself is added without a back stack entry. It also shows the app
 * version name and binds a RoboHeroStateButton to the connect button, title and status icon. The
 * state button is registered for updates in onResume and unregistered in onStop, and onResume
 * hides the toolbar each time this screen comes back into view.
 */
package com.bridedex.robohero;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridedex.robohero.Command.CommandFragment;
import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.MotionDirector.DirectorFragment;
import com.bridedex.robohero.MotionEditor.MotionListFragment;
import com.bridedex.robohero.RoboHeroPlayer.StateButton.RoboHeroStateButton;
import com.bridedex.robohero.help.HelpFragment;

public class RootActivityFragment extends Fragment {

    public static String TAG = "RootActivityFragment";

    RootActivity rootActivity;

    Button btnCommand;
    Button btnHelp;
    Button btnSetting;
    Button btnPoseList;
    TextView tvVer;
    /**
     * Created with the fragment but only bound to its views in onCreateView, which the lifecycle
     * runs before onResume registers it.
     */
    RoboHeroStateButton rhsButton = new RoboHeroStateButton();

    public RootActivityFragment() {

    }

    /**
     * Each listener builds a new screen instance on every press, so returning and pressing again
     * shows a fresh screen.
     */
    View.OnClickListener onCommandPressListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Log.i(TAG, "Press Command");
            CommandFragment cmdFrag = new CommandFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The back stack entry records the whole replace, so Back pops it and restores the
            // home fragment. Pushing from home takes the count from 0 to 1.
            ft.addToBackStack(null);
            ft.replace(R.id.fragment, cmdFrag);
            ft.commit();
        }
    };

    View.OnClickListener onHelpPressListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.i(TAG, "Press Help");
            HelpFragment frag = new HelpFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragment, frag);
            ft.commit();
        }
    };

    View.OnClickListener onSettingPressListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.i(TAG, "Press Setting");
            SettingFragment frag = new SettingFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragment, frag);
            ft.commit();
        }
    };

    View.OnClickListener onPoseListPressListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.i(TAG, "Press PoseList");
            MotionListFragment frag = new MotionListFragment();
            // Same fragment class as the motion editor button, but displayType is set to
            // DisplayPose before the transaction; the editor button leaves displayType at its
            // default.
            frag.displayType = MotionListFragment.DisplayPose;

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragment, frag);
            ft.commit();

        }
    };

    Button btnMotionDirector;
    View.OnClickListener onMotionDirectorPressListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.i(TAG, "Press Director");
            DirectorFragment frag = new DirectorFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragment, frag);
            ft.commit();

        }
    };

    Button btnMotionEditor;
    View.OnClickListener onMotionEditorPressListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.i(TAG, "Press MotionEditor");
            MotionListFragment frag = new MotionListFragment();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.fragment, frag);
            ft.commit();

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_root, container, false);

        
        btnCommand = (Button)view.findViewById(R.id.btnCommand);
        btnHelp = (Button)view.findViewById(R.id.btnHelp);
        btnSetting = (Button)view.findViewById(R.id.btnSetting);
        btnMotionEditor = (Button)view.findViewById(R.id.btnMotionEditor);
        btnPoseList  = (Button)view.findViewById(R.id.btnPoseList);
        btnMotionDirector = (Button)view.findViewById(R.id.btnMotionDirector);
        
        btnCommand.setOnClickListener(onCommandPressListener);
        btnHelp.setOnClickListener(onHelpPressListener);
        btnSetting.setOnClickListener(onSettingPressListener);
        btnMotionEditor.setOnClickListener(onMotionEditorPressListener);

        tvVer = (TextView)view.findViewById(R.id.tvVer);

        // getPackageInfo can throw when the package is not found; the error is only logged, and
        // tvVer keeps the text from the layout.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            tvVer.setText("v"+pInfo.versionName);
        }catch ( Exception ex ){
            Log.e(TAG, "Get Version name Error:"+ex.getMessage());
        }
        btnPoseList.setOnClickListener(onPoseListPressListener);
        btnMotionDirector.setOnClickListener(onMotionDirectorPressListener);

        Button btnConnect = (Button)view.findViewById(R.id.btnConnect);
        TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
        ImageView ivState = (ImageView)view.findViewById(R.id.ivConnectStatus);

        // Hands the three views to the state button, which drives them from then on.
        rhsButton.initWithView(btnConnect, tvTitle, ivState);

        // Sets the activity title, even though the toolbar is hidden while this screen shows.
        getActivity().setTitle("RoboHero");

        return view;
    }

    /**
     * This is paired with onResume, which registers again and refreshes the state. While stopped,
     * the fragment gets no state updates.
     */
    @Override
    public void onStop() {
        rhsButton.unRegister();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Common.activity is a shared static, so its type is checked before the cast. The toolbar
        // is hidden every time home resumes, including after Back from a pushed screen.
        if( Common.activity instanceof RootActivity ){
            RootActivity root  = (RootActivity)Common.activity;
            root.getSupportActionBar().hide();
        }
        if( rhsButton != null ){
            rhsButton.registerNoti();
            rhsButton.toggleButtonState();
        }
    }
}
