/*
 * Lets the user edit the robot's base URL, check whether a robot answers there, and open
 * AdjustIntroFragment. The URL is loaded from shared preferences under Common.keys.RoboHeroUrl
 * when the view is built, with a default used when the stored value is empty. It is written back
 * on pause and on detach. The search button builds a RoboHeroRemote for the typed URL on a worker
 * thread and reports the result through an alert.
 */
package com.bridedex.robohero;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroRemote;
import com.bridedex.robohero.adjust.AdjustIntroFragment;

public class SettingFragment extends Fragment {

    public static String TAG = "Setting";
    EditText etRoboheroUrl;
    Button btnSearch, btnRestreDefault, btnAdjust;
    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View.OnClickListener onSearchPress = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The probe runs off the UI thread so the click returns at once; isFoundRoboHero is
            // then called from that worker thread.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    RoboHeroRemote rhr = new RoboHeroRemote();
                    // Uses the text in the field at press time, so an edit is tested before it has
                    // been saved.
                    rhr.url = etRoboheroUrl.getText().toString();
                    isFoundRoboHero( rhr.isAliveUrl() );
                    // Closed after each probe, since every press makes a new remote.
                    rhr.close();
                }
            }.start();
        }
    };

    View.OnClickListener onRestoreDefaultPress =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            etRoboheroUrl.setText("http://192.168.4.1/");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        etRoboheroUrl = (EditText)view.findViewById(R.id.etRoboheroUrl);
        btnSearch = (Button)view.findViewById(R.id.btnSearch);
        btnAdjust = (Button)view.findViewById(R.id.btnAdjust);
        btnRestreDefault = (Button)view.findViewById(R.id.btnRestreDefault);

        etRoboheroUrl.setText(Common.readSharePerf(Common.keys.RoboHeroUrl));

        // An empty stored value falls back to the default by reusing the restore handler, so both
        // paths set the same address.
        if( etRoboheroUrl.length() == 0  ){
            onRestoreDefaultPress.onClick(view);
        }

        btnSearch.setOnClickListener(onSearchPress);
        btnRestreDefault.setOnClickListener(onRestoreDefaultPress);

        // Any failure finding or titling the toolbar is ignored, and the title stays as it was.
        try{
            Toolbar myToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            myToolbar.setTitle(getString(R.string.setting));
        }catch (Exception e){

        }

        btnAdjust.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Press Adjust");
                AdjustIntroFragment frag = new AdjustIntroFragment();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.addToBackStack(null);
                ft.replace(R.id.fragment, frag);
                ft.commit();
            }
        });

        return view;
    }

    public void isFoundRoboHero(boolean ret){
        if( ret ){
            Common.ShowAlert(getString(R.string.search), getString(R.string.found_robohero));
        }else{
            Common.ShowAlert(getString(R.string.search), getString(R.string.cant_find_robohero_check_wifi));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Common.writeSharePerf(Common.keys.RoboHeroUrl, etRoboheroUrl.getText().toString());
    }

    @Override
    public void onPause() {
        // Saved here as well as in onDetach, so the edit is kept whether the screen is paused or
        // left.
        Common.writeSharePerf(Common.keys.RoboHeroUrl, etRoboheroUrl.getText().toString());
        super.onPause();
    }
}
