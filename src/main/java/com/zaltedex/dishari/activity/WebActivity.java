/*
 * Shows one web address, passed in the intent extra named link, in a read-only field and an
 * embedded WebView with JavaScript enabled. onCreate reads the extra, sets a long press on the
 * field to copy the address, and loads the page. The two client classes keep the progress bar in
 * step with loading. Back and the toolbar home button both start the update list screen.
 */
package com.zaltedex.dishari.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltedex.dishari.R;

public class WebActivity extends AppCompatActivity {

    public void openAbout() {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void openMarket() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    public void openUpdates() {

        Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the same feedback flow as the list screen: a message/rfc822 intent to the address from
     * resources, with a toast when no activity can take it.
     */
    public void sendFeedback() {

        String recipient = getString(R.string.feedback_email);
        String subject;
        String message;
        Intent intent = new Intent(Intent.ACTION_SEND);

        String myappname = getString(R.string.app_name);
        subject = "Feedback from " + myappname;
        message = "Please write your feedback here.......";

        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(WebActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    Toolbar toolbar;
    private ProgressBar progressBar;

    /**
     * Holds the address from the intent. It stays null when no link extra was passed.
     */
    String link;
    ClipboardManager clipboardManager;
    ClipData clipData;

    /**
     * super.onBackPressed finishes this screen first, and the update list is then started as a new
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        openUpdates();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Render layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);


        // Set toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // To copy link
        EditText linkEditText=findViewById(R.id.web_link);
        // Not clickable or focusable, so the address cannot be edited. Setting a long-click
        // listener below still makes the field long-clickable for copying.
        linkEditText.setClickable(false);
        linkEditText.setFocusable(false);

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Only an extra named link is read. Without it, the field gets no copy action.
        if (getIntent().getExtras()!=null) {
            if (getIntent().getExtras().containsKey("link")) {
                link=getIntent().getExtras().getString("link");
                linkEditText.setText(link);
                linkEditText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        clipData = ClipData.newPlainText("text", link);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(getApplicationContext(),"Link Copied",
                                Toast.LENGTH_SHORT).show();

                        return true;
                    }
                });
            }

        }

        // Sets the text again outside the check. With no extra, the field is given null and shows
        // empty.
        linkEditText. setText(link);

        // Set progressbar
        progressBar = findViewById(R.id.web_progress);

        // Show web view
        WebView myWebView=findViewById(R.id.webview);
        myWebView.setWebViewClient(new WebViewClientDemo());
        myWebView.setWebChromeClient(new WebChromeClientDemo());
        myWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is switched on before loading. Followed links stay in this view through
        // WebViewClientDemo.
        myWebView.loadUrl(link);
        myWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_web, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_appstore:
                openMarket();
                return true;
            case R.id.action_feedback:
                sendFeedback();
                return true;
            case R.id.action_about:
                openAbout();
                return true;
            // The up arrow opens the update list without finishing this screen, unlike back.
            case android.R.id.home:
                openUpdates();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Makes the progress bar visible when a page starts and hides it when the page finishes.
     */
    private class WebViewClientDemo extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);

        }

        /**
         * Loading the URL here and returning true keeps every followed link inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;

        }


    }
    /**
     * Feeds load progress, from 0 to 100, into the same bar.
     */
    private class WebChromeClientDemo extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
        }
    }

}
