/*
 * Lists the signed-in user's recent tests in a single column. onCreateView builds the list,
 * adapter and RecyclerView, then starts RecentTestsAsyncTask. The task shows a progress bar,
 * downloads a JSON list for the stored email on a background thread and decodes its Base64 fields
 * into OnlineTests. Back on the main thread, it hides the progress bar and hands the items to the
 * list shared with the adapter. When the server returns no entries, a notice with a button to open
 * all tests is shown; onDestroy cancels the task and onStop cancels the adapter's timer.
 */
package com.zaltedex.dishari.onlinetest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class RecentTestsFragment extends Fragment {

    // Store instance variables
    int pageIndex, loadedCount;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    private List<OnlineTests> tests;
    private RecentTestsAdapter adapter;

    /**
     * Stores the page index in the arguments bundle that onCreate reads back; without
     * setArguments, getArguments() returns null there and getInt fails.
     */
    public static RecentTestsFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        RecentTestsFragment fragment = new RecentTestsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the all-tests screen; it is called from the button shown when no recent tests come
     * back.
     */
    public void openAllTests (){
        Intent intent = new Intent(getContext(), TestsAllActivity.class);
        intent.putExtra("fragid", 2);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recylcerview_funda_layout, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progressBar);

        // The adapter holds this same list, so the items onPostExecute adds appear after its
        // notifyDataSetChanged.
        tests = new ArrayList<>();
        adapter = new  RecentTestsAdapter (getContext(), tests);

        // A GridLayoutManager with a span count of 1 lays the cards out as one column.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        loadedCount = 0;
        // onDestroy cancels through this field, so it relies on onCreateView having run and set
        // it.
        recentTestsTask = new RecentTestsAsyncTask();
        recentTestsTask.execute();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread if it is running. A cancelled AsyncTask
        // then calls onCancelled instead of onPostExecute, so the views are not touched after the
        // fragment is gone.
        recentTestsTask.cancel(true);
    }

    //This is the code to remove the timer
    @Override
    public void onStop() {
        adapter. cancelTimer();
        super. onStop();
    }

    private RecentTestsAsyncTask recentTestsTask;

    private class RecentTestsAsyncTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Entries are gathered here off the main thread and only moved into the adapter's list in
         * onPostExecute, so the adapter's list is changed only on the main thread.
         */
        private final List<OnlineTests> fetched = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Stops before any network work if the task was already cancelled or the fragment is
            // no longer attached to an activity.
            if (isCancelled() || getActivity() == null) {
                return null;
            }
            HttpHandler sh = new HttpHandler();
            String baseURL = MyPersonalData.getServerUrl();
            // The preferences file name is the prefName string resource plus "_prefs", and a
            // missing email is sent as "no". Uri.encode escapes the address so characters such as
            // @ or + reach the server intact.
            String prefName = getString(R.string.prefName) + "_prefs";
            SharedPreferences prefs = getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String url = baseURL + "test/v6_arrayofreviewtests.php?email=" + Uri.encode(prefs.getString("email", "no"));
            //Make a request
            String jsonStr = sh.httpGet(url);
            int counts = 0;
            // A null response leaves counts at 0, so onPostExecute shows the empty-list notice.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray users = jsonObj.getJSONArray("contacts");
                    // counts is the server's entry count, taken before any entry is parsed. If a
                    // later entry throws JSONException, the loop ends and keeps the entries parsed
                    // so far, while counts still holds the full length.
                    counts = users.length();
                    for (int i = 0; i < users.length(); i++) {
                        // Checking per entry lets cancel(true) stop a long list part way through.
                        if (isCancelled()) {
                            break;
                        }
                        JSONObject c = users.getJSONObject(i);
                        // tid is used as sent; the six other fields arrive Base64-encoded and are
                        // decoded below.
                        String testid = c.getString("tid");
                        String testtitle = c.getString("title");
                        String testdate = c.getString("dated");
                        String testtime = c.getString("dtime");
                        String percentage = c.getString("percentage");
                        String score = c.getString("firstscore");
                        String maxmarks = c.getString("maxmarks");

                        // Decode  (base64).
                        byte[] data1 = Base64.decode(testtitle, Base64.DEFAULT);
                        byte[] data2 = Base64.decode(testdate, Base64.DEFAULT);
                        byte[] data3 = Base64.decode(testtime, Base64.DEFAULT);
                        byte[] data4 = Base64.decode(percentage, Base64.DEFAULT);
                        byte[] data5 = Base64.decode(score, Base64.DEFAULT);
                        byte[] data6 = Base64.decode(maxmarks, Base64.DEFAULT);

                        // The decoded bytes are read as UTF-8 text, so multi-byte characters in
                        // titles survive.
                        testtitle = new String( data1, StandardCharsets.UTF_8);
                        testdate = new String( data2, StandardCharsets.UTF_8);
                        testtime = new String( data3, StandardCharsets.UTF_8);
                        percentage = new String( data4, StandardCharsets.UTF_8);
                        score = new String( data5, StandardCharsets.UTF_8);
                        maxmarks = new String( data6, StandardCharsets.UTF_8);

                        // Constructor argument order here is id, title, score, date, time,
                        // percentage, max marks.
                        OnlineTests test = new OnlineTests(testid, testtitle, score , testdate, testtime,percentage,maxmarks );
                        fetched.add(test);
                    }
                } catch (final JSONException e) {
                }
            }
            return counts;
        }

        @Override
        protected void onPostExecute(Integer counted) {
            super.onPostExecute(counted);
            if(isCancelled()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (getActivity() != null) {
                // With no entries, the notice layout and its button are looked up in the host
                // activity's views, not in this fragment's own view.
                if (counted < 1) {
                    LinearLayout scoretextLayout = getActivity().findViewById(R.id.testLayoutNew);
                    scoretextLayout.setVisibility(View.VISIBLE);

                    Button upgradeButton = getActivity().findViewById(R.id.upgradeButton);
                    upgradeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAllTests();
                        }
                    });

                }
                // Runs on the main thread, so the list shared with the adapter grows here before
                // notifyDataSetChanged redraws every card; with zero entries nothing is added.
                tests.addAll(fetched);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {}
    }
}
