/*
 * Lists the courses a user can enroll in, with an Enroll and a Cancel button on each row, and
 * reports taps back to the host by row position. For each row it first checks whether the course
 * carries a pending reference number. If not, it looks up an Enrollment record in the default
 * Realm by course id to decide whether Enroll stays enabled. Each bind opens its own Realm
 * instance and closes it once the listeners are attached. The host maps a reported position back
 * to a course with getItem.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;

import java.util.ArrayList;

public class LearningCenterCoursesAdapter extends RecyclerView.Adapter<LearningCenterCoursesAdapter.ViewHolder> {

    private ArrayList<Course> mList;
    private Context mContext;
    private String enrollmentId;

    public LearningCenterCoursesAdapter(Context context, ArrayList<Course> list, String enrollmentIds) {
        mContext = context;
        mList = list;
        enrollmentId = enrollmentIds;
    }

    @Override
    public LearningCenterCoursesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.listrow_learning_center_courses, parent, false);
        return new LearningCenterCoursesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LearningCenterCoursesAdapter.ViewHolder holder, int position) {
        try {
            // Opened on each bind and closed at the end of the try block.
            Realm realm = Realm.getDefaultInstance();
            Course course = mList.get(position);

            if (course != null) {
                holder.tvCourseName.setText(course.getName());
                // A description stored as the text "null" is shown as an empty line.
                if (!course.getDescription().equals("null")) holder.tvCourseDescription.setText(course.getDescription());
                else holder.tvCourseDescription.setText("");

                // A non-null reference number means an enrollment request is pending. The row
                // shows the number in red, hides Enroll and shows Cancel.
                if (course.getReferenceNo() != null) {
                    holder.tvActivationPending.setTextColor(Color.RED);
                    holder.tvActivationPending.setText("Activation Pending:Ref No ("+ course.getReferenceNo() + ")");
                    holder.btnEnrollCourse.setVisibility(View.GONE);
                    holder.btnCancelEnrollment.setVisibility(View.VISIBLE);
                } else {

                    // With no pending request, Enroll is shown and Cancel hidden; the Enrollment
                    // lookup below decides whether Enroll is enabled.
                    holder.btnEnrollCourse.setVisibility(View.VISIBLE);
                    holder.btnCancelEnrollment.setVisibility(View.GONE);

                    // findFirst returns the first Enrollment whose courseId equals this course's
                    // uuid, or null when there is none.
                    final Enrollment enrollment = realm.where(Enrollment.class)
                            .equalTo("courseId", course.getUuid())
                            .findFirst();

                    if (enrollment != null) {
                        // An active enrollment shows a green "Already Activated" and disables
                        // Enroll. An inactive or missing enrollment clears the label and enables
                        // Enroll again, which matters when the recycled row was disabled before.
                        if (enrollment.isActive()) {
                            holder.tvActivationPending.setTextColor(Color.GREEN);
                            holder.tvActivationPending.setText("Already Activated");
                            holder.btnEnrollCourse.setEnabled(false);
                        } else {
                            holder.tvActivationPending.setText("");
                            holder.btnEnrollCourse.setEnabled(true);
                        }
                    } else {
                        holder.tvActivationPending.setText("");
                        holder.btnEnrollCourse.setEnabled(true);
                    }
                }
            }

            // Listeners are attached even when the course is null. They report the position this
            // row was bound with.
            holder.btnEnrollCourse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { mClickListener.onItemClick(position); }
            });

            holder.btnCancelEnrollment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { itemCancelListener.onCancelClick(position); }
            });
            realm.close();

        } catch (Exception e) {
            Debugger.logD("ExerciseAdapter onBindViewHolder err " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() { return mList.size(); }

    // returns the course at the given position
    public Course getItem(int position) { return mList.get(position); }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener clickListener) { this.mClickListener = clickListener; }

    /**
     * Called by the Enroll button; set through setClickListener and read at tap time.
     */
    private ItemClickListener mClickListener;

    /**
     * The cancel button is found under the layout id btnCancel. The empty onClick is not wired to
     * anything.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvCourseName, tvCourseDescription, tvActivationPending;
        Button btnEnrollCourse, btnCancelEnrollment;

        public ViewHolder(View itemView) {
            super(itemView);
            tvCourseName = itemView.findViewById(R.id.tvCourseName);
            tvCourseDescription = itemView.findViewById(R.id.tvCourseDescription);
            btnEnrollCourse = itemView.findViewById(R.id.btnEnrollCourse);
            tvActivationPending = itemView.findViewById(R.id.tvActivationPending);
            btnCancelEnrollment = itemView.findViewById(R.id.btnCancel);
        }

        @Override
        public void onClick(View view) { }
    }


    // for the click listener
    public interface ItemClickListener { void onItemClick(int position); }

    /**
     * Called by the Cancel button; set through setCancelListener and read at tap time.
     */
    private ItemCancelListener itemCancelListener;

    public interface ItemCancelListener { void onCancelClick(int position); }

    public void setCancelListener(ItemCancelListener itemCancelListener) { this.itemCancelListener = itemCancelListener; }
}
