/*
 * Downloads every quiz score the server holds for the signed-in email and writes each one into the
 * local quizscore table, marked as synced. onHandleIntent reads the email from the app's private
 * preferences and skips the sync while it holds the default "no". syncQuizScores performs a
 * blocking HTTP GET. It then inserts or updates one row per returned score, keyed by category and
 * quiz number, and finally posts a toast to the main thread.
 */
package com.zaltedex.dishari.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.utils.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServiceScore extends IntentService {

    /**
     * Bound to the main looper so that the toast is created and shown on the UI thread rather than
     * on the service's worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    String email;

    public MyServiceScore() {
        super("MyServiceScore");
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Context context = getApplicationContext();

        // The preference file name is derived from the app title; a title of Quiz, for example,
        // gives Quiz_prefs.
        String prefsName = getString(R.string.app_title) + "_prefs";

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        email = prefs.getString("email", "no");

        if (!email.equals("no")) {
            syncQuizScores(email);
        }
    }


    private void syncQuizScores(String email) {
        String url = MyPersonalData.getServerUrl() + "v4/v4_httpgetquizscorenew.php?email=" + Uri.encode(email, "UTF-8");

        HttpHandler httpHandler = new HttpHandler();
        String jsonString = httpHandler.httpGet(url);

        // A null body ends the sync without any message. Otherwise the reply must be an object
        // whose quizscores array gives catid, quiznumber, quizscore and quizdate for each entry.
        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                JSONArray array = obj.getJSONArray("quizscores");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    int catid = object.getInt("catid");
                    int quiznumber = object.getInt("quiznumber");
                    int quizscore = object.getInt("quizscore");
                    String quizdate = object.getString("quizdate");
                    ContentValues cv = new ContentValues();
                    cv.put("realquizid", quiznumber);
                    cv.put("catid", catid);
                    cv.put("score", quizscore);
                    cv.put("datequiz", quizdate);
                    cv.put("status", 1);
                    MyPersonalData personalData = new MyPersonalData(MyServiceScore.this);
                    SQLiteDatabase database = personalData.getExternalDb();
                    // Counting local rows for this category and quiz decides between update and
                    // insert, so fetching the same score twice still leaves a single row.
                    Cursor cursor = database.rawQuery("SELECT COUNT(_id), quizscore._id  FROM quizscore WHERE quizscore.catid=" + catid + " AND realquizid=" + quiznumber, null);
                    cursor.moveToFirst();
                    int scoreExist = cursor.getInt(0);
                    cursor.close();
                    // The update matches on both keys, so every local row for that pair takes the
                    // server's score and date, with status set to 1.
                    if (scoreExist > 0) {
                        // Update existing score
                        database.update("quizscore", cv, "realquizid=" + quiznumber + " AND catid=" + catid, null);
                    } else {
                        // Insert new score
                        database.insert("quizscore", null, cv);
                    }

                }

                // After processing, show the toast on the main thread
                mainHandler.post(this::showUpdatedToast);
            } catch (JSONException jsonError) {
                // A malformed reply stops at the failing entry: earlier entries stay written and
                // no toast is shown.
                jsonError.printStackTrace();
            }
        }
    }

    // Method to show the toast on the main thread
    private void showUpdatedToast() {
        Toast.makeText(MyServiceScore.this, "Quiz scores updated!", Toast.LENGTH_SHORT).show();
    }
}
