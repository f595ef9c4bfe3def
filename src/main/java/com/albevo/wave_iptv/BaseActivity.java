package com.albevo.wave_iptv;

import androidx.appcompat.app.AppCompatActivity;

/** The AppCompat base of the app's screens; the helpers that serve several screens take this type. */
public class BaseActivity extends AppCompatActivity {
}
