// Stand-in for the material-dialogs library: the button of a dialog that was pressed.
package com.afollestad.materialdialogs;

/**
 * Names a dialog button.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
