/*
 * Drives RegisterActivity's spinners and fields the way a user would, and checks both what the
 * form refuses and what the server stores. pick() selects a spinner position and then idles the
 * main looper so selection listeners run before the next step. This matters because the college
 * list, and which college input is shown, depend on the district and education type. Successful
 * submissions are confirmed by reading the registration back over HTTP. The StateActivity tests
 * cover the choice that either opens the form or skips it.
 */
package com.zaltedex.dishari.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltedex.dishari.AppTest;
import com.zaltedex.dishari.R;
import com.zaltedex.dishari.activity.MainActivity;
import com.zaltedex.dishari.activity.SplashActivity;
import com.zaltedex.dishari.activity.StateActivity;
import com.zaltedex.dishari.utils.HttpHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

    private static void pick(RegisterActivity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(RegisterActivity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /**
     * Seeds the email and username that the form sends along with its own fields. The stored
     * record is later looked up by this email.
     */
    private RegisterActivity form() {
        data().savePref("email", "sita@example.com");
        data().savePref("username", "Sita Rani");
        return launch(RegisterActivity.class);
    }

    @Test
    public void anInStateUserRegistersAndTheServerKeepsIt() {
        // The in-state choice must lead to RegisterActivity. The form is then launched directly
        // rather than from that intent.
        StateActivity state = launch(StateActivity.class);
        state.findViewById(R.id.in_state).performClick();
        assertEquals(RegisterActivity.class.getName(), nextScreen(state).getComponent().getClassName());

        RegisterActivity form = form();
        // Position 0 of the college spinner is the Select College prompt, so these positions pick
        // real entries. The server must later hold district 2, college 2 and classstudy 3.
        pick(form, R.id.districtSpinner, 2);
        pick(form, R.id.educationTypeSpinner, 1);
        pick(form, R.id.collegeSpinner, 2);
        pick(form, R.id.classSpinner, 3);
        type(form, R.id.phone, "9876543210");
        type(form, R.id.regno, "R-12");
        form.findViewById(R.id.submit).performClick();

        // A successful submission shows Registration done, marks registrationinfo done, finishes
        // the form and restarts at SplashActivity.
        Intent next = waitForNextScreen(form);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(form.isFinishing());
        assertEquals("Registration done", ShadowToast.getTextOfLatestToast());
        assertEquals("done", data().getPref("registrationinfo"));
        // The check endpoint takes the email URL-encoded, with %40 for @, and each stored field is
        // searched for in its JSON reply. The reply is passed as the assertion message so a
        // failure shows it.
        String stored = new HttpHandler().httpGet(SERVER.url() + "v4/v4_checkregistration.php?email=sita%40example.com");
        assertTrue(stored, stored.contains("\"district\":\"2\"") && stored.contains("\"college\":\"2\"")
                && stored.contains("\"classstudy\":\"3\"") && stored.contains("\"username\":\"Sita Rani\""));
    }

    @Test
    public void theFormChecksCollegeAndFieldsAndTakesATypedCollegeForStandardFour() {
        RegisterActivity form = form();
        // Education type 2 needs a college from the spinner, so submitting with none picked is
        // refused with College??.
        pick(form, R.id.districtSpinner, 1);
        pick(form, R.id.educationTypeSpinner, 2);
        form.findViewById(R.id.submit).performClick();
        assertEquals("College??", ShadowToast.getTextOfLatestToast());
        pick(form, R.id.collegeSpinner, 1);

        // Education type 4 hides the college spinner and shows a typed college field instead. With
        // a five-digit phone number and no class picked, the form is refused with Check form
        // again!.
        pick(form, R.id.educationTypeSpinner, 4);
        assertEquals(View.GONE, form.findViewById(R.id.collegeSpinnerLayout).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.otherCollegeLayout).getVisibility());
        type(form, R.id.othercollege, "Night School");
        type(form, R.id.phone, "12345");
        form.findViewById(R.id.submit).performClick();
        assertEquals("Check form again!", ShadowToast.getTextOfLatestToast());

        // the college picked under standard 2 is not sent with the typed one
        type(form, R.id.phone, "9876543210");
        pick(form, R.id.classSpinner, 1);
        form.findViewById(R.id.submit).performClick();
        // Waiting for the next screen only lets the submission finish before the stored record is
        // read.
        waitForNextScreen(form);
        String stored = new HttpHandler().httpGet(SERVER.url() + "v4/v4_checkregistration.php?email=sita%40example.com");
        // The record must hold the typed college and not college 1, which was picked while type 2
        // was selected.
        assertTrue(stored, stored.contains("\"othercollege\":\"Night School\"") && !stored.contains("\"college\":\"1\""));
    }

    @Test
    public void aFailedSubmissionKeepsTheFormOpenAndSavesNothing() {
        RegisterActivity form = form();
        pick(form, R.id.districtSpinner, 1);
        pick(form, R.id.educationTypeSpinner, 4);
        type(form, R.id.othercollege, "Night School");
        type(form, R.id.phone, "9876543210");
        pick(form, R.id.classSpinner, 1);
        // With SERVER.down set, the submission must fail without side effects. The error toast
        // shows and FLAG_NOT_TOUCHABLE is cleared so the form can be used again. No registration
        // marker is saved and no screen is started.
        SERVER.down = true;
        form.findViewById(R.id.submit).performClick();
        assertTrue(idleUntil(() -> "Error! Try Later.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals("", data().getPref("registrationinfo"));
        assertEquals(null, nextScreen(form));
    }

    @Test
    public void editingShowsTheSavedCollegeOnlyUntilDistrictAndTypeChange() {
        // Saved district 1, type 1 and college 2 open the form with Patna Inter College 2
        // preselected. The extra idle lets that preselection run before it is read.
        data().savePref("district", "1");
        data().savePref("educationtype", "1");
        data().savePref("college", "2");
        RegisterActivity form = form();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner college = form.findViewById(R.id.collegeSpinner);
        assertEquals("Patna Inter College 2", college.getSelectedItem());
        // Changing both district and type drops the saved college back to the Select College
        // prompt. A later change to district 3 lists that district's colleges from position 1.
        pick(form, R.id.districtSpinner, 2);
        pick(form, R.id.educationTypeSpinner, 2);
        assertEquals("Select College", college.getSelectedItem());
        pick(form, R.id.districtSpinner, 3);
        assertEquals("Nalanda Degree College 1", college.getItemAtPosition(1));
    }

    @Test
    public void anOutOfStateUserSkipsRegistration() {
        StateActivity state = launch(StateActivity.class);
        // The out-of-state choice skips the form and goes to MainActivity. It records
        // registrationinfo as nodone rather than done.
        state.findViewById(R.id.out_of_state).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(state).getComponent().getClassName());
        assertEquals("nodone", data().getPref("registrationinfo"));
    }
}
