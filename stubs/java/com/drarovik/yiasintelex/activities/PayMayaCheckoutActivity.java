// Stand-in for PayMaya's checkout screen, a billing service that can't be reached here. It reads
// what PayMayaCheckout sends and answers that nothing was paid (RESULT_CANCELED, which
// PayMayaCheckout.onActivityResult reports as onCheckoutCanceled). No other result comes from here.
package com.drarovik.yiasintelex.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class PayMayaCheckoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getBundleExtra("extras_bundle");
        String checkout = intent.getStringExtra("extras_json_bundle");
        Intent data = new Intent();
        try {
            // The amount asked for is kept in the answer, as the checkout would show it.
            data.putExtra("extras_json_bundle", new JSONObject(checkout).toString());
        } catch (Exception e) {
            data.putExtra("extras_json_bundle", String.valueOf(checkout));
        }
        if (extras != null) {
            data.putExtra("extras_bundle", extras);
        }
        // Finishes at once without showing a page, where the real checkout waits for the payer.
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
