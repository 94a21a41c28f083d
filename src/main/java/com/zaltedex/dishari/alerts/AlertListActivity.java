/*
 * Shows the alerts table at once, then asks AlertsListViewModel for alerts of type "alert",
 * sending the comma-joined ids saved under "alertids" as the ones to leave out. When new ones
 * arrive, storeAlerts inserts each row, appends its id, saves the grown list and requeries, so the
 * list refreshes in place. The database handle and the adapter's cursor live as long as the
 * activity and are closed in onDestroy.
 */
package com.zaltedex.dishari.alerts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The alerts kept in the alerts table, newest first. Alerts the server has that were not fetched
 * before are stored first; the ids already fetched are kept in the prefs and sent as the ones not
 * to show again, so a deleted alert does not come back.
 */
public class AlertListActivity extends AppCompatActivity {
    /**
     * Pref key holding a JSON array of server ids already stored, written by saveList and read
     * back with Gson.
     */
    private static final String FETCHED_IDS = "alertids";
    private MyPersonalData personalData;
    /**
     * One handle from getExternalDb, used by every query here and closed only in onDestroy.
     */
    private SQLiteDatabase database;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.alerts);
        }
        personalData = new MyPersonalData(this);
        database = personalData.getExternalDb();
        listView = findViewById(R.id.alert_list);
        // The stored alerts are shown before any network reply, so the screen is filled even
        // without a connection.
        showAlerts();

        String saved = personalData.getPref(FETCHED_IDS);
        // An empty pref means nothing was fetched yet. Arrays.asList is fixed-size, so it is
        // copied into an ArrayList that storeAlerts can add to; saved ["4","9"] gives a list of
        // two that grows as ids arrive.
        List<String> fetchedIds = new ArrayList<>(saved.isEmpty() ? new ArrayList<>() : Arrays.asList(new Gson().fromJson(saved, String[].class)));
        AlertsListViewModel viewModel = new ViewModelProvider(this).get(AlertsListViewModel.class);
        // The ids go as one string, "4,9" for the example above, or "" on a first run. The
        // observer captures this same list, so each batch appends to ids from earlier batches.
        viewModel.getAlerts("alert", TextUtils.join(",", fetchedIds)).observe(this, alerts -> storeAlerts(alerts, fetchedIds));
    }

    private void storeAlerts(List<AlertsListModel> alerts, List<String> fetchedIds) {
        // A null or empty reply leaves the table, the pref and the list as they were.
        if (alerts == null || alerts.isEmpty()) {
            return;
        }
        for (AlertsListModel alert : alerts) {
            personalData.insertAlert(alert.getTitle(), alert.getMessage(), alert.getLink(), "alert", alert.getDated());
            fetchedIds.add(alert.getId());
        }
        // Saved once after all inserts, so the pref gains every id whose row this batch inserted.
        personalData.saveList(fetchedIds, FETCHED_IDS);
        showAlerts();
    }

    private void showAlerts() {
        Cursor cursor = database.rawQuery("SELECT _id, title, message, link FROM alerts ORDER BY _id DESC", null);
        AlertCursorAdapter adapter = (AlertCursorAdapter) listView.getAdapter();
        // Only the first call finds no adapter; later calls reuse it and swap in the new cursor.
        if (adapter == null) {
            listView.setAdapter(new AlertCursorAdapter(this, R.layout.alert_list_item, cursor, 0));
        } else {
            // the list's earlier cursor is closed as the new one takes its place
            adapter.changeCursor(cursor);
        }
    }

    @Override
    protected void onDestroy() {
        ((AlertCursorAdapter) listView.getAdapter()).getCursor().close();
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
