/*
 * Looks up the user's registration record on the server when the screen opens, caches the first
 * record's fields in shared preferences, and then moves on to the next screen. onCreate reads the
 * stored email and preferences, then starts a background task. Its doInBackground fills the shared
 * registrations list from the "userdata" array. Its onPostExecute runs afterwards on the UI thread
 * and reads that list. After three seconds, a record with a non-empty district marks registration
 * done and opens MainActivity, while an empty district or no record opens StateActivity.
 */
package com.zaltedex.dishari.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MainActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.StateActivity;
import com.zaltedex.dishari.service.MyServiceScoreWorker;
import com.zaltedex.dishari.utils.HttpHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistrationActivity extends AppCompatActivity {


    ProgressBar progressBar;
    SharedPreferences prefs;
    /**
     * Written only in doInBackground and read only in onPostExecute, which runs after it finishes,
     * so the two never use the list at the same time.
     */
    ArrayList<HashMap<String, String>> registrations;


    JSONObject response;
    JSONArray userData ;
    String userEmail;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preregistration);
        MyPersonalData myPersonalData = new MyPersonalData(this);
        // Must be set before the task starts, because the request URL is built from this value.
        userEmail = myPersonalData.getPref("email");
        // Kept as a field so that onPostExecute and its delayed runnable can write to the same
        // preferences.
        prefs=myPersonalData.getPrefs();

        progressBar =findViewById(R.id.progressBar);
        // Created before execute() so that doInBackground always has a list to add to, even if the
        // request fails.
        registrations = new ArrayList<>();
        new PreRegistrationActivity.saveUserRegistration().execute();

    }


    /**
     * Runs one registration lookup per activity creation, with the progress bar shown while the
     * request is in flight.
     */
    private class saveUserRegistration extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler httpHandler = new HttpHandler();
            // The email is percent-encoded, so characters such as '+' or '@' reach the server as
            // part of the query value.
            String url = MyPersonalData.getServerUrl() +  "v4/v4_checkregistration.php?email=" + Uri.encode(userEmail, "UTF-8");
            String jsonStr = httpHandler.httpGet(url);

            // On a null body the list stays empty, so onPostExecute takes the StateActivity
            // branch.
            if (jsonStr != null) {
                try {

                    response = new JSONObject(jsonStr);

                    // getJSONArray and each getString throw JSONException on a missing key.
                    // Entries added before the failing one stay in the list. For example, if entry
                    // 2 lacks "phone", entry 1 is still saved.
                    userData = response.getJSONArray("userdata");


                    for (int i = 0; i < userData.length(); i++) {

                        JSONObject uData = userData.getJSONObject(i);
                        String username = uData.getString("username");
                        String district = uData.getString("district");
                        String college = uData.getString("college");
                        String otherCollege=uData.getString("othercollege");
                        String phone=uData.getString("phone");
                        String educationType=uData.getString("educationtype");
                        String regno=uData.getString("regno");
                        String classStudy=uData.getString("classstudy");
                        HashMap<String, String> userGroup = new HashMap<>();
                        userGroup.put("username", username);
                        userGroup.put("district", district);
                        userGroup.put("college", college);
                        userGroup.put("othercollege", otherCollege);
                        userGroup.put("educationtype",educationType);
                        userGroup.put("phone",phone);
                        userGroup.put("regno",regno);
                        userGroup.put("classstudy",classStudy);
                        registrations.add(userGroup);

                    }




                } catch (final JSONException e) {
                    // Toasts must be shown from the UI thread, but doInBackground runs on a worker
                    // thread, so the message is posted back.
                    PreRegistrationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PreRegistrationActivity.this, "Error! Try Later.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } else {

                PreRegistrationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PreRegistrationActivity.this, "Error! Try Later.", Toast.LENGTH_SHORT).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            progressBar.setVisibility(View.GONE);

            // This work is enqueued on every completion, whether or not the lookup succeeded.
            OneTimeWorkRequest serviceScore= new OneTimeWorkRequest.Builder(MyServiceScoreWorker.class).build();
            WorkManager.getInstance(getApplicationContext()).enqueue(serviceScore);

            final ImageView chevron= findViewById(R.id.img_chevron);

            chevron.setVisibility(View.VISIBLE);
            //saving data to sharedpref


            if(registrations.size()>0) {

                // Only the first record is cached, and any further records in the array are
                // ignored.
                final HashMap<String, String> first = registrations.get(0);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("username", first.get("username"));
                editor.putString("district", first.get("district"));

                editor.putString("college", first.get("college"));
                editor.putString("othercollege", first.get("othercollege"));
                editor.putString("classstudy", first.get("classstudy"));

                editor.putString("educationtype", first.get("educationtype"));
                editor.putString("phone", first.get("phone"));
                editor.putString("regno", first.get("regno"));

                // apply() queues the write without blocking the UI thread. The delayed runnable
                // reads the district from the in-memory map, not back from the preferences.
                editor.apply();




                // Navigation waits 3000 ms. finish() then closes this screen, so pressing Back
                // does not return to it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This tests the district exactly as the server sent it.
                        if (Objects.equals(first.get("district"), "")) {
                            startActivity(new Intent(PreRegistrationActivity.this, StateActivity.class));
                            finish();
                        } else {

                            SharedPreferences.Editor editor = prefs.edit();
                            // This flag is set only when a record with a district exists. Both
                            // routes to StateActivity leave it untouched.
                            editor.putString("registrationinfo", "done");
                            editor.apply();


                            startActivity(new Intent(PreRegistrationActivity.this, MainActivity.class));
                            finish();

                        }
                    }
                }, 3000);
            }else{

                // When no record came back, the user is sent to StateActivity with nothing cached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(PreRegistrationActivity.this, StateActivity.class));
                        finish();
                    }
                }, 3000);

            }



        }

    }


}
