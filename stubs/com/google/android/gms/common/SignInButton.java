package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Stand-in for Play services' SignInButton (Google sign-in stand-in): a plain button with its word. */
public class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fixed English text, not localised.
        setText("Sign in with Google");
    }
}
