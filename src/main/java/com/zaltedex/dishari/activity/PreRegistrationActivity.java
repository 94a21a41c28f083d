/*
 * Looks up this device's saved email on the server to decide where the user goes next. The
 * activity opens the local database and preferences, reads the email, and starts a background task
 * that turns the response's "userdata" array into a list of string maps. Once the task finishes,
 * the progress bar is hidden and MyServiceScore is started. If a record came back, the first one
 * is copied into preferences. After a 3000 ms delay the user goes to StateActivity when no usable
 * district exists, otherwise to MainActivity. The email and userList fields are shared between the
 * activity and the task, so both must be set before the task is executed.
 */
package com.zaltedex.dishari.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.common.lib.config.AppConfig;
import app.common.lib.database.DatabaseHelper;
import app.common.lib.network.HttpHandler;
import c.f.b.b.b.f_2;
import c.f.b.b.b.i;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.dbhelper.AppController;
import com.zaltedex.dishari.service.MyServiceScore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistrationActivity extends b.a.k.c_2{
	/**
	 * Resolved once from AppConfig, when the class is first loaded.
	 */
	public static final String databaseName=AppConfig.getDatabaseName();
	public String email;
	public JSONArray userdataarray = null;
	public JSONObject userdata;
	public SQLiteDatabase database;
	
	public SharedPreferences prefs;
	public ProgressBar progressBar;
	public i tracker;
	
	/**
	 * Filled by doInBackground on a worker thread and read in onPostExecute on the main thread;
	 * AsyncTask runs these one after the other, so no extra locking is used.
	 */
	public ArrayList<HashMap<String, String>> userList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_registration);
		
		AppController application = (AppController) getApplication();
        tracker=application.getTracker();
        tracker.f(""+ PreRegistrationActivity.class.getSimpleName());
        tracker.a(new f_2().a());

        DatabaseHelper openHelper = new DatabaseHelper(PreRegistrationActivity.this, databaseName);
        
        database=openHelper.openDatabase();
        
        prefs=getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs",MODE_PRIVATE);
	       // When no email is stored, the literal "no" is what gets sent to the server.
	       email=prefs.getString("email","no");
	       prefs.getString("username","no");
	       
	       progressBar = (ProgressBar) findViewById(R.id.progressBar);
	      
	    	   
	    	   // The list has to exist before execute(), because the task adds to it right away.
	    	   userList = new ArrayList<>();
	    	   new RegistrationCheckTask().execute();
	       
	}
	
	public class RegistrationCheckTask extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... arg0) {
			HttpHandler sh = new HttpHandler();

            String url = AppConfig.getBaseUrl()+"v4/v4_checkregistration.php?email="+ Uri.encode(email,"UTF-8");
           
            // A null response leaves userList empty, which later routes the user to StateActivity.
            String jsonStr = sh.getResponse(url);
            if (jsonStr != null) {
                try {
                	 
                	userdata = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    userdataarray = userdata.getJSONArray("userdata");

                    // looping through all users
                    for (int i = 0; i < userdataarray.length(); i++) {
                    	// getString throws JSONException when a key is missing, which ends the
                    	// loop; users added before that record stay in the list.
                    	JSONObject c = userdataarray.getJSONObject(i);

                    	String username_ = c.getString("username");
                        String district_ = c.getString("district");
                        String college_ = c.getString("college");
                        String othercollege_ = c.getString("othercollege");
                        String phone_=c.getString("phone");
                        String educationtype_=c.getString("educationtype");
                        String regno_=c.getString("regno");
                        String classstudy_=c.getString("classstudy");
                        
                        // tmp hash map for single user
                        HashMap<String, String> user = new HashMap<>();

                        // adding each child node to HashMap key => value
                        user.put("username", username_);
                        user.put("district", district_);
                        user.put("college", college_);
                        user.put("othercollege", othercollege_);
                        user.put("educationtype", educationtype_);
                        user.put("phone", phone_);
                        user.put("regno", regno_);
                        user.put("classstudy", classstudy_);

                        // adding user to user list
                        userList.add(user);
                    }
                } catch (final JSONException e) {
                	// On a parse failure, nothing is shown to the user and the partly filled list
                	// is still used in onPostExecute.
                	runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											
											
										}
									});
                }
            } else {
                runOnUiThread(new Runnable() {

            		@Override
					public void run() {
            			
					}
				});

            }
            return null;
            
		}
		@Override
		public void onPreExecute() {
		
			// Runs on the main thread before the request starts, so the spinner shows while
			// waiting.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPostExecute(Void result) {
			
			progressBar.setVisibility(View.GONE);
			
			// The service is started whatever the outcome of the lookup.
			startService(new Intent(PreRegistrationActivity.this, MyServiceScore.class));
			ImageView right= (ImageView) findViewById(R.id.rightimg);
			right.setVisibility(View.VISIBLE);
			// Only the first returned record is used, even when the server sends several.
			if(userList.size()>0)
        	{

				SharedPreferences.Editor editor=prefs.edit();
				final HashMap<String, String> userlist=userList.get(0);
				
					editor.putString("username", userlist.get("username"));
										
				editor.putString("district", userlist.get("district"));
		        editor.putString("college", userlist.get("college"));
		        editor.putString("othercollege",userlist.get("othercollege"));
		        editor.putString("classstudy",userlist.get("classstudy"));
		        editor.putString("educationtype",userlist.get("educationtype"));
		        editor.putString("phone",userlist.get("phone"));
		        editor.putString("regno",userlist.get("regno"));
		        // apply() writes in the background, so the values may not be on disk yet when the
		        // next activity reads them.
		        editor.apply();
		        new Handler().postDelayed(new Runnable() {

 	   	      		@Override
 	   	      		  public void run() {
 	   	      			// A district of "" or "NULL" counts as missing, so such a user is sent to
 	   	      			// StateActivity to finish their details.
 	   	      			if(userlist.get("district").equals(null) || userlist.get("district").equals("") || userlist.get("district").equals("NULL"))
 	   	      				{
 	   	      					
 	   	      				
 	   	      				startActivity(new Intent(PreRegistrationActivity.this, StateActivity.class));
 	   	      					
 	   	      				}
 	   	      				else
 	   	      				{
 	   	      					// The "registrationinfo" flag is set to "done" only on this path,
 	   	      					// where a district is present.
 	   	      					SharedPreferences.Editor editor=prefs.edit();
	   	      		 			editor.putString("registrationinfo", "done");
	   	      		 			editor.apply();
	   	      					
 	   	      				startActivity(new Intent(PreRegistrationActivity.this, MainActivity.class));
 	   	      				
 	   	      				}
 	   	      			}
 	   	      		}, 3000);
		 			}
			else
			{
				// With no record returned, the user always goes to StateActivity after the same
				// 3000 ms delay.
				new Handler().postDelayed(new Runnable() {

	   	      		@Override
	   	      		  public void run() {
	   	      			startActivity(new Intent(PreRegistrationActivity.this, StateActivity.class));
	   	      				
	   	      			}
	   	      		}, 3000);
				}
			}
		}
}
