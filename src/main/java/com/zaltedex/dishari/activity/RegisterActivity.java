/*
 * Shows a student registration form, fills its dropdowns from a local SQLite reference database,
 * checks the input and posts it as a form to a server script, then stores the answers in shared
 * preferences and leaves the screen. Picking a district reloads the standard list, and picking a
 * standard decides whether the college list, the free-text other-college field or neither is
 * shown. The college query and the submitted ids are all spinner positions, so the reference
 * tables must list rows in id order with the placeholder at position 0. A background task sends
 * the request. Only a non-null reply leads to saveRegistration and navigation home, while a
 * failure re-enables touches so the user can retry.
 */
package com.zaltedex.dishari.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.shared.core.util.ConnectionChecker;
import app.shared.core.db.DatabaseHelper;
import c.f.b.b.b.f_2;
import c.f.b.b.b.i;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.dbhelper.AppController;
import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * RegisterActivity lets the student register himself with this app.
 */

public class RegisterActivity extends AppCompatActivity {

    /**
     * Resolved once when the class loads and reused by every DatabaseHelper created in onCreate.
     */
    public static final String databaseName = ConnectionChecker.getDatabaseName();

    public i tracker;

    /**
     * Filled in by onCreate and the submit handler, then read by the background task and by
     * saveRegistration, so they must be set before the task starts.
     */
    public String email, userName, registrationNumber, phone;
    public String otherCollege, serverResponse, registrationDate;
    public SharedPreferences prefs;
    public String launchFrom;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public Toolbar toolbar;
    public ConnectionChecker connectionChecker;
    /**
     * Checked once in onCreate only. The connection is not rechecked before submitting.
     */
    public Boolean connected = false;
    public Spinner districtSpinner, standardSpinner, collegeSpinner, classSpinner;
    /**
     * The ids hold spinner positions, not database keys. For example, the second district in the
     * list gives districtId 2, and 0 means the placeholder is still selected.
     */
    public int districtId, collegeId, educationTypeId, districtPosition, standardPosition, classId;
    public EditText nameInput, registrationNumberInput, otherCollegeInput, phoneInput;
    public LinearLayout yearOfStudyLayout;
    public Button submitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ArrayAdapter<String> standardAdapter, collegeAdapter, districtAdapter, classAdapter;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.registraion);

        // Building registration form toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (k() != null) {
            k().d(true);
        }

        // Track this screen
        AppController application = (AppController) getApplication();
        tracker = application.getTracker();
        tracker.f("" + RegisterActivity.class
                .getSimpleName());
        tracker.a(new f_2().a());

        // Build user preferences
        prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs",
                Context.MODE_PRIVATE);

        // Identify from where this registration called
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("gonow")) {
            // The launcher passes "gonow". navigateHome returns to MainActivity only when this
            // equals "main", and any other value or a missing extra means the splash screen.
            this.launchFrom = getIntent().getExtras().getString("gonow");
        } else {
            this.launchFrom = "splash";
        }

        // Call SQLite Database to get reference data
        dbHelper = new DatabaseHelper(this, databaseName);
        // This handle stays open for the life of the activity. The spinner listeners query it each
        // time a selection changes.
        database = dbHelper.openDatabase();

        connectionChecker = new ConnectionChecker(this);
        connected = connectionChecker.isConnected();
        // Offline, the dialog's OK button closes the screen. The rest of onCreate still runs
        // behind the dialog, so the form is built either way.
        if (!connected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.a("Check Internet Connectivity!");
            builder.a(true);
            builder.b("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alertDialogAndroid = builder.a();
            alertDialogAndroid.show();
        }

        // This local shadows the field, but both read the same preferences file, so the values
        // match.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.app_name) + "_prefs",
                Context.MODE_PRIVATE);
        // "no" works as an is-missing marker. A saved email wins, and otherwise the signed-in
        // account's value is used.
        email = prefs.getString("email", "no");
        if (email.equals("no")) {
            email = FirebaseAuth.getInstance().a().j();
        }

        userName = prefs.getString("username", "no");
        if (userName.equals("no")) {
            userName = FirebaseAuth.getInstance().a().h();
        }

        // The name falls back through saved prefs, then the account, then the "name" preference,
        // and ends as "" if all are empty.
        if (userName.equals("no") || userName.equals("")) {
            userName = prefs.getString("name", "");
        }

        // Build RegistrationForm: Filling District Spinner
        districtSpinner = (Spinner) findViewById(R.id.spinner);
        standardSpinner = (Spinner) findViewById(R.id.spinner2);
        // Standard and college stay disabled until the district and standard listeners enable
        // them, which makes the user fill the form in order.
        standardSpinner.setEnabled(false);
        collegeSpinner = (Spinner) findViewById(R.id.spinner3);
        collegeSpinner.setEnabled(false);
        classSpinner = (Spinner) findViewById(R.id.spinner6a);
        submitButton = (Button) findViewById(R.id.submitbutton);

        // The selection listeners and the submit handler overwrite these, so the zeros only matter
        // before the first selection arrives.
        districtPosition = 0;
        standardPosition = 0;

        // Each list starts with a placeholder so that position 0 means nothing chosen. Every later
        // row then sits at its one-based position, and the code treats that position as the row's
        // id.
        final List<String> districtList = new ArrayList<String>();
        districtList.add("Select District");

        final List<String> standardList = new ArrayList<String>();
        standardList.add("Select Standard");

        final List<String> collegeList = new ArrayList<String>();
        collegeList.add("Select College");

        final List<String> classList = new ArrayList<String>();
        classList.add("Year of study");

        nameInput = (EditText) findViewById(R.id.editText2);
        phoneInput = (EditText) findViewById(R.id.ap);

        districtAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, districtList);
        districtAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        standardAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, standardList);
        standardAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        collegeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, collegeList);
        collegeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        classAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, classList);
        classAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Spinner District Part
        Cursor cursor = database.rawQuery("SELECT district  FROM districts", null);
        // Walks the cursor from the first row until it passes the last. On an empty table the loop
        // body never runs and only the placeholder is left.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            districtList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        // Attaching data adapter to spinner
        districtSpinner.setAdapter(districtAdapter);

        // Spinner item selection Listener
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Uses the spinner's current position, which matches the position argument here.
                districtPosition = districtSpinner.getSelectedItemPosition();
                Cursor cursor = null;
                // Clears the dependent spinners first, so a college picked under the old district
                // cannot stay on screen.
                collegeSpinner.setAdapter(null);
                standardList.clear();
                standardList.add("Select Standard");
                standardSpinner.setAdapter(null);

                // Position 0 is the placeholder. Standard is enabled only for a real district, and
                // once enabled it stays enabled if the placeholder is chosen again.
                if (districtPosition > 0) {
                    standardSpinner.setEnabled(true);
                }

                // The standard rows do not depend on the district. The same education types are
                // reloaded on every district change only to reset the dependent list to its
                // placeholder.
                cursor = RegisterActivity.this.database.rawQuery("select edutype from educationtype",
                        null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    standardList.add(cursor.getString(0));
                    cursor.moveToNext();
                }

                cursor.close();

                standardSpinner.setAdapter(standardAdapter);

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Hides the keyboard for both text fields whenever the district spinner is touched.
        // Returning false lets the spinner still handle the touch and open.
        districtSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                return false;
            }
        });

        // Year of study hidden
        yearOfStudyLayout = (LinearLayout) findViewById(R.id.yearofstudy);
        // Year of study stays hidden until a standard is picked.
        yearOfStudyLayout.setVisibility(View.GONE);

        // Spinner Edu Type Part
        standardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                String standardName = arg0.getItemAtPosition(position).toString();

                yearOfStudyLayout.setVisibility(View.VISIBLE);

                // Both positions are read here because the college query below needs the district
                // and the standard together.
                districtPosition = districtSpinner.getSelectedItemPosition();
                standardPosition = standardSpinner.getSelectedItemPosition();

                collegeList.clear();
                collegeList.add("Select College");

                // Standard positions 1 to 3 load colleges. For example, district 2 and standard 3
                // give WHERE districtid=2 AND eduid=3. Position 4 switches to the other-college
                // text field, and any other position, including the placeholder 0, hides year of
                // study.
                if (standardPosition > 0 && standardPosition < 4) {
                    collegeSpinner.setEnabled(true);
                    collegeSpinner.setAdapter(null);
                    yearOfStudyLayout.setVisibility(View.VISIBLE);
                    // The positions are put straight into the SQL text. That matches table ids
                    // only while the district and education-type rows stay in id order.
                    Cursor cursor = RegisterActivity.this.database.rawQuery(
                            "select collegename  from colleges WHERE districtid="
                                    + districtPosition + " AND eduid="
                                    + standardPosition, null);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        collegeList.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                    collegeSpinner.setAdapter(collegeAdapter);
                    LinearLayout collegeSpinnerLayout = (LinearLayout) findViewById(R.id.collegespinner);
                    collegeSpinnerLayout.setVisibility(View.VISIBLE);
                    LinearLayout otherCollege = (LinearLayout) findViewById(R.id.othercollegespinner);
                    otherCollege.setVisibility(View.GONE);
                } else if (standardPosition == 4) {
                    // no college picked under another standard stays selected
                    collegeSpinner.setAdapter(null);
                    LinearLayout collegeSpinnerLayout = (LinearLayout) findViewById(R.id.collegespinner);
                    collegeSpinnerLayout.setVisibility(View.GONE);
                    LinearLayout otherCollege = (LinearLayout) findViewById(R.id.othercollegespinner);
                    otherCollege.setVisibility(View.VISIBLE);
                    yearOfStudyLayout.setVisibility(View.VISIBLE);
                } else {
                    yearOfStudyLayout.setVisibility(View.GONE);
                }
            }

            // Hides year of study when the selection is cleared, the same as choosing the
            // placeholder.
            public void onNothingSelected(AdapterView<?> arg0) {
                yearOfStudyLayout.setVisibility(View.GONE);
            }
        });

        // Load class names
        Cursor cursor2 = database.rawQuery("SELECT classname FROM classes", null);
        // moveToFirst returns false on an empty table, so only the placeholder stays and the
        // do-while body never runs.
        if (cursor2.moveToFirst()) {
            do {
                classList.add(cursor2.getString(0));
            } while (cursor2.moveToNext());
        } // close if
        cursor2.close();

        // Attaching data adapter to spinner

        classSpinner.setEnabled(true);
        classSpinner.setAdapter(classAdapter);

        registrationNumberInput = (EditText) findViewById(R.id.editText4);

        // phone is only assigned in the submit handler, so on first creation this copies the
        // field's current value into the input.
        phoneInput.setText(phone);

        otherCollegeInput = (EditText) findViewById(R.id.othercollege);

        nameInput.setText(userName);
        // Shows an inline error while the name field is empty and clears it once any text is
        // typed. This is only feedback; the real check happens on submit.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                nameInput.setHint("Write your name.");
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The same emptiness test the submit handler uses, but run on the raw text before
                // any characters are stripped.
                if (nameInput.getText().toString().length() <= 0) {
                    nameInput.setError("Write your good name here");
                } else {
                    nameInput.setError(null);
                }
            }

        });

        // Looks the button up again as a local, so the listener is attached to the same view the
        // field already refers to.
        Button submitButton = (Button) findViewById(R.id.submitbutton);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);
                userName = nameInput.getText().toString();
                // Keeps only ASCII letters, spaces and dots. For example, "A. K-Rao3" becomes "A.
                // KRao", and a name made only of other characters becomes "" and fails the length
                // check below.
                userName = userName.replaceAll("[^A-Za-z .]", "");
                registrationNumber = registrationNumberInput.getText().toString();
                phone = phoneInput.getText().toString();
                otherCollege = otherCollegeInput.getText().toString();
                // Stored and sent as day-month-year, with English locale so the digits do not
                // change with the device language.
                registrationDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());

                // All four ids are spinner positions, where 0 is the placeholder.
                districtId = districtSpinner.getSelectedItemPosition();
                collegeId = collegeSpinner.getSelectedItemPosition();
                educationTypeId = standardSpinner
                        .getSelectedItemPosition();
                classId = classSpinner.getSelectedItemPosition();
                // The college check comes first and passes if either a list college is chosen or
                // the other-college text is not empty. Its toast does not touch the progress bar,
                // unlike the branch below.
                if (collegeId < 1 && otherCollege.equals("")) {
                    Toast.makeText(
                            RegisterActivity.this,
                            "College??",
                            Toast.LENGTH_SHORT).show();
                } else if (classId < 1 || !(userName.length() > 0)
                        || !(districtId > 0) || !(educationTypeId > 0)
                        || !(phone.length() > 9)
                        || !(RegisterActivity.this.phone.length() < 11)) {
                    // The phone must have more than 9 and fewer than 11 characters, so exactly 10.
                    // For example, "9876543210" passes, while 9 or 11 characters fail. Class,
                    // district and standard must each be past their placeholder.
                    Toast.makeText(RegisterActivity.this,
                            "Check form again!",
                            Toast.LENGTH_SHORT).show();
                    // Hides any progress bar left from an earlier attempt before the user corrects
                    // the form.
                    progressBar.setVisibility(View.GONE);

                } else {

                    // Starts the task before setting the touch block. The task reads the fields
                    // filled in just above, so they must be assigned before execute.
                    new SubmitRegistrationTask().execute();
                    // Blocks all touches on the window so a second submit cannot start while the
                    // request runs. A failed request clears the flag.
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id maps to one action. Unhandled ids go to the superclass so standard items
        // still work.
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateHome();
                return true;
            case R.id.about:
                this.reopenRegistration();
                return true;
            case R.id.apps:
                this.openPublisherApps();
                return true;
            case R.id.contact:
                sendFeedback();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Starts a fresh copy of this screen with no extras, so that copy's navigateHome leads to the
     * splash screen.
     */
    public void reopenRegistration() {
        Intent intent = new Intent(this,
                RegisterActivity.class);
        startActivity(intent);
    }

    public void openPublisherApps() {
        Intent appIntent = new Intent(Intent.ACTION_VIEW);
        appIntent.setData(Uri.parse("market://search?q=pub:example_publisher"));
        startActivity(appIntent);
    }

    public void navigateHome() {
        // launchFrom is set in onCreate and is never null here. The finish after it removes this
        // form from the back stack on both paths.
        if (launchFrom.equals("main")) {
            Intent intent = new Intent(this,
                    MainActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this,
                    SplashActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Runs off the UI thread but reads the activity's fields directly, so they must not change
     * between execute and the end of doInBackground.
     */
    public class SubmitRegistrationTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... args) {

            try {
                // Encode the email as Base64
                byte[] emailBytes = email.getBytes();
                // Base64.DEFAULT wraps lines and ends the text with a line break, which the URL
                // encoding below sends as %0A.
                String encodedEmail = Base64.encodeToString(emailBytes, Base64.DEFAULT);
                int versionCode = ConnectionChecker.getVersionCode();

                // Builds an application/x-www-form-urlencoded body of key=value pairs joined by
                // "&". Each key and value is URL-encoded in UTF-8, so spaces become "+" and dots
                // stay as they are.
                String urlParameters = URLEncoder.encode("email", "UTF-8")
                        + "=" + URLEncoder.encode(encodedEmail, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("educationtype", "UTF-8")
                        + "=" + URLEncoder.encode("" + educationTypeId, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("othercollege", "UTF-8")
                        + "=" + URLEncoder.encode("" + otherCollege, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("phone", "UTF-8")
                        + "=" + URLEncoder.encode("" + phone, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("dated", "UTF-8")
                        + "=" + URLEncoder.encode("" + registrationDate, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("username", "UTF-8")
                        + "=" + URLEncoder.encode(userName, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("district", "UTF-8")
                        + "=" + URLEncoder.encode("" + districtId, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("institute", "UTF-8")
                        + "=" + URLEncoder.encode("" + collegeId, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("classstudy", "UTF-8")
                        + "=" + URLEncoder.encode("" + classId, "UTF-8");

                urlParameters += "&" + URLEncoder.encode("regno", "UTF-8")
                        + "=" + URLEncoder.encode("" + registrationNumber, "UTF-8");

                // The app version is added as the last field in the body.
                urlParameters += "&" + URLEncoder.encode("appversion", "UTF-8")
                        + "=" + URLEncoder.encode("" + versionCode, "UTF-8");

                // Reset before the request so an earlier reply is not returned.
                serverResponse = "";
                BufferedReader reader = null;
                try {
                    // The script path is added to the host string as it stands, so the host value
                    // must end with a slash.
                    String host = ConnectionChecker.getServerUrl();
                    URL url = new URL(host + "v4/v4_registration.php");

                    Log.d("MIK", "" + url);

                    URLConnection conn = url.openConnection();

                    // Sends the saved "uid" preference as the Authorization header, or the literal
                    // "no" when none is saved.
                    conn.addRequestProperty("Authorization", prefs.getString("uid",
                            "no"));
                    conn.addRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");

                    conn.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(
                            conn.getOutputStream());

                    // The writer is closed before getInputStream, so the whole body is sent before
                    // the reply is read.
                    wr.write(urlParameters);
                    wr.flush();
                    wr.close();

                    // Get the server response
                    reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }

                    // Append Server Response To Content String
                    serverResponse = sb.toString();
                } catch (Exception ex) {
                    // no answer, or an error status: nothing was registered
                    serverResponse = null;
                } finally {
                    // reader stays null if the failure came before the input stream was opened.
                    // The empty catch then swallows that case along with any close error.
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }

            } catch (Exception e) {
                // do nothing
            }

            // A failed request returns null.
            return serverResponse;
        }

        /**
         * Runs on the UI thread. Any non-null reply, including an empty body, is shown as a toast
         * and treated as success.
         */
        @Override
        public void onPostExecute(String serverResponse) {
            // A failed request leaves the form open to touches for another try, and saves nothing.
            if (serverResponse == null) {
                Toast.makeText(RegisterActivity.this, "Error! Try Later.", Toast.LENGTH_SHORT).show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                findViewById(R.id.progressBar2).setVisibility(View.GONE);
                return;
            }
            // On success the touch block stays in place, because saveRegistration ends by
            // finishing this activity.
            Toast.makeText(RegisterActivity.this, serverResponse, Toast.LENGTH_SHORT).show();
            saveRegistration();
        }
    }

    /**
     * Saves the form under the same keys the request used and adds "registrationinfo" = "done".
     * The ids are stored as strings of their spinner positions.
     */
    public void saveRegistration() {

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registrationinfo", "done");
            editor.putString("username", userName);
            editor.putString("email", email);
            editor.putString("district", "" + districtId);
            editor.putString("college", "" + collegeId);
            editor.putString("educationtype", "" + educationTypeId);
            editor.putString("othercollege", otherCollege);
            editor.putString("phone", phone);
            editor.putString("dated", registrationDate);
            editor.putString("classstudy", "" + classId);
            editor.putString("regno", registrationNumber);
            // apply writes in the background, so the catch below sees only errors thrown while
            // building the edit, not disk failures.
            editor.apply();
        } catch (Exception e) {
            Toast.makeText(RegisterActivity.this,
                    "Error!", Toast.LENGTH_SHORT).show();
        }

        // Runs even when saving failed, so the user always leaves the form after a server success.
        navigateHome();
    }

    /**
     * Opens a chooser for mail apps with the address from resources and a fixed subject and body.
     */
    public void sendFeedback() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        // With no app able to take the mail intent, startActivity throws, and a toast is shown
        // instead of a crash.
        try {
            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
