/*
 * Fetches the user's leaderboard data on the IntentService worker thread and caches it in the
 * app's SharedPreferences with a timestamp in seconds. It then posts a notification through a
 * main-thread Handler, and tapping that notification opens LeaderboardActivity. The stored email
 * is Base64-encoded and then URL-encoded into the query string. Data is saved and the notification
 * shown only when the response is non-null and parses as JSON; in every other case nothing
 * changes. status becomes "ok" only after a successful save.
 */
package com.zaltedex.dishari.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.LeaderboardActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.utils.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRanksServiceNew extends IntentService
{
    String userEmail;
    private NotificationManager notificationManager;
    /**
     * Bound to the main looper, so showNotification runs on the UI thread instead of the worker
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    String status;

    public MyRanksServiceNew()
    {
        super("MyRanksServiceNew");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, and the intent's contents are never read; IntentService stops
        // itself once its queue is empty.
        fetchRanks();
    }

    private void fetchRanks()
    {
        status = "";
        HttpHandler sh = new HttpHandler();

        // The same "<app name>_prefs" file is used here, in saveRanks and in showNotification.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        // The value is "no" when no email is stored, and that value is still encoded and sent.
        userEmail = sharedPref.getString("email", "no");
        String enc = Base64.encodeToString(userEmail.getBytes(), Base64.DEFAULT);

        String url = MyPersonalData.getServerUrl() + "v4/v5_arrayofleaderboard.php?email=" + Uri.encode(enc, "UTF-8");
        // A null result is treated below as no data.
        String jsonStr = sh.httpGet(url);

        //Check for response and json validation
        if (jsonStr != null)
            if (isValidJson(jsonStr))
            {
                // The data is saved before the notification is queued.
                saveRanks(jsonStr);
                status = "ok";
                // This only posts to the handler and returns without waiting for the notification.
                scheduleNotification();

            }
    }

    private void scheduleNotification()
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showNotification();

            }
        });

    }

    private void showNotification()
    {

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        // Sound is on by default when the "sound" key has never been written.
        boolean notiSw = sharedPref.getBoolean("sound", true);

        // An android.resource URI that points to the raw resource "notisound" in this package.
        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/notisound");

        if (!notiSw)
        {
            // Passing a null sound to setSound leaves the notification without the custom sound.
            soundUri = null;
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, LeaderboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE. Request code 0 means later
        // notifications reuse the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(MyRanksServiceNew.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Android 8 and later use the channel id, and PRIORITY_MAX matters only before that. The
        // later setTicker and setContentText calls replace the earlier values, so the shown text
        // is "<app name> Rank Updated".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyRanksServiceNew.this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notigktalk)
                .setContentTitle(getString(R.string.app_name) + " Ranks")
                .setContentText("Find Latest Ranks of Dishari Users")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setTicker("RANK UPDATED")
                .setSound(soundUri)
                .setTicker(getString(R.string.app_name) + " Rank Updated");
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(getString(R.string.app_name) + " Rank Updated");
        // MyRanksWorker uses the same fixed id, so a new result replaces the previous notification
        // instead of adding another.
        notificationManager.notify(123321, builder.build());
    }


    /**
     * Accepts text that parses as a JSON object, or failing that as an array: "[]" passes and "ok"
     * fails.
     */
    public boolean isValidJson(String json)
    {
        try
        {
            new JSONObject(json);
        } catch (JSONException ex)
        {
            try
            {
                new JSONArray(json);
            } catch (JSONException ex1)
            {
                return false;
            }
        }
        return true;
    }

    public void saveRanks(String jsonStr)
    {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        //Timestamp
        long initialTime = System.currentTimeMillis() / 1000L;
        String ranksavingtime = Long.toString(initialTime);

        //Save Json Response to SharedPref
        editor.putString("rankstring", jsonStr);
        editor.putString("ranktime", ranksavingtime);
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();
    }

}
