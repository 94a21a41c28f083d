/*
 * Checks the server for quiz questions newer than those stored locally, inserts them into the
 * external SQLite database and posts a notification saying how many arrived. doWork reads the uid
 * preference and calls fetchQuestions, which builds a request URL from that value and the local
 * maximum question id, then queues a Volley JSON array request. The response listener inserts each
 * question, moves the last-question markers kept by PreferenceManager and, when the array was
 * non-empty, calls showUpdateNotification. The fields are shared by doWork, fetchQuestions and the
 * listener, so the uid must be read before fetchQuestions runs.
 */
package com.zaltedex.dishari.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.PreferenceManager;
import com.zaltedex.dishari.activity.SplashActivity;
import com.zaltedex.dishari.dbhelper.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServiceWorker extends Worker {

    private static final String TAG = MyServiceWorker.class.getSimpleName();

    private SharedPreferences prefs;
    private String userId;
    /**
     * Number of questions in the last response; read after the try block to decide whether to
     * notify.
     */
    private int newQuestionCount;
    /**
     * The last-question-now preference as read after inserting, compared with the new maximum id.
     */
    private int savedLastQuestionId;

    /**
     * External question database; reassigned on each fetch and used by the response listener for
     * its inserts.
     */
    private SQLiteDatabase database;

    private MyPersonalData personalData;

    /**
     * Holds the uid value, which is sent as the categoryid query parameter.
     */
    private String categoryId;

    public MyServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Registers a default-importance notification channel with the given id, only on Android O and
     * later where channels exist; registering an id that already exists does not add a second
     * channel.
     */
    private void createChannel(String channelId) {

        CharSequence name =  getApplicationContext().getString(R.string.my_channel_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Queues the question request and returns success at once; the inserts and the notification
     * happen later in the Volley response listener, not within this call.
     */
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // Read the user id from the app's SharedPreferences
        personalData = new MyPersonalData(context);
        prefs = personalData.getPrefs();
        // Falls back to "no" when no uid is stored, and that value is then sent as the category
        // id.
        userId = prefs.getString("uid", "no");
        categoryId = userId;

        fetchQuestions();

        return Result.success();
    }

    /**
     * Returns the highest _id in the questions table; an aggregate MAX without GROUP BY always
     * yields one row, so moveToFirst lands on a row even when the table is empty.
     */
    public int getMaxQuestionId() {

        // Access the external database
        personalData = new MyPersonalData(getApplicationContext());
        database = personalData.getExternalDb();

        Cursor cursor = database.rawQuery("select MAX(_id) as maxidapp from questions", null);
        cursor.moveToFirst();

        int lastId = cursor.getInt(0);
        cursor.close();
        return lastId;
    }

    private void fetchQuestions() {
        // Access the external database
        personalData = new MyPersonalData(getApplicationContext());
        database = personalData.getExternalDb();

        // Pass the server address to a string
    String url = MyPersonalData.getServerUrl();

        categoryId = userId;

        // Build the question service address, asking only for questions newer than the local ones
        String jsonURL = url + "v4/v5_arrayofquenc.php?categoryid=" + categoryId + "&qid=" + getMaxQuestionId();

        // Make a request to the server (service provider) in the form of a JSONArray
        JsonArrayRequest quReq = new JsonArrayRequest(jsonURL,
                (JSONArray response) -> {

                    try {
                        // Taken before any row is parsed, so if a JSONException stops the loop the
                        // notification still reports the full array length.
                        newQuestionCount = response.length();

                        for (int i = 0; i < response.length(); i++) {

                            JSONObject quObj = (JSONObject) response.get(i);

                            String idapp = quObj.getString("id");
                            String question = quObj.getString("question");
                            String opta = quObj.getString("opta");
                            String optb = quObj.getString("optb");
                            String optc = quObj.getString("optc");
                            String optd = quObj.getString("optd");
                            String ans = quObj.getString("ans");
                            String catid = quObj.getString("catid");
                            String explanation = quObj.getString("explanation");
                            String image = quObj.getString("img");
                            String yourAns = quObj.getString("yourans");

                            // Create a new row of values to insert.
                            ContentValues values = new ContentValues();
                            // The server id becomes the row's _id, so local ids follow server ids
                            // and the next request's qid reflects the newest stored question.
                            values.put(BaseColumns._ID, idapp);
                            values.put("question", question);
                            values.put("opta", opta);
                            values.put("optb", optb);
                            values.put("optc", optc);
                            values.put("optd", optd);
                            values.put("ans", ans);
                            values.put("catid", catid);
                            // Every newly inserted question starts with status 0.
                            values.put("status", 0);
                            values.put("explanation", explanation);
                            values.put("img", image);
                            values.put("yourans", yourAns);

                            // insertOrThrow raises SQLException on a constraint failure such as a
                            // repeated _id; the request asked only for ids above the local
                            // maximum, so the rows are expected to be new.
                            database.insertOrThrow("questions", null, values);

                        }

                        savedLastQuestionId = PreferenceManager.getLastQuestionNow(getApplicationContext());

                        // The markers move only when the maximum grew: with a saved now value of
                        // 120 and a new maximum of 135, the last id becomes 120 and now becomes
                        // 135; if the maximum is not above 120, both stay as they are.
                        if (savedLastQuestionId < getMaxQuestionId()) {
                            PreferenceManager.setLastQuestionId(savedLastQuestionId, getApplicationContext());
                            PreferenceManager.setLastQuestionNow(getMaxQuestionId(), getApplicationContext());
                        }

                    } catch (JSONException e) {
                        personalData.doNothing(e.getMessage());
                    }
                    // Reached after the catch as well, so a notification can follow a partly
                    // parsed response.
                    if (newQuestionCount > 0) {
                        showUpdateNotification(newQuestionCount);
                    }
                }, (VolleyError error) -> {
                    // errors are ignored
                });

        // Add the request to the RequestQueue
        AppController.getInstance().addToRequestQueue(quReq);
    }

    /**
     * Builds and posts an update notification whose tap opens SplashActivity; the channel is
     * created first on O and later because a notification posted to a channel that does not exist
     * is not shown.
     */
    private void showUpdateNotification(Integer newQuestionCount) {

        String title = getApplicationContext().getString(R.string.app_name) + " Updated";
        String text = getApplicationContext().getString(R.string.odsc_joining_text, newQuestionCount);
        String ticker = getApplicationContext().getString(R.string.app_name) +
                " : New " + newQuestionCount + " questions added !";

        // make sure the notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
            createChannel(channelId);
        }

        // Prepare pendingIntent to open app
        Intent i = new Intent(getApplicationContext(), SplashActivity.class);
        PendingIntent pi;
        // Request code 0 with FLAG_IMMUTABLE, so the system cannot change the intent's contents.
        pi = PendingIntent.getActivity(getApplicationContext(),
                0,
                i,
                PendingIntent.FLAG_IMMUTABLE);

        // Uses the same channel id string as createChannel, which keeps the builder and the
        // registered channel in step.
        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(),
                getApplicationContext().getResources().getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.logo_maroon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker);

        // Auto-cancel removes the notification once it is tapped.
        b.setAutoCancel(true);
        b.setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed id 1, each new update notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(1, b.build());
    }
}
