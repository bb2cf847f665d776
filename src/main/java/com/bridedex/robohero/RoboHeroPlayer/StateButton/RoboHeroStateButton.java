/*
 * Keeps a connection button, title and status icon in step with the shared robot remote in
 * Common.global.remote. A press either starts an automatic search behind a cancellable dialog or
 * closes and drops the current remote. The search callbacks, and any broadcast named by
 * RoboHeroRemote.getNotiName(), all end in toggleButtonState, which picks one of three looks.
 * initWithView must run first, because it stores the views the other methods write to and
 * registers the receiver. unRegister undoes the registration.
 */
package com.bridedex.robohero.RoboHeroPlayer.StateButton;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridedex.robohero.App;
import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.FindRoboheroCallback;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroRemote;

public class RoboHeroStateButton extends BroadcastReceiver{
	public static String TAG = "RoboHeroStateButton";
	Button btnConnection;
	TextView tvTitle;
	ImageView ivConnectStatus;
	
	int imgOnline = R.drawable.con_online_s_2x;
	int imgOffline = R.drawable.con_offline_s_2x;
	int imgOff = R.drawable.con_off_s_2x;
	
	String ssid = "";
	AlertDialog findRoboHeroAlert;
	boolean isRegister = false;

	public int type = DisplayType.Large;

	public void initWithView(Button btnConnection , TextView tvTitle , ImageView ivStatus){
		this.btnConnection = btnConnection;
		this.tvTitle = tvTitle;
		this.ivConnectStatus = ivStatus;		

		
		btnConnection.setOnClickListener(onStatePress);
		registerNoti();
	}

	/**
	 * Chooses one of three looks: no remote gives off, a remote whose watchAlive is true gives
	 * online, and any other remote gives offline. It reads the shared field on each call, so it
	 * reflects whoever last set or cleared the remote.
	 */
	public void toggleButtonState(){
		if (Common.global.remote !=null){
			if (Common.global.remote.watchAlive){
				ivConnectStatus.setImageResource(imgOnline);
				tvTitle.setText(R.string.online);
			}else{
				ivConnectStatus.setImageResource(imgOffline);	
				tvTitle.setText(R.string.offline);
			}
		}else{
			// no remote
			ivConnectStatus.setImageResource(imgOff);	
			tvTitle.setText(R.string.off);
		}
	}
	
	public boolean isCancel = false;
	public View.OnClickListener onStatePress = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.i(TAG , "Start Search Robot ");

			// With no remote, a press starts a search. The new remote is stored before the search
			// begins, so the refresh at the end already shows offline (or online if watchAlive)
			// while searching.
			if (Common.global.remote == null){
				/** Start find robohero **/
				Common.global.remote= new RoboHeroRemote();
				AlertDialog.Builder dialog = new AlertDialog.Builder(Common.activity);
				dialog.setTitle(R.string.search);
				dialog.setMessage(R.string.search_robohero);
				DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which) {						
						isCancel = true;			
					}				
				};
				isCancel = false;
				dialog.setNegativeButton(R.string.cancel, cancelClick);
				findRoboHeroAlert = dialog.create();			
				findRoboHeroAlert.show();
				FindRoboheroCallback cb = new FindRoboheroCallback(){
					
					@Override
					public void onFound(String serverAddress) {
						super.onFound(serverAddress);
						
						Log.i(TAG , "Found Roboherou!!");
						// The dialog and views are changed inside runOnUiThread because Android
						// views may only be touched on the UI thread, and nothing here fixes which
						// thread the callback runs on.
						Common.activity.runOnUiThread(new Runnable() {							
							public void run() {
								findRoboHeroAlert.cancel();
								toggleButtonState();
							}
						});
					}
					
					
					@Override
					public void onNotFound() {
						super.onNotFound();
						Common.activity.runOnUiThread(new Runnable() {
							
							public void run() {					
								findRoboHeroAlert.cancel();
								toggleButtonState();
								
								/* show ui */
								try{
									// If the error alert fails, the failure is only logged and the
									// refresh above still stands.
									Common.ShowAlert(App.getContext().getString(R.string.error) , App.getContext().getString(R.string.cant_find_robohero));
								}catch(Exception ex){
									Log.e(TAG , ex.getMessage());
								}
							}
						});
					}
				};
				Common.global.remote.findRoboHeroAuto(cb);				
			}else{
				// To disconnect, the remote is closed and then the shared field is cleared, so
				// every reader sees no connection.
				Common.global.remote.close();
				Common.global.remote = null;
			}	
			// Runs on both paths right after the remote was created or cleared, so the icon
			// changes at once instead of waiting for the search or a broadcast.
			toggleButtonState();
		}		
	};

	
	
	/**
	 * Does nothing while registered, so a second call never registers this receiver twice.
	 */
	public void registerNoti(){
		if (isRegister){
			return;
		}
		isRegister =true;
		// Common.activity must already be set; the receiver is registered with that activity.
		Common.activity.registerReceiver(this, new IntentFilter(RoboHeroRemote.getNotiName()));		
	}
	
	public void unRegister(){
		if (isRegister){
			try{
				// A failed unregister is ignored, and the flag is cleared either way, so
				// registerNoti can register again.
				Common.activity.unregisterReceiver(this);
			}catch(Exception ex){
				
			}
		}
		isRegister = false;
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast with this name only triggers a redraw from the shared remote's current
		// state; the intent's contents are not read.
		Log.i(TAG, "recv noti!!!");		
		toggleButtonState();
		
	}
	
	
	static public class DisplayType{
		static public int Large = 0;
		static public int Small = 1;
	}
	
}
