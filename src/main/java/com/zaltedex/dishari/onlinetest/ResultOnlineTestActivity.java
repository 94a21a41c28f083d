package com.zaltedex.dishari.onlinetest;

import androidx.appcompat.app.AppCompatActivity;

public class ResultOnlineTestActivity extends AppCompatActivity {
}
