package com.zaltedex.dishari.videonew;

import androidx.appcompat.app.AppCompatActivity;

public class VideoNewActivity extends AppCompatActivity {
}
