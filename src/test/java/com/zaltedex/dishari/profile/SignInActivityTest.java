/*
 * Tests SignInActivity's Google sign-in flow using a device account set on Auth. It covers a first
 * sign-in, a repeat sign-in the server already knows, a server failure, a cancelled account picker
 * and an offline start. signIn() answers the picker: it taps the button, takes the result-request
 * intent, drops it from the started-activity queue and returns RESULT_OK before waiting for the
 * next screen. The @After hook clears the device account so no test inherits one.
 */
package com.zaltedex.dishari.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends AppTest {

    @After
    public void noAccount() {
        Auth.setDeviceAccount(null, null, null);
    }

    /** Taps the sign-in button and answers the account picker as its user would. */
    private Intent signIn(SignInActivity screen) {
        screen.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is also recorded as a started activity. Taking it here lets waitForNextScreen
        // return the screen opened after sign-in.
        nextScreen(screen);
        // The picker's own intent is passed back as the result data.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent);
        return waitForNextScreen(screen);
    }

    @Test
    public void signingInRegistersTheUserSavesThePrefsAndOpensTheRegistrationCheck() {
        Auth.setDeviceAccount("Ravi Kumar", "ravi@example.com", "");
        SignInActivity screen = launch(SignInActivity.class);
        Intent next = signIn(screen);
        // A first sign-in shows Congrats, stores the email, name and Firebase uid in prefs, and
        // opens PreRegistrationActivity.
        assertEquals(PreRegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("Congrats Ravi Kumar!", ShadowToast.getTextOfLatestToast());
        assertEquals("ravi@example.com", data().getPref("email"));
        assertEquals("Ravi Kumar", data().getPref("username"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), data().getPref("uid"));

        // the server knows the user now
        signIn(launch(SignInActivity.class));
        // A returning account is greeted with Welcome instead of Congrats.
        assertEquals("Welcome Ravi Kumar!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerThatIsDownLeavesTheUserOnSignInToTryAgain() {
        Auth.setDeviceAccount("Down Kumar", "down@example.com", "");
        SignInActivity screen = launch(SignInActivity.class);
        // SERVER.down is set after launch, so the failure hits the step that follows the picker.
        // The test waits for the button to be enabled again, then checks that the progress bar is
        // hidden, the failure toast is shown and the screen stays open.
        SERVER.down = true;
        screen.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent);
        assertTrue(idleUntil(() -> screen.findViewById(R.id.sign_in_button).isEnabled()));
        assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
        assertEquals("Google Sign In Failed. Try Again.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCancelledPickerReenablesTheButtonAndOfflineShowsTheDialog() {
        SignInActivity screen = launch(SignInActivity.class);
        screen.findViewById(R.id.sign_in_button).performClick();
        // The button stays disabled while the picker is open. A cancelled result with no data
        // enables it again and shows the same failure toast.
        assertFalse(screen.findViewById(R.id.sign_in_button).isEnabled());
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(screen.isFinishing());
        assertEquals("Google Sign In Failed. Try Again.", ShadowToast.getTextOfLatestToast());

        // With the device offline, a fresh launch shows an AlertDialog.
        online(false);
        launch(SignInActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
