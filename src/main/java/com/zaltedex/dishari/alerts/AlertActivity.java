/*
 * Reads five extras, each missing one turned into "", and lays them out on the page. The link is
 * shown as an image when isImageFile accepts it, otherwise as a tappable text when not empty.
 * Unless the type is "notnew", the same values are also written to the alerts table through
 * insertAlert.
 */
package com.zaltedex.dishari.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;
import com.zaltedex.dishari.activity.WebActivity;

/**
 * One alert: its title, date, message and link. An image link shows the image; any other link
 * opens in WebActivity. An alert that comes from a notification (any type but "notnew") is stored
 * in the alerts table.
 */
public class AlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.alerts);
        }
        MyPersonalData personalData = new MyPersonalData(this);
        Intent intent = getIntent();
        // Every extra goes through text(), so link and type are never null for the checks below.
        String title = text(intent, "title");
        String message = text(intent, "message");
        String link = text(intent, "link");
        String dated = text(intent, "dated");
        String type = text(intent, "type");

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.dated)).setText(dated);
        ((TextView) findViewById(R.id.message)).setText(personalData.htmlToSpanned(message));
        // The image test comes first, so a link isImageFile accepts is never also offered as
        // tappable text; when neither branch runs, both views keep the visibility the layout gives
        // them.
        if (personalData.isImageFile(link)) {
            ImageView image = findViewById(R.id.alert_image);
            image.setVisibility(View.VISIBLE);
            // Glide loads the image off the main thread and shows logo_white until it arrives.
            Glide.with(this).load(link).placeholder(R.drawable.logo_white).into(image);
        } else if (!link.isEmpty()) {
            TextView linkView = findViewById(R.id.alert_link);
            linkView.setText(link);
            linkView.setVisibility(View.VISIBLE);
            linkView.setOnClickListener(v -> startActivity(new Intent(this, WebActivity.class).putExtra("link", link)));
        }
        // Any other type, including the empty one from a missing extra, adds a row each time this
        // screen is created with such an intent.
        if (!type.equals("notnew")) {
            personalData.insertAlert(title, message, link, type, dated);
        }
    }

    /**
     * Returns the extra as a String, or "" when absent; String extras are read too, since a String
     * is a CharSequence.
     */
    private static String text(Intent intent, String key) {
        CharSequence value = intent.getCharSequenceExtra(key);
        return value == null ? "" : value.toString();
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
