/*
 * Runs the same score download as a WorkManager job. Every score the server holds for the stored
 * email is inserted or updated in the local quizscore table with status 1, and then a toast is
 * posted to the main thread. doWork loads the email through the personal-data helper and runs the
 * sync only when that value is not "no". It reports success in every case.
 */
package com.zaltedex.dishari.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.utils.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServiceScoreWorker extends Worker {
    /**
     * Assigned at the start of doWork and reused by syncQuizScores for database access, so the
     * sync must run after it is set.
     */
    MyPersonalData personalData;

    public MyServiceScoreWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String email;
        personalData = new MyPersonalData(getApplicationContext());
        
        email = personalData.getPref("email");


        if (!email.equals("no")) {
            syncQuizScores(email);
        }
        // Success is returned even when the request or the parsing fails, so WorkManager does not
        // retry this run.
        return Result.success();
    }


    private void syncQuizScores(String email) {
        String url = MyPersonalData.getServerUrl() + "v4/v4_httpgetquizscorenew.php?email=" + Uri.encode(email, "UTF-8");

        HttpHandler httpHandler = new HttpHandler();
        String jsonString = httpHandler.httpGet(url);

        // For example, an entry with catid 3 and quiznumber 12 updates the local rows for category
        // 3, quiz 12, or inserts one if none exists.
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
                    SQLiteDatabase database = personalData.getExternalDb();
                    // Only the count is read from this result; its _id column is not used here.
                    Cursor cursor = database.rawQuery("SELECT COUNT(_id), quizscore._id  FROM quizscore WHERE quizscore.catid=" + catid + " AND realquizid=" + quiznumber, null);
                    cursor.moveToFirst();
                    int scoreExist = cursor.getInt(0);
                    cursor.close();
                    if (scoreExist > 0) {
                        // Update existing score
                        database.update("quizscore", cv, "realquizid=" + quiznumber + " AND catid=" + catid, null);
                    } else {
                        // Insert new score
                        database.insert("quizscore", null, cv);
                    }

                }

                // After processing, show the toast on the main thread
                new Handler(Looper.getMainLooper()).post(this::showUpdatedToast);
            } catch (JSONException jsonError) {
                // On a JSON error, entries before the failing one remain saved and the toast is
                // skipped.
                jsonError.printStackTrace();
            }
        }
    }

    // Method to show the toast on the main thread
    private void showUpdatedToast() {
        // Uses the application context because the worker has no UI of its own; the Handler in
        // syncQuizScores makes this run on the main thread.
        Toast.makeText(getApplicationContext(), "Quiz scores updated!", Toast.LENGTH_SHORT).show();
    }

}
