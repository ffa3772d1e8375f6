/*
 * Shows the profile of the User built from the context in three switchable sections (basic,
 * personal and contact), each a ScrollView selected by its own button. onCreateView inflates the
 * layout, wires views and click handlers in initializeUI, then fills the fields in loadForm.
 * onResume calls loadForm again, so the view is re-read whenever the fragment resumes, including
 * after returning from the edit or change-password screens. loadForm also loads the picture
 * through Glide and hands its User to EditProfileActivity, and displayProfilePic fetches the
 * picture from the portal base URL into the image view.
 */
package com.drarovik.yiasintelex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.ChangePasswordActivity;
import com.drarovik.yiasintelex.activities.EditProfileActivity;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Utility;

import java.io.File;

public class ProfileFragment extends Fragment {

    private ImageView imgProfilePic, imgEditProfile;
    private TextView tvUsername, tvFullName, tvFirstName,
            tvLastName, tvMiddleName, tvGender, tvEmail, tvContactNo,
            tvTelephone, tvBirthdate, tvBirthplace, tvNationality,
            tvReligion, tvAddress, tvCity, tvFatherName,
            tvFathersContactNo, tvMotherName,
            tvMothersContactNo, tvChangePassword;

    private Button btnBasicInfo, btnPersonalInfo, btnContactInfo;

    private ScrollView svBasicInfo, svPersonalInfo, svContactInfo;

