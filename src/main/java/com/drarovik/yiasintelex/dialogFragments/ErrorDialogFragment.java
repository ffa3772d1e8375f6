/*
 * Builds a plain alert titled "Error" whose text comes from the "ERROR_MESSAGE" argument, falling
 * back to an empty message when the arguments bundle is missing or empty.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String errorMessage;
        Bundle bundle = this.getArguments();
        // A bundle that has entries but no "ERROR_MESSAGE" key gives a null message.
        if(bundle != null && bundle.size() > 0){
            errorMessage = bundle.getString("ERROR_MESSAGE");
        }else{
            errorMessage = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error")
               .setMessage(errorMessage)
               .setPositiveButton("Close", null);
        return builder.create();
    }

}
