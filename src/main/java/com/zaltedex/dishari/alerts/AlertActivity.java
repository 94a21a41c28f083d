package com.zaltedex.dishari.alerts;

import androidx.appcompat.app.AppCompatActivity;

public class AlertActivity extends AppCompatActivity {
}
