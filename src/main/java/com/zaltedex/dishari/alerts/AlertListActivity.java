package com.zaltedex.dishari.alerts;

import androidx.appcompat.app.AppCompatActivity;

public class AlertListActivity extends AppCompatActivity {
}
