/*
 * Checks where PreRegistrationActivity sends a signed-in user once their registration has been
 * looked up. A user whose registration was first posted to the server ends on MainActivity, with
 * the server's fields copied into prefs. An unknown email ends on StateActivity with no
 * registration marker saved. Both tests go through check().
 */
package com.zaltedex.dishari.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.activity.MainActivity;
import com.zaltedex.dishari.activity.StateActivity;

import org.junit.Test;

import java.util.Base64;

public class PreRegistrationActivityTest extends AppTest {

    /**
     * Saves the email and username before launch so they are in place when the screen starts. The
     * isFinishing assertion proves the screen closes itself after it hands off.
     */
    private Intent check(String email) {
        data().savePref("email", email);
        data().savePref("username", "Meena Devi");
        PreRegistrationActivity screen = launch(PreRegistrationActivity.class);
        Intent next = waitForNextScreen(screen);
        assertTrue(screen.isFinishing());
        return next;
    }

    @Test
    public void aRegisteredUserGetsThePrefsAndGoesHome() throws Exception {
        // Registers the user on the server first. The email is sent Base64-encoded and the
        // username form-encoded with + for its space. District 2 and regno R-7 are the values read
        // back from prefs below.
        post("v4/v4_registration.php", "email=" + Base64.getEncoder().encodeToString("meena@example.com".getBytes()) + "&username=Meena+Devi&district=2"
                + "&institute=1&othercollege=&phone=9876543210&educationtype=1&regno=R-7&classstudy=3");

        Intent next = check("meena@example.com");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A registrationinfo of done marks the user registered. District and regno show that the
        // server's values were copied, not just the flag.
        assertEquals("done", data().getPref("registrationinfo"));
        assertEquals("2", data().getPref("district"));
        assertEquals("R-7", data().getPref("regno"));
    }

    @Test
    public void anUnknownUserChoosesTheState() {
        Intent next = check("nobody@example.com");
        assertEquals(StateActivity.class.getName(), next.getComponent().getClassName());
        // The registration marker is still read as an empty string, so nothing was stored for an
        // unknown email.
        assertEquals("", data().getPref("registrationinfo"));
    }
}