    /**
     * Captured once in onCreateView and used afterwards for resources, colors, Glide requests and
     * every intent.
     */
    private Context context;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.profile_fragment, container, false);
        context = getContext();
        // initializeUI must run before loadForm, because loadForm writes into the views it finds.
        initializeUI();
        loadForm();

        return view;
    }

    @Override
    public void onResume() {
        // onResume also follows onCreateView on first display, so loadForm runs twice then. On
        // later resumes it rebuilds the User, so changes saved in other screens appear.
        loadForm();
        super.onResume();
    }

    /**
     * initialize fragment views.
     */
    private void initializeUI(){
        imgProfilePic = view.findViewById(R.id.imgProfilePic);
        imgEditProfile = view.findViewById(R.id.imgEditProfile);

        tvUsername = view.findViewById(R.id.tvUsername);
        tvFullName = view.findViewById(R.id.tvFullName);
        tvFirstName = view.findViewById(R.id.tvFirstName);
        tvMiddleName = view.findViewById(R.id.tvMiddleName);
        tvLastName = view.findViewById(R.id.tvLastName);
        tvGender = view.findViewById(R.id.tvGender);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvContactNo = view.findViewById(R.id.tvContactNo);
        tvTelephone = view.findViewById(R.id.tvTelephone);
        tvBirthdate = view.findViewById(R.id.tvBirthdate);
        tvBirthplace = view.findViewById(R.id.tvBirthplace);
        tvNationality = view.findViewById(R.id.tvNationality);
        tvReligion = view.findViewById(R.id.tvReligion);
        tvAddress = view.findViewById(R.id.tvAddress);
        tvCity = view.findViewById(R.id.tvCity);
        tvFatherName = view.findViewById(R.id.tvFathersName);
        tvFathersContactNo = view.findViewById(R.id.tvFathersContactNo);
        tvMotherName = view.findViewById(R.id.tvMothersName);
        tvMothersContactNo = view.findViewById(R.id.tvMothersContactNo);

        btnBasicInfo = view.findViewById(R.id.bntBasicInfo);
        btnPersonalInfo = view.findViewById(R.id.btnPersonalInfo);
        btnContactInfo = view.findViewById(R.id.btnContactInfo);

        svBasicInfo = view.findViewById(R.id.svBasicInfo);
        svPersonalInfo = view.findViewById(R.id.svPersonalInfo);
        svContactInfo = view.findViewById(R.id.svContactInfo);

        tvChangePassword = view.findViewById(R.id.tvChangePassword);

        // The span covers the whole label, from 0 to its length of 16 characters, so the text
        // shows underlined like a link.
        SpannableString content = new SpannableString("Change Password?");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvChangePassword.setText(content);

        tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });


        // Basic is the default selected button. The button_profile background with white text
        // marks the active button, and card_edge with black text marks the others.
        btnBasicInfo.setBackgroundResource(R.drawable.button_profile);

        btnBasicInfo.setTextColor(context.getResources().getColor(R.color.colorWhite));

        // Each of the three handlers marks its own button active, marks the other two inactive,
        // and shows only its own ScrollView. All three must stay in step, so adding a section
        // means changing every handler.
        btnBasicInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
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
            public void onClick(View view) {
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
    }

    /**
     * Loads user's profile details into form.
     */
    private void loadForm() {
        try {
            // A fresh User is built per call and captured by the edit-icon listener below. Each
            // loadForm therefore replaces that listener with one carrying the latest data.
            final User user = new User(context);
            // TextUtils.isEmpty covers both null and empty. Either one skips picture loading and
            // leaves whatever image the view already shows.
            if (!TextUtils.isEmpty(user.getImage())) {
                // A picture picked or taken on the phone is an absolute file path and is loaded
                // straight into the view. A server path is loaded only by displayProfilePic, under
                // the server base URL, so no failed load of the bare path clears the view.
                if (new File(user.getImage()).isAbsolute()) {
                    RequestOptions options = new RequestOptions()
                            .optionalCircleCrop();
                    Glide.with(context).load(user.getImage()).apply(options).into(imgProfilePic);
                }
                // Runs for every non-empty path, absolute or not, so an absolute local path is
                // also requested under the base URL after the direct local load.
                displayProfilePic(user.getImage(), imgProfilePic);
            }

            imgEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("USER", user);
                    intent.setClass(context, EditProfileActivity.class);
                    startActivity(intent);
                }
            });

            // Stored values may be the literal text "null", which is shown as an empty field. A
            // getter returning a real null would throw here and jump to the catch, leaving this
            // and all later fields unset.
            tvFullName.setText(user.getFullName().equals("null") ? "" : user.getFullName());
            tvUsername.setText(user.getUsername().equals("null") ? "" : user.getUsername());
            tvFirstName.setText(user.getFirstName().equals("null") ? "" : user.getFirstName());
            tvLastName.setText(user.getLastName().equals("null") ? "" : user.getLastName());
            tvMiddleName.setText(user.getMiddleName().equals("null") ? "" : user.getMiddleName());
            tvGender.setText(user.getGender().equals("null") ? "" : user.getGender());
            tvEmail.setText(user.getEmail().equals("null") ? "" : user.getEmail());
            tvContactNo.setText(user.getContactNo().equals("null") ? "" : user.getContactNo());
            tvTelephone.setText(user.getTelephone().equals("null") ? "" : user.getTelephone());
            tvBirthdate.setText(user.getDateOfBirth().equals("null") ? "" : user.getDateOfBirth());
            tvBirthplace.setText(user.getBirthplace().equals("null") ? "" : user.getBirthplace());
            tvNationality.setText(user.getNationality().equals("null") ? "" : user.getNationality());
            tvReligion.setText(user.getReligion().equals("null") ? "" : user.getReligion());
            tvAddress.setText(user.getAddress().equals("null") ? "" : user.getAddress());
            tvCity.setText(user.getCity().equals("null") ? "" : user.getCity());
            tvFatherName.setText(user.getFathersName().equals("null") ? "" : user.getFathersName());
            tvFathersContactNo.setText(user.getFathersContactNo().equals("null") ? "" : user.getFathersContactNo());
            tvMotherName.setText(user.getMothersName().equals("null") ? "" : user.getMothersName());
            tvMothersContactNo.setText(user.getMothersContactNo().equals("null") ? "" : user.getMothersContactNo());
        } catch (Exception e) {
            // Reports any failure with the exception text. Fields set before the failure keep
            // their new values.
            Utility.showError(getFragmentManager(), "Error initializing views: " + e.toString());
        }
    }

    /**
     * Loads the profile picture from the server into the image view.
     * @param imagePath path of the image relative to the server root
     * @param imageView view that shows the picture
     */
    private void displayProfilePic(String imagePath, final ImageView imageView){
        // imagePath is appended unchanged. For example, "uploads/a.jpg" becomes the base URL
        // followed by "uploads/a.jpg", and a leading slash in the path would give a double slash
        // after the host.
        String imageUrl = "https://www.portal.example/"+imagePath;

        RequestOptions options = new RequestOptions()
                .optionalCircleCrop();

        // asBitmap with a CustomTarget delivers the decoded, circle-cropped bitmap to
        // onResourceReady, which sets it on the view itself instead of letting Glide bind the
        // view. A failed load calls neither method shown, so the view keeps its current image.
        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(options)
                .into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        imageView.setImageBitmap(resource);

                    }

                    // The empty body leaves the last bitmap in the view when Glide clears this
                    // request.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

    }

}
