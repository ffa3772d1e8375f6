/*
 * Shows one row per session exercise with its exercise's transaction code, name and set number,
 * and the percentage from the first answer header found for that session exercise. Each bind opens
 * the default Realm instance, looks up those two records and closes the instance again.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.SessionExercise;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SessionExercisesAdapter extends RecyclerView.Adapter<SessionExercisesAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<SessionExercise> sessionExerciseArrayList;

    public SessionExercisesAdapter(Context context, ArrayList<SessionExercise> sessionExerciseArrayList) {
        this.context = context;
        this.sessionExerciseArrayList = sessionExerciseArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_exercise_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Realm realm = Realm.getDefaultInstance();
        SessionExercise sessionExercise = sessionExerciseArrayList.get(position);

        // Matches on serverId alone and takes the first Exercise. No assessment-test filter is
        // applied here.
        Exercise exercise = realm.where(Exercise.class).equalTo("serverId", sessionExercise.getExerciseId()).findFirst();
        if (exercise != null) {
            String setNo = "";
            // Both a null set number and the text "null" leave setNo empty, so the name is
            // followed by one space.
            if (exercise.getSetNo() != null && !exercise.getSetNo().equals("null")) {
                setNo = exercise.getSetNo();
            }
            holder.tvTransactionCode.setText(exercise.getTransactionCode());
            holder.tvExerciseName.setText(exercise.getName() +" "+ setNo);
        }

        // Filtered only by the session exercise's uuid, so the first answer header stored for it
        // is used, whatever its enrollment or assessment flag.
        AnswerHeader answerHeader = realm.where(AnswerHeader.class).equalTo("sessionExerciseUuid", sessionExercise.getUuid()).findFirst();
        // A missing header and a stored percentage of 0 both show "0%".
        if ((answerHeader == null) || (answerHeader != null && answerHeader.getPercentage() == 0)) {
            holder.tvPercentage.setText("0%");
        } else {
            // Keeps at most two decimals and drops trailing zeros. For example, 66.666 becomes
            // "66.67" and 50.0 becomes "50".
            DecimalFormat formatter = new DecimalFormat("#.##");
            double percentage = answerHeader.getPercentage();
            holder.tvPercentage.setText(formatter.format(percentage) + "%");
        }
        // Closes the instance opened at the start of this bind. If an earlier step throws, this
        // line is not reached.
        realm.close();
    }

    @Override
    public int getItemCount() {
        return sessionExerciseArrayList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        
        TextView tvTransactionCode;
        TextView tvExerciseName;
        TextView tvPercentage;

        public MyViewHolder(View v) {
            super(v);
            tvTransactionCode = v.findViewById(R.id.tvTransactionCode);
            tvExerciseName = v.findViewById(R.id.tvExerciseName);
            tvPercentage = v.findViewById(R.id.tvPercentage);
        }
    }
}
