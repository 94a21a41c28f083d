/*
 * Collects a student's registration details and sends them to the server, then moves on to the
 * main or splash screen. onCreate fills four spinners from the colleges SQLite database and
 * restores earlier answers from the app's shared preferences. Each spinner list starts with a
 * placeholder at position 0. Choosing a district enables the standard spinner, and choosing a
 * standard either rebuilds the shared colleges list through loadColleges or shows a typed-college
 * field instead. Submit checks the form and starts RegistrationTask. Only a non-null reply leads
 * saveRegistration to store the spinner positions under the keys loadSavedData reads, and
 * openNextScreen to leave.
 */
package com.zaltedex.dishari.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MainActivity;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.SplashActivity;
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

public class RegisterActivity extends AppCompatActivity {

    /**
     * nextScreen comes from the "gonow" extra and picks the screen to go to next; the other
     * strings hold the form values copied at submit time and the server's reply text.
     */
    String nextScreen, email, userName,
            phone, regNo, otherCollege,
            date, serverResponse;

    EditText nameEditText, regNoEditText, phoneEditText, otherCollegeEditText;
    /**
     * Each spinner's list starts with a placeholder, so position 0 means nothing chosen and real
     * entries start at 1.
     */
    Spinner districtSpinner, eduTypeSpinner, collegeSpinner, classSpinner;
    /**
     * Opened in onCreate on the same preferences file as sharedPreferencesSaved, so what
     * saveRegistration writes is what the next start restores.
     */
    SharedPreferences registrationPrefs;
    MyPersonalData personalData;
    Button submitButton;
    private SQLiteDatabase dbCollege;
    Boolean isConnected = false;
    Toolbar toolbar;
    /**
     * The selected* values are the spinner positions used by loadColleges's query; the *Id values
     * are positions captured on submit, and they are what gets posted and saved.
     */
    int selectedDistrict, selectedInstitute, selectedEduType,
            districtId, collegeId, educationTypeId, classStudyId;
    /**
     * Stays true until the college spinner is shown after a standard is picked; while it is true,
     * loadColleges reselects the saved college.
     */
    boolean firstLoad = true;
    LinearLayout collegeLayout;
    private static final String COLLEGES_DB_NAME = MyPersonalData.getCollegesDbName();
    SharedPreferences sharedPreferencesSaved;
    String savedPhone, savedEducationType, savedDistrict, savedClassStudy, savedCollege, savedRegNo;
    /**
     * Backs the college spinner's adapter, so it is cleared and refilled in place; callers put the
     * placeholder in before loadColleges appends rows.
     */
    final List<String> colleges = new ArrayList<>();
    /**
     * Handler for the no-network alert: closes the dialog and then the activity.
     */
    private void cancelAndFinish(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        finish();
    }


