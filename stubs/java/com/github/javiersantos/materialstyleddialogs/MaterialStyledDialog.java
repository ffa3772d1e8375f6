// Stand-in for the MaterialStyledDialogs library: a real AlertDialog with the icon as its header,
// the custom view as its content and one positive button.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

/**
 * A built dialog, ready to show.
 */
public class MaterialStyledDialog {
    private final MaterialDialog dialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private Style style = Style.HEADER_WITH_ICON;
        private int iconRes;
        private View customView;
        private CharSequence positiveText;
        private MaterialDialog.SingleButtonCallback onPositive;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setPositiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The positive button closes the dialog and calls onPositive with POSITIVE. */
        public MaterialStyledDialog build() {
            final MaterialDialog dialog = new MaterialDialog(context);
            if (style == Style.HEADER_WITH_ICON && iconRes != 0) {
                // The header is just the icon, padded 16dp, on the dialog's plain background,
                // where the library draws the icon over a coloured header band.
                ImageView header = new ImageView(context);
                header.setImageResource(iconRes);
                int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
                header.setPadding(padding, padding, padding, padding);
                dialog.setCustomTitle(header);
            }
            if (customView != null) {
                dialog.setView(customView);
            }
            if (positiveText != null) {
                // Only a positive button is ever set; this Builder offers no negative or neutral
                // text.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, (d, which) -> {
                    if (onPositive != null) {
                        onPositive.onClick(dialog, DialogAction.POSITIVE);
                    }
                });
            }
            dialog.setCancelable(cancelable);
            return new MaterialStyledDialog(dialog);
        }
    }
}
