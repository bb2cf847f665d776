/*
 * Holds process-wide static state and helpers that the screens share: the current activity, the
 * database helper, the thumbnail generator and robot remote, plus preference access, alerts,
 * blocking HTTP GETs, sound playback and a motion-icon cache. Preferences go through App's stored
 * context, so they work only after App.onCreate has run. Alerts and icon decoding go through the
 * static activity field, which callers must set. checkIntent turns a share link into a raw-data
 * address and hands it to MotionData's import. The HTTP helpers block the calling thread, and
 * their timeouts make a silent host fail instead of hang.
 */
package com.bridedex.robohero.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.bridedex.robohero.App;
import com.bridedex.robohero.Model.DBHelper;
import com.bridedex.robohero.MotionEditor.ThumbnailGenerator;
import com.bridedex.robohero.R;
import com.bridedex.robohero.RoboHeroPlayer.MotionData;
import com.bridedex.robohero.RoboHeroPlayer.RoboHeroRemote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * State and helpers shared by every screen: the current activity, the database, the thumbnail
 * generator and robot remote, preferences, alerts, plain HTTP GETs and sound playback.
 */
public class Common {
    public static String TAG = "Common";
    public static String PREFS_NAME = "RoboHero";
    /**
     * Used for both the connect timeout and the read timeout, which count separately, so a slow
     * GET can take longer than 3000 ms in all before it fails.
     */
    public static int HTTP_TIMEOUT_MS = 3000;

    /**
     * Read when an alert runs and when an icon is decoded; ShowAlert copes with null, but
     * decodeForMotionIcon needs it set on a cache miss.
     */
    public static Activity activity;
    public static AppCompatActivity compatActivity;
    public static DBHelper dbHelper;
    public static final Global global = new Global();
    public static final Keys keys = new Keys();

    static IconCache iconCache = new IconCache();

    public static class Global {
        public ThumbnailGenerator thumbnail;
        /**
         * null while no robot is connected.
         */
        public RoboHeroRemote remote;
    }

    /**
     * Preference keys.
     */
    public static class Keys {
        public final String RoboHeroUrl = "RoboHeroUrl";
        public final String MotionDirectorLastSave = "MotionDirectorLastSave";
    }

    /**
     * App.getContext() returns null until App.onCreate has run, so calling this earlier throws
     * NullPointerException.
     */
    static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is saved under key.
     */
    public static String readSharePerf(String key) {
        return getPreferences().getString(key, null);
    }

    public static void writeSharePerf(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Safe from any thread: the alert is posted to the UI thread.
     */
    public static void ShowAlert(final String title, final String message) {
        // activity is read when the Runnable runs, not at call time, so the alert lands on
        // whichever activity is current then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A finishing or absent activity cannot host a dialog, so the message is only
                // logged.
                if (activity == null || activity.isFinishing()) {
                    Log.e(TAG, "No activity for alert: " + title + ", " + message);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Imports the shared motion when the activity was opened with a share link.
     */
    public static void checkIntent(Activity activity) {
        Intent intent = activity.getIntent();
        // Only a VIEW intent that carries a data URI counts as a share link; a plain launch
        // returns here without touching the store.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri link = intent.getData();
        try {
            // A link that is not a valid URL makes new URL throw MalformedURLException, an
            // IOException, which is caught and logged below.
            MotionData.ImportMotionDataByUrl(API.getRoboheroMotionRawDataUrl(new URL(link.toString())));
        } catch (IOException ex) {
            Log.e(TAG, "Bad share link: " + link);
        }
    }

    static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        return connection;
    }

    /**
     * Blocking GET; returns the body, throws on a failed connection or a non-2xx answer.
     */
    public static String http_get(String url) throws IOException {
        HttpURLConnection connection = open(url, HTTP_TIMEOUT_MS);
        try {
            // This call connects and sends the request, so connect failures and timeouts surface
            // here as IOException.
            int code = connection.getResponseCode();
            // Any status outside 200..299 fails; for example, 404 gives "HTTP 404 from " plus the
            // address, and the body of such a response is never read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // disconnect runs in finally, so the connection is released whether the read succeeds,
            // throws, or fails the status check.
            connection.disconnect();
        }
    }

    /**
     * Blocking GET that waits at most timeoutMs and ignores the answer.
     */
    public static void http_get_noResponse(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = open(url, timeoutMs);
        try {
            // Waits only for the status line and discards the code, so an error status does not
            // throw; only a connect or read failure does.
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public static void playByBase64(String base64) {
        try {
            // createTempFile picks a unique name in the cache directory, so every call writes a
            // new file, and none is deleted here.
            File file = File.createTempFile("sound", ".mp3", App.getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            // Invalid Base64 makes decode throw IllegalArgumentException, which the catch below
            // logs like any other failure.
            out.write(Base64.decode(base64, Base64.DEFAULT));
            out.close();
            playByFile(file);
        } catch (Exception ex) {
            Log.e(TAG, "Play base64 sound fail:" + ex.getMessage());
        }
    }

    public static void playByFile(File file) {
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // prepare is synchronous and blocks the calling thread until the file is parsed; a
            // failure lands in the catch and is logged.
            player.prepare();
            player.start();
        } catch (Exception ex) {
            Log.e(TAG, "Play sound fail:" + ex.getMessage());
        }
    }

    public static Bitmap decodeForMotionIcon(int resId) {
        String key = String.valueOf(resId);
        if (iconCache.hasMap(key)) {
            return iconCache.getMap(key);
        }
        // On a miss the static activity's resources are used, so activity must be non-null here; a
        // null result is not cached, so a failed decode is tried again on the next call.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
        if (bitmap != null) {
            iconCache.putMap(key, bitmap);
        }
        return bitmap;
    }
}
