/*
 * Shows a fixed about page: onCreate sets up the toolbar with an Up arrow and fills one text view,
 * and the Up item only finishes the activity, so the user lands on whatever screen lies under it
 * on the back stack.
 */
package com.zaltedex.dishari.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;

/**
 * The about page: the app's name and version, with Up back to where it was opened from.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.about);
        }
        TextView aboutText = findViewById(R.id.about_text);
        // Name and version go on two lines; the version string resource takes
        // MyPersonalData.getVersionCode() as its format argument.
        aboutText.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, MyPersonalData.getVersionCode()));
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
