/*
 * Uploads one quiz score to the server as a WorkManager job and, once the server accepts it, marks
 * the matching local quizscore row as synced. doWork copies the job's input data into the fields,
 * then runs submitScore on the same thread. submitScore builds a form-encoded POST from those
 * fields and returns the joined reply, or an empty string on any error. Only "welcome" or
 * "updated" counts as accepted: other replies ask WorkManager to retry, and an exception in the
 * local update fails the job.
 */
package com.zaltedex.dishari.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.dbhelper.ExternalDbOpenHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

public class MyScoreSavingWorker extends Worker {

    /**
     * Resolved once when the class loads and shared by every run; it names the local database that
     * holds the quizscore table.
     */
    private static final String databaseName = MyPersonalData.getExternalDbName();
    String email;
    int quizScore;
    int catId;
    int realQuizId;
    String quizDate;

    public MyScoreSavingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Missing ints fall back to 0 and missing strings to null.
        email = getInputData().getString("email");
        quizScore = getInputData().getInt("quizscore", 0);
        catId = getInputData().getInt("catid", 0);
        realQuizId = getInputData().getInt("realquizid", 0);
        quizDate = getInputData().getString("todays");
// Execute background task
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() {
                return submitScore();
            }
        };

        try {
            // call() runs submitScore directly, so doWork blocks until the whole reply has been
            // read.
            String s = callable.call();
            // readLine drops line breaks, so a reply of welcome followed by a newline still
            // matches; the empty string from a failed request leads to a retry.
            if (!s.equals("welcome") && !s.equals("updated")) {
                return Result.retry();
            }

            // Update status in local DB
            ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplicationContext(), databaseName);
            SQLiteDatabase database = dbOpenHelper.openExternalDatabase();
            // The bare _id next to COUNT supplies the matching row's id for the update below.
            Cursor cursor = database.rawQuery("SELECT COUNT(_id), quizscore._id  FROM quizscore WHERE quizscore.catid=" + catId + " AND realquizid=" + realQuizId, null);
            cursor.moveToFirst();
            int scoreExist = cursor.getInt(0);
            int scoreId = cursor.getInt(1);
            cursor.close();

            ContentValues cv = new ContentValues();
            cv.put("status", 1);
            // With no matching row the count is 0 and nothing changes, yet the job still reports
            // success.
            if (scoreExist > 0) {
                database.update("quizscore", cv, "_id=" + scoreId, null);
                Log.d("MIK", "Server Status Updated ");
            }
            Log.d("MIK", "Done ");
            dbOpenHelper.close();
            return Result.success();

        } catch (Exception e) {
            return Result.failure();
        }
    }


    private String submitScore() {
        String text;
        BufferedReader reader = null;

        try {
            // Send data
            String data = "";
            data += URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("catid", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(catId), "UTF-8");
            data += "&" + URLEncoder.encode("quiznumber", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(realQuizId), "UTF-8");
            data += "&" + URLEncoder.encode("quizscore", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(quizScore), "UTF-8");
            data += "&" + URLEncoder.encode("quizdate", "UTF-8") + "=" + URLEncoder.encode(quizDate, "UTF-8");
            // this is the server address on where we need to post out data
            String url = MyPersonalData.getServerUrl() + "v4/v4_httppostquizscore.php";

            // Defined URL  where to send data
            URL url_send = new URL(url);

            // Send POST data request
            URLConnection conn = url_send.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Opening the input stream sends the request and waits for the reply; HTTP error
            // statuses throw here and end in the catch below, giving an empty result.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Get the server response
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line);
            }
            text = sb.toString();
        } catch (Exception ex) {
            text = "";
            Log.e("MIK", "Error: " + ex.getMessage());

        } finally {
            try {
                // reader is still null if the request failed before it was assigned; the exception
                // that follows is absorbed by the empty catch, so text is still returned.
                reader.close();
            } catch (Exception ex) {

            }
        }

        return text;
    }

}
