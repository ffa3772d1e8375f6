/*
 * Callbacks that report a request's success, failure with status code, progress as max and
 * current, and spinner visibility, mostly tagged by request type.
 */
package com.drarovik.yiasintelex.interfaces;

public interface HttpRequestServiceListener {
	void onSuccess(String response);
	void onFailure(int statusCode, String response, String requestType);
	void onSuccess(String requestType, boolean isEmpty);
	void onUpdate(int max, int progress, String requestType);
	void showSpinner(boolean show, String requestType);
}
