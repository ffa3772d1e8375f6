package com.drarovik.yiasintelex.models;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.util.Preconditions;

import com.drarovik.yiasintelex.activities.PayMayaCheckoutActivity;
import com.drarovik.yiasintelex.interfaces.PayMayaCheckoutCallback;

import org.json.JSONObject;

/**
 * Launches the PayMaya checkout screen and forwards its result to a callback.
 */
public class PayMayaCheckout {

    /**
     * Lets onActivityResult pick out this checkout's result from other requests started by the
     * same activity.
     */
    private static final int CHECKOUT_REQUEST_CODE = 707;

    private PayMayaCheckoutCallback mCallback;

    /**
     * @param callback The callback interface that will be used to provide responses back to caller.
     */
    public PayMayaCheckout(PayMayaCheckoutCallback callback) {
        // Throws NullPointerException at construction if callback is null, so later callback calls
        // need no null check.
        this.mCallback = Preconditions.checkNotNull(callback, "callback");
    }

    /**
     * Execute the checkout as configured in {@link JSONObject}.
     *
     * @param activity      The {@link Activity} context in which the checkout form will be
     *                      launched.
     * @param checkoutTx    The checkout transaction configured as {@link JSONObject}.
     */
    public void execute(Activity activity, JSONObject checkoutTx) {
        Bundle bundleExtras = new Bundle();
        Intent intent = new Intent(activity, PayMayaCheckoutActivity.class);
        // These extra keys must match the ones PayMayaCheckoutActivity reads.
        intent.putExtra("extras_bundle", bundleExtras);
        // JSONObject is not Parcelable, so the transaction is sent as its string form.
        intent.putExtra("extras_json_bundle",
                checkoutTx.toString());
        activity.startActivityForResult(intent, CHECKOUT_REQUEST_CODE);
    }

    /**
     * Passes the checkout activity's result to the callback.
     *
     * @param requestCode The request code passed to the {@link
     *                    Activity#startActivityForResult(Intent, int)} call.
     * @param resultCode  The result code returned by the checkout activity.
     * @param data        The {@link Intent} data of the result from the checkout activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its onActivityResult calls here. Results for any other
        // request code are ignored.
        if (requestCode == CHECKOUT_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    String successMessage =
                            data.getStringExtra("extras_success_message");
                    mCallback.onCheckoutSuccess(successMessage);
                    break;
                }
                // 1063 is treated as the failure result, and the failure message is taken from the
                // result data.
                case 1063: {
                    String failureMessage =
                            data.getStringExtra("extras_failure_message");
                    mCallback.onCheckoutFailure(failureMessage);
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    mCallback.onCheckoutCanceled();
                    break;
                }
                // Any other result code reaches no callback method.
                default:
                    break;
            }
        }
    }
}
