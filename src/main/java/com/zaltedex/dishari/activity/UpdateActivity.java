/*
 * Fetches a list of news stories from the server, shows them in a list, and opens a detail panel
 * for a tapped story. onCreate checks connectivity and starts getUpdateNews. Its background step
 * downloads JSON, Base64-decodes each title and content, and fills newsList, and its post step
 * binds newsList to the ListView. Tapping a row runs showNewsDetail, which fills the panel, loads
 * the image and an optional embedded form, and wires the link, copy and share actions. Whether the
 * panel is visible decides if back or home closes it or leaves the screen.
 */
package com.zaltedex.dishari.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zaltedex.dishari.profile.ProfileActivity;
import com.zaltedex.dishari.utils.HttpHandler;
import com.zaltedex.dishari.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Returns how many whole days lie between strDate, given as dd-MM-yyyy, and today. Today is
     * formatted and parsed back with the same pattern, so both dates sit at local midnight and
     * differ by whole days. A story dated two days before today gives 172,800,000 ms and returns
     * 2. A future date returns a negative count.
     */
    public int daysSince(String strDate)
    {
        // The format is lenient by default, so an out-of-range day such as 32 rolls into the next
        // month instead of failing.
        DateFormat dateFormat = new SimpleDateFormat(
                "dd-MM-yyyy", Locale.getDefault());
        Date date = new Date();
        String strDate2 = dateFormat.format(date);
        long difference =0;

        // If either parse fails, the exception is swallowed and difference stays 0, so an
        // unreadable date counts as 0 days old.
        try {
            Date d1 = dateFormat.parse(strDate);
            Date d2 = dateFormat.parse(strDate2);
            difference = d2.getTime() - d1.getTime();
            // Prints the day count to standard output, truncated rather than rounded.
            System.out.println("Days: "+TimeUnit.DAYS.convert
                    (difference, TimeUnit.MILLISECONDS));
        } catch (ParseException e) {
        }

        // Rounded to whole days, as a day across a daylight-saving change is an hour short or
        // long. parseInt throws NumberFormatException if the day count leaves the int range.
        int finaldifference= Integer.parseInt(String.valueOf(Math.round(difference / (double) TimeUnit.DAYS.toMillis(1))));

        return finaldifference;
    }



    /**
     * Saves the bitmap shown in imageView as a PNG in the app's external pictures folder and
     * returns a content URI for it. It returns null when the view holds no BitmapDrawable or
     * writing fails. The current time in milliseconds goes into the name, so each share writes a
     * new file.
     */
    public Uri getShareImageUri(ImageView imageView) {
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            File file = null;
            try {
                file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the compressor ignores the quality value 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                return FileProvider.getUriForFile(this, "com.zaltedex.dishari.provider", file);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }



    public void openAbout() {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void openMarket() {
        MyPersonalData.openPublisherPage(this, "example_publisher");
    }

    /**
     * Used by both back and the toolbar home button. It relies on contentLayout having been set in
     * onCreate.
     */
    public void hideNewsOrFinish() {

        if (contentLayout.getVisibility()==View.VISIBLE) {
            contentLayout.setVisibility(View.GONE);
        } else {
            finish();
        }

    }

    public void openProfile() {

        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Starts another instance of this same activity on top of the current one, and that instance
     * fetches the list again.
     */
    public void openUpdates() {

        Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
    }

    /**
     * The message/rfc822 type steers the chooser toward mail apps. If nothing can handle the
     * intent, a toast is shown instead.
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
            Toast.makeText(UpdateActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Holds the result of the network check made in onCreate.
     */
    Boolean connected = false;
    private ListView listView;
    JSONObject jsonResponse;
    JSONArray newsArray;
    /**
     * Filled by getUpdateNews with one map per story, keyed id, title, content, link, dated, user,
     * img, newstring and gformlink. The adapter and showNewsDetail both read it by list position.
     */
    ArrayList<HashMap<String, String>> newsList;
    ProgressBar progressBar;
    ProgressBar webProgressBar;
    /**
     * Describe the story last opened. showNewsDetail overwrites content, gformLink and imageUrl on
     * every tap.
     */
    String gformLink, content,imageUrl;
    ClipboardManager clipboardManager;
    ClipData clipData;
    LinearLayout contentLayout;
    Toolbar toolbar;
    /**
     * Set in showNewsDetail and later read by shareNews to find the picture to share.
     */
    ImageView imageView;
    MyPersonalData personalData;

    @Override
    public void onBackPressed() {
        // Back first closes an open news item, otherwise leaves the screen
        hideNewsOrFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Render layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);



        // Set toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // To copy link
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

         //Check Internet
        personalData = new MyPersonalData(UpdateActivity.this);
        connected = personalData.isNetworkAvailable();

        // The offline dialog does not stop the fetch below. OK cancels the dialog and finishes the
        // screen, while dismissing it with back keeps the screen open.
        if (!connected) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
            builder.setMessage("Check Internet Connectivity!");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", (dialog, id) -> dismissAndFinish(dialog,id));

            builder.create().show();
        }

        // Set progressbar
        progressBar = findViewById(R.id.progressBar);
        webProgressBar = findViewById(R.id.web_progress);

        // Prepare arrays
        newsList = new ArrayList<>();
        listView = findViewById(R.id.update_list);
        // The panel starts hidden so the list shows first. Its visibility is what hideNewsOrFinish
        // tests.
        contentLayout = findViewById(R.id.update_detail);

        // Hide content layout
        contentLayout.setVisibility(View.GONE);


        // newsList must exist before this line, because the background step adds to it.
        new getUpdateNews().execute();


    }

    private void dismissAndFinish(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_update, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_profile:
                openProfile();
                return true;
            case R.id.action_appstore:
                openMarket();
                return true;
            case R.id.action_updates:
                openUpdates();
                return true;
            case R.id.action_feedback:
                sendFeedback();
                return true;
            case R.id.action_about:
                openAbout();
                return true;
            case android.R.id.home:
                hideNewsOrFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Downloads and parses the story list off the main thread, then binds it on the main thread.
     * AsyncTask runs onPostExecute only after doInBackground returns, so newsList is complete when
     * it is read.
     */
    private class getUpdateNews extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            String myurl = MyPersonalData.getServerUrl()+"v4/v4_arrayofupdatesenc.php";
            String jsonStr = sh.httpGet(myurl);

            // A null response skips parsing. The list is then bound empty and only the progress
            // bar is hidden.
            if (jsonStr != null) {
                try {

                    // Getting JSON Array node
                    jsonResponse = new JSONObject(jsonStr);
                    // getJSONArray and each getString throw JSONException when a key is missing.
                    // The catch ends the loop, but stories already added are still shown.
                    newsArray= jsonResponse.getJSONArray("contacts");

                    // Loop through all contacts
                    for (int i = 0; i < newsArray.length(); i++) {
                        JSONObject c = newsArray.getJSONObject(i);

                        String id = c.getString("id");
                        String etitle = c.getString("title");
                        String econtent = c.getString("content");
                        String link = c.getString("link");
                        String dated = c.getString("dated");
                        String user=c.getString("user");
                        String img=c.getString("img");
                        String gform=c.getString("gformlink");

                        // Title and content arrive Base64-encoded and are read as UTF-8 text.
                        byte[] decodedTitle= Base64.decode(etitle,Base64.DEFAULT);
                        String title=new String(decodedTitle, StandardCharsets.UTF_8);

                        byte[] decodedContent= Base64.decode(econtent,Base64.DEFAULT);
                        String content=new String(decodedContent, StandardCharsets.UTF_8);

                        // Newlines become <br /> first, because HTML parsing would fold them into
                        // spaces. Only the title is made plain here. Content keeps its markup
                        // until the detail view converts it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            title = Html.fromHtml(title.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY).toString();
                        } else {
                            title = Html.fromHtml(title.replace("\n", "<br />")).toString();
                        }

                        String newstring="";

                        // If story is newer than the configured number of days, show NEW badge
                        if (daysSince(dated)<getResources().getInteger(R.integer.update_new_days)) {
                            newstring=" NEW ";
                        }

                        // Add each story to hashmap key => value
                        HashMap<String, String> latestupdates = new HashMap<>();
                        latestupdates.put("id", id);
                        latestupdates.put("title", title);
                        latestupdates.put("content", content);
                        latestupdates.put("link", link);
                        latestupdates.put("dated", dated);
                        latestupdates.put("user", user);
                        latestupdates.put("img", img);
                        latestupdates.put("newstring", newstring);
                        latestupdates.put("gformlink",gform);

                        // Add hashlist to arraylist
                        newsList.add(latestupdates);
                    }

                } catch (final JSONException e) {
                    // Exception come while fetching data
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Error: ", Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else {
                runOnUiThread(() -> doNothing());
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // SimpleAdapter copies each map's title, dated and newstring values into the three row
            // views, paired by their order in the two arrays.
            SimpleAdapter adapter = new SimpleAdapter(UpdateActivity.this, newsList,
                    R.layout.update_row, new String[] { "title", "dated",
                    "newstring" },
                    new int[] { R.id.update_title,
                            R.id.update_dated,
                            R.id.update_new});
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, itemView, position, id) -> showNewsDetail(parent,itemView, position, id));
            progressBar.setVisibility(View.GONE);

        }
        private static void doNothing() {
            // Intentionally left blank
        }

        /**
         * Fills the detail panel from the map at position and wires the panel's actions. It writes
         * the activity's content, gformLink, imageUrl and imageView fields, which the later click
         * handlers and shareNews read.
         */
        private void showNewsDetail(AdapterView parent,View itemView, int position, long id) {
            String title,titleText,dated,link,img,user;

            HashMap<String, String> map = newsList.get(position);
            title= map.get("title");
            content= map.get("content");
            user= map.get("user");
            link= map.get("link");
            dated= map.get("dated");
            img= map.get("img");
            gformLink= map.get("gformlink");

            // The stored email, or "no" when none is saved, is Base64-encoded and then
            // percent-encoded to replace need=user. Base64.DEFAULT ends its output with a newline,
            // which Uri.encode turns into %0A.
            if (gformLink.contains("need=user")) {
                String encodedEmail= Base64.encodeToString(personalData.getPrefs().getString("email","no").getBytes(),Base64.DEFAULT);
                gformLink=gformLink.replaceAll("need=user", "user="+ Uri.encode(encodedEmail, "UTF-8"));
            }

            // For api < 24

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                content = Html.fromHtml(content.replace("\n", "<br />")).toString();
                titleText = Html.fromHtml(title.replace("\n", "<br />")).toString();
            } else {
                content = Html.fromHtml(content.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY).toString();
                titleText = Html.fromHtml(title.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY).toString();
            }

            // Show content layout
            contentLayout.setVisibility(View.VISIBLE);

            // Set title
            TextView titleTextView = findViewById(R.id.title);
            titleTextView.setText(titleText);

            // Set content
            TextView contentTextView = findViewById(R.id.content);
            contentTextView.setText(personalData.htmlToText(content));
            // Linkify runs after setText so that web addresses and phone numbers in the shown text
            // become tappable.
            Linkify.addLinks(contentTextView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

            // Set date
            TextView dateTextView = findViewById(R.id.update_date);
            dateTextView.setText(dated);

            // Set link
            TextView linkTextView = findViewById(R.id.update_link);
            // A link of ten characters or fewer is treated as absent and hidden. The listeners
            // below are attached either way.
            if (link.length()>10) {
                linkTextView.setText(link);
                linkTextView.setVisibility(View.VISIBLE);
            } else {
                linkTextView.setVisibility(View.GONE);
            }

            // Open link
            linkTextView.setOnClickListener(v -> openLink(link,v));

            // Copy link
            linkTextView.setOnLongClickListener(v -> copyLink(link, v));

            // Content is hidden by the same rule: ten characters or fewer after HTML conversion.
            if (content.length()>10) {
                contentTextView.setVisibility(View.VISIBLE);
            } else {
                contentTextView.setVisibility(View.GONE);
            }



            // Set user
            TextView userTextView = findViewById(R.id.update_user);
            userTextView.setText(user);

            // Set image
            imageView = findViewById(R.id.update_image);

            // A name that does not start with http is taken as a file in the server's images
            // folder. An empty name is not loaded at all.
            if (!img.startsWith("http")) {

                String serverUrl=MyPersonalData.getServerUrl();
                imageUrl=serverUrl+"images/"+img;
            } else {
                imageUrl=img;
            }


            if (img.equals("")) {
                imageView.setVisibility(View.GONE);

            } else {
                imageView.setVisibility(View.VISIBLE);

                // Glide loads in the background. DiskCacheStrategy.ALL keeps both the fetched
                // image and the resized image on disk.
                Glide.with(UpdateActivity.this).load(imageUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(imageView);
            }

            // Show web view
            WebView myWebView=findViewById(R.id.webview);

            // A form link shorter than five characters counts as none. Otherwise it opens in the
            // embedded WebView with JavaScript on, and the two clients drive webProgressBar.
            if (gformLink.length()<5) {
                myWebView.setVisibility(View.GONE);
                webProgressBar.setVisibility(View.GONE);
            } else {
                myWebView.setVisibility(View.VISIBLE);
                myWebView.setWebViewClient(new WebViewClientDemo());
                myWebView.setWebChromeClient(new WebChromeClientDemo());
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.loadUrl(gformLink);
                myWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }



            // Cuts any text still between angle brackets, matching lazily so each tag goes
            // separately. For example, "a <b>c</b> d" becomes "a c d".
            String cleantext = content.replaceAll("\\<.*?>","");

            // Share news
            Button shareButton = findViewById(R.id.update_share);
            // The lambda captures this story's title and stripped text, so the share uses the
            // story currently shown.
            shareButton.setOnClickListener(v -> shareNews(title,cleantext,v));


        }


        private void openLink(String link,View v) {

            Uri webpage = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);

        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        private boolean copyLink(String link, View v) {

            clipData = ClipData.newPlainText("text", link);
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(getApplicationContext(),"Link Copied",
                    Toast.LENGTH_SHORT).show();

            return true;
        }




        /**
         * Shares the story with its picture when getShareImageUri can export one. Otherwise it
         * shares plain text. In both cases a store address built from the package name is
         * appended.
         */
        private void shareNews(String title,String content,View v) {



            Uri uri=getShareImageUri(imageView);


            // if image exists for the news
            if (uri!=null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TITLE, title + "\n" + content);
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + content + " \n Find more details at- \n https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, "Share Now!"));
            } else {
                // else share only text
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/html");
                share.putExtra(Intent.EXTRA_SUBJECT, title);
                share.putExtra(Intent.EXTRA_TEXT,    content + " \n Find more details at- \n https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(share, "How do you want to share?"));
            }
        }

    }



    /**
     * Shows webProgressBar at 0 when a page starts, and hides it at 100 when the page finishes.
     */
    private class WebViewClientDemo extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            webProgressBar.setVisibility(View.GONE);
            webProgressBar.setProgress(100);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webProgressBar.setVisibility(View.VISIBLE);
            webProgressBar.setProgress(0);
        }

        /**
         * Loading the URL itself and returning true keeps every navigation inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;


        }


    }
    /**
     * Passes load progress, from 0 to 100, to the same bar.
     */
    private class WebChromeClientDemo extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            webProgressBar.setProgress(progress);
        }
    }

}
