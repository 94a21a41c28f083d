/*
 * Shows the list of online tests fetched from the server in a one-column grid. onCreateView builds
 * the adapter over an empty list and starts GetTestsList. That task downloads a JSON object and
 * turns each entry of its contacts array into an OnlineTests row off the main thread. Its
 * onPostExecute then hides the progress bar, shows an error view when nothing came, and appends
 * the rows. The adapter's per-row countdowns are cancelled in onStop and restarted in onStart by
 * rebinding, and onDestroy cancels the pending fetch.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.utils.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTestsFragment extends Fragment {

    private OnlineTestsAdapter adapter;
    private List<OnlineTests> tests;
    private GetTestsList getTestsList;
    /**
     * contacts, response, responseText and testCount are written by the background task; testCount
     * is read back on the main thread in onPostExecute.
     */
    JSONArray contacts = null;
    JSONObject response;
    ProgressBar progressBar;
    String baseUrl, requestUrl, responseText;
    int testCount;
    HttpHandler httpHandler;

    /**
     * The arguments Bundle is empty; no option is passed to the fragment.
     */
    public static LiveTestsFragment newInstance() {
        Bundle args = new Bundle();

        LiveTestsFragment fragment = new LiveTestsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_tests, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progressBar);
        // The adapter keeps this same list instance. onPostExecute appends the fetched rows to it
        // on the main thread and calls notifyDataSetChanged, so the adapter must not get a copy.
        tests = new ArrayList<>();

        adapter = new OnlineTestsAdapter(getContext(), tests);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);


        // Reset each time the view is made, so a null or unparsable reply from this view's task
        // leaves it at 0 and the error view is shown.
        testCount = 0;

        // A new task starts on every view creation; the field keeps only the latest, which is the
        // one onDestroy cancels.
        getTestsList = new GetTestsList();
        getTestsList.execute();

        return view;
    }

    /**
     * Reached only from the support button that onPostExecute wires up when no tests came.
     */
    private void openAllTests() {
        Intent intent = new Intent(getContext(), TestsAllActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getTestsList != null) {
            // After cancel(true) AsyncTask calls onCancelled instead of onPostExecute, so the
            // fetched rows never reach the views.
            getTestsList.cancel(true);
        }
    }

    /** The rows are bound again, so the countdowns that onStop cancelled start again. */
    @Override
    public void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancels the adapter's countdowns. Their onFinish would otherwise open TestsAllActivity.
     */
    @Override
    public void onStop() {
        adapter.cancelTimer();
        super.onStop();
    }

    private class GetTestsList extends AsyncTask<Void, Void, Void> {
        private final List<OnlineTests> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // isCancelled is checked once, before the request; a cancel after this point still
            // lets the download and parse run.
            if (!isCancelled()) {
                // With no attached activity the task does nothing, and testCount keeps the value
                // set in onCreateView.
                if (getActivity() != null) {
                    httpHandler = new HttpHandler();
                    baseUrl = MyPersonalData.getServerUrl();
                    requestUrl = baseUrl + "test/v5_arrayofonlinetest.php";
                    // Making a request to url and getting response
                    responseText = httpHandler.httpGet(requestUrl);
                    // A null reply skips parsing and leaves testCount at 0.
                    if (responseText != null) {
                        try {
                            response = new JSONObject(responseText);
                            contacts = response.getJSONArray("contacts");
                            // testCount counts array entries, not parsed rows. A missing key in
                            // any entry throws JSONException, which ends the loop and keeps the
                            // rows already added.
                            testCount = contacts.length();
                            for (int i = 0; i < contacts.length(); i++) {
                                JSONObject c = contacts.getJSONObject(i);
                                String tid = c.getString("tid");
                                String title = c.getString("title");
                                String description = c.getString("description");
                                String startdate = c.getString("startdate");
                                String startime = c.getString("startime");
                                String endtime = c.getString("endtime");
                                String testperiod = c.getString("testperiod");
                                String qucount = c.getString("qucount");
                                // The author field is carried into the OnlineTests as its version.
                                String version = c.getString("author");
                                String remtime = c.getString("remtime");
                                // tid and remtime are used as sent; only these eight fields are
                                // Base64 text, decoded to UTF-8.
                                title = new String(Base64.decode(title, Base64.DEFAULT), StandardCharsets.UTF_8);
                                description = new String(Base64.decode(description, Base64.DEFAULT), StandardCharsets.UTF_8);
                                startdate = new String(Base64.decode(startdate, Base64.DEFAULT), StandardCharsets.UTF_8);
                                startime = new String(Base64.decode(startime, Base64.DEFAULT), StandardCharsets.UTF_8);
                                endtime = new String(Base64.decode(endtime, Base64.DEFAULT), StandardCharsets.UTF_8);
                                testperiod = new String(Base64.decode(testperiod, Base64.DEFAULT), StandardCharsets.UTF_8);
                                qucount = new String(Base64.decode(qucount, Base64.DEFAULT), StandardCharsets.UTF_8);
                                version = new String(Base64.decode(version, Base64.DEFAULT), StandardCharsets.UTF_8);
                                // E.g. startdate D, startime S and endtime E give "D (S- E)", and
                                // testperiod 30 with qucount 50 gives "30 Min Total Qu:50".
                                String time = startdate + " (" + startime + "- " + endtime + ")";
                                String info = testperiod + " Min Total Qu:" + qucount;
                                OnlineTests t = new OnlineTests(tid, title, description, time, info, remtime, version);
                                // This runs on the background thread, so the row goes to the task's
                                // own list; onPostExecute hands the rows to the adapter's.
                                fetched.add(t);
                            }
                        } catch (final JSONException e) {
                            // JSON error
                        }
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fragment's view may be gone (back stack) while the activity stays.
            if (getActivity() != null && getView() != null) {
                progressBar.setVisibility(View.GONE);
                // Shown when the reply had no entries or none was read; the support button then
                // opens TestsAllActivity.
                if (testCount < 1) {
                    getView().findViewById(R.id.errorviewBlog)
                            .setVisibility(View.VISIBLE);

                    getView().findViewById(R.id.btnSupport)
                            .setOnClickListener(v -> openAllTests());
                }

                // Runs whether or not the error view was shown, so an empty fetch leaves the list
                // empty.
                tests.addAll(fetched);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
