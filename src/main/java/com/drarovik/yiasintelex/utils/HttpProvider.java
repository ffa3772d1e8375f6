/*
 * Builds full request URLs from relative paths and sends POST requests with android-async-http,
 * each through a new AsyncHttpClient. The three senders differ only in content type and headers:
 * the login sender takes the content type from the caller, genericPost always sends JSON, and
 * changePassPost also adds the session token.
 */
package com.drarovik.yiasintelex.utils;

import android.content.Context;

import com.drarovik.yiasintelex.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Asynchronous requests to the school's server, made on the UI thread; the handlers are called
 * back on it. Paths are relative to the base URL kept in R.string.base_url.
 */
public class HttpProvider {

    /**
     * The parts are joined with no slash handling. A base of "B/" plus "login" gives "B/login",
     * and a base of "B" gives "Blogin", so exactly one side must carry the slash.
     */
    public static String getAbsoluteUrl(Context context, String relativeUrl) {
        return context.getString(R.string.base_url) + relativeUrl;
    }

    public static void postLogin(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
        new AsyncHttpClient().post(context, getAbsoluteUrl(context, url), entity, contentType, responseHandler);
    }

    public static void genericPost(Context context, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        new AsyncHttpClient().post(context, getAbsoluteUrl(context, url), entity, "application/json", responseHandler);
    }

    public static void changePassPost(Context context, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The header is set only on this request's own client, so other requests never carry the
        // token. The value is "Token " followed by the stored token.
        client.addHeader("Authorization", "Token " + UserSession.getToken(context));
        client.post(context, getAbsoluteUrl(context, url), entity, "application/json", responseHandler);
    }
}
