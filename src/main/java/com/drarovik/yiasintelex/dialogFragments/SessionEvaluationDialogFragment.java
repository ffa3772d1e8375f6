/*
 * Shows a full-screen summary of how one enrollment scored on a program session's exercises.
 * onCreate opens a Realm and reads the exercises, session name, enrollment, course program and
 * session from the arguments. onCreateView then looks up one stored answer header per exercise,
 * averages their percentages, and fills the session name, average and exercise list, or shows an
 * empty indicator when there are no exercises. Errors from these steps are logged rather than
 * thrown, and onDestroy closes the Realm.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SessionExercisesAdapter;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SessionEvaluationDialogFragment extends DialogFragment {

    private View view;
    private ArrayList<SessionExercise> sessionExerciseArrayList = new ArrayList<>();
    private ArrayList<AnswerHeader> answerHeaderArrayList = new ArrayList<>();
    /**
     * Stays 0 when no exercise has a non-zero percentage; calculateAverage writes it and
     * initializeViews formats it.
     */
    private double overallAverage = 0;
    private Realm realm;
    private String sessionName;
    private Enrollment enrollment;
    private CourseProgram courseProgram;
    private ProgramSession programSession;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
            // Opened before the arguments are checked, so it is open even when they are missing,
            // and onDestroy closes it.
            realm = Realm.getDefaultInstance();

            Bundle bundle = getArguments();
            // With no arguments the exercise list keeps its empty default, so initializeData runs
            // no query and the views show the empty indicator.
            if (bundle == null) throw new Exception("No session-exercises");

            sessionExerciseArrayList = bundle.getParcelableArrayList("SESSION_EXERCISES");
            sessionName = bundle.getString("SESSION_NAME");
            enrollment = bundle.getParcelable("ENROLLMENT");
            courseProgram = bundle.getParcelable("COURSE_PROGRAM");
            programSession = bundle.getParcelable("PROGRAM_SESSION");
        } catch (Exception e) {
            Debugger.logD("Error SessionEvaluationDialogFragment onCreate: " + e.getMessage());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        try {
            view = inflater.inflate(R.layout.session_evaluation_dialog_fragment, container, false);

            Toolbar tbSessionEvaluation = view.findViewById(R.id.tbSessionEvaluation);
            tbSessionEvaluation.setTitle("Session Evaluation");
            tbSessionEvaluation.setTitleTextColor(getResources().getColor(R.color.colorWhite));

            // Data goes first because initializeViews prints overallAverage, which initializeData
            // computes. A failure in initializeData skips the view setup, and the exception is
            // only logged, so the inflated layout is returned as it stands.
            initializeData();
            initializeViews();
        } catch (Exception e) {
            Debugger.logD("Error SessionEvaluationDialogFragment onCreateView: " + e.getMessage());
        }
        return view;
    }

    private void initializeViews() throws Exception {
        try {
            TextView tvSessionName = view.findViewById(R.id.tvSessionName);
            tvSessionName.setText(sessionName);
            TextView tvOverallAverage = view.findViewById(R.id.tvOverallAverage);
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            // "#.##" keeps at most two decimals and drops trailing zeros, so 80 / 3 shows as
            // 26.67% and 50.0 as 50%.
            tvOverallAverage.setText(decimalFormat.format(overallAverage) + "%");

            RecyclerView rvExercises = view.findViewById(R.id.rvExercises);
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            rvExercises.setLayoutManager(manager);
            rvExercises.addItemDecoration(new DividerItemDecoration(getContext(), manager.getOrientation()));
            rvExercises.setAdapter(new SessionExercisesAdapter(getContext(), sessionExerciseArrayList));

            View viewEmptyListIndicator = view.findViewById(R.id.viewEmptyListIndicator);

            TextView tvTitleAverage = view.findViewById(R.id.tvTitleAverage);
            TextView tvTitleSession = view.findViewById(R.id.tvTitleSession);

            // An empty list hides the name, average and both titles along with the list, leaving
            // only the empty-list indicator.
            if (sessionExerciseArrayList.size() == 0) {
                rvExercises.setVisibility(View.GONE);
                tvSessionName.setVisibility(View.GONE);
                tvOverallAverage.setVisibility(View.GONE);
                tvTitleAverage.setVisibility(View.GONE);
                tvTitleSession.setVisibility(View.GONE);
                viewEmptyListIndicator.setVisibility(View.VISIBLE);
            } else {
                rvExercises.setVisibility(View.VISIBLE);
                tvSessionName.setVisibility(View.VISIBLE);
                tvOverallAverage.setVisibility(View.VISIBLE);
                tvTitleSession.setVisibility(View.VISIBLE);
                tvTitleAverage.setVisibility(View.VISIBLE);
                viewEmptyListIndicator.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            throw new Exception("Error initializing Views: " + e.toString());
        }
    }

    private void initializeData() throws Exception {
        try {
            for (SessionExercise sessionExercise : sessionExerciseArrayList) {
                // Matches enrollment, course program, session and exercise. findFirst gives null
                // when nothing is stored, and that null is still added, so the list keeps one slot
                // per exercise.
                AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                        .equalTo("enrollmentId", enrollment.getId())
                        .and()
                        .equalTo("courseProgramUuid", courseProgram.getUuid())
                        .and()
                        .equalTo("programSessionUuid", programSession.getUuid())
                        .and()
                        .equalTo("sessionExerciseUuid", sessionExercise.getUuid())
                        .findFirst();
                answerHeaderArrayList.add(answerHeader);
            }

            calculateAverage();
        } catch (Exception e) {
            throw new Exception("Error initializing data: " + e.toString());
        }
    }

    /**
     * Sums only non-null, non-zero percentages but divides by every slot, so missing or zero
     * headers pull the average down: 80, 0 and one missing give 80 / 3 = 26.67. A total of 0
     * returns early and leaves overallAverage at 0.
     */
    private void calculateAverage() throws Exception {
        try {
            double total = 0;
            for (AnswerHeader answerHeader : answerHeaderArrayList) {
                if (answerHeader == null) continue;
                if (answerHeader.getPercentage() == 0) continue;
                total += answerHeader.getPercentage();
            }
            if (total == 0) return;
            if (answerHeaderArrayList.size() == 0) return;
            overallAverage = total / answerHeaderArrayList.size();
        } catch (Exception e) {
            throw new Exception("Error calculating average: " + e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog; otherwise the window
        // is stretched to fill the screen.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance onCreate opened.
        realm.close();
    }
}
