package com.zaltedex.dishari.activity;

import androidx.appcompat.app.AppCompatActivity;

public class StateActivity extends AppCompatActivity {
}
