// Stand-in for the material-dialogs library: a platform AlertDialog, plus the button callback type.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A real dialog; MaterialStyledDialog fills in its title, view and buttons.
 */
public class MaterialDialog extends AlertDialog {

    /** Called when a dialog button is pressed. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /**
     * Made from a Context here; the library builds it through MaterialDialog.Builder.
     */
    public MaterialDialog(Context context) {
        super(context);
    }
}
