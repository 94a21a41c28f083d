/*
 * Base for the Robolectric tests. A static block starts SERVER once per JVM and puts its URL in
 * the system property MyPersonalData.SERVER_SETTING before any test runs app code. Each test
 * begins with WAL journals, a fresh SyncWorkManager, Firebase signed out and the network online,
 * and tearDownApp puts back the shared state a test may change. The helpers shape the phone, sign
 * in and post forms, launch screens, and drive the main looper until a condition holds or another
 * screen starts.
 */
package com.zaltedex.dishari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSQLiteConnection;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zaltedex.dishari.activity.MyPersonalData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Base of the tests: the server stand-in runs once per JVM and the app points at it; WorkManager
 * is set up as a device's start-up would; each test starts signed out, with its own prefs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every subclass and test in the JVM; anything a test changes on it, such as down,
     * carries into later tests unless tearDownApp resets it.
     */
    protected static final StandInServer SERVER;

    static {
        try {
            // start() returns the server, so construction and start are one expression; a failure
            // here becomes ExceptionInInitializerError, and every later use of the class then
            // fails with NoClassDefFoundError.
            SERVER = new StandInServer(Path.of("src/main/assets/project_dishari_140322024_enc.sql"), Path.of("stubs/standin/content.json")).start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set in the static block, so the property is in place before any launched activity reads
        // MyPersonalData.SERVER_SETTING.
        System.setProperty(MyPersonalData.SERVER_SETTING, SERVER.url());
    }

    /**
     * Set again in setUpApp before every test.
     */
    protected Context context;

    @Before
    public void setUpApp() {
        // a phone (Android 9 and later) opens these databases in compatibility WAL, so a reader is
        // never locked out by another connection's open transaction
        ShadowSQLiteConnection.setDefaultJournalMode("WAL");
        context = RuntimeEnvironment.getApplication();
        // Paired with SyncWorkManager.reset() in tearDownApp.
        SyncWorkManager.init(context);
        // Every test starts signed out, so one that needs an account calls signedIn itself.
        FirebaseAuth.getInstance().signOut();
        // Every test starts online; online(false) switches to the offline case.
        online(true);
    }

    /** Puts the phone on or off a network with internet access. */
    protected void online(boolean internet) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            // Both flags are added: VALIDATED marks the connection as checked, so code testing
            // either capability sees internet.
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // DetailedState and State are set to agree, as code may read either; the network stays a
        // Wi-Fi one marked available even when disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                internet ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                internet ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Done after setActiveNetworkInfo, so the capabilities go to the network now reported as
        // active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A phone without a store app: market links find no activity, https ones find the browser. */
    protected void noStoreApp() {
        // checkActivities(true) makes startActivity throw for an intent no registered activity
        // resolves, so a market link fails as it would on such a phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Only an https VIEW filter is registered, so http and market links still resolve to
        // nothing.
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    @After
    public void tearDownApp() {
        // The next test then starts with down false, whatever this one set.
        SERVER.down = false;
        SyncWorkManager.reset();
    }

    /** Signs a Google account in to Firebase, as an earlier run of the app on this device would have. */
    protected static void signedIn(String name, String email) {
        // The JSON of email, name and picture is joined without escaping, so the values must not
        // contain quotes; it goes Base64-encoded as the ID token.
        String token = "{\"email\":\"" + email + "\",\"name\":\"" + name + "\",\"picture\":\"" + SERVER.url() + "images/user.png\"}";
        // The returned Task is not awaited, so the sign-in may finish only once the looper runs.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)), null));
    }

    /** Posts a form to the server stand-in, as another phone would; returns the reply. */
    protected static String post(String path, String form) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(SERVER.url() + path).openConnection();
            // With doOutput set, HttpURLConnection sends the request as a POST by default; the
            // form is written as given, with no content type set here.
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // An error status makes getInputStream throw IOException, which becomes an
            // AssertionError that fails the test.
            return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected MyPersonalData data() {
        // A new MyPersonalData on the app context for every call.
        return new MyPersonalData(context);
    }

    /** Runs the main looper (and lets background work run) until the condition holds or 10 s pass. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock: each round drains the main looper, checks, then sleeps 20 ms
        // so background threads progress; false on timeout leaves the assertion to the caller.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so onCreate's work is done
        // when the activity is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        // An explicit intent for the screen, with no extras.
        return launch(screen, new Intent(context, screen));
    }

    /** Waits (the phone's clock running on) until the activity starts another screen; null after 10 s. */
    protected static Intent waitForNextScreen(Activity from) {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10_000; next == null && System.currentTimeMillis() < end; ) {
            // idleFor moves the paused main looper's clock 200 ms per round, so delayed posts run
            // within a few real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // reported once.
            next = nextScreen(from);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return next;
    }

    /** The next screen the activity started, or null. */
    protected static Intent nextScreen(Activity from) {
        // Consumes the intent: a second call returns the screen started after it, or null.
        return shadowOf(from).getNextStartedActivity();
    }
}
