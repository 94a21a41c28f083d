/*
 * Lets the user choose between registering and skipping it. One button starts RegisterActivity;
 * the other stores "nodone" under "registrationinfo" and starts MainActivity. Both paths finish
 * this activity, so Back from the next screen does not come here.
 */
package com.zaltedex.dishari.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltedex.dishari.R;
import com.zaltedex.dishari.profile.RegisterActivity;

/**
 * Asks whether the user studies in the state the registration covers. In the state, the
 * registration form opens (it returns to the splash screen when done); outside it,
 * "registrationinfo" becomes "nodone" and the home screen opens.
 */
public class StateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state);
        findViewById(R.id.in_state).setOnClickListener(v -> openRegistration());
        findViewById(R.id.out_of_state).setOnClickListener(v -> skipRegistration());
    }

    private void openRegistration() {
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    private void skipRegistration() {
        // Written before MainActivity is started, so the value is already stored when the next
        // screen runs.
        new MyPersonalData(this).savePref("registrationinfo", "nodone");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
