/*
 * Calibration screen: reads the robot's per-joint offsets (the EEPROM list), shows one slider row
 * for each of 17 joints, and lets the user nudge and save them. onCreateView starts
 * showBlockForReadEeeprom, which makes sure on a worker thread that the shared remote is connected
 * and then calls startAdjust. startAdjust puts the robot in the calibration pose, reads the
 * offsets and installs the list adapter. Slider moves edit eeprom and, once isSetupIng is cleared,
 * drive the servo live. Reset restores the copy read at start, Save writes eeprom back, and a
 * WebView shows the calibration pose.
 */
package com.bridedex.robohero.adjust;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.MotionEditor.DebugWebChromeClient;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.FindRoboheroCallback;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroRemote;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdjustRoboheroFragment extends Fragment {

	public static String TAG = "AdjustRoboheroFragment";
	/**
	 * Slider progress 0–40 stands for offsets −20 to +20, with progress = offset + 20.
	 */
	public static int SeekBarMax = 40;
	public static int SeekBarRange = 20;
	ListView lvList;
	
	Button btnReset,btnSave;
	/**
	 * eeprom holds the offsets being edited. currentEeprom is the copy taken when they were read,
	 * and it is the baseline for Reset and for live servo targets.
	 */
	ArrayList<Integer> eeprom;
	ArrayList<Integer> currentEeprom;
	
	WebView webView;
	EepromAdapter adapter;
	/**
	 * getView refills these maps: widget to row index, row index to value text, and row index to
	 * seek bar. When rows are recycled, each entry reflects the last row bound to that widget.
	 */
	Map<View, Integer> mapViewToPosition = new HashMap<View,Integer>();
	Map<Integer,View> mapPositionToView = new HashMap<Integer,View>();
	Map<Integer,View> mapSeekBarToView = new HashMap<Integer,View>();
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adjust_robohero,container, false);
		btnReset = (Button)view.findViewById(R.id.btnReset);
		btnSave = (Button)view.findViewById(R.id.btnSave);
		lvList = (ListView)view.findViewById(R.id.lvList);		
		webView = (WebView)view.findViewById(R.id.webView);
		
		this.showBlockForReadEeeprom();
		btnReset.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Nothing was read from the robot yet, so there is nothing to reset to.
				if (currentEeprom == null){
					return;
				}
				// A fresh copy is used so that later slider edits to eeprom do not also change the
				// baseline.
				ArrayList<Integer> temp = new ArrayList<Integer>();
				temp.addAll(currentEeprom);							
				eeprom = temp;
				adapter.notifyDataSetChanged();
			}							
		});
		
		btnSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Common.global.remote != null){
					// saveEeprom runs on a new thread rather than the UI thread. With no remote,
					// Save does nothing.
					Thread t = new Thread(){
						public void run() {
							boolean ret=Common.global.remote.saveEeprom(eeprom);
							if (ret){
								Common.ShowAlert(getString(R.string.save) ,  getString(R.string.save_success));
							}else{
								Common.ShowAlert(getString(R.string.save) ,  getString(R.string.save_error));
							}
						}
					};				
					t.start();			
				}				
			}				
		});
		
		//設定AcitivyTitle
		try{
			// If there is no toolbar, the lookup returns null and the call throws; the exception
			// is caught, so the screen still opens without a title.
			Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
			toolbar.setTitle(getString(R.string.calibration));						
		}catch(Exception ex){
			
		}	
		initWebView();
		return view;
	}

	/**
	 * Loads the bundled editor page with JavaScript enabled and exposes this fragment to it as the
	 * object "android"; the page calls viewDidLoad through that object.
	 */
	void initWebView(){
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
		
		webView.loadUrl(url);	
		webView.addJavascriptInterface(this, "android");
	}
	
	/**
	 * WebView calls JavaScript-interface methods on a background thread, so the loadUrl calls are
	 * posted to the UI thread. Only joints 0–16 are set; slot 17 is not a joint.
	 */
	@JavascriptInterface
	public void viewDidLoad(){
		Log.i(TAG, "In Adjust fragment, 3d scene is load");
		
		getActivity().runOnUiThread(new Runnable() {							
			public void run() {	
				for (int i=0 ; i<17 ; i++){						
					webView.loadUrl("javascript:setServo( "+i+" , "+RoboHeroScene.DefaultValues.AdjustPose[i]+") ;");
				}
			}
		});
		
	}
	
	View.OnClickListener onAddOneListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Sets progress one above the current offset: offset 5 gives progress 26, and the
			// listener then stores 6. At offset 20 the value 41 is clamped to 40, so nothing
			// changes.
			Integer position = mapViewToPosition.get(view);
			SeekBar sb = (SeekBar)mapSeekBarToView.get(position);
			
			int degree = eeprom.get(position);
			int progress= degree + SeekBarRange + 1;
			sb.setProgress(progress);
		}
	};
	View.OnClickListener onMinusOneListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			Integer position = mapViewToPosition.get(view);
			SeekBar sb = (SeekBar)mapSeekBarToView.get(position);
			int degree = eeprom.get(position);
			// Same as +1 in the other direction: at offset −20 the value −1 is clamped to 0.
			int progress = degree + SeekBarRange -1;
			sb.setProgress(progress);
		}
		
	};
	/**
	 * While true, the setProgress calls made when rows are bound only update the list and text,
	 * not the robot.
	 */
	boolean isSetupIng = true;
	SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener(){
		public void onProgressChanged(SeekBar seekBar,int currentProgress, boolean fromUser) {
			Integer position = mapViewToPosition.get(seekBar);
			
			TextView value = (TextView)mapPositionToView.get(position);
			// Stores offset = progress − 20, so progress 25 becomes 5.
			eeprom.set(position, currentProgress-SeekBarRange);
			value.setText(""+String.valueOf(eeprom.get(position)));

			if (isSetupIng == false){
				if (Common.global.remote != null){
					// Sends AdjustPose plus the change from the offset read at start. Example:
					// joint 3 has AdjustPose 135 and a read offset of 5; at progress 28 the offset
					// is 8, so 138 is sent.
					Common.global.remote.setServo_Slider(position, eeprom.get(position)+RoboHeroScene.DefaultValues.AdjustPose[position] - currentEeprom.get(position) );
				}
			}
			
			
			
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	
	public void showBlockForReadEeeprom(){
		// This modal dialog stays up until calibration starts or the not-found path cancels it.
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();		
		alertDialog.setTitle(getString(R.string.reading));
		alertDialog.setMessage(getString(R.string.please_wait));		
		alertDialog.show();		
		Thread th = new Thread(){
			@Override
			public void run() {
				super.run();
				msleep(100);
				// No remote yet: create one and let it settle for 500 ms before polling.
				if (Common.global.remote == null){
					Common.global.remote = new RoboHeroRemote();
					msleep(500);
					int count = 0;
					// The loop ends when the remote is cleared, getEEPROM returns null, or count
					// reaches 6 after six 200 ms waits. Only that last case leads to isAliveUrl
					// below.
					while(Common.global.remote != null && Common.global.remote.getEEPROM() != null ){
						msleep(200);
						count++;
						if (count >5){
							break;
						}
						
					}
					if (Common.global.remote == null){
					}else{
						if (count > 5){
							Common.global.remote.isAliveUrl();
						}
						
						// Both callbacks wait 1 s first. onFound starts calibration and then
						// closes the dialog; onNotFound closes the dialog and shows an error.
						FindRoboheroCallback cb = new FindRoboheroCallback(){
							
							@Override
							public void onFound(String serverAddress) {
								msleep(1000);
								startAdjust();
								alertDialog.cancel();
			
							}
							
							
							@Override
							public void onNotFound() {
								msleep(1000);															
								alertDialog.cancel();
								Common.ShowAlert(getString(R.string.error) , getString(R.string.cant_find_robohero));	
							}
						};							
						// Checked again because onDetach or onDestroy can clear the remote while
						// this thread sleeps.
						if (Common.global.remote != null){
							Common.global.remote.findRoboHeroAuto(cb);
						}
					}
	
				}else{
					// With an existing remote, it is checked once, then after a 1.5 s wait
					// calibration starts only if that check passed.
					boolean ret = Common.global.remote.isAliveUrl();
					msleep(1500); 
					if (ret){
						startAdjust();
						alertDialog.cancel();
					}				
				}
			}
		};				

		th.start();
	}
	
	/**
	 * An interrupt is printed and swallowed, so the caller continues after a shorter pause.
	 */
	public void msleep(int milliSecond){
        try {
        	Thread.sleep(milliSecond);
        } catch (InterruptedException e) {
               e.printStackTrace();
        }		      
    }
	
	
	/**
	 * The adapter is built and attached on the UI thread, because a ListView may only be changed
	 * there.
	 */
	public void reloadInMainQueue(){
		getActivity().runOnUiThread(new Runnable() {					
			public void run() {
				Log.i(TAG, "Get EEPROM:"+eeprom.toString());														 
				adapter = new EepromAdapter();
				lvList.setAdapter(adapter);
				Log.i(TAG, "Set Adapter !!!");					
			}
		});						
	}
	
	/**
	 * On a new thread, in this order: block live updates, run program 99, send the pose, read the
	 * offsets, keep a baseline copy, post the adapter, and re-enable updates 300 ms later.
	 */
	public void startAdjust(){
		Thread t = new Thread(){
			public void run() {
				isSetupIng = true;
				msleep(100);
				Common.global.remote.runPM(99);
				msleep(100);
				//send first pose first
				ArrayList<Integer> arr = new ArrayList<Integer>();
				for (int degree : RoboHeroScene.DefaultValues.AdjustPose){
					arr.add(degree);
				}
				// Sets slot 17 to 500 and cuts the list from 22 to 18 entries, giving 17 joints
				// plus the time slot, the same shape as the stand pose.
				arr.set(RoboHeroScene.DefaultValues.MS, 500);
				while(arr.size() >18){
					arr.remove(arr.size()-1);
				}							
				Common.global.remote.online(arr);
				eeprom = Common.global.remote.getEEPROM();
				// No offsets were read, so the list stays empty.
				if (eeprom == null){
					return;
				}
				// The baseline is copied once per read, so later edits to eeprom leave it
				// unchanged.
				currentEeprom = new ArrayList<Integer>();
				currentEeprom.addAll(eeprom);
				reloadInMainQueue();
				msleep(100);
				// let the list settle before slider changes are sent to the robot
				Thread t= new Thread(){
					@Override
					public void run() {
						msleep(300);
						isSetupIng = false;
					}
				};
				t.start();
			}
		};
		t.start();
		
	}
	
	class EepromAdapter extends BaseAdapter{

		LayoutInflater inflater;

		@Override
		public int getCount() {
			// There are always 17 rows, one for each of joints 0–16; the time slot has no row.
			return 17;
		}

		@Override
		public Object getItem(int position) {
			Object o= null;
			try{
				// Returns null instead of throwing when eeprom is null or shorter than the
				// position.
				o = eeprom.get(position);
			}catch(Exception e){}
			return o;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (inflater==null)
				inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View v = convertView;
			if (v==null)
				v = inflater.inflate(R.layout.fragment_adjust_list_item, null);
			
			TextView title = (TextView)v.findViewById(R.id.tvTitle);
			title.setText(RoboHeroScene.DefaultValues.JointEnglishName[position]);

			
			//set value and seek bar .
			try{
				SeekBar sb = (SeekBar)v.findViewById(R.id.sbSlider);
				TextView value = (TextView)v.findViewById(R.id.tvValue);
				value.setText(""+String.valueOf(eeprom.get(position)));
				
				Button btnAddOne = (Button)v.findViewById(R.id.btnAddOne);
				Button btnMinusOne = (Button)v.findViewById(R.id.btnMinusOne);
				
				
				// setMax fires the listener when the max changes, so it goes first, before this row
				// is in the maps.
				sb.setMax(SeekBarMax);
				sb.setOnSeekBarChangeListener(onSeekBarChange);
				btnAddOne.setOnClickListener(onAddOneListener);
				btnMinusOne.setOnClickListener(onMinusOneListener);
				
				// Example: offset −3 gives progress 17.
				int progress = eeprom.get(position) + SeekBarRange;
				
				mapViewToPosition.put(btnAddOne,position);
				mapViewToPosition.put(btnMinusOne,position);
				mapViewToPosition.put(sb,position);
				mapViewToPosition.put(value, position);

				mapPositionToView.put(position, value);
				mapSeekBarToView.put(position, sb);
				
				// Runs last, after the maps hold this row, so the listener can find its position.
				// The listener only fires if the progress actually changes.
				sb.setProgress(progress);
			}catch(Exception ex){
				Log.e(TAG, ex.getMessage());
			}
			return v;
		}
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.e(TAG , "Adjust Fragment On Detach!!!");
		// Clearing the shared remote also makes the state button show off at its next refresh.
		if (Common.global.remote!=null){
			Common.global.remote.close();
			Common.global.remote = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The remote is closed and cleared on both destroy and detach; the null check makes the
		// second call a no-op. A stop alone keeps it, so calibration goes on after a return.
		if (Common.global.remote!=null){
			Common.global.remote.close();
			Common.global.remote = null;
		}
	}
}
