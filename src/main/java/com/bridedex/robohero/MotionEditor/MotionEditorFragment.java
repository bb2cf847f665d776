/*
 * Edits a robot motion made of frames, where each frame is a list of integer joint values and the
 * entry at DefaultValues.MS is handled apart from the servo entries. Buttons move between frames,
 * insert a copy, delete, or reset to centre values, and a menu adds copy and paste, mirroring,
 * sharing and sound recording. Every edit writes into motion.motion at frameIndex and then calls
 * syncFrame, which pushes the frame to the WebView scene through setServo JavaScript calls,
 * refreshes the title and joint rows, and sends a copy to the remote when one exists. Saving
 * inserts or updates through MotionData depending on mode, and a back press warns while isChange
 * is set.
 */
package com.bridedex.robohero.MotionEditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridedex.robohero.Common.API;
import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.Common.OnBackPressInterface;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene.DefaultValues;
import com.bridedex.robohero.RootActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.bridedex.robohero.RoboHeroPlayer.RoboHeroScene.getJointMirror;

/**
 * Implements OnBackPressInterface so RootActivity hands back presses to onBackPress while
 * catchBackFragment points at this instance; onCreateView sets that pointer and onBackPress clears
 * it before leaving.
 */
public class MotionEditorFragment extends Fragment implements OnBackPressInterface {
    public static String TAG = "MotionEditor";

    Button btnPlay;
    Button btnHome ;
    Button btnPrev;
    Button btnNext;
    Button btnNew;
    Button btnDelete;
    Button btnStand;
    Button btnMore;

    HorizontalGridView thumbList;
    ListView jointList;
    TextView tvTitle;
    TextView tvName;
    WebView webView;
    ImageView ivSound;
    RelativeLayout webViewContainer;
    /**
     * Index of the frame being edited. Nearly every handler reads motion.motion.get(frameIndex),
     * so it must stay between 0 and size-1; delete and the prev/next guards keep it there.
     */
    int frameIndex = 0;
    int playIndex = 0;
    ThumbAdapterV2 thumbAdapter;
    JointAdapter jointAdapter;

    DebugWebChromeClient debugWebChromeClient = new DebugWebChromeClient();
    /**
     * One of the Mode constants, set through setMode. The default 0 matches none of them, so
     * saveMotion takes no branch until setMode supplies a Mode value.
     */
    int mode = 0;

    /**
     * Set by every edit and cleared by a successful save; onBackPress reads it to decide whether
     * to warn before leaving.
     */
    boolean isChange = false;
    /**
     * Set from the page through the JavaScript bridge once the scene reports it has loaded.
     */
    boolean loaded = false;
    /**
     * Joint indices shown as rows by JointAdapter; Part.all lists 0 to 17, giving 18 rows where
     * row i shows joint i.
     */
    int[] currentIndex = Part.all;

    /**
     * Maps each row's seek bar, both step buttons and value label to the row position. Rows are
     * recycled by the ListView, so getView overwrites these entries on every bind.
     */
    Map<View,Integer> mapViewToPosition = new HashMap<>();
    /**
     * Row position to the value label of that row, used by onSeekBarChange to show the new value.
     */
    Map<Integer,View> mapPositionToView = new HashMap<>();
    /**
     * Row position to the seek bar of that row, used by the +1 and -1 buttons.
     */
    Map<Integer,View> mapSeekBarToView = new HashMap<>();

