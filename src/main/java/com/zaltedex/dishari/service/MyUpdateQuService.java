/*
 * Pulls edited questions from the server and overwrites the matching rows in the external question
 * database, remembering the day of the last non-empty update. onHandleIntent calls fetchUpdates,
 * which sends the stored update date, or a default from resources, to the update endpoint through
 * the shared Volley queue. The response goes to saveQuestions together with the database opened in
 * fetchUpdates; saveQuestions rewrites each row by _id and then stores today's date in the app's
 * private preferences.
 */
package com.zaltedex.dishari.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.widget.Toast;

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

public class MyUpdateQuService extends IntentService {

    private static final String databaseName = MyPersonalData.getExternalDbName();

    /**
     * Updates existing rows only: an id with no local row matches nothing, so no row is added for
     * it. Each updated row gets status 0.
     */
    private void saveQuestions(SQLiteDatabase database, JSONArray jsonArray) {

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
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.qu_loading_error), Toast.LENGTH_SHORT).show();
        }

        // This check sits after the try block, so the date is written whenever the array was
        // non-empty, even if a JSONException ended the loop early.
        if (updateCount > 0) {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            Date date = new Date();
            // Stored as eight digits, year then month then day; fetchUpdates sends this string
            // back as the dated parameter on the next run.
            edit.putString("datedupdate", new SimpleDateFormat("yyyyMMdd").format(date));
            edit.apply();

        }
    }

    /**
     * Error listener for the update request; a failure leaves datedupdate unchanged, so the next
     * run asks again from the same date.
     */
    private static void handleError(VolleyError volleyError) {
        // errors are ignored
    }

    private void fetchUpdates() {

        // Open the external database
        MyPersonalData personalData = new MyPersonalData(this);
        SQLiteDatabase database = personalData.getExternalDb();

        // Pass the server address to a string
        String url = MyPersonalData.getServerUrl();

        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(this.getString(R.string.app_name) + "_prefs", MODE_PRIVATE);
        String dated = prefs.getString("datedupdate", "");
        // An empty or missing value means no update has been recorded yet, so the default date
        // from resources is used.
        if (dated.equals(""))
            dated = this.getString(R.string.default_update_date);

        // Build the update service address
        String jsonURL = url + "v4/v5_quupdateenc.php?dated=" + dated;

        // Make a request to the server (service provider) in the form of a JSONArray
        JsonArrayRequest updateReq = new JsonArrayRequest(jsonURL,
                response -> saveQuestions(database, response),
                MyUpdateQuService::handleError);

        // Add the request to the RequestQueue
        AppController.getInstance().addToRequestQueue(updateReq);
    }

    public MyUpdateQuService() {
        super("MyUpdateQuService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only queues the request; this call returns before the response arrives, and
        // saveQuestions runs later from Volley's listener.
        fetchUpdates();
    }
}
