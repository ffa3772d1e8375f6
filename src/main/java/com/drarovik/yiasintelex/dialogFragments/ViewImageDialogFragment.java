/*
 * Shows a full-screen dialog that displays an image decoded by Glide from bytes passed in the
 * IMAGE_URL argument. onCreate sets the style and reads the bytes. onCreateView hides the image
 * behind a progress bar, and Glide's target swaps the two when the bitmap arrives or the load
 * fails. onStart then stretches the dialog window to fill the screen.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.utils.Utility;

public class ViewImageDialogFragment extends DialogFragment {

    private View view;
    /**
     * Raw image data from the "IMAGE_URL" byte-array argument; it stays null when there are no
     * arguments.
     */
    private byte[] imageBytes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // setStyle has to be called here, before the dialog is created, for the full-screen
            // style to apply.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
            if (getArguments() != null) {
                imageBytes = getArguments().getByteArray("IMAGE_URL");
            } else {
                // Missing arguments are reported through showError. imageBytes then stays null.
                throw new Exception("No image url");
            }
        } catch (Exception e) {
            // Errors are reported through showError and onCreate still returns, so the fragment
            // goes on to create its view.
            Utility.showError(getFragmentManager(), "Error ViewImageDialogFragment onCreate: " + e.toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Inflated with attachToRoot false, because the fragment attaches the returned view
            // itself.
            view = inflater.inflate(R.layout.view_image_dialog_fragment, container, false);
            final ImageView imageView = view.findViewById(R.id.imageView);
            // The image stays hidden and the progress bar shown until Glide delivers the bitmap or
            // reports that the load failed.
            imageView.setVisibility(View.GONE);
            final ProgressBar progressBar = view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // Glide.with(this) ties the request to this fragment's lifecycle, and asBitmap makes
            // the target receive a decoded Bitmap.
            Glide.with(this).asBitmap().load(imageBytes).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    progressBar.setVisibility(View.GONE);
                    Utility.showError(getFragmentManager(), "Error ViewImageDialogFragment: the image could not be loaded");
                }
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(resource);
                }
            });
        } catch (Exception e) {
            // If inflation failed, view may still be null here, and that null is what gets
            // returned.
            Utility.showError(getFragmentManager(), "Error ViewImageDialogFragment onCreateView: " + e.toString());
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog; the layout is set after
        // super.onStart, once the window exists.
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
