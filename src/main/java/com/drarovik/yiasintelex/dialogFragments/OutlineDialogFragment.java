/*
 * Shows a course outline that combines the subject's name, description and code from the server
 * with the module and its sessions from the local Realm database. onCreateView opens a Realm
 * instance, reads "courseId" from the arguments and calls onRefresh, which starts
 * RequestSubjectOutline. That task asks TransactionData for the outline. Its onPostExecute fills
 * the header views, takes a course id from "course_programs" and calls readOutline to look up
 * CourseProgram, Program and ProgramSession records. The Realm instance lives from onCreateView to
 * onDestroyView, so readOutline is only usable between them.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SessionExerciseOutlineAdapter;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import es.dmoral.toasty.Toasty;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutlineDialogFragment extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener{
    private View view;
    private Context context;
    private ImageView imgClose;
    private TextView tvSubject;
    private TextView tvDescription;
    private TextView tvCode;
    private TextView tvModuleName;
    private TextView tvModuleDescription;
    private RecyclerView rvSession;
    private RecyclerView rvExercises;
    /**
     * Set from the "courseId" argument and passed to requestSubjectOutline. It stays null when no
     * arguments were given.
     */
    private String courseId;

    private Realm realm;

    private SessionExerciseOutlineAdapter sessionExerciseOutlineAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.outline_dialog, container);

        // Realm instances are confined to the thread that opened them. This one is opened on the
        // UI thread, and readOutline reaches it from onPostExecute, which runs on that same
        // thread.
        realm = Realm.getDefaultInstance();
        context = view.getContext();

        if (getArguments() != null) {
            courseId = getArguments().getString("courseId");
        }

        initializeUI();

        // Starts the download once the views are bound.
        onRefresh();
        return view;
    }

    private void initializeUI()
    {
        imgClose = view.findViewById(R.id.imgClose);
        tvSubject = view.findViewById(R.id.tvSubject);
        tvDescription = view.findViewById(R.id.tvDescription);
        tvCode = view.findViewById(R.id.tvCode);
        rvSession = view.findViewById(R.id.rvSession);
        rvExercises = view.findViewById(R.id.rvExercises);
        tvModuleName = view.findViewById(R.id.tvModuleName);
        tvModuleDescription = view.findViewById(R.id.tvModuleDescription);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
    /**
     * Lookups run as a chain: the first CourseProgram with this courseId gives a programId, which
     * selects the Program by uuid, and that uuid selects all its ProgramSession rows. If either
     * lookup finds nothing, the method returns and the module views keep their previous text.
     */
    private void readOutline(String course)
    {
        // Load the data from the database...
        CourseProgram courseProgram = realm.where(CourseProgram.class).equalTo("courseId",course).findFirst();

        if(courseProgram != null) {
            Program program = realm.where(Program.class).equalTo("uuid", courseProgram.getProgramId()).findFirst();

            if(program != null) {
                tvModuleName.setText(program.getName());
                // A null description leaves the view's text unchanged.
                if (program.getDescription() != null)
                    tvModuleDescription.setText(program.getDescription());

                RealmResults<ProgramSession> sessions = realm.where(ProgramSession.class).equalTo("programId", program.getUuid()).findAll();
                sessions.load();

                if (sessions.isLoaded()) {
                    // copyFromRealm detaches the sessions into plain objects, so the adapter's
                    // list no longer depends on this Realm instance staying open.
                    ArrayList<ProgramSession> sessionsList = new ArrayList<>(realm.copyFromRealm(sessions));

                    rvSession.setLayoutManager(new LinearLayoutManager(context));
                    sessionExerciseOutlineAdapter = new SessionExerciseOutlineAdapter(context, sessionsList);
                    rvSession.setAdapter(sessionExerciseOutlineAdapter);
                    sessionExerciseOutlineAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    @Override
    public void onRefresh() {

        if (Utility.haveNetworkConnection(context))
            new RequestSubjectOutline().execute();
        else {
            // Without network nothing is shown, neither the server header nor the locally stored
            // outline.
            Toasty.warning(context, getString(R.string.internet_connection_required), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * As an inner class, the task reaches the fragment's views, realm and courseId directly.
     */
    @SuppressLint("StaticFieldLeak")
    /**
     * Background task that downloads the subject outline
     * */
    private class RequestSubjectOutline extends AsyncTask<String, Integer, String> {
        /**
         * Returned by doInBackground. It stays empty unless an exception sets it.
         */
        private String message = "";
        /**
         * Raw reply text, filled only by onSuccess(String).
         */
        private String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Requests the outline of the course from the server
         * */
        protected String doInBackground(String... args) {

            try {
                TransactionData transData = new TransactionData(context);


                HttpRequestServiceListener listener = new HttpRequestServiceListener() {
                    @Override
                    public void onSuccess(String result) {
                        response = result;
                    }

                    @Override
                    public void onSuccess(String requestType, boolean isEmpty) {
                    }

                    @Override
                    public void onUpdate(int max, int progress, String requestType) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String requestType) {
                    }

                    @Override
                    public void showSpinner(boolean show, String requestType) {

                    }
                };

                transData.setListener(listener);
                transData.requestSubjectOutline(courseId);



            } catch (Exception e) {
                // The exception's message becomes the task result.
                message = e.getMessage();
                return message;
            }

            return message;
        }
        /**
         * Shows the downloaded outline
         * **/
        protected void onPostExecute(String message) {
            try {

                // Substring check on the task result. Any other result goes on to parse the stored
                // response.
                if (message.contains("failed")) {
                    Toasty.warning(context, "Failed to download ", Toast.LENGTH_LONG).show();
                } else {
                    // "name", "description" and "course_programs" are required, because getString
                    // and getJSONArray throw when they are missing and the catch below takes over.
                    // "code" is optional and defaults to "".
                    JSONObject jsonOutline = new JSONObject(response);

                    JSONArray jsonPrograms = jsonOutline.getJSONArray("course_programs");

                    String subjectName = jsonOutline.getString("name");
                    String description = jsonOutline.getString("description");
                    String code = jsonOutline.has("code") ? jsonOutline.getString("code") : "";

                    tvSubject.setText(subjectName);
                    tvDescription.setText(description);
                    tvCode.setText(code);
                    // This local shadows the courseId field. Only the value found here is passed
                    // to readOutline.
                    String courseId = "";
                    for (int i = 0; i < jsonPrograms.length(); i++) {
                        JSONObject jsonobject = jsonPrograms.getJSONObject(i);

                        // Each pass overwrites the value, so only the last entry counts. With
                        // [{"course":"A"},{"course":"B"}] readOutline gets "B"; with an empty
                        // array it gets "" and finds no CourseProgram.
                        courseId = jsonobject.has("course") ? jsonobject.getString("course") : "";
                    }

                    readOutline(courseId);

                }
            }
            catch (Exception ex){
                // Parse errors are only logged. Text views set before the error keep their new
                // values.
                Debugger.logD("RequestSubjectOutline onPostExecute error " + ex.getMessage());
            }
        }
    }
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Height also matches the parent, so this dialog fills the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the instance onCreateView opened.
        realm.close();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
