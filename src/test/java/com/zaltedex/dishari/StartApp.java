/*
 * Drives the app as a JUnit run: with -Daccount set it places that account on the device, launches
 * SplashActivity, then waits for each screen to start another and launches that intent as the next
 * activity, for at most ten screens. On SignInActivity with an account, it clicks sign-in and
 * answers the picker with an OK result. At the end it prints the latest toast and every visible
 * non-empty text on the last screen.
 */
package com.zaltedex.dishari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.zaltedex.dishari.activity.SplashActivity;
import com.zaltedex.dishari.profile.SignInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


/**
 * The app's start (not one of the tests): launches SplashActivity with the server stand-in
 * running and follows the screens it opens, printing each one and the texts of the last.
 * -Daccount="Name,email" puts that Google account on the phone; the run then taps the sign-in
 * button and picks it, as its user would.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("account");
        if (account != null) {
            // Expects "name,email", trimmed; without a comma parts[1] throws
            // ArrayIndexOutOfBoundsException and ends the run.
            String[] parts = account.split(",");
            Auth.setDeviceAccount(parts[0].trim(), parts[1].trim(), SERVER.url() + "images/user.png");
        }
        Activity screen = launch(SplashActivity.class);
        // Capped at ten steps, so two screens opening each other still end the walk.
        for (int step = 0; step < 10; step++) {
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            if (screen instanceof SignInActivity && account != null) {
                screen.findViewById(R.id.sign_in_button).performClick();
                // The click starts the account picker for a result; its intent is taken from the
                // result queue.
                ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
                // Also removes the picker from the plain started-activity queue, so
                // waitForNextScreen below does not take it for the next screen.
                nextScreen(screen);
                // The picker's own intent is sent back as the result data.
                shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent);
            }
            Intent next = waitForNextScreen(screen);
            // No new screen within 10 s ends the walk on the current one.
            if (next == null) break;
            // The class is loaded by name from the intent's component and launched with that same
            // intent, so its extras reach the new screen.
            screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its children too, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become " / ", so each text prints on one line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            // Walks depth-first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
