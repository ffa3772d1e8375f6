/*
 * Binds a list of session exercises to cards and looks each one up in the local Realm database.
 * The matching Exercise gives the code, name and passing grade. The matching AnswerHeader, if
 * there is one, marks the exercise as answered and supplies points, percentage, upload state and
 * the pass or fail outcome. onBindViewHolder opens a Realm instance per row and closes it in
 * finally, so nothing read from it outlives the bind. Lock state is set first by a chain over
 * lastPosition and isFirstShow, which carry over between binds, and then by the row's date-enabled
 * value, which is applied last. Clicks go through the ViewHolder, which forwards to the registered
 * ItemClickListener only for rows with a date-enabled value and otherwise shows a lock dialog.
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

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;

import java.util.ArrayList;

public class ExerciseAdapter extends RecyclerView.Adapter<ExerciseAdapter.ViewHolder> {

    /**
     * The caller's list is stored as is, so row count, binding, clicks and getItem all read that
     * same list.
     */
    private ArrayList<SessionExercise> mList;
    private Context mContext;
    private ItemClickListener mClickListener;
    /**
     * Position of the most recently bound row that has an AnswerHeader; it starts at 0 and changes
     * only during binding, so its value at any bind depends on which rows were bound before it.
     */
    private int lastPosition = 0;
    /**
     * Becomes true once an unanswered row 0 is bound while lastPosition is 0, after which the rule
     * that unlocks row 1 no longer applies; nothing here sets it back to false.
     */
    private boolean isFirstShow = false;
    /**
     * Together with programSessionId, limits the AnswerHeader lookup so only answers for this
     * enrollment and program session mark a row as answered.
     */
    private int enrollmentId;
    private String programSessionId;

    // data is passed into the constructor
    public ExerciseAdapter(Context context, ArrayList<SessionExercise> itemList, int enrollmentId, String programSessionId) {
        this.mContext = context;
        this.mList = itemList;
        this.enrollmentId = enrollmentId;
        this.programSessionId = programSessionId;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listrow_exercises, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each cell
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A fresh default Realm instance for each bind; the finally block closes it whether
        // binding succeeds or throws.
        Realm realmOffline = Realm.getDefaultInstance();
        try {

        SessionExercise exercise = mList.get(position);

        if (exercise.getAssessmentTypeName() != null) {
            holder.tvAssessmentTypeName.setText(exercise.getAssessmentTypeName());
        } else {
            // Fallback label when the session exercise has no assessment type name.
            holder.tvAssessmentTypeName.setText("Test");
        }
            // Finds the non-assessment Exercise whose serverId matches the row's exercise id and
            // whose sessionExerciseId matches the row's uuid; findFirst gives null when nothing
            // matches.
            Exercise dbExercise = realmOffline.where(Exercise.class)
                    .equalTo("serverId", exercise.getExerciseId())
                    .and()
                    .equalTo("isAssessmentTest", false)
                    .and()
                    .equalTo("sessionExerciseId", exercise.getUuid())
                    .findFirst();

            if(dbExercise != null) {
                // A missing set number leaves an empty string, so the name is then shown followed
                // by a single space.
                String setNo = "";
                    if (dbExercise.getSetNo() != null)
                        setNo = dbExercise.getSetNo();
                holder.tvTransactionCode.setText(dbExercise.getTransactionCode());
                holder.tvName.setText(dbExercise.getName() + " " + setNo);
                holder.cvExercises.setVisibility(View.VISIBLE);
            } else {
                // A row with no matching Exercise hides its whole card but still runs every step
                // below.
                holder.cvExercises.setVisibility(View.GONE);
            }
        // An AnswerHeader for this enrollment, program session and session exercise means the
        // exercise was answered; null means not yet answered, and all the status blocks below
        // branch on this.
        AnswerHeader answerHeader = realmOffline.where(AnswerHeader.class)
                .equalTo("enrollmentId", enrollmentId)
                .and()
                .equalTo("programSessionUuid", programSessionId)
                .and()
                .equalTo("sessionExerciseUuid", exercise.getUuid())
                .and()
                .equalTo("isAssessmentTest", false)
                .findFirst();

        if (answerHeader != null) {

            holder.ivAnswered.setImageResource(R.drawable.ic_check);
            holder.ivAnswered.setVisibility(View.VISIBLE);
            holder.tvScore.setVisibility(View.VISIBLE);
            holder.tvScorePercentage.setVisibility(View.VISIBLE);
            holder.tvPassingRate.setVisibility(View.VISIBLE);
            holder.tvScore.setText("Points: " + answerHeader.getCorrectTotalPoints() + "/" + answerHeader.getExerciseTotalPoints());
            holder.tvScorePercentage.setText("Score Percentage: " + answerHeader.getPercentage() + "%");
            // The passing rate comes from the Exercise record, while points and percentage come
            // from the answer header.
            holder.tvPassingRate.setText("Passing Rate: " + dbExercise.getPassingGrade() + "%");

            holder.imgLocked.setVisibility(View.GONE);
            // Records this answered row so that the row right after it can be unlocked when bound.
            this.lastPosition = position;
        } else {
            // Unanswered rows unlock only in three cases: the row right after the last answered
            // one, row 0, or row 1 when row 0 was answered. With rows 0 and 1 answered,
            // lastPosition is 1, so row 2 unlocks and row 3 stays locked. With row 0 unanswered,
            // row 0 unlocks and sets isFirstShow, so row 1 locks. With row 0 answered,
            // lastPosition stays 0 and isFirstShow stays false, so row 1 unlocks.
            holder.tvScore.setVisibility(View.VISIBLE);
            holder.tvScorePercentage.setVisibility(View.GONE);
            holder.tvPassingRate.setVisibility(View.GONE);
            holder.ivAnswered.setImageResource(R.drawable.ic_not_check);
            holder.tvScore.setText("Points: Not yet answered");
            //disable exercises
            if (lastPosition != 0 && position == lastPosition + 1) {
                holder.imgLocked.setVisibility(View.GONE);
            } else if (position == 0 && lastPosition == 0) {
                // Marks that row 0 was shown unanswered, which stops the next branch from
                // unlocking row 1.
                isFirstShow = true;
                holder.imgLocked.setVisibility(View.GONE);
            } else if (position == 1 && lastPosition == 0 && !isFirstShow) {
                holder.imgLocked.setVisibility(View.GONE);

            } else {
                // A locked row hides its check icon and shows the lock instead.
                holder.ivAnswered.setVisibility(View.GONE);
                holder.imgLocked.setVisibility(View.VISIBLE);
            }
        }

        // Upload state appears only for answered rows: red "Not yet uploaded" when the header is
        // not synced, green "Uploaded" when it is; unanswered rows hide the label.
        if(answerHeader != null) {
                if (!answerHeader.isSynced()) {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    holder.tvStatus.setText("Not yet uploaded");
                    holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                }

                else {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    holder.tvStatus.setText("Uploaded");
                    holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                }
        } else{
            holder.tvStatus.setVisibility(View.GONE);
        }

        if(answerHeader != null) {
            // The checks run in order and the first match wins. A failed attempt with an expired
            // timer reads "Timer Expired" rather than "Failed". A passed attempt still shows
            // "Disqualified", or else "Timer Expired", before falling through to "Passed".
            if (!answerHeader.isPassed() && answerHeader.isTimerExpired()) {
                holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                holder.tvAnswerStatus.setText("Timer Expired");
                holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
           else if (!answerHeader.isPassed()) {
                holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                holder.tvAnswerStatus.setText("Failed");
                holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
            else if (answerHeader.isDisqualified()) {
                holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                holder.tvAnswerStatus.setText("Disqualified");
                holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
            else if (answerHeader.isTimerExpired()) {
                holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                holder.tvAnswerStatus.setText("Timer Expired");
                holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
            else {
                holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                holder.tvAnswerStatus.setText("Passed");
                holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            }
        } else{
            holder.tvAnswerStatus.setVisibility(View.GONE);
            // An unanswered row can still show "Timer Expired", taken from the session exercise's
            // own flag.
            if (exercise.isTimerExpired()) {
                holder.tvAnswerStatus.setVisibility(View.VISIBLE);
                holder.tvAnswerStatus.setText("Timer Expired");
                holder.tvAnswerStatus.setTextColor(mContext.getResources().getColor(R.color.colorRed));
            }
        }

        // This runs after the lock chain and overrides its icon settings: a row with a
        // date-enabled value ends unlocked with its check icon shown, and a row without one ends
        // locked, whatever its answer state.
        if (exercise.getDateEnabled() != null) {
            holder.imgLocked.setVisibility(View.GONE);
            holder.ivAnswered.setVisibility(View.VISIBLE);
            holder.tvDateEnabled.setText("Available on: " + exercise.getDateEnabled());
        } else {
            holder.imgLocked.setVisibility(View.VISIBLE);
            holder.ivAnswered.setVisibility(View.GONE);
            holder.tvDateEnabled.setText("Available on: ");
        }
         } catch (Exception e) {
            // Any error during the bind is only logged; views set before the throw keep their
            // values and the later steps are skipped.
            Debugger.logD("ExerciseAdapter onBindViewHolder err " + e.getMessage());
        } finally {
            // Closes this bind's instance on every path; the Exercise and AnswerHeader read from
            // it are not touched after this point.
            realmOffline.close();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTransactionCode, tvName, tvScore, tvItems, tvScorePercentage, tvDateEnabled;
        CardView cvExercises;
        ImageView ivAnswered;
        TextView tvStatus;
        ImageView imgLocked;
        LinearLayout llScore;
        TextView tvPassingRate;
        TextView tvAnswerStatus;
        TextView tvAssessmentTypeName;

        /**
         * Looks up each row view once per holder; only cvExercises gets the click listener.
         */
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
            cvExercises.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // With no registered listener, taps do nothing at all, not even the lock dialog.
            if (mClickListener != null) {
                    // The same date-enabled test that sets the lock icon decides the click. Rows
                    // with a date go to the listener with their adapter position; the others show
                    // a dialog that can't be cancelled, whose Confirm button only dismisses it.
                    if (mList.get(getAdapterPosition()).getDateEnabled() != null) {
                        mClickListener.onItemClick(view, getAdapterPosition());
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                        builder.setTitle("Exercise Locked!");
                        builder.setIcon(mContext.getResources().getDrawable(R.drawable.icon_lock));
                        builder.setMessage("You must pass the exercise before this.");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Confirm",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // onClick reads this field on each tap, so it can be set or replaced at any time.
        this.mClickListener = itemClickListener;
    }

    // implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * position is the adapter position of the tapped row, usable with getItem.
         */
        void onItemClick(View view, int position);
    }

    // convenience method for getting data at click position
    public SessionExercise getItem(int position) {
        // Reads straight from the shared list; an out-of-range position throws as ArrayList.get
        // does.
        return mList.get(position);
    }
}
