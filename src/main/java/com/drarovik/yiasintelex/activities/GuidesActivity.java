package com.drarovik.yiasintelex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.User;

/**
 * The guide a first-time user sees before the dashboard. "Get Started" marks the stored user as
 * no longer first-time, so MainActivity shows the dashboard instead of this guide.
 */
public class GuidesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guides_activity);
        setTitle("Welcome");

        Button btnGetStarted = findViewById(R.id.btnGetStarted);
        btnGetStarted.setOnClickListener(v -> {
            User user = new User(this);
            user.setFirstTime(false);
            user.save();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
