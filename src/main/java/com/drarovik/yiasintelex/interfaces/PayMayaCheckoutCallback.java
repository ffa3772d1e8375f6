/*
 * Callbacks that report a checkout's outcome: success with its id, failure with a message, or
 * cancellation.
 */
package com.drarovik.yiasintelex.interfaces;

public interface PayMayaCheckoutCallback {
	void onCheckoutSuccess(String checkoutId);
	void onCheckoutFailure(String message);
	void onCheckoutCanceled();
}
