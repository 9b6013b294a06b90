/*
 * Starts GbrowserActivity from onCreate and finishes at once, so it shows no layout and leaves no
 * back-stack entry.
 */
package com.dradazo.gbrowser.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Forwards straight to GbrowserActivity.
 */
public class SplashScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, GbrowserActivity.class));
        finish();
    }
}