    /**
     * Static, so a copied frame survives leaving and reopening the editor. An entry of -1 marks a
     * joint that was not copied and is skipped on paste.
     */
    public static ArrayList<Integer> clipBoard = null;
    /**
     * Single WebView shared through getGlobalWebView, created on first request.
     */
    public static WebView globalWebView = null;
    MotionData motion = new MotionData();
    /**
     * Triggered by the ThumbnailGenerator.NotiName broadcast; rebinds every thumbnail so newly
     * generated snapshots get picked up by onBindViewHolder.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"Recv Thumbnail clear noti, reload Data");
            thumbAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Opens a text dialog prefilled with the display name. OK stores the typed text as the name,
     * updates the label and calls syncFrame; Cancel leaves the name as it was.
     */
    View.OnClickListener onNamePress = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.change_name);
            builder.setMessage(R.string.input_a_new_name);
            final EditText input = new EditText(getActivity());
            input.setInputType(
                    InputType.TYPE_CLASS_TEXT
            );
            input.setText(motion.getDispName());
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    motion.setName(input.getText().toString());
                    tvName.setText(motion.getDispName());
                    syncFrame();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    };
    /**
     * Serializes the whole motion once and uses that JSON three ways: sent to the remote when
     * connected, played as sound if one is attached, and run in the web scene.
     */
    View.OnClickListener onPlayPress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String jsonStr = motion.toJSON();
            if (Common.global.remote != null)
                Common.global.remote.executePose(jsonStr);
            String base64 = motion.getBase64Sound();
            if ( base64 != null ){
                Common.playByBase64(base64);
            }
            // The timestamp gives each press its own global variable name in the page, so a new
            // press doesn't reuse the previous one unless both fall in the same millisecond.
            String varName = "tempVar"+System.currentTimeMillis();
            // The JSON is inlined as a JavaScript expression, e.g. "javascript: var tempVar1700 =
            // {...} ; executeMotion( tempVar1700 );", so the page receives the object itself
            // rather than a string.
            String result = String.format("javascript: var %s = %s ; executeMotion( %s );" , varName , jsonStr ,varName);
            Log.i(TAG ,result );
            webView.loadUrl(result);
        }
    };
    View.OnClickListener onHomePress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            webView.loadUrl("javascript:resetCamera() ;");
        }
    };
    /**
     * Both the old and new thumbnail positions are notified so the bold highlight moves. At frame
     * 0 the index stays put, but the list still scrolls and the frame is synced.
     */
    View.OnClickListener onPrevPress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Example: at frameIndex 2 this moves to 1 and notifies positions 2 and 1.
            if ( frameIndex != 0 ) {
                frameIndex--;
                thumbAdapter.notifyItemChanged(frameIndex+1);
                thumbAdapter.notifyItemChanged(frameIndex);
            }
            thumbList.getLayoutManager().scrollToPosition(frameIndex);
            syncFrame();
        }
    };
    View.OnClickListener onNextPress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // At the last frame the index stays put; otherwise e.g. 1 becomes 2 and positions 1
            // and 2 are rebound.
            if ( frameIndex < motion.motion.size()-1) {
                frameIndex++;
                thumbAdapter.notifyItemChanged(frameIndex-1);
                thumbAdapter.notifyItemChanged(frameIndex);
            }
            thumbList.getLayoutManager().scrollToPosition(frameIndex);
            syncFrame();
        }
    };
    /**
     * Overwrites every entry of the current frame, the MS entry included, with
     * DefaultValues.ModelJointCenter. ModelJointCenter must have at least as many entries as the
     * frame, or the loop throws.
     */
    View.OnClickListener onStandPress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isChange =  true;
            for (int i=0;i<motion.motion.get(frameIndex).size();i++){
                motion.motion.get(frameIndex).set( i , DefaultValues.ModelJointCenter[i] );
            }
            syncFrame();
        }
    };
    /**
     * Inserts a copy of the current frame at frameIndex, so the copy takes the current slot and
     * the original shifts to frameIndex+1. frameIndex is unchanged and now points at the copy,
     * which holds the same values.
     */
    View.OnClickListener onNewPress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isChange = true;
            ArrayList<Integer> row = new ArrayList<>();
            // The else branch runs only when the slot at frameIndex holds null; it then appends a
            // copy of the last frame instead.
            if ( motion.motion.get(frameIndex) != null ){
                row.addAll( motion.motion.get(frameIndex) );
                motion.motion.add(frameIndex , row);
            }else{
                row.addAll( motion.motion.get(motion.motion.size()-1) );
                motion.motion.add( row );
            }
            // A full refresh is needed because every position after the insert shifts by one.
            thumbAdapter.notifyDataSetChanged();
            syncFrame();
        }
    };
    /**
     * Asks for confirmation, showing the frame number 1-based, e.g. frameIndex 2 is shown as frame
     * 3.
     */
    View.OnClickListener onDeletePress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_frame);
            builder.setMessage( String.format(getString(R.string.do_you_want_to_delete_frame), frameIndex+1) ) ;
            // Set up the buttons
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isChange = true;
                    // The last remaining frame is replaced with ModelJointCenter values instead of
                    // being removed, so the list never becomes empty, which every get(frameIndex)
                    // relies on.
                    if ( motion.motion.size() == 1 ) // need to keep MS
                    {
                        ArrayList<Integer> arr = new ArrayList<Integer>();
                        for(Integer i: DefaultValues.ModelJointCenter)
                            arr.add(i);
                        motion.motion.clear();
                        motion.motion.add(arr);
                    }else {
                        // After removal the selection moves back one and is clamped at 0. Example:
                        // deleting index 2 of 5 selects index 1; deleting index 0 gives -1,
                        // clamped to 0.
                        motion.motion.remove(frameIndex);
                        frameIndex--;
                        if (frameIndex <= 0)
                            frameIndex = 0;
                    }
                    thumbAdapter.notifyDataSetChanged();
                    thumbList.getLayoutManager().scrollToPosition(frameIndex);
                    syncFrame();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    };
    /**
     * The fourth item reads "remove sound" when a sound is attached and "record sound" otherwise.
     * Item positions match the switch cases, and Cancel at position 4 falls to default and does
     * nothing.
     */
    View.OnClickListener onMorePress = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String recordSoundString = getString(R.string.record_sound) ;
            if ( motion.getBase64Sound() != null ){
                recordSoundString = getString(R.string.remove_sound);
            }
            String[] items={getString(R.string.copy), getString(R.string.mirror), getString(R.string.share),
                    recordSoundString , getString(R.string.cancel)};
            AlertDialog.Builder dialog_list=new AlertDialog.Builder(getActivity());
            dialog_list.setTitle(null);
            dialog_list.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    switch (i) {
                        case 0:
                            showCopyMenu();
                            break;
                        case 1:
                            showMirrorMenu();
                            break;
                        case 2:
                            API.createRoboHeroMotionShareLink(motion);
                            break;
                        case 3:
                            // Rechecks at click time: an attached sound is dropped; otherwise a
                            // fresh recorder is built and recording starts.
                            if ( motion.getBase64Sound() != null )
                                motion.setBase64Sound(null);
                            else
                            {
                                initRecord();
                                startRecoding();
                            }
                            break;
                        default:
                    }
                }
            });
            dialog_list.show();
        }
    };

    /**
     * Recorder for one recording only. initRecord builds a new one each time and stopRecord or a
     * failed start releases it.
     */
    MediaRecorder mr;
    /**
     * Non-null while the recording dialog is open. The countdown thread polls it to learn whether
     * the user ended the recording, and every path that ends a recording sets it to null.
     */
    AlertDialog tempCountDownAlert ;
    /**
     * Seconds left shown in the dialog; written by the countdown thread and read on the UI thread.
     */
    int tempRemainTime = 0 ;
    /**
     * Finds the row from the button, then that row's seek bar, and raises its progress by 1.
     * setProgress fires onSeekBarChange, which writes the value into the frame; SeekBar clamps
     * progress to its 0..max range.
     */
    View.OnClickListener onAddOneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = mapViewToPosition.get(view);
            SeekBar sb = (SeekBar) mapSeekBarToView.get(position);
            int progress = sb.getProgress() + 1 ;
            sb.setProgress( progress );
        }
    };
    /**
     * Same as the +1 button but lowers the progress by 1; at 0 the SeekBar keeps it at 0.
     */
    View.OnClickListener onMinusOneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = mapViewToPosition.get(view);
            SeekBar sb = (SeekBar) mapSeekBarToView.get(position);
            int progress = sb.getProgress() - 1 ;
            sb.setProgress( progress );
        }
    };
    /**
     * Converts slider progress back to a stored joint value and applies it at once to the frame,
     * the label, the remote and the scene.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The row position doubles as the joint index in the frame. This matches the joint
            // shown only while row i displays joint i, as it does with Part.all.
            Integer position = mapViewToPosition.get(seekBar);
            TextView value = (TextView) mapPositionToView.get(position);
            isChange = true;

            // The MS entry stores progress unchanged and is not sent to the remote or the scene
            // here.
            if ( position == DefaultValues.MS ){

                motion.motion.get(frameIndex).set(position, progress);
                value.setText("" + progress);
            }
            else
            {
                // Min and max are taken order-independently because the two limit arrays may hold
                // either bound for a joint.
                int min = Math.min(DefaultValues.servoLimitMax[position], DefaultValues.servoLimitMin[position]) ;
                int max = Math.max(DefaultValues.servoLimitMax[position], DefaultValues.servoLimitMin[position]);

                // Progress counts from the joint's lower limit. Example: min 30 and progress 45
                // store 75.
                int ret = progress + min;
                // min < progress < max -> 0 < prog < max-min
                motion.motion.get(frameIndex).set(position, ret);
                value.setText("" + ret);
                if (Common.global.remote != null)
                    Common.global.remote.setServo_Slider(position, ret);
                // Only the changed joint is sent to the scene, not the whole frame.
                webView.loadUrl("javascript:setServo( " + position + " , " + ret + ")");
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Null data is replaced by a fresh MotionData so later code can read motion without null
     * checks. frameIndex is not reset here.
     */
    public void setMode(int mode, MotionData data){
        this.mode = mode;
        this.motion = data;
        if ( this.motion == null){
            this.motion = new MotionData();
        }
    }

    /**
     * Creates the WebView on first call using Common.activity, then on every call resets its
     * layout to fill and centre in a RelativeLayout parent.
     */
    public static WebView getGlobalWebView(){
        if (globalWebView ==null ) {
            globalWebView = new WebView( Common.activity );
        }
        RelativeLayout.LayoutParams params  = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        globalWebView.setLayoutParams(params);
        return globalWebView;
    }

    /**
     * Binds views and listeners, then runs initWebView and both adapter setups before syncFrame,
     * because syncFrame uses webView and jointAdapter. It also registers the thumbnail receiver
     * and claims back presses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_motioneditor, container,  false);
        // Setting the toolbar title is best effort; any exception is swallowed so a missing
        // toolbar doesn't stop view creation.
        try{
            ((Toolbar)getActivity().findViewById(R.id.toolbar)).setTitle(getString(R.string.motion_editor));
        }catch (Exception ex){}
        btnPlay = (Button) view.findViewById(R.id.btnPlay);
        btnHome = (Button) view.findViewById(R.id.btnHome);
        btnPrev = (Button) view.findViewById(R.id.btnPrev);
        btnNext = (Button) view.findViewById(R.id.btnNext);
        btnNew = (Button) view.findViewById(R.id.btnNew);
        btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnStand = (Button) view.findViewById(R.id.btnStand);
        btnMore = (Button) view.findViewById(R.id.btnMore);

        tvName =(TextView)view.findViewById(R.id.tvName);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        ivSound = (ImageView) view.findViewById(R.id.ivSound);

        tvName.setOnClickListener(onNamePress);
        btnPrev.setOnClickListener(onPrevPress);
        btnNext.setOnClickListener(onNextPress);
        btnDelete.setOnClickListener(onDeletePress);
        btnStand.setOnClickListener(onStandPress);
        btnMore.setOnClickListener(onMorePress);

        btnHome.setOnClickListener(onHomePress);


        btnNew.setOnClickListener(onNewPress);
        btnPlay.setOnClickListener(onPlayPress);

        // A long press on Play shows the console log collected by debugWebChromeClient.
        btnPlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Common.ShowAlert(getString(R.string.please_give_me_screenshot), debugWebChromeClient.log);
                return false;
            }
        });

        thumbList = (HorizontalGridView) view.findViewById(R.id.thumbList);
        jointList = (ListView) view.findViewById(R.id.jointList);
        webView = (WebView) view.findViewById(R.id.webView);
            // The web page starts loading before the adapters exist; syncFrame then sends setServo
            // calls for the first frame.
            initWebView();
            initJointAdapter();
            initThumbAdapter();
        syncFrame();

        // Sizes the left icon of these three buttons to 30 dp.
        setDrawableSize(btnDelete);
        setDrawableSize(btnStand);
        setDrawableSize(btnMore);
        // back presses are routed to this fragment
        RootActivity.catchBackFragment= this ;

        // The receiver rebinds thumbnails when the generator broadcasts. It is unregistered in
        // onStop, and that call is guarded because the receiver may not be registered; onStart
        // registers it again.
        Common.activity.registerReceiver(br,new IntentFilter( ThumbnailGenerator.NotiName) );
        // Tracks registration so onStart doesn't register the receiver twice.
        isRegisterBR = true;

        return view;
    }

    /**
     * Exposed to the page as the "android" object by initWebView and called from JavaScript when
     * the scene is ready. Bridge methods run on a WebView thread, not the UI thread.
     */
    @JavascriptInterface
    public void viewDidLoad(){
        loaded = true ;
        Log.i(TAG,"In Motion Editor, 3d scene is load");
    }

    /**
     * Converts 30 dp to pixels: px = 30 * densityDpi / 160, so 480 dpi gives 90 px. The button
     * must have a left compound drawable, since arr[0] is used directly.
     */
    public void setDrawableSize(Button button){
        Drawable[] arr =  button.getCompoundDrawables();
        Drawable drawable = arr[0];
        Resources r = getActivity().getResources();
        int px = (int) (30* (r.getDisplayMetrics().densityDpi / 160f) );
        drawable.setBounds(0, 0, px, px);
        button.setCompoundDrawables(drawable, null,null,null);
    }

    /**
     * Sets up the chrome client that collects console output, enables JavaScript, and loads the
     * editor page from the app assets.
     */
    void initWebView(){
        webView.setWebChromeClient( debugWebChromeClient );

        // Lets the asset page reach other file URLs, such as local scripts and models next to it.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true) ;
        webView.getSettings().setAllowFileAccessFromFileURLs(true) ;
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);

        String url = "file:///android_asset/html/editor.html" ;

        // If the editor page is already loaded, the camera is reset instead of reloading, so the
        // existing scene is kept.
        if ( webView.getUrl() != null && webView.getUrl().equalsIgnoreCase(url)  ){
            Log.e(TAG , "Has Load the same url, don't load again");
            webView.loadUrl("javascript:resetCamera() ;");
        }else {
            webView.loadUrl(url);
        }
        // Registers this fragment under the name "android"; only methods annotated with
        // @JavascriptInterface, here viewDidLoad, are callable from the page.
        webView.addJavascriptInterface(this, "android");
    }

    /**
     * Always the same path in the cache directory, so each recording overwrites the previous one.
     */
    public File getRecordFile(){
        File dataDir=getActivity().getCacheDir();
        File filename = new File(dataDir.getAbsoluteFile(), "tempAudioFile.mp3");
        return filename;
    }
    /**
     * Mono, 8000 Hz, capped at 10000 ms, from the microphone as MPEG-4 with AAC. The source is set
     * before the format, and the format before the encoder and output file, as MediaRecorder
     * requires before prepare.
     */
    public void initRecord(){
        mr = new MediaRecorder();
        mr.setAudioChannels(1);
        mr.setAudioSamplingRate(8000);
        mr.setMaxDuration(10000);
        mr.setAudioSource(MediaRecorder.AudioSource.MIC);
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mr.setOutputFile( getRecordFile().getAbsolutePath() );
    }
    /**
     * Runs 10 steps of two 500 ms sleeps on a background thread, updating the message on the UI
     * thread and checking between sleeps whether the dialog was closed, so a closed dialog ends
     * the loop within about half a second.
     */
    public void setCountDownText(){
        new Thread(){
            @Override
            public void run() {
                for (int i=0;i<10;i++) {
                    // Shows 10 on the first step and 1 on the last.
                    tempRemainTime = 10-i;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ( tempCountDownAlert != null )
                            tempCountDownAlert.setMessage("Recording... " + tempRemainTime);
                        }
                    });
                    // Stops counting as soon as a button or cancel has cleared the dialog.
                    if ( tempCountDownAlert == null)
                        break;
                    msleep(500);
                    if ( tempCountDownAlert == null)
                        break;
                    msleep(500);
                    if ( tempCountDownAlert == null)
                        break;
                }//end of for
                // The recording is stopped and kept only when time runs out. The dialog buttons
                // stop it themselves and clear the alert, on the UI thread, where this check runs
                // too.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Still non-null only when the user did not end the recording, i.e. time
                        // ran out.
                        if ( tempCountDownAlert != null ) {
                            tempCountDownAlert.dismiss();
                            tempCountDownAlert = null;
                            if ( stopRecord() )
                                motion.setBase64Sound(android.util.Base64.encodeToString( getFileByte(getRecordFile()) , Base64.DEFAULT ));
                        }
                    }
                });
            }
        }.start();
    }
    /**
     * Sleeps on the calling thread; an interruption is logged and the sleep ends early.
     */
    public void msleep(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares and starts the recorder, then shows a dialog with Cancel and OK and starts the
     * countdown. If prepare or start throws, the recorder is released and no dialog appears.
     */
    public void startRecoding(){
        try {
            mr.prepare();
            mr.start();

            AlertDialog.Builder recordAlert = new AlertDialog.Builder( getActivity() );
            recordAlert.setMessage("");

            // Cancel stops the recording and discards it; the sound is not attached.
            recordAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.i(TAG, "Cancel Audio" );
                    stopRecord();
                    tempCountDownAlert = null;
                }
            });
            // OK attaches the sound only when stopRecord succeeds, first playing the file back and
            // then storing it as Base64 on the motion.
            recordAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(TAG, "OK, Stop Audio" );
                    if ( stopRecord() ) {
                        Common.playByFile(getRecordFile());
                        String audioBase64 = android.util.Base64.encodeToString( getFileByte(getRecordFile()) , Base64.DEFAULT );
                        Log.i(TAG, "Get Audio Base64="+audioBase64 );
                        motion.setBase64Sound(audioBase64);
                    }
                    tempCountDownAlert = null;
                }
            });
            // Cancelling the dialog without a button stops and discards the recording like Cancel.
            recordAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "Cancel, press other view??? ");
                    stopRecord();
                    tempCountDownAlert = null;
                }
            });
            // Assigned before setCountDownText starts so the thread sees a non-null dialog on its
            // first check.
            tempCountDownAlert = recordAlert.create();
            tempCountDownAlert.show();
            setCountDownText();
        }catch (Exception ex){
            Log.e(TAG , "Start Recording fail:" + ex.getMessage() );
            mr.release();
        }
    }

    /**
     * Sizes the array by the file length and fills it with one read. On a missing file or I/O
     * error the error is logged and the array is still returned, e.g. empty when the file doesn't
     * exist.
     */
    public byte[] getFileByte(File file){
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found: "+ e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOE: " +e.getMessage());
        }
        return bytes;
    }

    /**
     * Returns false when stop fails, for example when it is called twice after a cancel, or
     * before any data was recorded; the file then holds no usable recording. The recorder is
     * released either way.
     */
    public boolean stopRecord(){
        try {
            mr.stop(); File f=getRecordFile();
            Log.e(TAG, "Record get file = " + f.length());
            return true;
        }catch (Exception ex){
            return false;
        }finally {
            // Release runs on success and on failure, so the recorder can't be reused; onMorePress
            // builds a new one through initRecord for each recording.
            mr.release();
        }
    }

    /**
     * The paste item is appended only while the clipboard holds something, so it sits at position
     * 3 and case 3 is reachable only then.
     */
    public void showCopyMenu(){
        ArrayList<String> items = new ArrayList<String >();
        items.add(getString(R.string.copy_all) );
        items.add(getString(R.string.copy_hands ));
        items.add(getString(R.string.copy_feet) );
        if ( clipBoard != null )
            items.add( getString(R.string.parse));

        String[] arrItems = new String[items.size()];

        items.toArray(arrItems);

        AlertDialog.Builder dialog_list=new AlertDialog.Builder(getActivity());
        dialog_list.setTitle(null);

        dialog_list.setItems(arrItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:// copy all
                        // Copy all keeps the whole frame, every entry included.
                        clipBoard = new ArrayList<>();
                        clipBoard.addAll( motion.motion.get(frameIndex));
                        break;
                    case 1:// hand
                        clipBoard = new ArrayList<>();
                        // Partial copies hold 17 entries, all -1 except the copied joints; for
                        // hands only indices 5 to 10 carry values.
                        for (int i=0;i<17;i++)
                            clipBoard.add( -1 );
                        for(int i :  new int[]{ 5,6,7,8,9,10 })
                            clipBoard.set( i ,  motion.motion.get(frameIndex).get(i));
                        break;
                    case 2:// foot
                        clipBoard = new ArrayList<>();
                        for (int i=0;i<17;i++)
                            clipBoard.add( -1 );
                        // The foot copy keeps indices 0 to 4 and 11 to 15.
                        for(int i : new int[]{0,1,2,3,4,11,12,13,14,15})
                            clipBoard.set( i ,  motion.motion.get(frameIndex).get(i));
                        break;
                    case 3:// parse
                        isChange = true;
                        // Paste writes only indices below clipBoard.size() and skips -1, so a hand
                        // or foot copy leaves the other joints and any later entries unchanged.
                        if ( clipBoard != null )
                            for (int i=0;i<clipBoard.size() ;i++) {
                                if ( clipBoard.get(i) != -1 )
                                    motion.motion.get(frameIndex).set(i,clipBoard.get(i));
                        }
                        syncFrame();
                        break;
                    default:
                }
            }
        });
        dialog_list.show();
    }

    /**
     * Each side's joints are rebuilt from the opposite side through getJointMirror, paired 8 to 7,
     * 9 to 6, 10 to 5 for hands and 15 to 0 through 11 to 4 for feet.
     */
    public void showMirrorMenu(){
        String[] items = new String[]{
                getString(R.string.left_to_right_hand),
                getString(R.string.right_to_left_hand),
                getString(R.string.left_to_right_foot),
                getString(R.string.right_to_left_foot),
                getString(R.string.swap_left_right)
        };

        AlertDialog.Builder dialog_list = new AlertDialog.Builder(getActivity() );
        dialog_list.setTitle(null);
        // arr is the frame list itself, not a copy, so in cases 0 to 3 reads and writes touch the
        // same list; this works because each case reads one side and writes only the other.
        final ArrayList<Integer> arr = motion.motion.get(frameIndex);
        dialog_list.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:// left to right hand
                        motion.motion.get(frameIndex).set( 7 ,  getJointMirror(8,arr.get(8)) ) ;
                        motion.motion.get(frameIndex).set( 6 ,  getJointMirror(9,arr.get(9)) ) ;
                        motion.motion.get(frameIndex).set( 5 ,  getJointMirror(10,arr.get(10)) ) ;
                        break;
                    case 1:// right to left hand
                        motion.motion.get(frameIndex).set( 8 ,  getJointMirror(7,arr.get(7)) ) ;
                        motion.motion.get(frameIndex).set( 9 ,  getJointMirror(6,arr.get(6)) ) ;
                        motion.motion.get(frameIndex).set( 10 , getJointMirror(5,arr.get(5)) ) ;
                        break;
                    case 2: // left to right foot
                        motion.motion.get(frameIndex).set( 0 ,  getJointMirror(15,arr.get(15)) ) ;
                        motion.motion.get(frameIndex).set( 1 ,  getJointMirror(14,arr.get(14)) ) ;
                        motion.motion.get(frameIndex).set( 2 ,  getJointMirror(13,arr.get(13)) ) ;
                        motion.motion.get(frameIndex).set( 3 ,  getJointMirror(12,arr.get(12)) ) ;
                        motion.motion.get(frameIndex).set( 4 ,  getJointMirror(11,arr.get(11)) ) ;
                        break;
                    case 3:// right to left foot
                        motion.motion.get(frameIndex).set( 15,  getJointMirror(0,arr.get(0)) ) ;
                        motion.motion.get(frameIndex).set( 14,  getJointMirror(1,arr.get(1)) ) ;
                        motion.motion.get(frameIndex).set( 13,  getJointMirror(2,arr.get(2)) ) ;
                        motion.motion.get(frameIndex).set( 12,  getJointMirror(3,arr.get(3)) ) ;
                        motion.motion.get(frameIndex).set( 11,  getJointMirror(4,arr.get(4)) ) ;
                        break;
                    // Both sides change here, so the frame is copied first; reading from arr would
                    // make the second half mirror values the first half already wrote.
                    case 4:// swap left right
                        ArrayList<Integer> newFrame = new ArrayList<>();
                        for (int i=0;i<arr.size();i++){
                            newFrame.add(arr.get(i));
                        }

                        motion.motion.get(frameIndex).set( 0 ,  getJointMirror(15,newFrame.get(15)) ) ;
                        motion.motion.get(frameIndex).set( 1 ,  getJointMirror(14,newFrame.get(14)) ) ;
                        motion.motion.get(frameIndex).set( 2 ,  getJointMirror(13,newFrame.get(13)) ) ;
                        motion.motion.get(frameIndex).set( 3 ,  getJointMirror(12,newFrame.get(12)) ) ;
                        motion.motion.get(frameIndex).set( 4 ,  getJointMirror(11,newFrame.get(11)) ) ;
                        motion.motion.get(frameIndex).set( 7 ,  getJointMirror(8,newFrame.get(8)) ) ;
                        motion.motion.get(frameIndex).set( 6 ,  getJointMirror(9,newFrame.get(9)) ) ;
                        motion.motion.get(frameIndex).set( 5 ,  getJointMirror(10,newFrame.get(10)) ) ;

                        motion.motion.get(frameIndex).set( 8 ,  getJointMirror(7,newFrame.get(7)) ) ;
                        motion.motion.get(frameIndex).set( 9 ,  getJointMirror(6,newFrame.get(6)) ) ;
                        motion.motion.get(frameIndex).set( 10 ,  getJointMirror(5,newFrame.get(5)) ) ;
                        motion.motion.get(frameIndex).set( 15 ,  getJointMirror(0,newFrame.get(0)) ) ;
                        motion.motion.get(frameIndex).set( 14 ,  getJointMirror(1,newFrame.get(1)) ) ;
                        motion.motion.get(frameIndex).set( 13 ,  getJointMirror(2,newFrame.get(2)) ) ;
                        motion.motion.get(frameIndex).set( 12 ,  getJointMirror(3,newFrame.get(3)) ) ;
                        motion.motion.get(frameIndex).set( 11 ,  getJointMirror(4,newFrame.get(4)) ) ;
                        break;
                    default:
                }
                // Every item is below 5, so any choice marks the motion changed and refreshes the
                // scene.
                if (which<5) {
                    isChange = true;
                    syncFrame();
                }
            }
        });
        dialog_list.show();
    }

    /**
     * Sends the current frame everywhere it is shown: one setServo call per entry, the MS entry
     * included, then the title, joint rows, sound icon and the remote.
     */
    public void syncFrame(){
        if ( motion == null)
            Log.e(TAG ,"Motion is NULL Error");
        else {
            tvName.setText( motion.getDispName() );
            for (int i = 0; i < motion.motion.get(frameIndex).size(); i++) {
                webView.loadUrl("javascript:setServo( " + i + " , " + String.valueOf(motion.motion.get(frameIndex).get(i)) + ")");
            }
            // Example: frameIndex 0 of 4 frames with a total time of 2500 gives "1/4, 2.50"
            // followed by the sec string.
            String title = String.format("%d/%d, %2.2f"+getString(R.string.sec), frameIndex+1, motion.motion.size(), motion.getTotalTime() / 1000.0);
            tvTitle.setText(title);
            if (jointAdapter != null)
                jointAdapter.notifyDataSetChanged();

            if ( motion.getBase64Sound() != null  )
                ivSound.setVisibility(View.VISIBLE);
            else
                ivSound.setVisibility(View.GONE);

            if (Common.global.remote != null) {
                ArrayList<Integer> arr = new ArrayList<>();
                for (Integer deg : motion.motion.get(frameIndex)) {
                    arr.add(deg);
                }
                // The remote receives a copy with the MS entry forced to 300; the stored frame
                // keeps its own value because only the copy is changed.
                arr.set(MotionData.INDEX_MS, 300);
                Common.global.remote.online(arr);
            }
        }
    }
    /**
     * Builds the joint row adapter; syncFrame refreshes it after each edit.
     */
    public void initJointAdapter(){
        jointAdapter = new JointAdapter();
        jointList.setAdapter( jointAdapter );
    }
    /**
     * Builds the thumbnail adapter, one item per frame.
     */
    public void initThumbAdapter(){
        thumbAdapter = new ThumbAdapterV2(getActivity()) ;
        thumbList.setAdapter(thumbAdapter);
    }

    /**
     * Whether br is currently registered; true after onCreateView, false after onStop.
     */
    boolean isRegisterBR = false;

    /**
     * On the first start after onCreateView the flag is already set, so the receiver is registered
     * only when returning after a stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStop unregistered the receiver while this view was kept.
        if ( !isRegisterBR ) {
            Common.activity.registerReceiver(br,new IntentFilter( ThumbnailGenerator.NotiName) );
            isRegisterBR = true;
        }
    }

    /**
     * Unregisters the receiver, ignoring any error, and removes the WebView from webViewContainer
     * when both are set.
     */
    @Override
    public void onStop() {
        try{
            Common.activity.unregisterReceiver(br);
        }catch (Exception ex){}
        isRegisterBR = false;

        Log.i(TAG, "Has Remove Parent View");
        if(webView !=null && webViewContainer !=null )
            webViewContainer.removeView(webView);
        super.onStop();
    }

    /**
     * Adds the editor menu, which holds the save item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_motion_editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the save item is handled here; every item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG,"Save Menu Press");
        if ( item.getItemId() == R.id.item_save ) {
            saveMotion();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * New modes insert a record, store the returned id in mid and switch to the matching edit
     * mode, so a later save offers Save and Save As instead of inserting again. Edit modes ask
     * whether to update the existing record or insert a copy.
     */
    public void saveMotion(){
        if ( mode == Mode.NEW ) {
            motion.create_time = System.currentTimeMillis();
            motion.type = MotionData.Type.CUSTOM;
            // The returned id becomes motion.mid so a later update targets this record.
            int ret = MotionData.insertMotion(motion.getName() , motion.toJSON() , "" , 0 , motion.type);
            isChange = false;
            motion.mid = ret;
            Log.i(TAG, "insert id = " + ret);

            mode = Mode.EDIT;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
            builder.setMessage(R.string.save_success  );
            builder.setNegativeButton(R.string.ok , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.show();

        }//if adding new motion -> create mode...
        else if (mode == Mode.POSE_NEW) {
            motion.create_time = System.currentTimeMillis();
            motion.type = MotionData.Type.POSE;
            int ret = MotionData.insertMotion(motion.getName() , motion.toJSON() , "" , 0 , motion.type);
            isChange = false;
            motion.mid = ret;
            Log.i(TAG, "insert id = " + ret);

            mode = Mode.POSE_EDIT;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
            builder.setMessage(R.string.save_success  );
            builder.setNegativeButton(R.string.ok , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        else if (mode == Mode.EDIT || mode == Mode.POSE_EDIT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
            builder.setMessage(R.string.save_motion);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Log.i(TAG, "Save to orig motion");
                    motion.create_time = System.currentTimeMillis();
                    // isChange is cleared only when the update succeeds; otherwise an error dialog
                    // is shown and the change flag stays set.
                    boolean ret = MotionData.updateMotion(motion);
                    if ( ret )
                        isChange = false;

                    if ( !ret ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
                        builder.setTitle(R.string.error  );
                        builder.setMessage(R.string.save_error  );
                        builder.setNegativeButton(R.string.ok , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
            });
            builder.setNeutralButton(R.string.save_as, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Log.i(TAG, "Save As");
                    // Save As clears isChange before inserting, whatever the result. The mode
                    // stays an edit mode, so a later Save updates the record now named by the new
                    // mid.
                    isChange = false;
                    motion.create_time = System.currentTimeMillis();
                    if ( mode == Mode.EDIT )
                        motion.type = MotionData.Type.CUSTOM;
                    else if ( mode == Mode.POSE_EDIT )
                        motion.type = MotionData.Type.POSE;

                    int ret = MotionData.insertMotion(motion.getName(), motion.toJSON(), "", 0, motion.type);
                    motion.mid = ret;
                    Log.i(TAG, "save as insert id = " + ret);
                }//end of on click
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns this fragment, e.g. for code inside the inner listener classes.
     */
    Fragment getFragment(){
        return this;
    }

    /**
     * With unsaved changes a dialog offers leaving, saving or cancelling; otherwise it leaves at
     * once. catchBackFragment is cleared before popping so later back presses are no longer routed
     * here.
     */
    @Override
    public void onBackPress() {
        Log.e(TAG, "On Back Press!!!! in fragment " );
        if (isChange) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity() );
            builder.setMessage(R.string.motion_not_saved);
            builder.setPositiveButton(R.string.back_motion_unsaved, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    RootActivity.catchBackFragment= null ;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
            builder.setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Log.e(TAG , "Save Motion" );
                    // saveMotion clears isChange only once something is saved.
                    saveMotion();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            RootActivity.catchBackFragment= null ;
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * One thumbnail per frame, the selected one numbered in bold. Clicking a thumbnail selects
     * that frame.
     */
    public class ThumbAdapterV2 extends RecyclerView.Adapter<ThumbViewHolder> {

        private Context context;

        public ThumbAdapterV2(Context context) {
            this.context = context;
        }
        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.frame_thumb_item, parent, false);
            return new ThumbViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, final int position) {
            if ( position == frameIndex ){
                holder.tvTitle.setText("" + (position+1));
                holder.tvTitle.setTypeface(null , Typeface.BOLD);
            }
            else {
                holder.tvTitle.setText("" + (position+1));
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
            }

            // Pairs the frame's values with the holder's image view for the thumbnail generator;
            // the runnable does nothing.
            final ThumbnailGenerator.ThumbCallback cb = new ThumbnailGenerator.ThumbCallback(motion.motion.get(position) , holder.ivImage );
            cb.frameIndex = position;
            cb.runnable = new Runnable() {
                @Override
                public void run() {
                }
            };

            // a ready snapshot is applied right away
            boolean ret = Common.global.thumbnail.getSnapshotQueue( cb );
            // When no snapshot is ready the view keeps whatever image it had; br rebinds every
            // item once ThumbnailGenerator broadcasts.
            if  (ret )
            {
                Log.i( TAG , "holder has set CB = " + cb.bitmap );
                holder.ivImage.setImageBitmap( cb.bitmap );
            }

            holder.setAllOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notifying before frameIndex changes still works, because RecyclerView
                    // rebinds these items in a later layout pass and both then see the new index.
                    thumbAdapter.notifyItemChanged(frameIndex);
                    thumbAdapter.notifyItemChanged(position);
                    frameIndex = position;
                    thumbList.getLayoutManager().scrollToPosition(frameIndex);
                    syncFrame();
                }
            });
        }//end of bind view

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return motion.motion.size();
        }
    }

    /**
     * One row per entry in currentIndex, each with a label, slider, value text and +1/-1 buttons
     * bound to the current frame.
     */
    class JointAdapter extends BaseAdapter {
        LayoutInflater inflater;
        @Override
        public int getCount() {
            return currentIndex.length;
        }

        @Override
        public Object getItem(int position) {
            return currentIndex[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The inflater is fetched on the first getView and reused afterwards.
            if ( inflater == null)
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = convertView;
            if ( v == null )
                v = inflater.inflate(R.layout.fragment_adjust_list_item , null );

            TextView title = (TextView)v.findViewById(R.id.tvTitle);

            int jointIndex = (int)getItem(position);
            title.setText(DefaultValues.JointEnglishName[jointIndex] );

            try {
                SeekBar sb = (SeekBar) v.findViewById(R.id.sbSlider);
                TextView value = (TextView) v.findViewById(R.id.tvValue);
                value.setText("" + String.valueOf(motion.motion.get(frameIndex).get(jointIndex)));
                // The listener is detached while setMax and setProgress run, so filling the row
                // doesn't fire onSeekBarChange and write back into the frame and scene; it is
                // attached again at the end.
                sb.setOnSeekBarChangeListener( null );
                int progress;
                // The MS row uses a fixed range of 0 to 1000 with the raw value as progress.
                if ( position == DefaultValues.MS ) {
                    sb.setMax(1000);
                    progress = motion.motion.get(frameIndex).get(jointIndex);
                }else {
                    int min = Math.min(DefaultValues.servoLimitMax[jointIndex], DefaultValues.servoLimitMin[jointIndex]);
                    int max = Math.max(DefaultValues.servoLimitMax[jointIndex], DefaultValues.servoLimitMin[jointIndex]);
                    // Servo rows span max-min. Example: limits 20 and 160 give max 140, and a
                    // stored 90 shows as progress 70.
                    sb.setMax(Math.abs(max - min));
                    progress =  motion.motion.get(frameIndex).get(jointIndex) - min;
                }

                // These maps link views and row positions for the seek bar and +1/-1 listeners.
                Button btnAddOne = (Button) v.findViewById(R.id.btnAddOne);
                Button btnMinusOne = (Button) v.findViewById(R.id.btnMinusOne);
                btnAddOne.setOnClickListener(onAddOneListener);
                btnMinusOne.setOnClickListener(onMinusOneListener);
                mapViewToPosition.put(btnAddOne, position);
                mapViewToPosition.put(btnMinusOne, position);
                mapViewToPosition.put(sb, position);
                mapViewToPosition.put(value,  position);
                mapPositionToView.put(position, value);
                mapSeekBarToView.put(position, sb);

                sb.setProgress(progress);
                sb.setOnSeekBarChangeListener(onSeekBarChange);
            }catch (Exception ex){
                Log.e(TAG, "err=" + ex.getMessage() );
            }
            return v;
        }
    }

    /**
     * Values compared against mode by saveMotion; 0, the default, matches none of them.
     */
    static class Mode{
        public static int EDIT = 1000 ;
        public static int NEW = 1001 ;
        public static int POSE_EDIT = 1002;
        public static int POSE_NEW = 1003;
    }

    /**
     * Groups of joint indices for the row list; every group ends with 17 and all covers 0 to 17.
     */
    public static class Part{
        static int[] all = new int[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17};
        static int[] lefthand = new int[] { 8,9,10,17};
        static int[] righthand = new int[] { 7,6,5,17};
        static int[] rightfoot = new int[] {4,3,2,1,0,17};
        static int[] leftfoot = new int[]  {11,12,13,14,15,17};
        static int[] center = new int[] {16,17};
    }

}
