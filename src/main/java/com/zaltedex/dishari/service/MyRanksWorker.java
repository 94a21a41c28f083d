/*
 * A WorkManager Worker that does the same leaderboard fetch as MyRanksServiceNew. It reads the
 * stored email, Base64-encodes and URL-encodes it into the request, and on a non-null JSON
 * response saves the data with a timestamp in seconds and posts a notification through the
 * main-thread Handler. On success it returns Result.success; otherwise it returns Result.retry, so
 * WorkManager runs it again under the request's backoff policy. A Worker is not a Context, so
 * every resource and preference lookup goes through getApplicationContext.
 */
package com.zaltedex.dishari.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.LeaderboardActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.utils.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRanksWorker extends Worker
{
    private String userEmail;
    private NotificationManager notificationManager;
    /**
     * doWork runs on a WorkManager background thread, and this main-looper Handler moves
     * notification work onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MyRanksWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    private void scheduleNotification()
    {
        // post returns at once, so doWork can report success before the notification appears.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showNotification();
            }
        });

    }

    private void showNotification()
    {

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        // Sound is on by default when the "sound" key is missing.
        boolean notiSw = sharedPref.getBoolean("sound", true);

        // Names the raw resource "notisound" through an android.resource URI.
        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/notisound");

        if (!notiSw)
        {
            // With a null sound, setSound adds no custom sound.
            soundUri = null;
        }
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(getApplicationContext(), LeaderboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required on Android 12 and later. Request code 0 makes repeated runs
        // reuse one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // The later setTicker and setContentText calls override the earlier ones, so the final
        // text is "<app name> Rank Updated". PRIORITY_MAX only matters before notification
        // channels existed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_notigktalk)
                .setContentTitle(getApplicationContext().getString(R.string.app_name) + " Ranks")
                .setContentText("Find Latest Ranks of Dishari Users")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setTicker("RANK UPDATED")
                .setSound(soundUri)
                .setTicker(getApplicationContext().getString(R.string.app_name) + " Rank Updated");
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(getApplicationContext().getString(R.string.app_name) + " Rank Updated");
        // MyRanksServiceNew uses the same id 123321, so either source replaces the current
        // notification.
        notificationManager.notify(123321, builder.build());
    }

    /**
     * Tries a JSON object first and then an array: "{}" and "[]" pass, plain text fails.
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

    @NonNull
    @Override
    public Result doWork()
    {
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
            // "no" is used when no email is saved, and it is still sent.
            userEmail = sharedPref.getString("email", "no");
            String enc = Base64.encodeToString(userEmail.getBytes(), Base64.DEFAULT);
            String urlString = MyPersonalData.getServerUrl() + "v4/v5_arrayofleaderboard.php?email=" + Uri.encode(enc, "UTF-8");

            HttpHandler sh = new HttpHandler();
            //Make Request
            String jsonStr = sh.httpGet(urlString);
            //Check for response and json validation
            if ((jsonStr != null) && (isValidJson(jsonStr)))
            {
                // The data is stored before the notification is queued.
                saveRanks(jsonStr);
                //Notify User
                scheduleNotification();
                // Success ends this work request with no further runs.
                return Result.success();
            }
        // A retry covers both a null response and invalid JSON; the cached ranks are left as they
        // were.
        return Result.retry();
    }

    public void saveRanks(String jsonStr)
    {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_name) +
                "_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        //Timestamp
        String ranksavingtime = Long.toString(System.currentTimeMillis() / 1000);
        //Save Json Response to SharedPref
        editor.putString("rankstring", jsonStr);
        editor.putString("ranktime", ranksavingtime);
        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }
}
