package com.drarovik.yiasintelex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drarovik.yiasintelex.R;

/**
 * A plain help screen, opened from the bottom navigation.
 */
public class HelpCenterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_center_activity);
        setTitle("Help Center");
    }
}
