/*
 * Shows upcoming online tests in a one-column list. onCreateView builds the list and its adapter
 * and starts GetTestsList. That task fetches a JSON object from the server on a worker thread,
 * decodes each entry of its contacts array into an OnlineTests row, and on the main thread adds
 * the rows to the adapter's list. When no test arrives, an empty-state view appears whose button
 * opens TestsAllActivity. onStop stops the adapter's countdowns, onStart binds the rows again, and
 * onDestroy cancels the task.
 */
package com.zaltedex.dishari.onlinetest;

import android.annotation.SuppressLint;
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

public class IncomingTestsFragment extends Fragment {
    /**
     * These fields are written by doInBackground on the worker thread, and testCount is read
     * afterwards by onPostExecute on the main thread.
     */
    JSONObject response;
    String requestUrl;
    int testCount;
    JSONArray contacts;
    String baseUrl;
    HttpHandler httpHandler;
    String responseBody;
    private IncomingTestsAdapter adapter;
    private GetTestsList getTestsList;

    RecyclerView recyclerView;
    ProgressBar progressBar;

    private List<OnlineTests> tests;

    public static IncomingTestsFragment newInstance(int i) {
        Bundle bundle = new Bundle();
        IncomingTestsFragment incomingTestsFragment = new IncomingTestsFragment();
        incomingTestsFragment.setArguments(bundle);
        return incomingTestsFragment;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.all_tests_fragments, viewGroup, false);
        this.recyclerView = inflate.findViewById(R.id.testlist_recycleview);
        this.progressBar = inflate.findViewById(R.id.testlist_progressBar);
        // The adapter holds this same list. onPostExecute adds the fetched rows to it and notifies
        // the adapter, so the field must not be replaced while the task runs.
        this.tests = new ArrayList<>();
        this.adapter = new IncomingTestsAdapter(getContext(), this.tests);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.adapter);
        // testCount stays 0 if the request yields no body or no contacts array can be read, and
        // onPostExecute then shows the empty state.
        this.testCount = 0;
        // The reference is kept so that onDestroy can cancel the task.
        this.getTestsList = new GetTestsList();
        this.getTestsList.execute();
        return inflate;
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.getTestsList != null) {
            // cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so no UI work follows.
            this.getTestsList.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rows are bound again, so the countdowns that onStop cancelled start again.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // The countdowns are stopped first so that their onFinish cannot start an activity from a
        // stopped screen.
        this.adapter.cancelTimer();
        super.onStop();
    }

    @SuppressLint("StaticFieldLeak")
    private class GetTestsList extends AsyncTask<Void, Void, Void> {
        private final List<OnlineTests> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // The task returns without a network call if it was cancelled before starting or the
            // fragment is no longer attached.
            if (isCancelled() || getActivity() == null) {
                return null;
            }
            httpHandler = new HttpHandler();
            baseUrl = MyPersonalData.getServerUrl();
            requestUrl = baseUrl + "test/v5_arrayofincomingtests.php";
            responseBody = httpHandler.httpGet(requestUrl);

            // A null body ends the task with testCount still 0, so the empty state is shown.
            if (responseBody == null) {
                return null;
            }
            try {
                response = new JSONObject(responseBody);
                contacts = response.getJSONArray("contacts");
                // testCount is set from the array length before any entry is read.
                testCount = contacts.length();

                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    // getString throws JSONException for a missing key, which leaves the loop and
                    // keeps only the entries already added to fetched.
                    String tid = contact.getString("tid");
                    String title = contact.getString("title");
                    String description = contact.getString("description");
                    String startDate = contact.getString("startdate");
                    String startTime = contact.getString("startime");
                    String endTime = contact.getString("endtime");
                    String testPeriod = contact.getString("testperiod");
                    String questionCount = contact.getString("qucount");
                    String author = contact.getString("author");
                    // remtime is kept as text; the adapter parses it as whole seconds.
                    String remainingTime = contact.getString("remtime");
                    // All fields except tid and remtime arrive Base64-encoded
                    String titleText = new String(Base64.decode(title, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String descriptionText = new String(Base64.decode(description, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String startDateText = new String(Base64.decode(startDate, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String startTimeText = new String(Base64.decode(startTime, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String endTimeText = new String(Base64.decode(endTime, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String testPeriodText = new String(Base64.decode(testPeriod, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String questionCountText = new String(Base64.decode(questionCount, Base64.DEFAULT), StandardCharsets.UTF_8);
                    String authorText = new String(Base64.decode(author, Base64.DEFAULT), StandardCharsets.UTF_8);
                    // The task's own list is filled on the worker thread, and onPostExecute hands
                    // it to the adapter's on the main thread. For example, testperiod "30" and
                    // qucount "20" give the details "30 Min Total Qu:20".
                    fetched.add(new OnlineTests(
                            tid,
                            titleText,
                            descriptionText,
                            startDateText + " (" + startTimeText + " - " + endTimeText + ")",
                            testPeriodText + " Min Total Qu:" + questionCountText,
                            remainingTime,
                            authorText));
                }
                return null;
            } catch (JSONException unused) {
                // Both returns give no result; onPostExecute works only from testCount and
                // fetched.
                return null;
            }

        }

        @Override
        protected void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            // All UI work is skipped if the fragment was detached, or its view destroyed, while
            // loading.
            if (getActivity() != null && getView() != null) {
                progressBar.setVisibility(View.GONE);
                // With no tests the empty-state view and its button are shown. The addAll below
                // still runs and adds nothing.
                if (testCount < 1) {
                    getView().findViewById(R.id.test_is_empty).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.test_new_tab_btn).setOnClickListener(view -> onButtonClick(view));
                }
                // fetched is added into the same list object the adapter was built with, so
                // notifyDataSetChanged binds the new rows and starts their countdowns.
                tests.addAll(fetched);
                adapter.notifyDataSetChanged();
            }
        }

        private void onButtonClick(View view) {
            openTestsActivity();
        }

        private void openTestsActivity() {
            Intent intent = new Intent(getContext(), TestsAllActivity.class);
            intent.putExtra("fragid", 1);
            // This button sends fragid 1, while the adapter's finished countdown opens the same
            // activity with fragid 0.
            startActivity(intent);
        }
    }
}
