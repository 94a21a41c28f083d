/*
 * Refreshes the local question table from the server when a notification is opened, then moves on
 * to the main or category screen. onCreate checks the network. Offline, it goes straight to
 * openNextScreen. Online, it starts two AsyncTasks that share the activity's database handle and
 * responseBody field: one inserts new questions and the other overwrites existing ones by _id.
 * Plain execute() runs AsyncTasks one after another on a single background thread, so the insert
 * download finishes before the update download starts. The update task always ends by opening the
 * next screen; the insert task also opens it, and posts a notification, when it added rows.
 */
package com.zaltedex.dishari.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zaltedex.dishari.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationClickActivity extends Activity
{
	private static final String APP_DATA = MyPersonalData.getExternalDbName();

	MyPersonalData personalData;
	Boolean internetAvailable = false;

	/**
	 * Zero means no subject was passed; both navigation methods then pick MainActivity instead of
	 * MainCategoryActivity.
	 */
	int subjectId;
	SharedPreferences preferences;
	String userId;
	String categoryId;

	/**
	 * Holds the stored lastquidnow value, re-read in each task's onPostExecute before it is used.
	 */
	int lastQuestionNow;

	/**
	 * Opened once in onCreate and used by both tasks' onPostExecute on the main thread, each of
	 * which wraps its writes in its own transaction.
	 */
	private SQLiteDatabase myDbExternal;
	private NotificationManager mNotifyManager;


	/**
	 * Shared by both tasks' doInBackground, each of which writes the downloaded text here before
	 * returning it.
	 */
	String responseBody;

	TextView infoText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_click);

		infoText = findViewById(R.id.textnt);

		MyPersonalData myPersonalData=new MyPersonalData(this);
		preferences = myPersonalData.getPrefs();
		userId = preferences.getString("uid", "no");
		categoryId=userId;


		if (getIntent() != null && getIntent().getExtras() != null)
		{
			// getInt yields 0 when the extras lack subjectid, the same result as the branch with
			// no extras below.
			subjectId = getIntent().getExtras().getInt("subjectid");

		}
		else
		{
			subjectId = 0;
		}

		myDbExternal = myPersonalData.getExternalDb();

		personalData = new MyPersonalData(this);
		internetAvailable = personalData.isNetworkAvailable();

		if (internetAvailable) {

			// Fetch the questions
			String baseUrl = MyPersonalData.getServerUrl();

			// qid carries the highest _id currently stored locally, and categoryid carries the uid
			// read from preferences above.
			String link = baseUrl + "v4/v5_arrayofquenc.php?categoryid="+categoryId+"&qid=" + getMaxQuestionId();

			new newQuestionAddingTask().execute(link);

			// The date of the last successful update lives in the app_name plus _prefs file and is
			// written by questionUpdatingTask; before the first success it is empty, so the
			// oldest_date resource is sent instead.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
			String datedUpdate = prefs.getString("datedupdate", "");

			if (datedUpdate.equals("")) {
				datedUpdate = getString(R.string.oldest_date);
			}


			String linkupdate = baseUrl + "v4/v5_quupdateenc.php?dated="+ datedUpdate;

			// Started after the insert task, so with the serial AsyncTask executor its request
			// goes out only once the insert download has finished.
			new questionUpdatingTask().execute(linkupdate);


		} else {
			Toast.makeText(this,"Internet not available!",Toast.LENGTH_SHORT).show();
			// Offline there is no task to wait for, so navigation happens at once.
			openNextScreen();
		}

	}


	/**
	 * Opens the target screen immediately and also posts a notification whose tap reopens the same
	 * screen; only the insert task calls this, and only when it added at least one row.
	 */
	private void showNewQuestionsNotification(Integer new_questions_qty) {
		Intent targetIntent;
		if (subjectId == 0) {
			targetIntent = new Intent(NotificationClickActivity.this, MainActivity.class);
		} else {
			targetIntent = new Intent(NotificationClickActivity.this, MainCategoryActivity.class);
		}
		targetIntent.putExtra("subjectid", subjectId);
		// NEW_TASK together with CLEAR_TASK replaces the whole task, so this activity does not
		// stay underneath the target.
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(targetIntent);

		PendingIntent contentIntent;
		// Request code 0 with FLAG_IMMUTABLE; the PendingIntent carries the extras and flags
		// already set on targetIntent.
		contentIntent = PendingIntent.getActivity(NotificationClickActivity.this, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE);


		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


		// The channel id must match a registered channel, which SplashActivity creates on API 26
		// and above.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_id));
		// Set the notification icon
		builder.setSmallIcon(R.drawable.question_alert);
		// Set the title
		builder.setContentTitle(getString(R.string.app_name) + " Updated");
		// Set the text
		builder.setContentText("New " + new_questions_qty + " questions added.").setTicker(getString(R.string.app_name) + " : New " + new_questions_qty + " questions added !");
		// Make the notification cancel on click
		builder.setAutoCancel(true);

		builder.setContentIntent(contentIntent);

		// This second call sets the same text again and adds a badge number; for 5 added rows the
		// number is 6.
		builder.setContentText("New " + new_questions_qty + " questions added.").setNumber(new_questions_qty +1);

		// Build the notification and show it

		mNotifyManager.notify(786,builder.build());
	}

	/**
	 * Passes subjectid plus wanttogo=forward and clears the task, so this activity leaves the back
	 * stack whichever target is chosen.
	 */
	public void openNextScreen() {

		Intent targetIntent;
		if (subjectId == 0) {
			targetIntent = new Intent(NotificationClickActivity.this, MainActivity.class);
		} else {
			targetIntent = new Intent(NotificationClickActivity.this, MainCategoryActivity.class);
		}
		targetIntent.putExtra("subjectid", subjectId);
		targetIntent.putExtra("wanttogo","forward");
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(targetIntent);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	class newQuestionAddingTask extends AsyncTask<String ,Void ,String> {


		protected void onPreExecute() {

			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... strings) {

			// Only the first URL is used, and the reply lines are joined without separators before
			// parsing.
			String str_link=strings[0];
			URL url_link;
			try {
				url_link = new URL(str_link);
				Log.d("MIK Link",str_link);
				URLConnection urlConnection = url_link.openConnection();
				urlConnection.setDoOutput(true);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				responseBody = total.toString();
			} catch (Exception e) {
			}
			return responseBody;
		}

		protected void onPostExecute(String result) {
			int new_questions_qty = 0;
			// The transaction opens before the try so the finally block can always close it; if
			// setTransactionSuccessful was not reached, endTransaction rolls back every insert of
			// this batch.
			myDbExternal.beginTransaction();

			try {
				JSONArray myjsonarray = new JSONArray(result);
				JSONObject myjsonobject;
				for (int i = 0; i < myjsonarray.length(); i++) {


					// Every key read below must be present, because getString throws on a missing
					// one, which aborts the loop and discards the batch.
					myjsonobject = (JSONObject) myjsonarray.get(i);


					String id_fetch = myjsonobject.getString("id");
					String qfetch = myjsonobject.getString("question");
					String opt1fetch = myjsonobject.getString("opta");
					String opt2fetch = myjsonobject.getString("optb");
					String opt3fetch = myjsonobject.getString("optc");
					String opt4fetch = myjsonobject.getString("optd");
					String ans = myjsonobject.getString("ans");
					String catidfetch = myjsonobject.getString("catid");
					String quizfyexplanationfetch = myjsonobject.getString("explanation");
					String urlimgfetch = myjsonobject.getString("img");
					String yourans = myjsonobject.getString("yourans");


					// JSON id maps to the table's _id; insertOrThrow throws on an _id that is
					// already stored, so one overlapping row fails the whole batch.
					ContentValues newValues = new ContentValues();
					// Assign values for each row.

					newValues.put("_id",id_fetch);
					newValues.put("question", qfetch);
					newValues.put("opta", opt1fetch);
					newValues.put("optb", opt2fetch);
					newValues.put("optc", opt3fetch);
					newValues.put("optd", opt4fetch);
					newValues.put("ans",ans);
					newValues.put("catid",catidfetch);
					// Each inserted row starts with status 0, whatever the server sends.
					newValues.put("status",0);
					newValues.put("explanation",quizfyexplanationfetch);
					newValues.put("img",urlimgfetch);
					newValues.put("yourans",yourans);
					// Insert the row into your table
					myDbExternal.insertOrThrow("questions", null, newValues);

					new_questions_qty++;
					Log.d("MIK ASYNC Add: ", "Try - " + i);

				}
				myDbExternal.setTransactionSuccessful();
			} catch (Exception e) {
				// nothing of a payload that fails partway is kept
				new_questions_qty = 0;
				Log.d("MIK  Exception", String.valueOf(e.getMessage()));
			} finally {
				if (myDbExternal.inTransaction()) {
					myDbExternal.endTransaction();
				}

				// Runs even after a failed batch. If the stored lastquidnow is below the current
				// local maximum, the old value moves into lastquid and the maximum becomes
				// lastquidnow; for example, stored 120 with maximum 135 gives lastquid 120 and
				// lastquidnow 135.
				lastQuestionNow= PreferenceManager.getLastQuestionNow(getBaseContext());
				Toast.makeText(NotificationClickActivity.this,"UPDATED", Toast.LENGTH_SHORT).show();

				if (lastQuestionNow <getMaxQuestionId()) {
					PreferenceManager.setLastQuestionId(lastQuestionNow, getBaseContext());
					PreferenceManager.setLastQuestionNow(getMaxQuestionId(), getBaseContext());
				}

				// The count is zero after a failure or an empty array, so in those cases this task
				// neither notifies nor navigates.
				if (new_questions_qty > 0) {

					showNewQuestionsNotification(new_questions_qty);
				}
			}

		}

	}

	/**
	 * Opens its own handle through a new MyPersonalData instead of using myDbExternal. An
	 * aggregate MAX always returns exactly one row, so moveToFirst finds it even when the table is
	 * empty and the value is NULL.
	 */
	public int getMaxQuestionId() {

		MyPersonalData myPersonalData = new MyPersonalData(this);
		SQLiteDatabase qdb = myPersonalData.getExternalDb();

		Cursor cu;
		cu = qdb.rawQuery("select MAX(_id) as maxidapp from questions", null);
		cu.moveToFirst();
		int maxid = cu.getInt(0);
		cu.close();
		return maxid;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default back handling runs first and then the next screen is opened, so going back
		// still lands on the main or category screen.
		openNextScreen();

	}


	/**
	 * Downloads the same way as the insert task, but the reply overwrites matching local rows by
	 * _id instead of adding rows.
	 */
	class questionUpdatingTask extends AsyncTask<String ,Void ,String> {

		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings) {

			String str_link=strings[0];
			URL url_link;
			try {
				url_link = new URL(str_link);
				Log.d("MIK Link",str_link);
				URLConnection urlConnection = url_link.openConnection();
				urlConnection.setDoOutput(true);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(
								urlConnection.getInputStream()));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					total.append(line);
				}
				responseBody = total.toString();
			} catch (Exception e) {
				// the add task's reply in the shared field is not taken for updates
				responseBody = null;
			}
			return responseBody;
		}

		protected void onPostExecute(String result) {
			int new_questions_qty = 0;
			myDbExternal.beginTransaction();

			try {
				JSONArray myjsonarray = new JSONArray(result);
				JSONObject myjsonobject;
				for (int i = 0; i < myjsonarray.length(); i++) {


					myjsonobject = (JSONObject) myjsonarray.get(i);

					String id_fetch = myjsonobject.getString("id");
					String qfetch = myjsonobject.getString("question");
					String opt1fetch = myjsonobject.getString("opta");
					String opt2fetch = myjsonobject.getString("optb");
					String opt3fetch = myjsonobject.getString("optc");
					String opt4fetch = myjsonobject.getString("optd");
					String ans = myjsonobject.getString("ans");
					String catidfetch = myjsonobject.getString("catid");
					String quizfyexplanationfetch = myjsonobject.getString("explanation");
					String urlimgfetch = myjsonobject.getString("img");
					String yourans = myjsonobject.getString("yourans");

					ContentValues newValues = new ContentValues();
					// Assign values for each row.

					newValues.put("_id", id_fetch);
					newValues.put("question", qfetch);
					newValues.put("opta", opt1fetch);
					newValues.put("optb", opt2fetch);
					newValues.put("optc", opt3fetch);
					newValues.put("optd", opt4fetch);
					newValues.put("ans", ans);
					newValues.put("catid", catidfetch);
					// status is reset to 0 on every updated row, whatever it held locally.
					newValues.put("status", 0);
					newValues.put("explanation", quizfyexplanationfetch);
					newValues.put("img", urlimgfetch);
					newValues.put("yourans", yourans);

					myDbExternal.update("questions", newValues, "_id" + "=?", new String[]{id_fetch});

					// Counts processed array elements, not changed rows: the return value of
					// update is ignored, so an _id missing locally still counts.
					new_questions_qty++;
					Log.d("MIK ASYNC Update: ", "Try - " + i);

				}
				myDbExternal.setTransactionSuccessful();
			} catch (Exception e) {
				// nothing of a payload that fails partway is kept, and the date stays
				new_questions_qty = 0;
				Log.d("MIK  Exception", String.valueOf(e.getMessage()));
			} finally {
				if (myDbExternal.inTransaction()) {
					myDbExternal.endTransaction();
				}

				lastQuestionNow = PreferenceManager.getLastQuestionNow(getBaseContext());

				// The date moves forward only when at least one element was processed in a
				// committed batch, so after an empty reply the next request repeats from the old
				// date; it is stored as an eight-digit yyyyMMdd string.
				if (new_questions_qty>0) {
					SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					Date date = new Date();
					SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
					String dt = s.format(date);
					editor.putString("datedupdate", dt);
					editor.apply();
				}

				// Sits in finally, so navigation follows every outcome of this task, including a
				// parse failure.
				openNextScreen();
			}
		}

	}

}
