/*
 * Shows an editable profile form for a User passed in the launching intent, split across three
 * scroll panels that three tab buttons switch between, and sends edits or a new profile picture to
 * the server. Saving builds a JSON body from the form fields and runs UpdateProfile with action
 * set to update_profile. Picking an image from the gallery or the camera screen runs UpdateProfile
 * with action upload_profile_pic and also stores the path on the user right away. Both
 * doInBackground and onPostExecute switch on the shared action field, so it must be set before
 * each task starts and stay put until that task finishes. A successful profile update copies the
 * form back into the user, saves it and closes the screen.
 */
package com.drarovik.yiasintelex.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.LoadingDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    private Button btnBasicInfo, btnPersonalInfo, btnContactInfo, btnCamera, btnGallery;
    /**
     * Only one of these panels is visible at a time; each tab's click handler shows its own panel
     * and sets the other two to GONE.
     */
    private ScrollView svBasicInfo, svPersonalInfo, svContactInfo;
    private EditText etFirstName, etLastName, etMiddleName, etGender, etEmail, etContactNo, etTelephone, etBirthplace, etNationality,
    etReligion, etAddress, etCity, etFathersName, etFathersContactNo, etMothersName, etMothersContactNo, etBirthdate;
    private ImageView imgProfPic;

    /**
     * Chooses which request UpdateProfile sends and how its result is handled; it is read on the
     * background thread and again in onPostExecute, so each task relies on this value until its
     * onPostExecute has run.
     */
    private String action;
    private Context context;
    private TextView tvSave;
    /**
     * Read from the USER parcelable extra; loadFormData, saveAttachment and the save path call
     * methods on it without null checks, so the launching intent has to supply it.
     */
    private User user;
    /**
     * Request codes that let onActivityResult tell apart the system capture intent, CameraActivity
     * and the gallery pick.
     */
    private final int CAMERA = 997, OPEN_CAMERA_ACTIVITY = 998, CODE_GALLERY_REQUEST = 999;

    /**
     * Passed as EXTRA_OUTPUT by takePhoto and then replaced by the data URI that the CAMERA result
     * returns.
     */
    private Uri cameraFiles;
    private String takenPhotoPath;

    /**
     * Paths that CameraActivity returns under the extra "result"; each one is uploaded and saved
     * in turn.
     */
    private ArrayList<String> cameraPath;

    /**
     * Last chosen birth date; setDefaultValue sets it to the current time and setDate replaces it.
     * The request body is built from the text field, not from this value.
     */
    private Date birthDate;
    /**
     * Created along with the activity instance, so setDefaultValue takes the time at which the
     * activity object was built.
     */
    private Calendar calendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup, including a missing USER extra that makes loadFormData throw,
        // is only logged, and the screen stays with whatever was wired before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_profile_activity);

            context = this;

            if(getIntent() != null) {
                user = getIntent().getParcelableExtra("USER");
            }

            // Runs after user is read, because initializeViews ends by filling the form from it.
            initializeViews();

        } catch (Exception e) {
            Debugger.logD("onCreate error " + e.getMessage());
        }
    }

    /**
     * Binds the views, installs the toolbar and every click handler, then fills the form; any
     * failure is rethrown as a new Exception carrying the original message, which onCreate logs.
     */
    private void initializeViews() throws Exception {
        try {
            Toolbar tbEditProfile = findViewById(R.id.tbEditProfile);
            setSupportActionBar(tbEditProfile);
            setTitle("Edit Profile");
            tbEditProfile.setTitleTextColor(getResources().getColor(R.color.colorWhite));

            ActionBar actionBar = getSupportActionBar();

            // Throwing here skips the rest of the setup, so none of the views below get bound or
            // wired.
            if(actionBar == null) {
                throw new Exception("Error actionBar is null");
            }

            actionBar.setDisplayHomeAsUpEnabled(true);

            // SRC_ATOP tints the up arrow white while keeping its shape, matching the toolbar
            // title color set above.
            Drawable upArrow = context.getResources().getDrawable(R.drawable.custom_up_button);
            upArrow.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

            btnCamera = findViewById(R.id.btnCamera);
            btnGallery = findViewById(R.id.btnGallery);

            imgProfPic = findViewById(R.id.imgProfiPic);

            etFirstName = findViewById(R.id.etFirstName);
            etLastName = findViewById(R.id.etLastName);
            etMiddleName = findViewById(R.id.etMiddleName);
            etGender = findViewById(R.id.etGender);
            etEmail = findViewById(R.id.etEmail);
            etContactNo = findViewById(R.id.etContactNo);
            etTelephone = findViewById(R.id.etTelephone);
            etBirthdate = findViewById(R.id.etBirthDate);
            etBirthplace = findViewById(R.id.etBirthplace);
            etNationality = findViewById(R.id.etNationality);
            etReligion = findViewById(R.id.etReligion);
            etAddress = findViewById(R.id.etAddress);
            etCity = findViewById(R.id.etCity);
            etFathersName = findViewById(R.id.etFathersName);
            etFathersContactNo = findViewById(R.id.etFathersContactNo);
            etMothersName = findViewById(R.id.etMothersName);
            etMothersContactNo = findViewById(R.id.etMothersContactNo);

            tvSave = findViewById(R.id.tvSave);

            btnBasicInfo = findViewById(R.id.bntBasicInfo);
            btnPersonalInfo = findViewById(R.id.btnPersonalInfo);
            btnContactInfo = findViewById(R.id.btnContactInfo);

            svBasicInfo = findViewById(R.id.svBasicInfo);
            svPersonalInfo = findViewById(R.id.svPersonalInfo);
            svContactInfo = findViewById(R.id.svContactInfo);

            // setDefaultValue later in this method sets another click listener on this field, and
            // a view keeps only one, so that listener is the one in effect.
            etBirthdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera opens only when Utility.askPermissions returns true; otherwise
                    // this tap does nothing further.
                    if (Utility.askPermissions(EditProfileActivity.this)) {
                        openCamera();
                    }
                }
            });

            btnGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utility.askPermissions(EditProfileActivity.this)) {
                        openGallery();
                    }
                }
            });

            // Basic info starts as the selected tab, given the same highlighted style its click
            // handler applies.
            btnBasicInfo.setBackgroundResource(R.drawable.button_profile);
            btnBasicInfo.setTextColor(context.getResources().getColor(R.color.colorWhite));

            // Each tab handler highlights its own button, resets the other two to the card_edge
            // style with black text, and shows only its own panel.
            btnBasicInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnBasicInfo.setBackgroundResource(R.drawable.button_profile);
                    btnBasicInfo.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    btnPersonalInfo.setBackgroundResource(R.drawable.card_edge);
                    btnPersonalInfo.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    btnContactInfo.setBackgroundResource(R.drawable.card_edge);
                    btnContactInfo.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    svBasicInfo.setVisibility(View.VISIBLE);
                    svPersonalInfo.setVisibility(View.GONE);
                    svContactInfo.setVisibility(View.GONE);
                }
            });

            btnPersonalInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnPersonalInfo.setBackgroundResource(R.drawable.button_profile);
                    btnPersonalInfo.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    btnBasicInfo.setBackgroundResource(R.drawable.card_edge);
                    btnBasicInfo.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    btnContactInfo.setBackgroundResource(R.drawable.card_edge);
                    btnContactInfo.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    svPersonalInfo.setVisibility(View.VISIBLE);
                    svBasicInfo.setVisibility(View.GONE);
                    svContactInfo.setVisibility(View.GONE);
                }
            });

            btnContactInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnContactInfo.setBackgroundResource(R.drawable.button_profile);
                    btnContactInfo.setTextColor(context.getResources().getColor(R.color.colorWhite));

                    btnBasicInfo.setBackgroundResource(R.drawable.card_edge);
                    btnBasicInfo.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    btnPersonalInfo.setBackgroundResource(R.drawable.card_edge);
                    btnPersonalInfo.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    svContactInfo.setVisibility(View.VISIBLE);
                    svBasicInfo.setVisibility(View.GONE);
                    svPersonalInfo.setVisibility(View.GONE);
                }
            });

            // Save sends the whole form as one JSON body, not only the fields that changed.
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(Utility.haveNetworkConnection(context)) {
                            action = "update_profile";
                            // action is set before execute() because the task reads it when it
                            // runs; the path argument is only read for upload_profile_pic.
                            new UpdateProfile(context, profileParams(), "").execute();
                        } else {
                            Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                        }
                    } catch (Exception e) {
                        Debugger.logD("onClick error " + e.getMessage());
                    }
                }
            });

            // Both calls need the views bound above: setDefaultValue attaches the birth date
            // listener and loadFormData writes into every field.
            setDefaultValue();
            loadFormData();

        } catch (Exception e) {
            throw new Exception("showExerciseNameAndScore error " + e.getMessage());
        }
    }

    /**
     * Sets up birth date picking: tapping the field opens a picker at today's date, and the date
     * listener formats the picked day into the field. The field is disabled while the dialog is
     * open so a second tap cannot open another dialog, and both the set and cancel paths enable it
     * again.
     */
    private void setDefaultValue() {
        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                try {
                    // DatePicker months are zero-based, as GregorianCalendar expects, so picking
                    // 15 March 2000 gives year 2000, month 2, day 15.
                    GregorianCalendar gc = new GregorianCalendar(year, month, day);
                    setDate(gc);
                    etBirthdate.setEnabled(true);
                } catch (Exception e) {
                    Toasty.warning(context, getResources().getString(R.string.server_error)).show();
                }
            }
        };

        etBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etBirthdate.setEnabled(false);
                hideKeyboard();
                // A fresh Calendar, so the picker opens at today's date rather than at the birth
                // date already in the field.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                // Cancelling the dialog re-enables the field that the click handler disabled.
                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        etBirthdate.setEnabled(true);
                    }
                });
            }
        });
        // Until a date is picked, birthDate holds the time at which the calendar field was
        // created.
        birthDate = calendar.getTime();
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if(view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stores the picked date and writes its text form from Utility.convertDatetoStringDate into
     * the field; a conversion failure shows a warning toast and leaves the previous text in place.
     */
    private void setDate(Calendar calendar) {
        try {
            this.birthDate = calendar.getTime();
            etBirthdate.setText(Utility.convertDatetoStringDate(birthDate));
        } catch (Exception e) {
            Toasty.warning(context, getResources().getString(R.string.server_error)).show();
        }
    }

    /**
     * Copies each user value into its field, then loads the picture. Every getter result is
     * compared with equals, so each getter has to return a non-null string here.
     */
    private void loadFormData() {

        // Values holding the text "null" are shown as empty fields
        etFirstName.setText(!user.getFirstName().equals("null") ? user.getFirstName() : "");
        etLastName.setText(!user.getLastName().equals("null") ? user.getLastName() : "");
        etMiddleName.setText(!user.getMiddleName().equals("null") ? user.getMiddleName() : "");
        etGender.setText(!user.getGender().equals("null") ? user.getGender() : "");
        etEmail.setText(!user.getEmail().equals("null") ? user.getEmail() : "");
        etContactNo.setText(!user.getContactNo().equals("null") ? user.getContactNo() : "");
        etTelephone.setText(!user.getTelephone().equals("null") ? user.getTelephone() : "");
        etBirthdate.setText(!user.getDateOfBirth().equals("null") ? user.getDateOfBirth() : "");
        etBirthplace.setText(!user.getBirthplace().equals("null") ? user.getBirthplace() : "");
        etNationality.setText(!user.getNationality().equals("null") ? user.getNationality() : "");
        etReligion.setText(!user.getReligion().equals("null") ? user.getReligion() : "");
        etAddress.setText(!user.getAddress().equals("null") ? user.getAddress() : "");
        etCity.setText(!user.getCity().equals("null") ? user.getCity() : "");
        etFathersName.setText(!user.getFathersName().equals("null") ? user.getFathersName() : "");
        etFathersContactNo.setText(!user.getFathersContactNo().equals("null") ? user.getFathersContactNo() : "");
        etMothersName.setText(!user.getMothersName().equals("null") ? user.getMothersName() : "");
        etMothersContactNo.setText(!user.getMothersContactNo().equals("null") ? user.getMothersContactNo() : "");

        // Two loads target imgProfPic. This one uses the raw stored value, and only when it is a
        // local file path, as after a pick; a server-relative path would fail here and clear the
        // view. displayProfilePic loads the value prefixed with the server base address.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = requestOptions.optionalCircleCrop();
        if (new File(user.getImage()).isAbsolute()) {
            Glide.with(context)
                    .load(user.getImage())
                    .apply(requestOptions)
                    .into(imgProfPic);
        }

        displayProfilePic(user.getImage(), imgProfPic);

    }

    /**
     * Loads the server copy of the picture by prefixing path with the fixed base address, so a
     * stored path images/a.jpg becomes the base address followed by images/a.jpg. It is decoded as
     * a Bitmap into a custom target that sets the view only once decoding succeeds; a failed load
     * or a cleared request leaves whatever the view already shows.
     */
    private void displayProfilePic(String path, ImageView imgProfilePic) {
        String image = "https://www.app.example/" + path;
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = requestOptions.optionalCircleCrop();
        Glide.with(context).asBitmap().load(image).apply(requestOptions).into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                imgProfilePic.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * On API 19 exactly it uses the system image capture intent, answered under CAMERA; every
     * other version opens CameraActivity, answered under OPEN_CAMERA_ACTIVITY with a list of
     * paths.
     */
    private void openCamera() {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                takePhoto();
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {
            startActivityForResult(new Intent(context, CameraActivity.class), OPEN_CAMERA_ACTIVITY);
        }

    }

    private void takePhoto() {
        // Result comes back to onActivityResult under the CAMERA request code.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE_SECURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);
        startActivityForResult(cameraIntent, CAMERA);
    }

    public void openGallery() {
        // Limited to image MIME types; the picked content URI is resolved to a file path in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    /**
     * Routes the three request codes. Each branch also needs RESULT_OK and non-null data, so a
     * cancelled pick or capture changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_GALLERY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            try {

                Uri imageUri = data.getData();
                // Resolves the content URI to a file path through the MediaStore DATA column; that
                // path is then uploaded and stored as it is.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imagePath = cursor.getString(columnIndex);
                cursor.close();

                // saveAttachment runs whether or not there is a connection, so the new path is
                // stored and shown locally even when no upload starts.
                if(Utility.haveNetworkConnection(context)) {
                    action = "upload_profile_pic";
                    new UpdateProfile(context, null, imagePath).execute();
                } else {
                    Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                }

                saveAttachment(imagePath);

            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (requestCode == CAMERA && resultCode == Activity.RESULT_OK && data != null) {

            try {
                // This branch only stores and shows the captured photo; unlike the other two
                // branches it starts no upload.
                cameraFiles = data.getData();

                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);

                saveAttachment(takenPhotoPath);

            } catch (Exception e) {

                e.printStackTrace();
            }

        } else if (requestCode == OPEN_CAMERA_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {

            try {
                cameraPath = data.getStringArrayListExtra("result");

                // Each path gets its own upload task and save, so with several paths the last one
                // in the list is the one left on the user.
                for (String path : cameraPath) {

                    if(Utility.haveNetworkConnection(context)) {
                        action = "upload_profile_pic";
                        new UpdateProfile(context, null, path).execute();
                    } else {
                        Toasty.warning(context, getString(R.string.internet_connection_required)).show();
                    }

                    saveAttachment(path);

                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Stores the path on the user and persists it with save(), then shows it the same way
     * loadFormData does: a direct load when the path is absolute, and the server-prefixed load in
     * every case.
     */
    private void saveAttachment(String path) {
        try {

            user.setImage(path);
            user.save();

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.optionalCircleCrop();
            if (new File(user.getImage()).isAbsolute()) {
                Glide.with(context)
                        .load(user.getImage())
                        .apply(requestOptions)
                        .into(imgProfPic);
            }

            displayProfilePic(user.getImage(), imgProfPic);

        } catch (Exception e) {
            Debugger.logD("saveAttachment error " + e.getMessage());
        }
    }

    /**
     * Builds the update request body from the form text plus the user's current image path and
     * username, under the server's field names. If anything here throws, the error is logged and
     * null is returned and handed to the task.
     */
    private StringEntity profileParams() {

        StringEntity stringEntity = null;

        try {
            JSONObject jsonParams = new JSONObject();

            jsonParams.put("address", etAddress.getText().toString());
            jsonParams.put("birthplace", etBirthplace.getText().toString());
            jsonParams.put("city", etCity.getText().toString());
            jsonParams.put("contact_number", etContactNo.getText().toString());
            jsonParams.put("date_of_birth", etBirthdate.getText().toString());
            jsonParams.put("email", etEmail.getText().toString());
            jsonParams.put("fathers_contact_no", etFathersContactNo.getText().toString());
            jsonParams.put("fathers_name", etFathersName.getText().toString());
            jsonParams.put("first_name", etFirstName.getText().toString());
            jsonParams.put("gender", etGender.getText().toString());
            jsonParams.put("middle_name", etMiddleName.getText().toString());
            jsonParams.put("mothers_contact_no", etMothersContactNo.getText().toString());
            jsonParams.put("mothers_name", etMothersName.getText().toString());
            jsonParams.put("nationality", etNationality.getText().toString());
            // Taken from the user rather than a field, so a picture stored by saveAttachment
            // earlier on this screen is sent with the profile.
            jsonParams.put("profile_image", user.getImage());
            jsonParams.put("religion", etReligion.getText().toString());
            jsonParams.put("telephone", etTelephone.getText().toString());
            jsonParams.put("last_name", etLastName.getText().toString());
            jsonParams.put("username", user.getUsername());

            stringEntity = new StringEntity(jsonParams.toString());

        } catch (Exception e) {
            Debugger.logD("params error " + e.getMessage());
        }

        return stringEntity;
    }

    /**
     * Runs one server request off the main thread while a non-cancellable loading dialog is shown,
     * then reports the outcome on the main thread. The kind of request comes from the outer action
     * field; the constructor supplies the body or the file path, whichever that action needs.
     */
    public class UpdateProfile extends AsyncTask<String, Integer, String> {

        /**
         * These fields are written by the listener on the background thread and read in
         * onPostExecute. message starts empty, so a thrown exception leaves it as "FAILED" and
         * counts as a failure.
         */
        private String message = "";
        private boolean isFailed;

        /**
         * Shadows the activity's context field; the activity passes itself, so both refer to the
         * same object.
         */
        private Context context;
        private StringEntity stringEntity;
        private String path;

        /**
         * One dialog per task instance, shown in onPreExecute and dismissed in onPostExecute.
         */
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

        private UpdateProfile(Context context, StringEntity stringEntity, String path) {
            this.context = context;
            this.stringEntity = stringEntity;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Bundle bundle = new Bundle();
            // The same "Uploading..." message is shown for a profile save as for a picture upload.
            bundle.putString("MESSAGE", "Uploading...");
            loadingDialogFragment.setArguments(bundle);
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            loadingDialogFragment.setCancelable(false);

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionData transactionData = new TransactionData(context);
                // onPostExecute reads message and isFailed, so the outcome must be recorded
                // through this listener before doInBackground returns. onFailure and a thrown
                // exception set isFailed to true.
                transactionData.setListener(new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String response) {

                        message = response;
                        isFailed = false;

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onFailure(int statusCode, String response, String requestType) {

                        message = response;
                        isFailed = true;

                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                });

                // An action matching neither case sends nothing, which leaves message empty and
                // isFailed false, and onPostExecute then treats the run as a success.
                switch (action) {
                    case "update_profile":
                        transactionData.updateProfile(stringEntity);
                        break;
                    case "upload_profile_pic":
                        transactionData.uploadProfilePicture(path);
                        break;
                }


            } catch (Exception e) {
                message += "FAILED";
                isFailed = true;
            }
            // This value becomes onPostExecute's result: the server response text from either
            // listener callback, or the "FAILED" text after an exception.
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // Both failure cases show the result text in a long warning toast.
                if (isFailed) {
                    switch (action) {
                        case "update_profile":
                            Toasty.warning(context, result, Toast.LENGTH_LONG).show();
                            break;
                        case "upload_profile_pic":
                            Toasty.warning(context, result, Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    switch (action) {
                        case "update_profile":
                            // The form is copied into the user only after the server accepts the
                            // update, so a failed save leaves the stored user unchanged.
                            user.setFirstName(etFirstName.getText().toString());
                            user.setLastName(etLastName.getText().toString());
                            user.setMiddleName(etMiddleName.getText().toString());
                            user.setGender(etGender.getText().toString());
                            user.setEmail(etEmail.getText().toString());
                            user.setContactNo(etContactNo.getText().toString());
                            user.setTelephone(etTelephone.getText().toString());
                            user.setDateOfBirth(etBirthdate.getText().toString());
                            user.setBirthplace(etBirthplace.getText().toString());
                            user.setNationality(etNationality.getText().toString());
                            user.setReligion(etReligion.getText().toString());
                            user.setAddress(etAddress.getText().toString());
                            user.setCity(etCity.getText().toString());
                            user.setFathersName(etFathersName.getText().toString());
                            user.setFathersContactNo(etFathersContactNo.getText().toString());
                            user.setMothersName(etMothersName.getText().toString());
                            user.setMothersContactNo(etMothersContactNo.getText().toString());
                            // saveAttachment saves the user, now holding the copied fields, and
                            // reloads the picture; the next two lines set the same image path
                            // again and save a second time.
                            saveAttachment(user.getImage());
                            user.setImage(user.getImage());
                            user.save();
                            Toasty.success(context, "You have successfully edited your profile.").show();
                            // A successful profile update closes the screen.
                            finish();
                            break;
                        case "upload_profile_pic":
                            // After an upload the screen stays open; the picked path was already
                            // stored by saveAttachment in onActivityResult.
                            Toasty.success(context, "Successfully uploaded!").show();
                            break;
                    }
                }

                loadingDialogFragment.dismiss();

            } catch (Exception e) {
                Debugger.logD("UpdateProfile onPostExecute error " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar up arrow acts like the back button; true is returned for every item, so no
        // menu item falls through to default handling.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
