/*
 * A Firebase JobDispatcher JobService that uploads one quiz score. onStartJob copies the job
 * extras into fields and starts an AsyncTask, which form-encodes them and POSTs them to the score
 * endpoint on a background thread. onPostExecute runs on the main thread and treats a reply of
 * exactly "welcome" or "updated" as success: it finishes the job without a retry and sets status
 * to 1 on the matching quizscore row in the external SQLite database. Any other reply, including
 * the empty string left by a failed request, finishes the job with a reschedule request.
 */
package com.zaltedex.dishari.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.dbhelper.ExternalDbOpenHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MyScoreSavingService extends JobService
{
    /**
     * Resolved once, when the class loads.
     */
    private static final String databaseName = MyPersonalData.getExternalDbName();
    JobParameters jobParameters;
    String userEmail;
    int quizScore, categoryId, quizNumber;
    String quizDate;
    String serverResponse;

    /**
     * Returning true keeps the job running until onPostExecute calls jobFinished.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters)
    {
        this.jobParameters = jobParameters;
        //Get Job Parameters
        userEmail = jobParameters.getExtras().getString("email");
        quizScore = jobParameters.getExtras().getInt("quizscore");
        categoryId = jobParameters.getExtras().getInt("catid");
        quizNumber = jobParameters.getExtras().getInt("realquizid");
        quizDate = jobParameters.getExtras().getString("todays");

        //Store Score
        ScoreSavingTask task = new ScoreSavingTask();
        // The ints are passed as strings because the task takes String arguments, and
        // doInBackground parses them back. AsyncTask runs its tasks one at a time by default.
        task.execute(userEmail, String.valueOf(quizScore), String.valueOf(categoryId), String.valueOf(quizNumber), quizDate);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job)
    {


        // false means the dispatcher does not reschedule a stopped job; this method does not
        // cancel the running task.
        return false;
    }

    /**
     * A non-static inner class, so it can call the service's jobFinished and
     * getApplicationContext.
     */
    class ScoreSavingTask extends AsyncTask<String, Void, String>
    {
        // This run's own job, quiz and reply, so a job started meanwhile does not change them.
        final JobParameters jobParameters = MyScoreSavingService.this.jobParameters;
        /**
         * These shadow the outer fields, so only onStartJob writes the outer ones.
         */
        String userEmail, quizDate, serverResponse;
        int quizScore, categoryId, quizNumber;

        @Override
        protected String doInBackground(String... params)
        {
            userEmail = params[0];
            // Parsing always succeeds here, because onStartJob produced these strings with
            // String.valueOf(int).
            quizScore = Integer.parseInt(params[1]);
            categoryId = Integer.parseInt(params[2]);
            quizNumber = Integer.parseInt(params[3]);
            quizDate = params[4];

            // The reader is declared outside the try/catch
            // so that it can be closed in the finally block.
            BufferedReader reader = null;


            try
            {
                // Construct the data
                String data;
                data = URLEncoder.encode("email", "UTF-8") + "=" +
                        URLEncoder.encode(userEmail, "UTF-8");
                data += "&" + URLEncoder.encode("catid", "UTF-8") + "=" +
                        URLEncoder.encode(String.valueOf(categoryId), "UTF-8");
                data += "&" + URLEncoder.encode("quiznumber", "UTF-8") + "=" +
                        URLEncoder.encode(String.valueOf(quizNumber), "UTF-8");
                data += "&" + URLEncoder.encode("quizscore", "UTF-8") + "=" +
                        URLEncoder.encode(String.valueOf(quizScore), "UTF-8");
                data += "&" + URLEncoder.encode("quizdate", "UTF-8") + "=" +
                        URLEncoder.encode(quizDate, "UTF-8");


                serverResponse = "";
                try
                {
                    // Create a URL for the desired page
                    String s = MyPersonalData.getServerUrl() + "v4/v4_httppostquizscore.php";
                    URL url = new URL(s);

                    // Send data via HTTP Post
                    // Send the request to the server
                    URLConnection conn = url.openConnection();
                    // Writing output with doOutput set turns the HTTP request into a POST.
                    conn.setDoOutput(true);
                    // The writer is flushed but not closed; after URL encoding the body is plain
                    // ASCII, so the charset does not matter.
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();



                    // Get the server response
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    serverResponse = sb.toString();

                } catch (Exception ex)
                {
                    // A failed request leaves the response empty, so onPostExecute reschedules the job
                } finally
                {
                    try
                    {
                        // reader stays null when the failure happens before the response is read.
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception ex) {
                    }
                }

            } catch (Exception ex)
            {
                // Reached when building the body fails. The job ends with a reschedule request
                // from onPostExecute.
                serverResponse = "";
                Log.d("MIK", "Catch ");

            }


            // The result is never null: it is either the joined reply or "".
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result)
        {

            // The comparison is exact and case-sensitive; any other text, such as "Welcome",
            // counts as failure.
            if (result.equals("welcome") || result.equals("updated"))
            {
                //On Success
                jobFinished(jobParameters, false);
                //Update status update in Sqlite DB
                ExternalDbOpenHelper questionDb = new ExternalDbOpenHelper(
                        getApplicationContext(), databaseName);
                SQLiteDatabase db = questionDb.openExternalDatabase();
                // The ids are ints, so concatenation inserts only digits. SQLite fills the bare
                // _id column from one of the matching rows.
                String quizscorecount = "SELECT COUNT(_id), quizscore._id " +
                        " FROM quizscore" +
                        " WHERE quizscore.catid=" + categoryId +
                        " AND realquizid=" + quizNumber;
                Cursor cursor = db.rawQuery(quizscorecount, null);
                // An aggregate query without GROUP BY returns exactly one row, so this row exists
                // even when nothing matches; the count is then 0 and _id reads as 0.
                cursor.moveToFirst();
                int icount = cursor.getInt(0);
                int id = cursor.getInt(1);
                cursor.close();
                ContentValues cv = new ContentValues();
                // status 1 marks the local score as stored on the server.
                cv.put("status", 1);
                // When no local row matches, the upload still counts as a success and nothing is
                // updated.
                if (icount > 0)
                {
                    db.update("quizscore", cv, "_id=" + id, null);
                    Log.d("MIK", "Server Status Updated ");
                }
                Log.d("MIK", "Done ");
                questionDb.close();

            } else
            {
                // true asks the dispatcher to run the job again under its retry strategy.
                jobFinished(jobParameters, true);
                Log.d("MIK", "Reschdule ");
            }
        }

    }
}
