package com.drarovik.yiasintelex.billing;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;

/** Helpers for area F's screen tests. */
class Screens {

    /** The row view at position of a list the screen has filled, laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** A listener that keeps the last answer or failure message. */
    static class Answer implements HttpRequestServiceListener {
        String success;
        String failure;
        int code;

        @Override
        public void onSuccess(String data) {
            success = data;
        }

        @Override
        public void onSuccess(String data, boolean flag) {
        }

        @Override
        public void onFailure(int statusCode, String message, String type) {
            code = statusCode;
            failure = message;
        }

        @Override
        public void showSpinner(boolean show, String message) {
        }

        @Override
        public void onUpdate(int a, int b, String message) {
        }
    }
}
