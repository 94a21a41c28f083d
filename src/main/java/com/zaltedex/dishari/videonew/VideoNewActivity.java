/*
 * Keeps the latest announced video in the prefs "videotitle", "videomessage" and "videolink",
 * writing them only when the intent carries a non-empty link, then always fills the screen from
 * the prefs, so a new and a remembered video take the same path. An empty stored link shows the
 * no-video text and hides the play button.
 */
package com.zaltedex.dishari.videonew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MyPersonalData;

/**
 * The video a "video" notification announced: its title and message, and a button that opens the
 * video's link. Opened with no video, it shows the last one that came, or says there is none yet.
 */
public class VideoNewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.videos);
        }
        // The video it is opened with is kept; opened with none, it shows the last one kept.
        MyPersonalData data = new MyPersonalData(this);
        String sent = getIntent().getStringExtra("link");
        // Title and message are saved together with the link, so all three always come from the
        // same intent.
        if (sent != null && !sent.isEmpty()) {
            for (String key : new String[]{"title", "message", "link"}) {
                data.savePref("video" + key, getIntent().getStringExtra(key));
            }
        }
        String link = data.getPref("videolink");
        TextView title = findViewById(R.id.title);
        View play = findViewById(R.id.play);
        // With no video, the message view keeps the text its layout gives it.
        if (link.isEmpty()) {
            title.setText(R.string.no_video);
            play.setVisibility(View.GONE);
            return;
        }
        title.setText(data.getPref("videotitle"));
        ((TextView) findViewById(R.id.message)).setText(data.getPref("videomessage"));
        // Uri.parse takes the stored text as it is, and the system picks the app that opens it.
        play.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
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
