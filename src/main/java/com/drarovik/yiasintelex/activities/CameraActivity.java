package com.drarovik.yiasintelex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.drarovik.yiasintelex.R;

import java.io.File;
import java.util.ArrayList;

import es.dmoral.toasty.Toasty;

/**
 * Takes pictures through the device's camera app, each saved under getFilesDir(). "Use Photos"
 * returns RESULT_OK with the file paths under "result".
 */
public class CameraActivity extends AppCompatActivity {

    private static final int TAKE_PICTURE = 1;

    private final ArrayList<String> paths = new ArrayList<>();
    private File pendingFile;
    private ImageView imgPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        setTitle("Camera");

        if (savedInstanceState != null) {
            paths.addAll(savedInstanceState.getStringArrayList("paths"));
            String pending = savedInstanceState.getString("pending");
            pendingFile = pending != null ? new File(pending) : null;
        }

        imgPreview = findViewById(R.id.imgPreview);
        Button btnCapture = findViewById(R.id.btnCapture);
        Button btnDone = findViewById(R.id.btnDone);

        btnCapture.setOnClickListener(v -> takePicture());
        btnDone.setOnClickListener(v -> {
            if (paths.isEmpty()) {
                Toasty.warning(this, "Take a photo first", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            data.putStringArrayListExtra("result", paths);
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    private void takePicture() {
        pendingFile = new File(getFilesDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, "com.drarovik.yiasintelex", pendingFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toasty.warning(this, "No camera app found", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PICTURE || pendingFile == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && pendingFile.length() > 0) {
            paths.add(pendingFile.getAbsolutePath());
            imgPreview.setImageBitmap(BitmapFactory.decodeFile(pendingFile.getAbsolutePath()));
        } else {
            pendingFile.delete();
        }
        pendingFile = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("paths", paths);
        outState.putString("pending", pendingFile != null ? pendingFile.getAbsolutePath() : null);
    }
}
