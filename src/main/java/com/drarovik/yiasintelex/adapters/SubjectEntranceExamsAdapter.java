/*
 * Lists courses in a RecyclerView, one row per Course, showing its name and a button labelled for
 * pre-test results. Tapping the button reports the row's position to the ItemClickListener
 * registered through setClickListener. getItem and getData expose the same list so a caller can
 * turn that position back into a course.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class SubjectEntranceExamsAdapter extends RecyclerView.Adapter<SubjectEntranceExamsAdapter.ViewHolder>{

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCourseName;
        Button btnViewEntranceExam;

        public ViewHolder(View itemView) {
            super(itemView);
            tvCourseName = itemView.findViewById(R.id.tvCourseName);
            btnViewEntranceExam = itemView.findViewById(R.id.btnViewEntranceExam);
        }
    }

    private ArrayList<Course> courseArrayList;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Must be set before any button is tapped, because onClick calls it with no null check.
     */
    private ItemClickListener mClickListener;

    public SubjectEntranceExamsAdapter(Context context, ArrayList<Course> courseArrayList){
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.courseArrayList = courseArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_subjects_entrance_exam,parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {

        try {
            // Binding errors, such as a position past the end of the list, are logged instead of
            // thrown.
            final Course course = courseArrayList.get(position);
            viewHolder.tvCourseName.setText(course.getName());

            viewHolder.btnViewEntranceExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured when the row was bound.
                    mClickListener.onItemClick(position);
                }
            });

            // The label is set on every bind, which overrides any text from the layout.
            viewHolder.btnViewEntranceExam.setText("View Pre Test Results");

        } catch (Exception e){
            Debugger.logD("PendingEnrollmentAdapter onBindViewHolder "+ e.getMessage());
        }
    }

    public Course getItem(int position) {
        return courseArrayList.get(position);
    }

    public ArrayList<Course> getData(){
        return courseArrayList;
    }

    @Override
    public int getItemCount() {
        return courseArrayList.size();
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for clicks on a row's button
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
