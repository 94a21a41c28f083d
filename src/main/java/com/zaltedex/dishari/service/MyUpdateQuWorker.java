/*
 * Runs the question update as a WorkManager job: it requests questions changed since the stored
 * update date, overwrites matching rows in the external database by _id and records the current
 * day when the response was non-empty and fully parsed. doWork calls fetchUpdates, which opens the
 * database into the database field, builds the request URL and queues it on the shared Volley
 * queue. saveQuestions later reads that same field from the success listener. Parse failures are
 * reported with a toast posted to the main thread, and network errors are logged.
 */
package com.zaltedex.dishari.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.dbhelper.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUpdateQuWorker extends Worker {

    /**
     * Opened in fetchUpdates and read by saveQuestions in the response listener, so it must be set
     * before the request is queued.
     */
    private SQLiteDatabase database;

    public MyUpdateQuWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Writes each returned question over the local row with the same _id and resets its status to
     * 0; ids absent locally update nothing.
     */
    private void saveQuestions(Context context, JSONArray jsonArray) {

        int updateCount = jsonArray.length();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject quObj = (JSONObject) jsonArray.get(i);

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

                // The new values of the row.
                ContentValues values = new ContentValues();
                values.put(BaseColumns._ID, idapp);
                values.put("question", question);
                values.put("opta", opta);
                values.put("optb", optb);
                values.put("optc", optc);
                values.put("optd", optd);
                values.put("ans", ans);
                values.put("catid", catid);
                values.put("status", 0);
                values.put("explanation", explanation);
                values.put("img", image);
                values.put("yourans", yourAns);

                // update the row
                database.update("questions", values,
                        "_id=?", new String[]{idapp});
            }

            // the update date is only stored when every row was parsed
            if (updateCount > 0) {

                // Same preferences file and key that fetchUpdates reads, so the next request
                // starts from this day.
                SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                Date date = new Date();
                // Today as eight digits: year, month, then day.
                edit.putString("datedupdate", new SimpleDateFormat("yyyyMMdd").format(date));
                edit.apply();
            }
        } catch (JSONException e) {
            // On a parse error no date is saved, so the next run sends the same dated value again.
            showToast(context, context.getString(R.string.qu_loading_error));
        }
    }

    /**
     * Network or server errors are only logged, and datedupdate stays unchanged.
     */
    private static void logError(VolleyError error) {
        // Log the error message
        Log.e("MyUpdateQuWorker", "Error: " + error.getMessage());
    }
    private void fetchUpdates() {

        Context context = getApplicationContext();
        // Initialize personal data and database
        MyPersonalData personalData = new MyPersonalData(context);
        database = personalData.getExternalDb();

        String url = MyPersonalData.getServerUrl();
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        String dated = sharedPrefs.getString("datedupdate", "");
        // Falls back to the default date from resources when nothing has been stored yet.
        dated = dated.isEmpty() ? context.getString(R.string.default_update_date) : dated;
        String jsonURL = url + "v4/v5_quupdateenc.php?dated=" + dated;

        // Volley JSON request
        JsonArrayRequest quReq = new JsonArrayRequest(
                jsonURL,
                response -> saveQuestions(context, response), // Lambda for success listener
                MyUpdateQuWorker::logError                     // Method reference for error listener
        );

        // Add the request to the queue
        AppController.getInstance().addToRequestQueue(quReq);
    }

    /**
     * Posts the toast to the main looper so that this method can be called from any thread.
     */
    private void showToast(Context context, String message) {

        // Post a task to show a toast on the main thread
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns success as soon as the request is queued, so WorkManager treats the job as finished
     * before saveQuestions runs.
     */
    @Override
    public Result doWork() {
        fetchUpdates();
        return Result.success();
    }

}