    /**
     * Reads the saved answers into the *Index fields and seeds selectedDistrict and
     * selectedEduType with the saved district and standard. Missing keys default to "0", the
     * placeholder position. Values written by saveRegistration are decimal ints, so parseInt
     * accepts them.
     */
    public void loadSavedData() {
        sharedPreferencesSaved = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_short_name) + "_prefs", Context.MODE_PRIVATE);
        savedPhone = sharedPreferencesSaved.getString("phone", "");
        savedDistrict = sharedPreferencesSaved.getString("district", "0");
        savedCollege = sharedPreferencesSaved.getString("college", "0");
        savedEducationType = sharedPreferencesSaved.getString("educationtype", "0");
        savedClassStudy = sharedPreferencesSaved.getString("classstudy", "0");
        savedRegNo = sharedPreferencesSaved.getString("regno", "---");
        int districtPosition = 0;
        int collegePosition = 0;
        int eduTypePosition = 0;
        int classPosition = 0;

        if (savedCollege != null && !savedCollege.equals("")) {
            collegePosition = Integer.parseInt(savedCollege);
        }
        // Example: a saved college of "5" gives collegeIndex 5 and collegeIndexMinusOne 4; the
        // default "0" gives 0 and -1.
        collegeIndex = collegePosition;
        collegePosition -= 1;
        collegeIndexMinusOne = collegePosition;
        if (savedDistrict != null && !savedDistrict.equals("")) {
            districtPosition = Integer.parseInt(savedDistrict);
        }
        districtIndex = districtPosition;

        if (savedClassStudy != null && !savedClassStudy.equals("")) {
            classPosition = Integer.parseInt(savedClassStudy);
        }
        classIndex = classPosition;


        if (savedEducationType != null && !savedEducationType.equals("")) {
            eduTypePosition = Integer.parseInt(savedEducationType);
        }
        eduTypeIndex = eduTypePosition;

        // Seeds the inputs of loadColleges's query with the saved district and standard positions.
        selectedDistrict = districtIndex;
        selectedEduType = eduTypeIndex;
        personalData.doNothing("Data: " + districtIndex + "  " + selectedDistrict + "  " + selectedEduType + " " + eduTypeIndex);

    }

    /**
     * Starts a fresh RegisterActivity; this instance is not finished, so it stays below the new
     * one in the back stack.
     */
    public void restartActivity() {
        Intent i = new Intent(RegisterActivity.this, RegisterActivity.class);
        startActivity(i);
    }

    public void openPublisherPage() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    /**
     * Any value other than "main", including the default "splash", leads to SplashActivity;
     * finish() keeps the form off the back stack.
     */
    public void openNextScreen() {

        Intent i;
        if (nextScreen.equals("main")) {
            i = new Intent(RegisterActivity.this, MainActivity.class);
        } else {
            i = new Intent(RegisterActivity.this, SplashActivity.class);
        }

        startActivity(i);
        finish();
    }

    /**
     * Runs only after the server has replied. Stores the spinner positions as strings under the
     * keys loadSavedData reads, plus "registrationinfo" set to "done". apply() writes in the
     * background. If building the edit throws, an error toast shows, and the next screen still
     * opens.
     */
    public void saveRegistration() {

        try {
            SharedPreferences.Editor editor = registrationPrefs.edit();
            editor.putString("registrationinfo", "done");
            editor.putString("username", userName);
            editor.putString("email", email);
            editor.putString("district", String.valueOf(districtId));
            editor.putString("college", String.valueOf(collegeId));
            editor.putString("educationtype", String.valueOf(educationTypeId));
            editor.putString("othercollege", otherCollege);
            editor.putString("phone", phone);
            editor.putString("dated", date);
            editor.putString("classstudy", String.valueOf(classStudyId));
            editor.putString("regno", regNo);
            editor.apply();
        } catch (Exception ignored) {
            Toast.makeText(RegisterActivity.this, "Error!", Toast.LENGTH_SHORT).show();
        }
        openNextScreen();

    }

    /**
     * Sends the registration as a form POST off the main thread, then saves locally and moves on
     * once the server has answered.
     */
    class RegistrationTask extends AsyncTask<Void, Void, String> {


        /**
         * Builds a form body of eleven fields, with each name and value URL-encoded in UTF-8, and
         * posts it. Returns the reply lines joined with no separator between them, or null when
         * the connection, upload or read fails.
         */
        @Override
        protected String doInBackground(Void... arg0) {

            try {
                // The email is Base64-encoded first, and that encoded text is then URL-encoded
                // like the other values.
                String authEmail = Base64.encodeToString(email.getBytes(), Base64.DEFAULT);
                int appVersion = MyPersonalData.getVersionCode();
                String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(authEmail, "UTF-8");
                data += "&" + URLEncoder.encode("educationtype", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(educationTypeId), "UTF-8");
                data += "&" + URLEncoder.encode("othercollege", "UTF-8") + "=" + URLEncoder.encode(otherCollege, "UTF-8");
                data += "&" + URLEncoder.encode("phone", "UTF-8") + "=" + URLEncoder.encode(phone, "UTF-8");
                data += "&" + URLEncoder.encode("dated", "UTF-8") + "=" + URLEncoder.encode(date, "UTF-8");
                data += "&" + URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(userName, "UTF-8");
                data += "&" + URLEncoder.encode("district", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(districtId), "UTF-8");
                // The college position is posted under the name "institute", though it is stored
                // locally as "college".
                data += "&" + URLEncoder.encode("institute", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(collegeId), "UTF-8");
                data += "&" + URLEncoder.encode("classstudy", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(classStudyId), "UTF-8");
                data += "&" + URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(regNo, "UTF-8");
                data += "&" + URLEncoder.encode("appversion", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(appVersion), "UTF-8");

                serverResponse = "";

                BufferedReader reader = null;
                String serverUrl = MyPersonalData.getServerUrl();
                try {
                    URL url = new URL(serverUrl + "v4/v4_registration.php");
                    personalData.doNothing(String.valueOf(url));
                    URLConnection conn = url.openConnection();
                    // Sends the stored "uid" preference as the Authorization value, or "no" when
                    // none is stored.
                    conn.addRequestProperty("Authorization", registrationPrefs.getString("uid", "no"));
                    conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // With doOutput set, an HTTP connection sends the written body as a POST.
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    wr.close();

                    // Reading the input stream completes the request; for HTTP, an error status
                    // throws here and lands in the catch below.
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Read Server Response
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }

                    serverResponse = sb.toString();
                    reader.close();
                } catch (Exception ignored) {
                    // No answer, or an error status: nothing was registered.
                    serverResponse = null;
                } finally {
                    // reader is still null when the failure came before it was opened; the
                    // exception that closing it then throws is swallowed here.
                    try {
                        reader.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            return serverResponse;

        }

        /**
         * Runs on the main thread after doInBackground. Any non-null body counts as success,
         * whatever its text: the text is toasted, and saveRegistration stores the form and leaves
         * the screen.
         */
        @Override
        protected void onPostExecute(String response) {
            // A failed request leaves the form open to touches for another try, and saves nothing.
            if (response == null) {
                Toast.makeText(RegisterActivity.this, "Error! Try Later.", Toast.LENGTH_SHORT).show();
                // Lifts the FLAG_NOT_TOUCHABLE set on submit, which would otherwise leave the
                // screen unresponsive.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                return;
            }
            // An empty response shows an empty toast.
            Toast.makeText(RegisterActivity.this, response, Toast.LENGTH_SHORT).show();
            saveRegistration();
        }

    }

    /**
     * Opens a chooser for an email to the feedback address with a prefilled subject and body; the
     * message/rfc822 type limits the choices to apps that handle mail.
     */
    public void sendFeedback() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + getString(R.string.app_short_name));
        i.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here.......");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(RegisterActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saved positions filled by loadSavedData; only collegeIndex is read outside it, by
     * loadColleges.
     */
    int districtIndex, eduTypeIndex, classIndex, collegeIndex, collegeIndexMinusOne;


    /**
     * Appends each college that matches the current selectedDistrict and selectedEduType to the
     * shared colleges list and attaches a new adapter over that list. Both values are spinner
     * positions and are matched against districtid and eduid as they stand. For example, district
     * position 2 with standard 1 queries districtid=2 AND eduid=1. Callers clear the list first,
     * or rows from an earlier query stay in it.
     */
    public void loadColleges() {


        ArrayAdapter<String> adapter = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_item,
                colleges);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Cursor cursor;
        cursor = dbCollege.rawQuery("select collegename  from colleges WHERE districtid=" + selectedDistrict + " AND eduid=" + selectedEduType, null);
        // On an empty result isAfterLast is already true, so the list keeps only what the caller
        // put in.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            colleges.add(cursor.getString(0));

            cursor.moveToNext();
        }
        cursor.close();
        collegeSpinner.setAdapter(adapter);
        // The saved college position is applied only to the list built at start (firstLoad).
        if (firstLoad) {
            collegeSpinner.setSelection(collegeIndex);
        }

    }

    /**
     * Order matters here. personalData must exist before loadSavedData and the cursors, and the
     * spinner lists must be filled before the saved positions are applied at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        personalData = new MyPersonalData(RegisterActivity.this);
        registrationPrefs = getApplicationContext().getSharedPreferences(getString(R.string.app_short_name) + "_prefs", Context.MODE_PRIVATE);

        // The caller chooses where to go after registering; without the "gonow" extra the splash
        // screen is used.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("gonow")) {
            nextScreen = getIntent().getExtras().getString("gonow");
        } else {
            nextScreen = "splash";
        }

        dbCollege = personalData.getCollegesDb();


        // A second helper replaces the first; dbCollege above was already taken from the first
        // one.
        personalData = new MyPersonalData(RegisterActivity.this);
        isConnected = personalData.isNetworkAvailable();

        // Without a network the form can't be sent, so OK closes the activity. The dialog is
        // cancelable, so dismissing it any other way leaves the form open.
        if (!isConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setMessage("Check Internet Connectivity!");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", (dialogInterface, i) -> cancelAndFinish(dialogInterface, i));
            AlertDialog alert = builder.create();
            alert.show();
        }

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.app_short_name) + "_prefs", Context.MODE_PRIVATE);
        // The "no" default means no email was saved, so the signed-in Firebase user's email is
        // used instead.
        email = sharedPreferences.getString("email", "no");

        if (email.equals("no")) {
            email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        }
        userName = sharedPreferences.getString("username", "no");

        // The name falls back from the saved "username" to the Firebase display name, then to the
        // saved "name", and ends at "" if none of these is stored.
        if (userName.equals("no")) {
            userName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        }
        if (userName == null || userName.equals("no") || userName.equals("")) {
            userName = sharedPreferences.getString("name", "");
        }

        districtSpinner = findViewById(R.id.districtSpinner);
        eduTypeSpinner = findViewById(R.id.educationTypeSpinner);
        // Standard and college stay disabled until the listeners below enable them, after a
        // district and then a standard are chosen.
        eduTypeSpinner.setEnabled(false);
        collegeSpinner = findViewById(R.id.collegeSpinner);
        collegeSpinner.setEnabled(false);
        classSpinner = findViewById(R.id.classSpinner);
        submitButton = findViewById(R.id.submit);

        selectedDistrict = 0;
        selectedEduType = 0;
        selectedInstitute = 0;
        // Each list begins with its placeholder, which takes position 0 in its spinner.
        final List<String> districts = new ArrayList<>();
        districts.add("Select District");

        final List<String> edutypes = new ArrayList<>();
        edutypes.add("Select Standard");

        colleges.add("Select College");

        final List<String> classes = new ArrayList<>();
        classes.add("Year of study");

        nameEditText = findViewById(R.id.name);
        phoneEditText = findViewById(R.id.phone);

        ArrayAdapter<String> dataAdapterDistrict = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_item,
                districts);
        dataAdapterDistrict.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> dataAdapterEduTypes = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_item,
                edutypes);
        dataAdapterEduTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Must run after personalData is created because it logs through it. It also fills collegeIndex,
        // which loadColleges uses.
        loadSavedData();

        ArrayAdapter<String> dataAdapterClasses = new ArrayAdapter<>(RegisterActivity.this, android.R.layout.simple_spinner_item,
                classes);
        dataAdapterClasses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        Cursor cursor;
        // Districts are listed in query order, so the n-th row gets spinner position n, and that
        // position is what gets stored and sent as the district.
        cursor = dbCollege.rawQuery("SELECT district  FROM districts", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            districts.add(cursor.getString(0));

            cursor.moveToNext();
        }
        cursor.close();
        districtSpinner.setAdapter(dataAdapterDistrict);
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Changing the district drops the college list so a college from the previous
                // district can't stay selected; a standard already chosen gets the new district's.
                selectedDistrict = districtSpinner.getSelectedItemPosition();
                collegeSpinner.setAdapter(null);
                // Only standards 1 to 3 have a college list, so for any other standard there is
                // nothing to rebuild.
                if (selectedEduType > 0 && selectedEduType < 4) {
                    colleges.clear();
                    colleges.add("Select College");
                    loadColleges();
                }
                // Picking the placeholder again does not disable the standard spinner once it has
                // been enabled.
                if (selectedDistrict > 0) {
                    eduTypeSpinner.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Hides the keyboard for both text fields when the district spinner is touched; returning
        // false lets the spinner still handle the touch and open as usual.
        districtSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager keyboard = (InputMethodManager)
                        getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                keyboard.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                return false;
            }
        });

        // The list holds only the placeholder at this point; clearing it and adding the
        // placeholder again keeps it at position 0 before the rows are appended.
        edutypes.clear();
        edutypes.add("Select Standard");

        Cursor cursor1;
        cursor1 = dbCollege.rawQuery("select edutype from educationtype", null);
        cursor1.moveToFirst();
        while (!cursor1.isAfterLast()) {


            edutypes.add(cursor1.getString(0));

            cursor1.moveToNext();
        }
        cursor1.close();
        eduTypeSpinner.setAdapter(dataAdapterEduTypes);
        collegeLayout = findViewById(R.id.collegeLayout);
        collegeLayout.setVisibility(View.GONE);

        // Switches the college area among three cases by standard position. Positions 1 to 3 show
        // the database college spinner, 4 shows the typed-college field, and 0 or anything above 4
        // hides the area.
        eduTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                collegeLayout.setVisibility(View.VISIBLE);
                // Both positions are refreshed so that loadColleges queries the spinners' current
                // values.
                selectedDistrict = districtSpinner.getSelectedItemPosition();
                selectedEduType = eduTypeSpinner.getSelectedItemPosition();
                // The college list is emptied for every standard, so switching to 4 or to the
                // placeholder leaves no colleges from the previous standard.
                colleges.clear();
                colleges.add("Select College");

                if (selectedEduType > 0 && selectedEduType < 4) {

                    collegeSpinner.setEnabled(true);
                    collegeSpinner.setAdapter(null);
                    collegeLayout.setVisibility(View.VISIBLE);

                    loadColleges();

                    personalData.doNothing("spinnercollege done");


                    LinearLayout layoutSelectedCollege = findViewById(R.id.collegeSpinnerLayout);
                    layoutSelectedCollege.setVisibility(View.VISIBLE);
                    // Once the saved college is on screen, later rebuilds start at "Select College".
                    if (collegeSpinner.isShown()) {
                        firstLoad = false;
                    }
                    LinearLayout layoutOtherCollege = findViewById(R.id.otherCollegeLayout);
                    layoutOtherCollege.setVisibility(View.GONE);

                } else if (selectedEduType == 4) {
                    // this type has no college list; the college is typed in instead, and no
                    // college picked under another type stays selected
                    collegeSpinner.setAdapter(null);

                    LinearLayout layoutSelectedCollege = findViewById(R.id.collegeSpinnerLayout);
                    layoutSelectedCollege.setVisibility(View.GONE);

                    LinearLayout layoutOtherCollege = findViewById(R.id.otherCollegeLayout);
                    layoutOtherCollege.setVisibility(View.VISIBLE);

                    collegeLayout.setVisibility(View.VISIBLE);

                } else {

                    collegeLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                collegeLayout.setVisibility(View.GONE);
            }
        });


        // The do-while reads rows only when moveToFirst found one, so an empty classes table
        // leaves just the placeholder.
        Cursor cursor2 = dbCollege.rawQuery("SELECT classname FROM classes", null);
        if (cursor2.moveToFirst()) {
            do {
                classes.add(cursor2.getString(0));


            } while (cursor2.moveToNext());
        }
        cursor2.close();

        classSpinner.setEnabled(true);
        classSpinner.setAdapter(dataAdapterClasses);
        regNoEditText = findViewById(R.id.regno);


        phoneEditText.setText(phone);
        otherCollegeEditText = findViewById(R.id.othercollege);
        nameEditText.setText(userName);

        // The hint is set before each edit, and afterTextChanged marks the field with an error
        // while it is empty.
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                nameEditText.setHint("Write your name.");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (nameEditText.getText().toString().length() <= 0) {
                    nameEditText.setError("Write your good name here");
                } else {
                    nameEditText.setError(null);
                }
            }
        });

        // This is the same view as submitButton.
        Button registrationButton = findViewById(R.id.submit);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit copies the form into fields, checks it, and only then starts
                // RegistrationTask; the request itself runs off the main thread.
                ProgressBar pb = findViewById(R.id.progressBar);
                userName = nameEditText.getText().toString();
                // Keeps only ASCII letters, spaces and dots, and the check runs after filtering.
                // For example, "Ann-Marie 2" becomes "AnnMarie ", and a name made only of digits
                // becomes empty and fails the check below.
                userName = userName.replaceAll("[^A-Za-z .]", "");
                regNo = regNoEditText.getText().toString();
                phone = phoneEditText.getText().toString();
                otherCollege = otherCollegeEditText.getText().toString();
                // The date sent and saved is today's date, formatted as dd-MM-yyyy with English
                // digits.
                date = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());

                // What gets posted and saved are positions, not database ids, and 0 is the
                // placeholder. With no adapter set, as for standard 4, the college spinner reports
                // INVALID_POSITION (-1).
                districtId = districtSpinner.getSelectedItemPosition();
                collegeId = collegeSpinner.getSelectedItemPosition();
                educationTypeId = eduTypeSpinner.getSelectedItemPosition();
                classStudyId = classSpinner.getSelectedItemPosition();


                // Either a listed college or a typed one is enough here. For example, standard 4
                // with the typed field empty stops here with "College??".
                if (collegeId < 1 && otherCollege.equals("")) {
                    Toast.makeText(RegisterActivity.this, "College??", Toast.LENGTH_SHORT).show();
                } else if (classStudyId < 1 || userName.length() <= 0 || districtId < 1 || educationTypeId < 1 || phone.length() < 10 || phone.length() >= 11) {

                    Toast.makeText(RegisterActivity.this, "Check form again!", Toast.LENGTH_SHORT).show();
                    pb.setVisibility(View.GONE);

                } else {

                    RegistrationTask regTask = new RegistrationTask();
                    regTask.execute();
                    // Blocks touches on the window so the form can't be edited or sent twice while
                    // the request runs. onPostExecute lifts the block on failure, and on success
                    // the screen is left.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    pb.setVisibility(View.VISIBLE);

                }

            }
        });


        // The saved answers are read again into locals that shadow the fields, then applied to the
        // spinners and text fields, which are filled by now.
        sharedPreferencesSaved = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.app_short_name) + "_prefs", Context.MODE_PRIVATE);
        String savedPhone = sharedPreferencesSaved.getString("phone", "");
        String savedDistrict = sharedPreferencesSaved.getString("district", "0");
        String savedCollege = sharedPreferencesSaved.getString("college", "0");
        String savedEduType = sharedPreferencesSaved.getString("educationtype", "0");
        String savedClassStudy = sharedPreferencesSaved.getString("classstudy", "0");
        String savedRegNo = sharedPreferencesSaved.getString("regno", "---");
        int districtPosition = 0;
        int collegePosition = 0;
        int eduTypePosition = 0;
        int classPosition = 0;

        if (savedCollege != null && !savedCollege.equals("")) {
            collegePosition = Integer.parseInt(savedCollege);
        }

        if (savedDistrict != null && !savedDistrict.equals("")) {
            districtPosition = Integer.parseInt(savedDistrict);
        }

        if (savedEduType != null && !savedEduType.equals("")) {
            eduTypePosition = Integer.parseInt(savedEduType);
        }

        if (savedClassStudy != null && !savedClassStudy.equals("")) {
            classPosition = Integer.parseInt(savedClassStudy);
        }

        // Sets the inputs for the loadColleges call below to the saved district and standard.
        selectedDistrict = districtPosition;
        selectedEduType = eduTypePosition;
        personalData.doNothing(savedRegNo);
        // Selection changes reach the spinners' listeners, which can rebuild the college list
        // afterwards; firstLoad makes those rebuilds reselect collegeIndex, so the saved college
        // stays selected.
        districtSpinner.setSelection(districtPosition);
        eduTypeSpinner.setSelection(eduTypePosition);
        loadColleges();
        collegeSpinner.setSelection(collegePosition);
        classSpinner.setSelection(classPosition);
        // A phone that was never saved shows empty, and a registration number that was never saved
        // shows "---".
        phoneEditText.setText(savedPhone);
        regNoEditText.setText(savedRegNo);
    }

    /**
     * Inflates the main menu into the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_submit sends feedback, not the form; the home item leaves through openNextScreen
        // without registering.
        switch (item.getItemId()) {
            case R.id.action_submit:

                sendFeedback();

                return true;

            case R.id.action_refresh:
                restartActivity();
                return true;
            case R.id.action_publisher:
                openPublisherPage();
                return true;

            case android.R.id.home:
                openNextScreen();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
