/*
 * Runs as a dispatcher job that posts a test result to the server and reports whether it must be
 * retried. onStartJob reads email, test id, score and answers from the job extras into fields,
 * then starts ScoreSavingTask. The task sends them as a form-encoded POST and returns the reply
 * text or "err". onPostExecute finishes the job, asking for a reschedule only on "err", and shows
 * a short toast either way.
 */
package com.zaltedex.dishari.onlinetest;

import android.os.AsyncTask;
import android.widget.Toast;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MyJobTestScoreService extends JobService {
    /**
     * Filled from the job extras in onStartJob and read by the task on its background thread;
     * response holds the reply being built.
     */
    String email, testScore, testId, answers, response;

    @Override
    public boolean onStartJob(final JobParameters params) {

        email = params.getExtras().getString("email");
        testScore = params.getExtras().getString("testscore");
        testId = params.getExtras().getString("testid");
        answers = params.getExtras().getString("answers");

        class ScoreSavingTask extends AsyncTask<Void, Void, String> {
            protected String doInBackground(Void... arg0) {
                BufferedReader bufferedReader = null;
                try {
                    // Form body of four pairs joined by &; spaces become +, so answers "a b" is
                    // sent as answers=a+b. A missing extra makes URLEncoder.encode throw, and the
                    // outer catch turns that into "err".
                    String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                    data += "&" + URLEncoder.encode("testid", "UTF-8") + "=" + URLEncoder.encode(testId, "UTF-8");
                    data += "&" + URLEncoder.encode("testscore", "UTF-8") + "=" + URLEncoder.encode(testScore, "UTF-8");
                    data += "&" + URLEncoder.encode("answers", "UTF-8") + "=" + URLEncoder.encode(answers, "UTF-8");
                    // Any reply other than exactly "err" counts as saved. A failed request leaves
                    // "err", as the server's own error reply does, so the job is retried.
                    response = "";
                    try {
                        String server = MyPersonalData.getServerUrl();
                        URL url = new URL(server + "test/v5_httpposttestscore.php");
                        URLConnection con = url.openConnection();
                        // setDoOutput lets the body be written to the connection, so the request
                        // goes out as a POST.
                        con.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                        wr.write(data);
                        wr.flush();
                        bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Read Server Response
                        while ((line = bufferedReader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();
                    } catch (Exception e) {
                        response = "err";
                    } finally {
                        try {
                            // If the connection failed before the reader was made, close throws
                            // and the empty catch swallows it.
                            bufferedReader.close();
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception e) {
                    // Building the body failed; onPostExecute asks for the retry.
                    response = "err";
                }
                return response;
            }

            protected void onPostExecute(String result) {
                if (!(result.equals("err"))) {
                    // false tells the dispatcher the score is saved and the job needs no further
                    // run.
                    jobFinished(params, false);
                    Toast.makeText(MyJobTestScoreService.this, "Congrats!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // true asks the dispatcher to run the job again later.
                    jobFinished(params, true);
                    Toast.makeText(MyJobTestScoreService.this, "Processing!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        new ScoreSavingTask().execute();

        // true tells the dispatcher the work goes on in the task, so the job stays open until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a job stopped by the system is not rescheduled from here.
        return false;
    }
}
