/*
 * Shows a spinner dialog whose caption comes from the "MESSAGE" argument, falling back to
 * "Loading..." when that argument is absent or empty. onCreate reads the argument, onCreateView
 * inflates the layout and sets the caption, and onResume stretches the window to full width.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.utils.Utility;

public class LoadingDialogFragment  extends DialogFragment {

    private TextView tvLoading;
    private String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            if (getArguments() != null) {
                // Read in onCreate so the caption is ready before onCreateView sets it.
                message = getArguments().getString("MESSAGE");
            }
        }
        catch (Exception ex)
        {
            // Failures here are reported through Utility.showError rather than thrown.
            Utility.showError(getFragmentManager(), "Error LoadingDialogFragment onCreate: " + ex.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is requested only when the window exists.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.loading_dialog_fragment, container, false);

        tvLoading = view.findViewById(R.id.tvLoading);

        // Covers both a missing argument, where message stays null, and an empty string.
        if(TextUtils.isEmpty(message))
            message = "Loading...";

        tvLoading.setText(message);

        return view;
    }

    @Override
    public void onResume() {
        // Width matches the parent and height wraps the caption. super.onResume() is called inside
        // this check.
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            getDialog().getWindow().setAttributes(params);

            super.onResume();
        }
    }
}
