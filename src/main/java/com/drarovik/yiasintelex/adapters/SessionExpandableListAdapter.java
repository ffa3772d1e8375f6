/*
 * Backs an ExpandableListView of course sessions: each group is a Session, and its children are
 * the SessionExercise list stored for it in the map. Group rows show how many of the session's
 * exercises are answered and the percentage, counted from Realm AnswerHeader records for the
 * current enrollment and for the program session at the same position. Group rows also have a
 * button that opens SessionEvaluationDialogFragment. Child rows show the exercise name, sync state
 * and score, plus a lock icon that is hidden for the first child or when the previous child has a
 * score. The session list and programSessionRealmResults are read by the same group position, so
 * they must stay in matching order.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.SessionEvaluationDialogFragment;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionExpandableListAdapter extends BaseExpandableListAdapter{
    /**
     * Must be a FragmentActivity, because the evaluation button casts it to get the support
     * fragment manager; it is also used to inflate rows and read colors.
     */
    private Context context;
    /**
     * Sets the group order; the session at position n is paired with the program session at
     * position n of programSessionRealmResults.
     */
    private ArrayList<Session> sessionArrayList;
    /**
     * Children for each session, keyed by the same Session objects held in sessionArrayList, so
     * every listed session needs an entry here.
     */
    private HashMap<Session, ArrayList<SessionExercise>> sessionArrayListHashMap;
    private Enrollment enrollment;
    private CourseProgram courseProgram;
    /**
     * Read by group position, not by session id, in both getGroupView and getChildView.
     */
    private RealmResults<ProgramSession> programSessionRealmResults;

    public SessionExpandableListAdapter(Context context, ArrayList<Session> sessionArrayList,
                                        HashMap<Session, ArrayList<SessionExercise>> sessionArrayListHashMap,
                                        Enrollment enrollment,
                                        CourseProgram courseProgram, RealmResults<ProgramSession> programSessionRealmResults) {
        this.context = context;
        this.sessionArrayList = sessionArrayList;
        this.sessionArrayListHashMap = sessionArrayListHashMap;
        this.enrollment = enrollment;
        this.courseProgram = courseProgram;
        this.programSessionRealmResults = programSessionRealmResults;
    }

    @Override
    public int getGroupCount() {
        return this.sessionArrayList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the map entry for the group's session, so each session in
        // the list must have an entry.
        return sessionArrayListHashMap.get((sessionArrayList.get(groupPosition) != null) ? sessionArrayList.get(groupPosition) : "").size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.sessionArrayList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Uses the same map lookup as getChildrenCount, then indexes into that session's exercise
        // list.
        return this.sessionArrayListHashMap.get(this.sessionArrayList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Group and child ids are just positions, and with this false the list does not rely on them
     * staying fixed across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final TextView tvSessionName, tvAnsweredExercises, tvExercisesPercentage;
        Button btnViewSessionEvaluation;

        // Any exception inside is logged and swallowed, and the row is returned as far as it was
        // bound; this can be null if the failure comes before inflation.
        try {
            Realm realm = Realm.getDefaultInstance();
            final Session session = (Session) getGroup(groupPosition);

            // Reuses a recycled row when one is given; otherwise inflates session_list_item with
            // no parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.session_list_item, null);
            }

            tvSessionName = convertView.findViewById(R.id.tvSessionName);
            tvSessionName.setTypeface(null, Typeface.BOLD);
            tvSessionName.setText(session.getName());

            tvAnsweredExercises = convertView.findViewById(R.id.tvAnsweredExercises);
            tvAnsweredExercises.setTypeface(null, Typeface.BOLD);

            int exerciseCompletedCount = 0;
            ArrayList<SessionExercise> sessionExercisesList;

            // Only the group's own program session is counted, as its children are; the answered
            // text and percentage are written onto the session object.
            for(ProgramSession ps : programSessionRealmResults){
                // Skips every program session whose uuid differs from the one at this group's
                // position, so the counting body runs only for entries with that uuid.
                if (!ps.getUuid().equals(programSessionRealmResults.get(groupPosition).getUuid())) continue;
                // count the session's exercises that have an answer with at least one correct item
                sessionExercisesList = new ArrayList<>(realm.where(SessionExercise.class)
                        .equalTo("sessionId", session.getUuid()).findAll());

                for(SessionExercise sessionExercise : sessionExercisesList){
                    // An exercise counts as completed only when a header exists for this
                    // enrollment, program session and exercise, and its total correct is non-zero;
                    // a header with zero correct is not counted.
                    AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                            .equalTo("enrollmentId", enrollment.getId()).and()
                            .equalTo("programSessionUuid", ps.getUuid()).and()
                            .equalTo("sessionExerciseUuid",sessionExercise.getUuid()).findFirst();

                    if (answerHeader != null) {
                        if (answerHeader.getTotalCorrect() != 0) {
                            exerciseCompletedCount++;
                        }
                    }
                }

                // Stored as text; for example, 3 completed out of 4 exercises gives "3/4".
                session.setAnsweredExercises(exerciseCompletedCount + "/" + sessionExercisesList.size());

                // Guards the division below, so a session with no exercises shows 0.
                if(sessionExercisesList.size()==0){
                    session.setExercisePercentage("0");
                }else{
                    // Integer division truncates the result: 2 of 3 gives 200/3 = 66.
                    session.setExercisePercentage((exerciseCompletedCount*100)/sessionExercisesList.size()+"");
                }
            }

            // If no program session matched, this shows whatever answered text the session object
            // already held.
            tvAnsweredExercises.setText(session.getAnsweredExercises());

            tvExercisesPercentage = convertView.findViewById(R.id.tvExercisesPercentage);
            tvExercisesPercentage.setTypeface(null, Typeface.BOLD);

            tvExercisesPercentage.setText(session.getExercisePercentage()+"%");

            btnViewSessionEvaluation = convertView.findViewById(R.id.btnViewSessionEvaluation);
            // A new listener is set on every bind, so a recycled row's button opens the dialog for
            // the session it now shows.
            btnViewSessionEvaluation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SessionEvaluationDialogFragment frag = new SessionEvaluationDialogFragment();
                    FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("SESSION_EXERCISES", sessionArrayListHashMap.get(session));
                    bundle.putString("SESSION_NAME",session.getName()); //getting session name from session object
                    bundle.putParcelable("ENROLLMENT",enrollment);
                    bundle.putParcelable("COURSE_PROGRAM",courseProgram);
                    // Uses the groupPosition captured at bind time, pairing the dialog with the
                    // program session matched by position.
                    bundle.putParcelable("PROGRAM_SESSION",programSessionRealmResults.get(groupPosition));
                    frag.setArguments(bundle);
                    frag.show(ft, "SESSION_EVALUATION");
                }
            });
        } catch (Exception e) {
            Debugger.logD("SessionExpandableListAdapter getGroupView error "+ e.getMessage());
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        try {
            Realm realm = Realm.getDefaultInstance();
            final SessionExercise sessionExercise = (SessionExercise) getChild(groupPosition, childPosition);

            // The exercise is matched by serverId against the child's exerciseId; when none is
            // found, the name and code views keep any text left from a recycled row.
            Exercise exercise = realm.where(Exercise.class)
                    .equalTo("serverId", sessionExercise.getExerciseId()).findFirst();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.exercise_list_item, null);
            }
            ImageView ivExerciseStatusIcon = convertView.findViewById(R.id.ivExerciseStatusIcon);
            ImageView imgLockExercises = convertView.findViewById(R.id.imgLockExercises);
            TextView tvScore = convertView.findViewById(R.id.tvScore);
            TextView tvExerciseName = convertView.findViewById(R.id.tvExerciseName);
            TextView tvTransactionCode = convertView.findViewById(R.id.tvTransactionCode);
            TextView tvStatus = convertView.findViewById(R.id.tvStatus);

            if (exercise != null) {
                String setNo = "";

                // A set number equal to the literal text "null" is dropped, so only the name is
                // shown.
                if (!exercise.getSetNo().equals("null")) {
                    setNo = exercise.getSetNo();
                }

                tvExerciseName.setText(exercise.getName() + " " + setNo);
                tvTransactionCode.setText(exercise.getTransactionCode());
            }

            // Uses the same three-field lookup as the group count, so a child's score and its
            // group's count agree.
            AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                    .equalTo("enrollmentId", enrollment.getId()).and()
                    .equalTo("programSessionUuid", programSessionRealmResults.get(groupPosition).getUuid()).and()
                    .equalTo("sessionExerciseUuid",sessionExercise.getUuid()).findFirst();

            // Status appears only when an answer header exists, in red when unsynced and green
            // when synced; otherwise it is GONE and takes no space.
            if (answerHeader != null) {
                if (!answerHeader.isSynced()) {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("Unsynced");
                    tvStatus.setTextColor(context.getResources().getColor(R.color.colorRed));
                } else {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("Synced");
                    tvStatus.setTextColor(context.getResources().getColor(R.color.colorGreen));
                }
            } else {
                tvStatus.setVisibility(View.GONE);
            }

            // to monitor if exercise is already taken (score), if not, next exercise will always be locked
            if (answerHeader != null && answerHeader.getTotalCorrect() !=0) {
                 ivExerciseStatusIcon.setImageResource(R.drawable.ic_check);
                 tvScore.setText("Score: "+ answerHeader.getTotalCorrect() +"/"+ answerHeader.getTotalItems());
                 imgLockExercises.setVisibility(View.GONE);
            } else {
                ivExerciseStatusIcon.setImageResource(R.drawable.ic_not_check);
                tvScore.setText("Score: --");

                // The group's first child is unlocked, and so is a child whose previous child in
                // the same group has a score.
                AnswerHeader previousAnswer = childPosition == 0 ? null : realm.where(AnswerHeader.class)
                        .equalTo("enrollmentId", enrollment.getId()).and()
                        .equalTo("programSessionUuid", programSessionRealmResults.get(groupPosition).getUuid()).and()
                        .equalTo("sessionExerciseUuid", ((SessionExercise) getChild(groupPosition, childPosition - 1)).getUuid()).findFirst();
                // For example, child 2 is unlocked only if child 1 has a header with non-zero
                // total correct; if child 1 is unanswered or all wrong, child 2 stays locked.
                if (childPosition == 0 || (previousAnswer != null && previousAnswer.getTotalCorrect() != 0)) {
                    imgLockExercises.setVisibility(View.GONE);
                } else {
                    imgLockExercises.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Errors are logged and the row is returned as far as it was bound.
            Debugger.logD("SessionExpandableListAdapter getChildView error "+ e.getMessage());
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces both collections and redraws the list; programSessionRealmResults is not replaced,
     * so the new session list must still line up with it by position.
     */
    public void updateData(HashMap<Session, ArrayList<SessionExercise>> sessionArrayListHashMap, ArrayList<Session> sessionArrayList){
        this.sessionArrayListHashMap = sessionArrayListHashMap;
        this.sessionArrayList = sessionArrayList;
        notifyDataSetChanged();
    }

}
