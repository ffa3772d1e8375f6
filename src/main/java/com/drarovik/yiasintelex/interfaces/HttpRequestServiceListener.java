package com.drarovik.yiasintelex.interfaces;

/**
 * Implementers must handle both onSuccess overloads, since callers may use either one.
 */
public interface HttpRequestServiceListener {
	void onSuccess(String response);
	void onFailure(int statusCode, String response, String requestType);
	void onSuccess(String response, boolean deleteRecord);
	void onUpdate(int statusCode, int index, String requestType);
	void showSpinner(boolean show, String message);
}
