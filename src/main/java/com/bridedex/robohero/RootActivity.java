/*
 * Hosts the app's single fragment container and keeps the toolbar hidden on the home screen and
 * shown on every pushed screen. onCreate publishes this activity, a DBHelper and a thumbnail
 * generator through static fields on Common, then adds the home fragment. Other screens are then
 * pushed onto the back stack from the home fragment. Toolbar visibility is derived from the back
 * stack count in several places: a back stack listener, fragment attach, back press and a short
 * polling loop on resume. Back presses go to the static catchBackFragment when one is set, instead
 * of the default handling.
 */
package com.bridedex.robohero;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bridedex.robohero.Common.Common;
import com.bridedex.robohero.Common.OnBackPressInterface;
import com.bridedex.robohero.Model.DBHelper;
import com.bridedex.robohero.MotionEditor.ThumbnailGenerator;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.help.HelpFragment;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RootActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so it holds the most recently created instance for static access.
     */
    public static RootActivity main = null;


    public static String TAG = "RootActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.activity = this;
        Common.compatActivity = this;
        Common.dbHelper = new DBHelper(this);
        setContentView(R.layout.activity_root);
        main = this;
        // On recreation the fragment manager restores the home fragment itself, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new RootActivityFragment()).commit();
        }

        MotionData.generatorDefaultMotion();


        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        WebView wv = (WebView)findViewById(R.id.webView);
        // Built after setContentView because the WebView it wraps comes from the activity_root
        // layout.
        Common.global.thumbnail = new ThumbnailGenerator(wv);

        // A pushed screen raises the back stack count, which shows the toolbar.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // This listener only ever shows the bar; hiding it on the way home is left to
                // onBackPressed and to RootActivityFragment.onResume.
                if (getBackStackEntryCount() > 0) {
                    getSupportActionBar().show();
                }
            }
        });

        // With no back stack entry the home screen is showing, so the toolbar is hidden.
        // Any deeper screen shows it.
        if( getSupportActionBar() != null ){
            if( this.getBackStackEntryCount() < 1 ){
                getSupportActionBar().hide();
            }else{
                getSupportActionBar().show();
            }
        }



        Common.checkIntent(this);

    }

    public void setErrorHandle(){
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread aThread, Throwable aThrowable) {
                Log.e("FINAL", aThrowable.getMessage());

                Log.e("FINAL", "Catch Global Erro!!!!!");
                handleUncaughtException(aThread, aThrowable);

            }

        });
    }

    /**
     * Prints the full stack trace into a string and shows it in an alert asking for a screenshot,
     * after the message and a separator line.
     */
    public void handleUncaughtException (Thread t, Throwable e){
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();

        Common.ShowAlert(getString(R.string.please_give_me_screenshot), e.getMessage()+"\n"+"======"+"\n"+result);
    }

    /**
     * Both overloads exist because platform and support-library fragments are attached through
     * different callbacks, and each routes to switchFragmentWithBar.
     */
    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.i(TAG, "Attach Fragment:"+fragment.getClass().getName());
        switchFragmentWithBar(fragment);

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        switchFragmentWithBar(fragment);
    }

    /**
     * Takes Object so both fragment kinds fit; it only hides the bar for the home fragment and
     * never shows it.
     */
    public void switchFragmentWithBar(Object fragment){
        if( getSupportActionBar() != null ){
            if( fragment instanceof RootActivityFragment ){
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * The home fragment is never on the stack, so 0 means home.
     */
    public int getBackStackEntryCount(){
        FragmentManager fm = getSupportFragmentManager();

        Log.i(TAG, "now fragment back stack entry count = "+fm.getBackStackEntryCount());
        return fm.getBackStackEntryCount();
    }

    public static HelpFragment helpFragment;
    public static SettingFragment settingFragment;

    public static Fragment catchBackFragment;
    @Override
    public void onBackPressed() {
        // The count is read before the pop happens, so a count of 1 means this press returns home:
        // home plus one pushed screen gives 1, and the bar hides.
        if( getSupportActionBar() != null ){
            if( this.getBackStackEntryCount() <= 1 ){
                getSupportActionBar().hide();
            }else{
                getSupportActionBar().show();
            }
        }
        Log.e(TAG, "user press back(in Activity) in fragment");

        // When catchBackFragment is set, the default back handling is skipped entirely; if that
        // fragment does not implement OnBackPressInterface, the press does nothing.
        if( catchBackFragment != null ){
            if( catchBackFragment instanceof OnBackPressInterface ){
                Log.e(TAG, "Call the Fragment's On Back Interface");
                OnBackPressInterface backFrag = (OnBackPressInterface)catchBackFragment;
                backFrag.onBackPress();
            }
        }else{
            super.onBackPressed();
        }

    }

    @Override
    protected void onResume() {
        Log.e(TAG, "On Resume fragCount="+getBackStackEntryCount());

        Log.e(TAG, "action bar is showing = "+getSupportActionBar().isShowing());

        // Re-applies the toolbar rule five times at 100 ms intervals, about half a second in all,
        // posting each check to the UI thread. A back stack change that lands just after resume
        // then still gets the matching bar state. The loop stops at the first exception, such as
        // an interrupted sleep.
        new Thread(){
            @Override
            public void run() {
                for( int i=0;i<5;i+=1 ){
                    try{
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "in Resume/For action bar is showing = "+getSupportActionBar().isShowing());

                                if( getSupportActionBar() != null ){
                                    if( getBackStackEntryCount() < 1 ){
                                        getSupportActionBar().hide();
                                    }else{
                                        getSupportActionBar().show();
                                    }
                                }
                            }
                        });
                    }catch (Exception error){
                        Log.e(TAG, "On Resume error");
                        break;
                    }
                }
            }
        }.start();

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        return super.onOptionsItemSelected(item);
    }
}
