/*
 * Runs as a background intent service that fetches the leaderboard for the stored user email and
 * keeps a response that parses as JSON, with a fetch timestamp, in shared preferences. It then
 * posts a notification that opens the leaderboard. onHandleIntent starts an AsyncTask whose
 * background step does the HTTP call and the save and sets the shared status field. The
 * post-execute step shows the notification only when status is "ok". Every preference read or
 * write uses the same file named after the app.
 */
package com.zaltedex.dishari.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.LeaderboardActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.utils.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRanksService extends IntentService {

    private NotificationManager notificationManager;
    /**
     * The task writes both fields: status is reset to empty before each fetch and set to "ok" only
     * after a save.
     */
    String status, userEmail;

    public MyRanksService() {
        super("MyRanksService");
    }

    private void showRankNotification() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);

        // Sound is on unless the user turned it off, and passing a null URI below leaves the
        // notification silent.
        Boolean sound = prefs.getBoolean("sound", true);

        Uri myUri = Uri.parse("android.resource://"
                + getApplicationContext().getPackageName() + "/raw/notisound");
        if (!sound) {
            myUri = null;
        }
        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);


        Intent resultIntent = new Intent(this, LeaderboardActivity.class);
        // Together these flags clear any existing task, so tapping starts the leaderboard fresh.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(getString(R.string.app_name) + " Ranks")
                        .setContentText("Find Latest Ranks of Dishari Users")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setTicker("RANK UPDATED")
                        .setSound(myUri)
                        .setTicker(getString(R.string.app_name) + " Rank Updated");

        // This later call replaces the content text set in the chain, as the second setTicker
        // replaced the first.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setContentText(getString(R.string.app_name) + " Rank Updated");
        // A fixed id means each new rank notification replaces the previous one.
        notificationManager.notify(123321, mBuilder.build());
    }

    /**
     * Accepts either a JSON object or an array; for example "[1]" fails as an object but parses as
     * an array, giving true, while "abc" fails both.
     */
    public boolean isValidJson(String str) {
        try {
            new JSONObject(str);
        } catch (JSONException ex) {
            try {
                new JSONArray(str);
            } catch (JSONException ex2) {
                return false;
            }
        }
        return true;
    }

    public void saveRankData(String ranks) {
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(
                getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Seconds, not milliseconds: 5000 ms is stored as "5".
        String rankTime = Long.toString(System.currentTimeMillis() / 1000L);

        editor.putString("rankstring",  ranks);
        editor.putString("ranktime", rankTime);
        editor.apply();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Waits for the fetch and save, so the service does not stop before they are done.
            new GetLeaderBoardData().execute().get();
        } catch (Exception ignored) {
        }
    }

    private class GetLeaderBoardData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            status = "";
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(
                    getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
            // With no saved email the literal "no" is encoded and sent instead.
            userEmail = sharedPrefs.getString("email", "no");
            String emailSt = Base64.encodeToString(userEmail.getBytes(), Base64.DEFAULT);
            String leaderBoardString = sh.httpGet(MyPersonalData.getServerUrl() + "v4/v5_arrayofleaderboard.php?email=" + Uri.encode(emailSt, "UTF-8"));
            // Only a non-null, parseable body is saved, so the stored ranks are never replaced by
            // a failed response.
            if (leaderBoardString != null && isValidJson(leaderBoardString)) {
                saveRankData(leaderBoardString);
                status = "ok";
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (status.equals("ok"))
                showRankNotification();
        }

    }
}
