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

/**
 * The video a "video" notification announced: its title and message, and a button that opens the
 * video's link. Opened with no video, it says there is none yet.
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
        String link = getIntent().getStringExtra("link");
        TextView title = findViewById(R.id.title);
        View play = findViewById(R.id.play);
        if (link == null || link.isEmpty()) {
            title.setText(R.string.no_video);
            play.setVisibility(View.GONE);
            return;
        }
        title.setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("message"));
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
