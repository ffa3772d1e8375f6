/*
 * Lists an enrollment's exercises from a Realm result set and marks each row with the score,
 * upload state and outcome of that enrollment's assessment answer header. Each bind looks up the
 * header in the default Realm. When no header exists, the fields lastPosition and isFirstShow
 * decide whether the row shows a lock, and both fields keep their values from one bind to the
 * next. On a click the ViewHolder reads the lock icon back: unlocked rows go to the
 * ItemClickListener set through setClickListener, and locked ones open a notice dialog. Rows
 * follow the RealmResults order, and getItem maps a clicked position back to its Exercise.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

public class AssessmentExerciseAdapter extends RecyclerView.Adapter<AssessmentExerciseAdapter.ViewHolder> {

    /**
     * Backing rows; getItemCount and getItem read it directly, so its order is the row order.
     */
    private RealmResults<Exercise> exerciseRealmResults;
    private ItemClickListener mClickListener;
    /**
     * Last position bound while an answer header existed; for rows without a header, the lock rule
     * unlocks the row right after it.
     */
    private int lastPosition = 0;
    private Context mContext;
    private int enrollmentId;
    /**
     * Set once row 0 is bound without a header and never cleared, which stops the position-1 case
     * of the lock rule from applying afterwards.
     */
    private boolean isFirstShow = false;

    // data is passed into the constructor
    public AssessmentExerciseAdapter(Context context, RealmResults<Exercise> exerciseRealmResults, int enrollmentId) {
        this.mContext = context;
        this.exerciseRealmResults = exerciseRealmResults;
        this.enrollmentId = enrollmentId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.listrow_exercises, parent, false);
        return new ViewHolder(view);

    }

    // binds the data to the view
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        try {

            // A Realm is opened for every bind and closed at the end of the try block.
            Realm realm = Realm.getDefaultInstance();
            final Exercise exercise = exerciseRealmResults.get(position);

            holder.tvAssessmentTypeName.setVisibility(View.GONE);

            // A null set number becomes empty, so the name ends with a trailing space, e.g. "Quiz
            // " rather than "Quiz null".
            String setNo;
            if (exercise.getSetNo() != null) {
                setNo = exercise.getSetNo();
            }
            else {
                setNo = "";
            }
            holder.tvTransactionCode.setText(exercise.getTransactionCode());
            holder.tvName.setText(exercise.getName() + " "+setNo);

            // The query filters only on the adapter's enrollmentId and the assessment flag, so
            // every row bound against the same data gets the same header, or none.
            AnswerHeader answerHeader = realm.where(AnswerHeader.class)
                    .equalTo("enrollmentId", enrollmentId).and()
                    .equalTo("isAssessmentTest", true).findFirst();

            if (answerHeader != null) {
                holder.ivAnswered.setImageResource(R.drawable.ic_check);
                holder.ivAnswered.setVisibility(View.VISIBLE);
                holder.tvScore.setVisibility(View.VISIBLE);
                holder.tvScorePercentage.setVisibility(View.VISIBLE);
                holder.tvPassingRate.setVisibility(View.VISIBLE);
                String totalAssessment = "Points: " + answerHeader.getTotalCorrect() + "/" + answerHeader.getTotalItems();
                holder.tvScore.setText(totalAssessment);

                String totalScore = "Score Percentage: " + answerHeader.getPercentage() + "%";
                holder.tvScorePercentage.setText(totalScore);

                String passingRate = "Passing Rate: " + exercise.getPassingGrade() + "%";
                holder.tvPassingRate.setText(passingRate);

                holder.imgLocked.setVisibility(View.GONE);

                // Recorded so that a later headerless bind of position + 1 is unlocked.
                lastPosition = position;
            } else {
                holder.tvScore.setVisibility(View.VISIBLE);
                holder.tvScorePercentage.setVisibility(View.GONE);
                holder.tvPassingRate.setVisibility(View.GONE);
                holder.ivAnswered.setImageResource(R.drawable.ic_not_check);
                holder.tvScore.setText("Points: Not yet answered");

                // Worked through for rows 0, 1 and 2 bound in order with no header: row 0 takes
                // the second branch, sets isFirstShow and is unlocked; row 1 misses the third
                // branch because isFirstShow is now true, so rows 1 and 2 fall to the last branch
                // and show the lock. With lastPosition 3 from an earlier bind, row 4 takes the
                // first branch. The result depends on bind order, since both fields carry over
                // between calls.
                if (lastPosition != 0 && position == lastPosition + 1) {
                    holder.imgLocked.setVisibility(View.GONE);
                } else if (position == 0 && lastPosition == 0) {
                    isFirstShow = true;
                    holder.imgLocked.setVisibility(View.GONE);
                } else if (position == 1 && lastPosition == 0 && !isFirstShow) {
                    holder.imgLocked.setVisibility(View.GONE);
                } else {
                    holder.ivAnswered.setVisibility(View.GONE);
                    holder.imgLocked.setVisibility(View.VISIBLE);
                }
            }

            // Upload state shows only when a header exists: red while isSynced is false, green
            // once it is true.
            if (answerHeader != null) {
                if (!answerHeader.isSynced()) {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    holder.tvStatus.setText("Not yet uploaded");
                    holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                } else {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    holder.tvStatus.setText("Uploaded");
                    holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                }
            }
            else {
                holder.tvStatus.setVisibility(View.GONE);
            }


            // Outcome order: a header that is not passed reads Failed before any other flag is
            // checked; a passed header can still read Disqualified, then Timer Expired, and it
            // reads Passed only when neither flag is set.
            if (answerHeader != null) {
                if (!answerHeader.isPassed()) {
                    holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                    holder.tvAnswerStatus.setText("Failed");
                    holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
                else {
                    if (answerHeader.isDisqualified()) {
                        holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                        holder.tvAnswerStatus.setText("Disqualified");
                        holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                    else {
                        if (answerHeader.isTimerExpired()) {
                            holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                            holder.tvAnswerStatus.setText("Timer Expired");
                            holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                        }
                        else {
                            holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                            holder.tvAnswerStatus.setText("Passed");
                            holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                        }
                    }
                }
            }
            else {
                // Without a header, the row can still show Timer Expired from the exercise's own
                // flag.
                holder.tvAnswerStatus.setVisibility(View.GONE);

                if (exercise.isTimerExpired()) {
                    holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                    holder.tvAnswerStatus.setText("Timer Expired");
                    holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }
            }
            realm.close();
        } catch (Exception e) {
            // Any failure during binding is only logged, and the row keeps whatever the recycled
            // view already showed.
            Debugger.logD("ExerciseAdapter onBindViewHolder err " + e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return exerciseRealmResults.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvTransactionCode, tvName, tvScore, tvItems, tvScorePercentage, tvDateEnabled, tvStatus, tvPassingRate, tvAnswerStatus, tvAssessmentTypeName;
        CardView cvExercises;
        ImageView ivAnswered, imgLocked;
        LinearLayout llScore;

        public ViewHolder(View itemView) {
            super(itemView);

            tvTransactionCode = itemView.findViewById(R.id.tvTransactionCode);
            tvName = itemView.findViewById(R.id.tvName);
            tvScore = itemView.findViewById(R.id.tvScore);
            tvItems = itemView.findViewById(R.id.tvItems);
            tvScorePercentage = itemView.findViewById(R.id.tvScorePercentage);
            tvDateEnabled = itemView.findViewById(R.id.tvDateEnabled);
            cvExercises = itemView.findViewById(R.id.cvExercises);
            ivAnswered = itemView.findViewById(R.id.ivAnswered);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            imgLocked = itemView.findViewById(R.id.imgLocked);
            llScore = itemView.findViewById(R.id.llScore);
            tvPassingRate = itemView.findViewById(R.id.tvPassingRate);
            tvAnswerStatus = itemView.findViewById(R.id.tvAnswerStatus);
            tvAssessmentTypeName = itemView.findViewById(R.id.tvAssessmentTypeName);
            // Clicks on the card are routed to onClick below.
            cvExercises.setOnClickListener(this);
        }

        /**
         * The decision uses the lock icon's visibility from the last bind, so clicks follow the
         * same rule as the display. When no listener has been set, a tap does nothing, not even
         * the dialog.
         */
        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                if (imgLocked.getVisibility() == View.GONE) {
                    mClickListener.onItemClick(view, getAdapterPosition());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Exercise Locked!");
                    builder.setIcon(mContext.getResources().getDrawable(R.drawable.icon_lock));
                    builder.setMessage("You must pass the exercise before this.");
                    // Because the dialog cannot be cancelled, only the Confirm button closes it,
                    // through the builder's default dismissal, since its handler is empty.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    // convenience method for getting data at click position
    public Exercise getItem(int position) {
        return exerciseRealmResults.get(position);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives clicks on unlocked rows
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
