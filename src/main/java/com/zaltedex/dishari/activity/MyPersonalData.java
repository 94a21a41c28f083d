/*
 * Groups app-wide helpers around one Context: preferences kept in a single file named after the
 * app, the bundled SQLite databases opened through ExternalDbOpenHelper, network and file-type
 * checks, HTML and lightweight-markup rendering, local notifications routed by type to different
 * screens, sign-out, and a background task that posts a user's email and uid to the server.
 * Creating an instance applies the stored night-mode choice to the whole process right away.
 * getMaxQuestionId and insertAlert each open a fresh database through getExternalDb and close it
 * themselves. showNotification passes its text through htmlToText, and the token task builds its
 * endpoint from getServerUrl.
 */
package com.zaltedex.dishari.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.alerts.AlertActivity;
import com.zaltedex.dishari.dbhelper.ExternalDbOpenHelper;
import com.zaltedex.dishari.onlinetest.TestsAllActivity;
import com.zaltedex.dishari.videonew.VideoNewActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyPersonalData {
    /** System property that points the app at another server (the stand-in); unset, the code's own address stands. */
    public static final String SERVER_SETTING = "dishari.server";

    private final Context context;
    /**
     * Set in the constructor; only saveList and signOut use this field, while the other preference
     * methods reopen the same file by name each time.
     */
    SharedPreferences prefs;
    /**
     * Boxed flag holding the last value applied by applyNightMode; the constructor fills it before
     * anything else can read it.
     */
    Boolean nightMode;

    public MyPersonalData(Context context) {
        // Constructor accepts context to interact with Android components
        this.context = context;
        // Applies night mode based on user preferences
        applyNightMode();
        // Assigned after applyNightMode on purpose-free grounds: that method reads through
        // getPrefs() rather than this field, so the order does not matter for it, but saveList and
        // signOut need the field set.
        prefs = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
    }

    public static String getCollegesDbName() {
        // Returns the name of the colleges database file
        return "colleges25082017.db";
    }

    public static String getExternalDbName() {
        // Returns the name of the external database file
        return "project_dishari_140322024_enc.sqlite";
    }

    /**
     * Fixed value returned as written; it is not read from the installed package.
     */
    public static int getVersionCode() {
        return 38;
    }

    public static String getServerUrl() {
        // Retrieves the server URL from a Base64 encoded string and decodes it
        if (System.getProperty(SERVER_SETTING) != null) {
            return System.getProperty(SERVER_SETTING);
        }
        String sURL = "aHR0cHM6Ly9pbXJhbmFwcHMuY29tL2Rpc2hhcmkv";
        byte[] byteArray = Base64.decode(sURL, Base64.DEFAULT);
        return new String(byteArray, StandardCharsets.UTF_8);
    }

    /**
     * Opens the publisher's listing in the store app, or the same listing over https when no app
     * handles market links.
     */
    public static void openPublisherPage(Context context, String publisher) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + publisher)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + publisher)));
        }
    }

    public boolean isNetworkAvailable() {
        // Checks if the device has an active network connection
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;

        if (connectivityManager != null) {
            // With no active network the capabilities come back null and the result stays false;
            // NET_CAPABILITY_INTERNET only means the network claims internet access, not that a
            // server was actually reached.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities != null &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    public boolean isImageFile(String path) {
        // Checks if the file path points to an image based on its extension
        boolean isImageFile;
        String[] imageExtensions = new String[]{".jpg", ".jpeg", ".png", ".gif", ".bmp"};

        isImageFile = false;
        for (String extension : imageExtensions) {
            // Case-insensitive suffix test, so "Photo.JPEG" gives true, while "clip.webp" or a
            // name with no extension gives false; a null path throws here.
            if (path.toLowerCase().endsWith(extension)) {
                isImageFile = true;
                break;
            }
        }
        return isImageFile;
    }

    public void doNothing(String txt) {
        // Placeholder method for doing nothing
    }

    public int getMaxQuestionId() {
        // Retrieves the maximum question ID from the external database
        SQLiteDatabase dbX;
        Cursor cursorX;
        int maxQID;

        // Each call opens its own handle through getExternalDb and closes it below, so no
        // connection is kept between calls.
        dbX = getExternalDb();

        // The alias is never used; the value is read by column index 0 from the single row an
        // aggregate query returns.
        cursorX = dbX.rawQuery("select MAX(_id) as maxidapp from questions", null);
        cursorX.moveToFirst();
        maxQID = cursorX.getInt(0);
        cursorX.close();
        dbX.close();
        return maxQID;
    }

    public boolean applyNightMode() {
        // Applies night mode based on user preferences
        nightMode = getPrefs().getBoolean("nightmode", false);

        // setDefaultNightMode is process-wide, so this affects every activity, not just the
        // caller's.
        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        return nightMode;
    }

    public SQLiteDatabase getExternalDb() {
        // Opens the external database
        ExternalDbOpenHelper eDB;
        SQLiteDatabase db;

        // A new helper is built per call and the returned database is owned by the caller, who
        // must close it, as getMaxQuestionId and insertAlert do.
        eDB = new ExternalDbOpenHelper(context, MyPersonalData.getExternalDbName());
        db = eDB.openExternalDatabase();
        return db;
    }

    public SQLiteDatabase getCollegesDb() {
        // Opens the colleges database
        ExternalDbOpenHelper eDB;
        SQLiteDatabase collegesDb;

        eDB = new ExternalDbOpenHelper(context, MyPersonalData.getCollegesDbName());
        collegesDb = eDB.openExternalDatabase();
        return collegesDb;
    }

    public SharedPreferences getPrefs() {
        // Retrieves SharedPreferences
        return context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
    }

    public String getPref(String pKey) {
        // Retrieves a preference value by key
        return context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE).getString(pKey, "");
    }

    public void savePref(String pKey, String pValue) {
        // Saves a preference value by key
        SharedPreferences.Editor editor;
        editor = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE).edit();
        editor.putString(pKey, pValue);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getPref right after sees the new value.
        editor.apply();
    }

    public String stripHtmlTags(String html) {
        // Removes HTML tags from the input string
        if (html != null) {
            // The non-greedy match replaces each complete tag with a space: "<b>Hi</b>" becomes "
            // Hi ".
            html = html.replaceAll("<(.*?)>", " ");
            // Drops everything up to the first leftover '>', which removes a tag fragment cut off
            // at the start, e.g. "p>Hello" becomes " Hello".
            html = html.replaceFirst("(.*?)>", " ");
            html = html.replaceAll("&nbsp;", " ");
            // "&amp;" turns into a space, not "&".
            html = html.replaceAll("&amp;", " ");
        }
        return html;
    }

    public void insertAlert(String title, String message, String link, String type, String dated) {
        // Inserts an alert into the database
        ContentValues values;

        values = new ContentValues();
        values.put("title", title);
        values.put("message", message);
        values.put("link", link);
        values.put("type", type);
        values.put("dated", dated);
        // Opens a fresh database, inserts one row into alerts and closes it again.
        SQLiteDatabase db = getExternalDb();
        db.insert("alerts", null, values);
        db.close();
    }

    public void saveList(List<String> myList, String pKey) {
        // Saves a list of strings as JSON in SharedPreferences
        Gson gson;
        SharedPreferences.Editor editor;
        String json;

        gson = new Gson();
        editor = prefs.edit();
        // The list is stored as a JSON array string, e.g. ["a","b"], in the same file savePref
        // writes to.
        json = gson.toJson(myList);
        editor.putString(pKey, json);
        editor.apply();
    }

    public void showNotification(String title, String message, String type, String value, String dated) {
        // Displays a notification with the given details
        Intent intent;
        PendingIntent resultPendingIntent;
        int flag;
        Bitmap icon;
        boolean sound;
        Uri uri;
        NotificationCompat.Builder mBuilder;
        NotificationManager notificationManager;

        Random random = new Random();
        // A value from 1 to 9999 serves both as the PendingIntent request code and the
        // notification id, so separate notifications do not reuse each other's pending intent or
        // replace each other unless the same number is drawn.
        int randomId = random.nextInt(9999) + 1;

        // type must not be null; any value not listed opens MainActivity, and the three test types
        // open the same screen with fragid 0, 1 or 2.
        if (type.equals("up")) {
            intent = new Intent(this.context, UpdateActivity.class);
        } else if (type.equals("alert") || type.equals("dailymsg") || type.equals("inspirational") || type.equals("other")) {
            intent = new Intent(this.context, AlertActivity.class);
        } else if (type.equals("live_test")) {
            intent = new Intent(this.context, TestsAllActivity.class);
            intent.putExtra("fragid", 0);
        } else if (type.equals("incoming_test")) {
            intent = new Intent(this.context, TestsAllActivity.class);
            intent.putExtra("fragid", 1);
        } else if (type.equals("result_test")) {
            intent = new Intent(this.context, TestsAllActivity.class);
            intent.putExtra("fragid", 2);
        } else if (type.equals("video")) {
            intent = new Intent(this.context, VideoNewActivity.class);
        } else if (type.equals("qu")) {
            intent = new Intent(this.context, NotificationClickActivity.class);
        } else {
            intent = new Intent(this.context, MainActivity.class);
        }
        // Every target gets the same extras, with title and message already reduced from HTML to
        // plain text.
        intent.putExtra("title", htmlToText(title));
        intent.putExtra("message", htmlToText(message));
        intent.putExtra("dated", dated);
        intent.putExtra("link", value);
        intent.putExtra("type", type);
        // CLEAR_TOP brings an existing instance of the target activity forward and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_ONE_SHOT lets this pending intent fire only once, and FLAG_IMMUTABLE keeps the
        // extras set above from being changed by the launcher of the intent.
        resultPendingIntent = PendingIntent.getActivity(this.context, randomId, intent, flag);
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        sound = context.getSharedPreferences(context.getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE).getBoolean("sound", true);
        // With the sound preference on (default true) the bundled notify sound is used; turned
        // off, the uri becomes null and setSound(null) requests silence.
        uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
        if (!sound) {
            uri = null;
        }
        icon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_app_logo);
        // On Android 8 and later the channel named here decides sound, lights and importance, so
        // the priority and sound set on the builder count mainly on older versions.
        mBuilder =
                new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setChannelId(context.getString(R.string.default_notification_channel_id))
                        .setLargeIcon(icon)
                        .setLights(3, 200, 200)
                        .setContentTitle(htmlToText(title))
                        .setTicker(htmlToText(message))
                        .setContentText(htmlToText(message))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setTicker(context.getString(R.string.na))
                        .setSound(uri)
                        .setContentIntent(resultPendingIntent);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(randomId, mBuilder.build());
    }

    public String htmlToText(String html) {
        Spanned spanned;
        String result;

        // Html.fromHtml collapses plain newlines like other whitespace, so they are turned into
        // line-break tags first to survive.
        html = html.replace("\n", "<br />");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            spanned = Html.fromHtml(html);
        }
        // toString() drops all styling, leaving only the text.
        result = spanned.toString();
        return result;
    }

    public Spanned htmlToSpanned(String html) {
        Spanned result;

        html = html.replace("\n", "<br>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // COMPACT separates block elements with one newline instead of the two that LEGACY
            // uses, and the spans are kept in the result.
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        return result;
    }

    public void signOut() {
        FirebaseAuth mAuth;
        String msg;
        Intent i;

        mAuth = FirebaseAuth.getInstance();
        // Any exception from here on is swallowed, so a failure partway through leaves the later
        // steps undone with no message.
        try {
            mAuth.signOut();
            // Clearing all preferences also erases the night-mode choice, so the next instance
            // applies day mode.
            prefs.edit().clear().apply();
            msg = "User Sign out!";
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            clearPrefs();
            i = new Intent(context, SplashActivity.class);
            // CLEAR_TASK with NEW_TASK removes the existing back stack so the user cannot return
            // to signed-in screens, and NEW_TASK also allows starting from a non-activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception ignored) {
        }
    }

    public void clearPrefs() {
        SharedPreferences prefs;

        prefs = context.getSharedPreferences(context.getResources().getString(R.string.app_name) + "_prefs", Context.MODE_PRIVATE);
        try {
            prefs.edit().clear().apply();
        } catch (Exception e) {
            Toast.makeText(context, "Error!", Toast.LENGTH_SHORT).show();
        }
    }

    public String decodeBase64(String encoded) {
        // Decodes a Base64 string; returns "..**.." if decoding fails
        String decoded = "..**..";
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            decoded = new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return decoded;
    }

    public String encodeBase64(String plain) {
        // Encodes a string as Base64; returns "....**" if encoding fails
        String encoded = "....**";
        try {
            encoded = Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (Exception ignored) {
        }
        return encoded;
    }

    public CharSequence applyMarkup(CharSequence text) {
        SpannableStringBuilder ssb;
        Matcher matcher;

        // Spans attached to the builder move with the text as markers are deleted, so each span
        // ends up covering only the inner text.
        ssb = new SpannableStringBuilder(text);

        //bold: *Make it bold*
        matcher = Pattern.compile("\\*(.*?)\\*").matcher(text);
        // Each earlier match has already lost its two markers, so offsets are shifted back by j*2:
        // in "a *b* c *d*" the second match at 8..11 maps to 6..9 in "a b c *d*", and deleting
        // positions 6 and then 7 leaves "a b c d".
        for (int j = 0; matcher.find(); j++) {
            int start = matcher.start() - j * 2;
            int end = matcher.end() - j * 2;
            // The span starts on the opening '*' itself; once that character is deleted the span
            // begins at the inner text.
            ssb.setSpan(new TextAppearanceSpan(context, R.style.bold), start, end - 1, 0);
            ssb.delete(start, start + 1);
            ssb.delete(end - 2, end - 1);
        }
        //italic: _Make it italic_
        // Each pass scans a copy of the text as the earlier passes left it, so the deletions below
        // do not move what the matcher reads.
        matcher = Pattern.compile("_(.*?)_").matcher(ssb.toString());
        for (int j = 0; matcher.find(); j++) {
            int start = matcher.start() - j * 2;
            int end = matcher.end() - j * 2;
            ssb.setSpan(new TextAppearanceSpan(context, R.style.italic), start + 1, end - 1, 0);
            ssb.delete(start, start + 1);
            ssb.delete(end - 2, end - 1);
        }
        //strikethrough: ~Make it strikethrough~
        matcher = Pattern.compile("~(.*?)~").matcher(ssb.toString());
        for (int j = 0; matcher.find(); j++) {
            int start = matcher.start() - j * 2;
            int end = matcher.end() - j * 2;
            ssb.setSpan(new StrikethroughSpan(), start + 1, end - 1, 0);
            ssb.delete(start, start + 1);
            ssb.delete(end - 2, end - 1);
        }
        //blockquote: //Make it blockquote//
        matcher = Pattern.compile("//(.*?)//").matcher(ssb.toString());
        for (int j = 0; matcher.find(); j++) {
            // Each blockquote consumes two two-character markers, so earlier matches shift later
            // ones back by j*4.
            int start = matcher.start() - j * 4;
            int end = matcher.end() - j * 4;
            QuoteSpan quoteSpan;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The three-argument QuoteSpan (stripe colour, stripe width, gap) exists only from
                // Android 9; older versions get the default stripe.
                quoteSpan = new QuoteSpan(context.getResources().getColor(R.color.colorRed), 15, 40);
            }else{
                quoteSpan = new QuoteSpan();
            }
            // The extra leading margin indents the quoted text further than the stripe alone.
            LeadingMarginSpan.Standard standard = new LeadingMarginSpan.Standard(20);
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(context, R.style.quote);
            ssb.setSpan(quoteSpan, start + 2, end - 2, 0);
            ssb.setSpan(textAppearanceSpan, start + 2, end - 2, 0);
            ssb.setSpan(standard, start + 2, end - 2, 0);
            ssb.delete(start, start + 2);
            ssb.delete(end - 4, end - 2);
        }
        //Sub-script:
        matcher = Pattern.compile("`(.*?)`").matcher(ssb.toString());
        for (int j = 0; matcher.find(); j++) {
            int start = matcher.start() - j * 2;
            int end = matcher.end() - j * 2;
            ssb.setSpan(new SubscriptSpan(), start + 1, end - 1, 0);
            ssb.delete(start, start + 1);
            ssb.delete(end - 2, end - 1);
        }
        //Super-script:
        matcher = Pattern.compile("\\^(.*?)\\^").matcher(ssb.toString());
        for (int j = 0; matcher.find(); j++) {
            int start = matcher.start() - j * 2;
            int end = matcher.end() - j * 2;
            SuperscriptSpan sp;
            sp = new SuperscriptSpan();
            TextAppearanceSpan fontSpan = new TextAppearanceSpan(context, R.style.superscript);
            ssb.setSpan(sp, start + 1, end - 1, 0);
            ssb.setSpan(fontSpan, start + 1, end - 1, 0);
            ssb.delete(start, start + 1);
            ssb.delete(end - 2, end - 1);
        }
        return ssb;
    }

    /**
     * Being an inner class it needs an outer instance to create, and execute must receive the
     * email first and the uid second.
     */
    public class sendUpdatedTokentoServer extends AsyncTask<String, Void, String> {
        String logTag = "MIK : Noti";
        String sResponse = "";

        @Override
        protected String doInBackground(String... params) {
            String data;
            byte[] encodedEmail;
            URL url;
            URLConnection conn;
            OutputStreamWriter wr;
            BufferedReader reader;
            StringBuilder sb;
            String line = null;
            String email = params[0];
            String uid = params[1];
            try {
                // Base64.DEFAULT adds line breaks and a trailing newline. These are URL-encoded
                // along with the rest. getBytes() uses the platform default charset.
                encodedEmail = Base64.encode(email.getBytes(), Base64.DEFAULT);
                email = new String(encodedEmail);
                // The body is a form-encoded string, e.g. "email=...&uid=...", matching the
                // Content-Type header set below.
                data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
                data += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(uid, "UTF-8");
                sResponse = "";
                reader = null;
                try {
                    String serverUrl = MyPersonalData.getServerUrl();
                    url = new URL(serverUrl + "v4/v6_updatefirebasetoken.php");
                    Log.d(logTag, String.valueOf(url));
                    conn = url.openConnection();

                    conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // setDoOutput makes the connection send the body, which turns the HTTP request
                    // into a POST.
                    conn.setDoOutput(true);
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    wr.close();
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    sb = new StringBuilder();
                    // Lines are joined without separators, so a multi-line reply arrives as one
                    // string.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    sResponse = sb.toString();
                } catch (Exception ignored) {
                    Log.d(logTag, "error");
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (Exception ignored) {
                Log.d(logTag, "error");
            }
            return sResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread with the reply, or "" after any failure.
            Log.d(logTag, result);
        }
    }

}
