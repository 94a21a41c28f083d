/*
 * Checks the server for quiz questions newer than the highest id stored locally, adds them to the
 * questions table and posts a notification saying how many arrived. onHandleIntent reads uid from
 * the shared preferences and uses it as the category id. fetchQuestions sends that id together
 * with the local maximum from getMaxQuestionId. The request runs on Volley's queue, so the
 * inserts, the preference updates and the notification all happen later in its response callback,
 * not on the IntentService thread. Two preference values track the previous and the current
 * highest question id across batches.
 */
package com.zaltedex.dishari.service;

import android.app.IntentService;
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

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.PreferenceManager;
import com.zaltedex.dishari.activity.SplashActivity;
import com.zaltedex.dishari.dbhelper.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends IntentService {
    private static final String logTag = MyService.class.getSimpleName();
    int localMaxQuestionId;
    MyPersonalData personalData;
    SharedPreferences prefs;
    String uid;
    String categoryId;
    private int newQuestionCount;

    public MyService() {
        super("MyService");
    }

    /**
     * Registers the channel this service's notifications are posted to. Before API 26 channels do
     * not exist, so nothing is registered. Registering an existing id again with the same values
     * has no effect, so calling this before each notification adds no duplicate channel.
     */
    private void createNotificationChannel(String channelId) {
        // Create the NotificationChannel, only on API 26+
        int importance = 0;
        NotificationChannel channel = null;
        String name = getString(R.string.channel_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, name, importance);
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Volley delivers the response later on the main thread, and its callback posts the
     * notification. The value returned here is 0 unless that callback has already run.
     */
    private Integer fetchQuestions() {
        // Reset before each request so that a count left by an earlier callback is not returned by
        // this call.
        newQuestionCount = 0;
        // For volley and parsing JSON
        MyPersonalData personalData = new MyPersonalData(MyService.this);
        SQLiteDatabase myDb = personalData.getExternalDb();
        // uid doubles as the category id; when none was stored, the default "no" is sent as the
        // category.
        categoryId = uid;
        // qid carries the highest local question id, for example qid=480 when the table's largest
        // _id is 480, so the server knows where the local copy ends.
        String url = MyPersonalData.getServerUrl() + "v4/v5_arrayofquenc.php?categoryid=" + categoryId + "&qid=" + getMaxQuestionId();
        JsonArrayRequest jsonreq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Add new questions to database
                        try {

                            // Counts every object in the response, whether or not its insert
                            // succeeds. If a JSONException stops the loop, the rows already
                            // inserted stay, the preferences are not updated, and the notification
                            // still shows this full count.
                            newQuestionCount = response.length();
                            for (int i = 0; i < response.length(); i++) {

                                JSONObject object = (JSONObject) response.get(i);
                                String id = object.getString("id");
                                String question = object.getString("question");
                                String opta = object.getString("opta");
                                String optb = object.getString("optb");
                                String optc = object.getString("optc");
                                String optd = object.getString("optd");
                                String ans = object.getString("ans");
                                String catid = object.getString("catid");
                                String explanation = object.getString("explanation");
                                String img = object.getString("img");
                                String yourans = object.getString("yourans");
                                ContentValues cv = new ContentValues();
                                cv.put("_id", id);
                                cv.put("question", question);
                                cv.put("opta", opta);
                                cv.put("optb", optb);
                                cv.put("optc", optc);
                                cv.put("optd", optd);
                                cv.put("ans", ans);
                                cv.put("catid", catid);
                                cv.put("status", 0);
                                cv.put("explanation", explanation);
                                cv.put("img", img);
                                cv.put("yourans", yourans);
                                // A duplicate _id is not inserted (insert returns -1), and the
                                // rest of the batch and the prefs update go on.
                                myDb.insert("questions", null, cv);
                            }

                            // Read after the inserts, so the getMaxQuestionId calls below already
                            // include the new rows.
                            localMaxQuestionId = PreferenceManager.getLastQuestionNow(getBaseContext());

                            // Update last questionId in prefs
                            if (localMaxQuestionId < getMaxQuestionId()) {
                                PreferenceManager.setLastQuestionId(localMaxQuestionId, getBaseContext());
                                PreferenceManager.setLastQuestionNow(getMaxQuestionId(), getBaseContext());

                            }
                        } catch (JSONException e) {
                            personalData.doNothing(e.getMessage());
                        }

                        // The notification is shown here because the count is only known once the
                        // response arrives.
                        if (newQuestionCount > 0) {
                            showNewQuestionsNotification(newQuestionCount);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse failures are only logged; no rows, preferences or
                // notifications change.
                VolleyLog.d(logTag, "Error: " + error.getMessage());

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonreq);
        return newQuestionCount;
    }

    private void showNewQuestionsNotification(Integer newQuestions) {


// Create an explicit intent for an Activity in your app

        Intent intent = new Intent(this, SplashActivity.class);
        // Tapping the notification opens the splash screen; FLAG_IMMUTABLE is required for
        // PendingIntents on API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String channelId = getResources().getString(R.string.channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_title) + " Updated")
                .setContentText(getString(R.string.new_questions, newQuestions))
                .setTicker(getString(R.string.app_title) + " : New " + newQuestions + " questions added !")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Because the id is fixed, a later batch replaces the earlier notification instead of
        // adding another.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// 1 is the id used for this notification
        notificationManager.notify(1, builder.build());

    }

    /**
     * Queries the table on every call, so the result grows as the response callback inserts rows.
     */
    public int getMaxQuestionId() {
        int maxQuestionId;
        MyPersonalData personalData = new MyPersonalData(this);
        SQLiteDatabase myDb = personalData.getExternalDb();
        String sqlquery = "select MAX(_id) as maxidapp from questions";
        Cursor cursor = myDb.rawQuery(sqlquery, null);
        cursor.moveToFirst();
        maxQuestionId = cursor.getInt(0);
        cursor.close();
        return maxQuestionId;
    }


    @Override
    protected void onHandleIntent(Intent intent) {


        personalData = new MyPersonalData(MyService.this);
        prefs = personalData.getPrefs();
        uid = prefs.getString("uid", "no");
        categoryId = uid;

        Integer newQuestions = this.fetchQuestions();
        // If the callback has already run and posted its notification, this posts it again under
        // the same id, replacing it.
        if (newQuestions > 0) {
            this.showNewQuestionsNotification(newQuestions);
        }

    }


}
