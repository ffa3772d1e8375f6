package com.drarovik.yiasintelex.activities;

import androidx.appcompat.app.AppCompatActivity;

public class ExercisesActivity extends AppCompatActivity {
}
