/*
 * Shows a full-screen dialog that greets the stored user, links to profile editing and lets the
 * user pick a profile picture to upload. The picture button opens a system image chooser.
 * onActivityResult turns the returned content URI into a file path through the media store, shows
 * the file name and, when a network connection exists, hands the path to UploadProfilePicture.
 * That task runs the upload through TransactionData on a background thread and reports the outcome
 * with a toast on the main thread.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.EditProfileActivity;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;

public class CompleteRequirementsDialogFragment extends DialogFragment {

    /**
     * The inflated root, kept so initializeUI can look up its child views; context is taken from
     * it and used for toasts, intents and the content resolver.
     */
    private View view;
    private Context context;

    private ImageView imgClose;
    private TextView tvGreetings;
    private TextView tvEditProfile;
    private Button btnProfilePicture;
    private TextView tvChosenFile;

    /**
     * Request code for the image chooser; onActivityResult handles a result only when it carries
     * this same code.
     */
    private final int PICK_IMAGE = 0;
    private String path;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.complete_requirements_dialog_fragment, container);
        context = view.getContext();

        initializeUI();

        return view;
    }

    private void initializeUI(){
        imgClose = view.findViewById(R.id.imgClose);
        tvGreetings = view.findViewById(R.id.tvGreetings);
        tvEditProfile = view.findViewById(R.id.tvEditProfile);
        btnProfilePicture = view.findViewById(R.id.btnPicture);
        tvChosenFile = view.findViewById(R.id.tvChosenFile);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Declared final so the edit-profile click listener can capture it; that listener passes
        // this same object as the "USER" extra, which compiles only because User is Parcelable or
        // Serializable.
        final User user = new User(context);
        tvGreetings.setText("Hi "+user.getFullName()+"!");

        tvEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.putExtra("USER", user);
                intent.setClass(context, EditProfileActivity.class);
                startActivity(intent);
            }
        });

        btnProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The gallery opens only when Utility.askPermissions returns true; on false this
                // click does nothing further.
                if(Utility.askPermissions(getActivity())){
                    openGallery();
                }
            }
        });
    }

    public void openGallery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
    }

    /**
     * Cancelled picks, other request codes and a null Intent fall through without any toast. Any
     * failure inside the block, such as a null cursor from query or a null path that makes new
     * File throw, lands in the catch and shows the same toast as a failed upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        try {
            super.onActivityResult(requestCode, resultCode, result);
            if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && result != null) {
                // Resolve the picked image's file path from the media store
                Uri selectedImage = result.getData();
                // Asking only for the DATA column yields the picked image's file-system path
                // rather than its content URI.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor =
                        context.
                                getContentResolver().query(
                                selectedImage,
                                filePathColumn,
                                null,
                                null,
                                null);
                // The moveToFirst result is not checked, so an empty cursor makes getString throw
                // into the catch below, which shows the failure toast.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);
                cursor.close();
                File file = new File(path);
                // Only the last name is shown, e.g. a path ending in /DCIM/pic.jpg shows pic.jpg.
                tvChosenFile.setText(file.getName());

                // Without a connection the path is still stored and shown, but no upload starts.
                if(Utility.haveNetworkConnection(context)){
                    new UploadProfilePicture(context, path).execute();
                } else{
                    Toasty.warning(context,getString(R.string.internet_connection_required)).show();
                }
            }
        } catch (Exception e) {
            Debugger.logD(" onActivityResult error "+e.getMessage());
            Toasty.warning(context, "Failed to Upload", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it holds no reference to the fragment, only the Context and path given to its
     * private constructor. Its String result is the failure text, and it is empty on success.
     */
    public static class UploadProfilePicture extends AsyncTask<String, Integer, String> {

        private Context context;
        private String file;
        /**
         * Starts empty, so an upload whose listener never calls onFailure counts as a success in
         * onPostExecute.
         */
        private String message = "";
        private String response;

        private UploadProfilePicture(Context context, String file){
            this.context = context;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // message is read right after uploadProfilePicture returns, so only listener calls
            // made before that return change the result.
            try {
                TransactionData transactionData = new TransactionData(context);
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String response) {
                        message = "";
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onFailure(int resultCode, String message, String requestType) {
                        // Qualified with UploadProfilePicture.this because the parameter named
                        // message hides the field.
                        UploadProfilePicture.this.message = message;
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });
                transactionData.uploadProfilePicture(file);
            }catch (Exception e){
                // The exception's message replaces message, so onPostExecute treats it like a
                // server failure text.
                return e.getMessage();
            }//end try/catch

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // Only an empty result counts as success. Any other text, whether the server's
                // failure text or an exception message, shows the failure toast. A null exception
                // message throws here and is only logged.
                if(message.equals("")){

                    Toasty.success(context, "Profile picture successfully uploaded!", Toast.LENGTH_LONG).show();

                } else {
                    Toasty.warning(context, "Failed to Upload", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e){
                Debugger.logD("onPostExecute "+e.getMessage());
            }
        }
    }

    /**
     * MATCH_PARENT on both axes with a transparent window background leaves only the layout's own
     * drawing visible, centered in the window.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setGravity(Gravity.CENTER);

        // Call super onResume after sizing
        super.onResume();
    }

    /**
     * DialogFragment passes this style when it builds the dialog, so the window starts with these
     * attributes before onResume sizes it.
     */
    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
