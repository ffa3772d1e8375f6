/*
 * Shows the signed-in user's dashboard: name, email, profile picture, a set of cards and a
 * horizontal quick menu, each of which opens another screen. onCreateView inflates the layout,
 * then initializeUI binds the views and wires the click handlers, then setQuickMenu attaches five
 * items whose numeric ids onItemClick maps to activities. Logout asks for confirmation, then
 * deletes the stored Realm data and the session, then goes back to login. For an unconfirmed user,
 * a link runs RequestActivationCode in the background and opens an activation dialog with the
 * message the request returns.
 */
package com.drarovik.yiasintelex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.activities.EnrollmentsRequirementsListActivity;
import com.drarovik.yiasintelex.activities.InvoiceListActivity;
import com.drarovik.yiasintelex.activities.LoginActivity;
import com.drarovik.yiasintelex.activities.PendingEnrollmentListActivity;
import com.drarovik.yiasintelex.activities.ReportCardActivity;
import com.drarovik.yiasintelex.activities.SchoolListActivity;
import com.drarovik.yiasintelex.activities.SchoolsEntranceExamsListActivity;
import com.drarovik.yiasintelex.activities.SubjectsEntranceExamsListActivity;
import com.drarovik.yiasintelex.activities.YourActivityFeedListActivity;
import com.drarovik.yiasintelex.activities.YourClassesActivity;
import com.drarovik.yiasintelex.activities.YourSubjectsListActivity;
import com.drarovik.yiasintelex.adapters.QuickMenuAdapter;
import com.drarovik.yiasintelex.dialogFragments.ActivateAccountDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.EnterCodeDialogFragment;
import com.drarovik.yiasintelex.dialogFragments.NotificationDialogFragment;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.QuickMenu;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.models.SuggestedSessions;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class DashBoardFragment extends Fragment implements QuickMenuAdapter.ItemClickListener {
    /**
     * Root of the inflated layout; initializeUI looks up every other view through it, so it must
     * be set first.
     */
    private View view;
    private TextView tvUsername, tvUserEmail, tvCode, tvActivateAccount, tvActivateAccountTitle;
    private CardView cvDownload, cvCourse, cvActivityFeed, cvReportCard, cvBill, cvSchool;
    private RecyclerView rvQuickMenu;
    private ImageView imProfilePic,imgLogout, imgNotifications;
    private Context context;
    /**
     * Holds the quick menu item clicked most recently; it is overwritten on every click.
     */
    private QuickMenu quickMenu;
    /**
     * Kept so onItemClick can turn a clicked position back into its QuickMenu item.
     */
    private QuickMenuAdapter quickMenuAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before initializeUI runs, because every findViewById there reads
        // from this field.
        view = inflater.inflate(R.layout.dashboard_fragment, container, false);
        context = getContext();
        Utility.askPermissions(getActivity());
        initializeUI();

        // The second argument of each item is the id that onItemClick switches on, so ids 1 to 5
        // here must match its cases. For example, a click on the third item reads id 3 and opens
        // the subject pre-test list.
        List<QuickMenu> quickMenus = new ArrayList<>();
        quickMenus.add(new QuickMenu("Your Enrolled Subjects", 1,R.drawable.ic_enrolled_sub));
        quickMenus.add(new QuickMenu("Your Pending Enrollments", 2,R.drawable.ic_pending));
        quickMenus.add(new QuickMenu("Your Subject Pre Tests", 3,R.drawable.ic_entrance_exam));
        quickMenus.add(new QuickMenu("Your Institution Entrance Exams", 4,R.drawable.ic_school_entrance_exam));
        quickMenus.add(new QuickMenu("Your Enrollment Requirements", 5,R.drawable.ic_enrollment_require));

        setQuickMenu(quickMenus);

        return view;
    }

    private void initializeUI() {
        imgLogout = view.findViewById(R.id.imgLogout);
        imProfilePic = view.findViewById(R.id.imgAccount);
        cvDownload = view.findViewById(R.id.cvDownload);
        cvCourse = view.findViewById(R.id.cvCourse);
        cvActivityFeed = view.findViewById(R.id.cvActivityFeed);
        cvReportCard = view.findViewById(R.id.cvReportCard);
        cvBill = view.findViewById(R.id.cvInvoiceAndPayment);
        cvSchool = view.findViewById(R.id.cvSchool);
        tvUsername = view.findViewById(R.id.tvUsername);
        tvUserEmail = view.findViewById(R.id.tvUserEmail);
        // The quick menu is bound to the view with id rvNotes.
        rvQuickMenu = view.findViewById(R.id.rvNotes);
        tvCode = view.findViewById(R.id.tvCode);
        imgNotifications = view.findViewById(R.id.imgNotifications);
        tvActivateAccount = view.findViewById(R.id.tvActivateAccount);
        tvActivateAccountTitle  = view.findViewById(R.id.tvActivateAccountTitle);

        // The underline spans the whole string, from index 0 to its length, so the text reads as a
        // link.
        SpannableString text = new SpannableString("Have a Code?");
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        tvCode.setText(text);

        tvCode.setOnClickListener(view -> {
            EnterCodeDialogFragment enterCodeDialogFragment = new EnterCodeDialogFragment();
            enterCodeDialogFragment.show(getFragmentManager(), "CODE");
        });

        // The User is built from the context. Its name, email, image and confirmation flag fill
        // the header and decide whether the activation prompt is shown.
        User user = new User(context);
        tvUsername.setText(user.getFirstName()+ " " + user.getLastName());
        tvUserEmail.setText(user.getEmail());

        cvCourse.setOnClickListener(view -> {
            Intent intent = new Intent(context, YourClassesActivity.class);
            startActivity(intent);
        });

        cvActivityFeed.setOnClickListener(view -> {
            Intent intent = new Intent(context, YourActivityFeedListActivity.class);
            startActivity(intent);
        });

        cvReportCard.setOnClickListener(view -> {
            Intent intent = new Intent(context, ReportCardActivity.class);
            startActivity(intent);
        });

        cvDownload.setOnClickListener(view -> {
            Intent intent = new Intent(context, DownloadActivity.class);
            startActivity(intent);
        });

        cvBill.setOnClickListener(view -> {
            Intent intent = new Intent(context, InvoiceListActivity.class);
            startActivity(intent);
        });

        cvSchool.setOnClickListener(view -> {
            Intent intent = new Intent(context, SchoolListActivity.class);
            startActivity(intent);
        });


        // Logout goes through a confirmation dialog instead of acting at once, because it deletes
        // local data.
        imgLogout.setOnClickListener(view -> confirmToLogout());


        // The picture loads asynchronously. Until it arrives, or if it never does, the ImageView
        // keeps whatever the layout gave it.
        displayProfilePic(user.getImage(), imProfilePic);

        imgNotifications.setOnClickListener(view -> {
            NotificationDialogFragment notificationDialogFragment  = new NotificationDialogFragment();
            notificationDialogFragment.show(getFragmentManager(), "NOTIFICATION");
        });


        // Confirmed users never see the activation prompt. The click handler for sending a code is
        // only set in the unconfirmed branch.
        if(user.isConfirmed()) {
            tvActivateAccount.setVisibility(View.GONE);
            tvActivateAccountTitle.setVisibility(View.GONE);
        }else{
            tvActivateAccount.setVisibility(View.VISIBLE);
            tvActivateAccountTitle.setVisibility(View.VISIBLE);

            SpannableString content = new SpannableString("Send confirmation code to email");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            tvActivateAccount.setText(content);

            tvActivateAccount.setOnClickListener(view -> {

                // The network is checked before the task starts. Without a connection the user
                // only gets a warning toast and no spinner is shown.
                if(Utility.haveNetworkConnection(context)) {
                    new RequestActivationCode(context).execute();
                }
                else {
                    Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
                }
            });

        }


    }



    /**
     * The stored image path is appended to a fixed base address. The picture is cropped to a
     * circle only where Glide can apply that transformation.
     */
    private void displayProfilePic(String photo, ImageView imProfilePic) {
        String imgUrl = "https://www.learning-portal.example/" + photo;

        RequestOptions requestOptions = new RequestOptions()
                .optionalCircleCrop();

        Glide.with(context)
                .asBitmap()
                .load(imgUrl)
                .apply(requestOptions)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        imProfilePic.setImageBitmap(resource);
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) { }
                });
    }

    private void setQuickMenu(List<QuickMenu> quickMenus) {

        // Horizontal and not reversed, so the items scroll left to right in the order they were
        // added.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL,false);

        rvQuickMenu.setLayoutManager(layoutManager);
        quickMenuAdapter = new QuickMenuAdapter(context, quickMenus);
        // The fragment itself receives the clicks, which arrive in onItemClick as adapter
        // positions.
        quickMenuAdapter.setClickListener(this);
        rvQuickMenu.setAdapter(quickMenuAdapter);

    }
    private void confirmToLogout(){
        // Only the positive button acts; pressing No just closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Data is deleted before the session is cleared. finishActivity goes on to login
                // only when the token reads null, so the session has to be cleared before it is
                // called.
                clearDatabase();
                UserSession.clearSession(context);
                finishActivity();
            }
        };

        Utility.buildConfirmationDialog(context,
                dialogClickListener,
                "Confirm Logout",
                "This will delete all data. Are you sure you want to log out ?",
                "Yes",
                "No"
        );
    }

    /**
     * Opens the login screen and finishes the host activity only when no token is stored. While a
     * token exists, it does nothing.
     */
    private void finishActivity() {
        if(UserSession.getToken(context) == null) {
            startActivity(new Intent(context, LoginActivity.class));
            // getActivity() is used without a null check, so this has to run while the fragment is
            // still attached.
            getActivity().finish();
        }
    }
    private void clearDatabase() {

        // All the deletes run in one transaction, so they are committed together. If one throws,
        // Realm cancels the whole transaction.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.delete(AnswerHeader.class);
            realm.delete(Course.class);
            realm.delete(CourseProgram.class);
            realm.delete(Enrollment.class);
            realm.delete(Exercise.class);
            realm.delete(ExerciseQuestion.class);
            realm.delete(School.class);
            realm.delete(Program.class);
            realm.delete(ProgramSession.class);
            realm.delete(Question.class);
            realm.delete(QuestionChoice.class);
            realm.delete(Session.class);
            realm.delete(SessionExercise.class);
            realm.delete(SessionVideo.class);
            realm.delete(StudentAnswer.class);
            realm.delete(SuggestedSessions.class);
            realm.delete(Keywords.class);
            realm.delete(QuestionType.class);
        });
    }

    @Override
    public void onItemClick(int position) {
        // The position is turned back into its item, and the item's id, not its position, chooses
        // the screen. This keeps the mapping correct even if the list order changes.
        quickMenu = quickMenuAdapter.getItem(position);



      switch (quickMenu.getItemId()){

          /* Your Enrolled Subjects*/
          case 1:
              // The intent is declared in the first case. Java switch cases share one scope, so
              // the later cases reuse this variable and only assign it.
              Intent intent = new Intent();
              intent.setClass(context, YourSubjectsListActivity.class);
              startActivity(intent);

              // After the new screen starts, this call finishes the dashboard only when no token
              // is stored. With a valid session the dashboard stays in the back stack.
              finishActivity();
          break;

          /* Your Pending Enrollments*/
          case 2:
              intent = new Intent();
              intent.setClass(context, PendingEnrollmentListActivity.class);
              startActivity(intent);

              finishActivity();
          break;

          /* Your Subject Pre Tests*/
          case 3:
              intent = new Intent();
              intent.setClass(context, SubjectsEntranceExamsListActivity.class);
              startActivity(intent);

              finishActivity();
          break;

          /* Your Institution Entrance Exams*/
          case 4:
              intent = new Intent();
              intent.setClass(context, SchoolsEntranceExamsListActivity.class);
              startActivity(intent);

              finishActivity();
          break;

          /* Your Enrollment Requirements*/
          case 5:
              intent = new Intent();
              intent.setClass(context, EnrollmentsRequirementsListActivity.class);
              startActivity(intent);

              finishActivity();
          break;

      }

            
    }

    /**
     * Asks for an activation code by email while a loading spinner is shown. The outcome is
     * carried in message and isFailed, which the listener callbacks set, and the catch when the
     * request throws.
     */
    public class RequestActivationCode extends AsyncTask<String, Integer, String> {
        /**
         * Shadows the fragment's context field and is used for the request, the spinner and the
         * toasts.
         */
        private Context context;
        /**
         * Starts empty, so when the request throws, the result is just FAILED.
         */
        private String message = "";
        /**
         * Defaults to false. If the request neither throws nor fires a callback, the result counts
         * as a success with an empty message.
         */
        private boolean isFailed;

        public RequestActivationCode(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner opens on the UI thread before the background work starts, and
            // onPostExecute hides it.
            Utility.ShowLoadingSpinner(context, "Sending code to email. \n Please wait");
        }

        @Override
        protected String doInBackground(String... strings) {

            try {



                // The request runs inside doInBackground, so any network work it does in this call
                // is off the main thread.
                TransactionData transactionData = new TransactionData(context);

                transactionData.setListener(new HttpRequestServiceListener() {
                    // Callbacks the dialog result does not need are left empty. Only
                    // onSuccess(String) and onFailure change the outcome.
                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }

                    @Override
                    public void onSuccess( String msg) {
                        // On success, the server's message becomes the task's result, and
                        // onPostExecute passes it to the activation dialog as "code".
                        message = msg;
                        isFailed = false;
                    }

                    @Override
                    public void onFailure( int code, String msg, String requestType) {
                        // On failure, the message is kept so it can be shown in the warning toast.
                        message = msg;
                        isFailed = true;

                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {

                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }
                });


                // The outcome is read from the fields right after this call returns. The callbacks
                // therefore have to fire before it returns for the result to reflect them.
                transactionData.requestActivationAccount();



            } catch (Exception ex) {
                // Appended to the message, so a callback message set before the throw is kept in
                // front of FAILED.
                message += "FAILED";
                isFailed = true;


            }

            // This value arrives in onPostExecute, but that method decides success from the
            // isFailed field, not from this string.
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {
                // The spinner is hidden first, so it closes on both the failure path and the
                // success path.
                Utility.HideLoadingSpinner();
                if (isFailed)
                    Toasty.warning(context, message, Toast.LENGTH_LONG).show();
                else {

                    ActivateAccountDialogFragment activateAccountDialogFragment = new ActivateAccountDialogFragment();

                    Bundle bundle = new Bundle();
                    // The dialog receives the returned message under the key "code".
                    bundle.putString("code", message);
                    activateAccountDialogFragment.setArguments(bundle);

                    // Uses the enclosing fragment's fragment manager, which is reachable because
                    // this class is an inner, non-static class.
                    activateAccountDialogFragment.show(getFragmentManager(), "ACTIVATE ACCOUNT");

                }
            } catch (Exception e) {
                // Any error while showing the toast or the dialog is only logged, so a task that
                // finishes after the fragment has gone does not crash the app.
                Debugger.logD("onPostExecute error " + e.getMessage());
            }
        }

    }
}
