/*
 * Fills one row per program session with the session's name and quarter, the enrollment's subject
 * and school, and a completion figure. The completion figure is the share of the session's
 * exercises that have a non-assessment answer for this enrollment and program session. The
 * evaluation button opens a dialog fragment and passes it the session's data. The take and watch
 * buttons hand the click and the row position to listeners that the host sets through the two
 * setters. Each row is bound in a try block, so a failed lookup stops that row's binding and is
 * only logged.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.SessionEvaluationDialogFragment;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import io.realm.Realm;

import java.util.ArrayList;

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Stays null until setTakeClickListener is called. onBindViewHolder never checks it.
     */
    private ItemTakeClickListener takeClickListener;
    private ItemWatchClickListener watchClickListener;
    private ArrayList<ProgramSession> mList;
    /**
     * Shared by every row: it filters the answer lookups and selects the course and the school
     * shown on each row.
     */
    private Enrollment enrollment;
    private CourseProgram courseProgram;

    public SessionAdapter(Context mContext, ArrayList<ProgramSession> mList, Enrollment enrollment, CourseProgram courseProgram) {
        this.mContext = mContext;
        this.mList = mList;
        this.enrollment = enrollment;
        this.courseProgram = courseProgram;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listrow_sessions, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Realm realm;
        try {
            realm = Realm.getDefaultInstance();
            final ProgramSession programSession = mList.get(position);

            final Session session = realm.where(Session.class).equalTo("uuid", programSession.getSessionId()).findFirst();
            if (session != null) {
                holder.tvName.setText(session.getName());

                // The Realm results are copied into an ArrayList because
                // Bundle.putParcelableArrayList takes an ArrayList. The evaluation dialog receives
                // this same list.
                final ArrayList<SessionExercise> sessionExerciseArrayList =
                        new ArrayList<SessionExercise>(realm.where(SessionExercise.class).equalTo("sessionId", session.getUuid()).findAll());

                double totalHit = 0;

                // findFirst adds at most one to totalHit per exercise, so totalHit never exceeds
                // the list size. Assessment-test answers are left out of the count.
                for (SessionExercise sessionExercise : sessionExerciseArrayList) {
                    final AnswerHeader answerHeader =
                            realm.where(AnswerHeader.class)
                                    .equalTo("enrollmentId", enrollment.getId()).
                                    and().equalTo("programSessionUuid", programSession.getUuid())
                                    .and().equalTo("sessionExerciseUuid", sessionExercise.getUuid())
                                    .and().equalTo("isAssessmentTest", false)
                                    .findFirst();

                    if (answerHeader != null) {
                        totalHit++;
                    }
                }

                // The zero check avoids dividing by zero. In that case the progress bar is not
                // set, so a recycled holder keeps its old value.
                if (sessionExerciseArrayList.size() == 0) {
                    holder.tvAnswerPercentage.setText("Completion: 0%");
                } else {
                    // Done in double arithmetic before Utility formats it. For example, 2 answered
                    // out of 3 gives 66.666..., and 0 of 4 gives 0.0.
                    holder.tvAnswerPercentage.setText("Completion: "+ Utility.ConvertCurrencyDisplay(100 * totalHit / sessionExerciseArrayList.size()) +"%");
                    // The cast applies to totalHit only, so the rest is integer division and
                    // truncates. For example, 2 out of 3 gives 200 / 3 = 66.
                    holder.pbCompletion.setProgress((int) totalHit * 100 / sessionExerciseArrayList.size());
                }

                holder.btnViewSessionEvaluation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SessionEvaluationDialogFragment dialogFragment = new SessionEvaluationDialogFragment();

                        // mContext must be a FragmentActivity. The cast runs at click time,
                        // outside the bind try block, so any other Context throws then.
                        FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();

                        Bundle bundle = new Bundle();

                        bundle.putParcelableArrayList("SESSION_EXERCISES", sessionExerciseArrayList);
                        bundle.putString("SESSION_NAME", session.getName());
                        bundle.putParcelable("ENROLLMENT", enrollment);
                        bundle.putParcelable("COURSE_PROGRAM", courseProgram);
                        bundle.putParcelable("PROGRAM_SESSION", programSession);

                        dialogFragment.setArguments(bundle);
                        dialogFragment.show(ft, "SESSION_EVALUATION");
                    }
                });

                // A quarter stored as the text "null" counts as no quarter, and the TextView keeps
                // whatever it showed before.
                if (!session.getQuarter().equals("null")) {
                    holder.tvQuarter.setText("Quarter: "+ session.getQuarter());
                }
            }

            // The subject comes from the enrollment, not the session, so it shows even when no
            // Session row matched.
            Course course = realm.where(Course.class).equalTo("uuid",enrollment.getCourseId()).findFirst();
            if (course != null) {
                holder.tvSubject.setText("Subject: "+ course.getName());
            }

            // position is captured at bind time. takeClickListener must be set before the first
            // click, or the click throws.
            holder.btnTakeAssessmentTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeClickListener.onItemTakeClick(v, position);
                }
            });

            holder.btnWatchVideos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // watchClickListener must be set through setWatchClickListener before the first
                    // click.
                    watchClickListener.onItemWatchClick(v,position);
                }
            });

            // The school is looked up by the enrollment's company id.
            School school = realm.where(School.class).equalTo("id",enrollment.getCompanyId()).findFirst();
            if (school != null) {
                holder.tvSchool.setText("School: " + school.getName());
            }
        } catch (Exception e) {
            // Any failure up to this point leaves the row part-bound, with the earlier views set
            // and the rest showing data from the holder's previous use.
            Debugger.logD("Session Adapter onBindViewHolder "+ e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Positions are the same as in onBindViewHolder, so a listener can turn its position argument
     * back into a ProgramSession here.
     */
    public ProgramSession getItem(int pos) {
        return mList.get(pos);
    }

    /**
     * Looks up the row views once per holder so each bind can reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvName, tvAnswerPercentage, tvSubject, tvQuarter, tvSchool;
        Button btnTakeAssessmentTest, btnWatchVideos, btnViewSessionEvaluation;
        ProgressBar pbCompletion;

        public ViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tvName);
            btnViewSessionEvaluation = itemView.findViewById(R.id.btnViewSessionEvaluation);
            tvAnswerPercentage = itemView.findViewById(R.id.tvAnswerPercentage);
            tvSubject = itemView.findViewById(R.id.tvSubject);
            tvQuarter = itemView.findViewById(R.id.tvQuarter);
            tvSchool = itemView.findViewById(R.id.tvSchool);

            btnTakeAssessmentTest = itemView.findViewById(R.id.btnTakeAssessmentTest);
            btnWatchVideos = itemView.findViewById(R.id.btnWatchVideos);
            pbCompletion = itemView.findViewById(R.id.pbCompletion);
        }

        @Override
        public void onClick(View view) {

        }
    }

    public void setTakeClickListener(ItemTakeClickListener itemClickListener) {
        this.takeClickListener = itemClickListener;
    }

    public void setWatchClickListener(ItemWatchClickListener itemClickListener) {
        this.watchClickListener = itemClickListener;
    }

    /**
     * The position passed is the one captured when the row was bound, not read at click time.
     */
    public interface ItemTakeClickListener {
        void onItemTakeClick(View view, int position);
    }

    public interface ItemWatchClickListener {
        void onItemWatchClick(View view, int position);
    }
}
