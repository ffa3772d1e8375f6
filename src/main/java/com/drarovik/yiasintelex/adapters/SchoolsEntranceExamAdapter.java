/*
 * Lists enrollments, each with the matching school's name and a button to view entrance exam
 * results. For each row it looks up the School in the default Realm by the enrollment's company
 * id. Button taps are forwarded by position to one click listener. The enrollment list is kept by
 * reference.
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
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;

import java.util.ArrayList;

public class SchoolsEntranceExamAdapter extends RecyclerView.Adapter<SchoolsEntranceExamAdapter.ViewHolder>{
    private Context context;
    private ArrayList<Enrollment> enrollmentArrayList;
    private LayoutInflater layoutInflater;
    private SchoolsEntranceExamAdapter.ItemClickListener mClickListener;

    public SchoolsEntranceExamAdapter(Context context, ArrayList<Enrollment> enrollmentArrayList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.enrollmentArrayList = enrollmentArrayList;
    }
    @Override
    public SchoolsEntranceExamAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_subjects_entrance_exam, parent, false);
        return new SchoolsEntranceExamAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SchoolsEntranceExamAdapter.ViewHolder holder, int position) {
        try{
            // Gets the default Realm on every bind to look up the school for this row, and closes it
            // once the name is set.
            Realm realm = Realm.getDefaultInstance();
            Enrollment enrollment = enrollmentArrayList.get(position);

            // The company id goes through Integer.valueOf and is matched against School's id
            // field. findFirst returns null when no school matches. If the conversion or query
            // throws, the catch logs it and the listener and label below are not set.
            School school = realm.where(School.class).equalTo("id", Integer.valueOf(enrollment.getCompanyId())).findFirst();
            // With no matching school the name is left unset, so a recycled row keeps the text it
            // had before.
            if(school != null){
                holder.tvCourseName.setText(school.getName());
            }
            // The name is copied into the view before close, because a managed Realm object can't
            // be read once its Realm instance is closed.
            realm.close();

            holder.btnViewEntranceExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set through setClickListener before a tap. It receives
                    // the position captured at bind time.
                    mClickListener.onItemClick(position);
                }
            });
            // The same label is set on every bind, whatever the enrollment.
            holder.btnViewEntranceExam.setText("View Entrance Exam Results");
        }catch (Exception e) {
            // Errors during lookup or binding are logged and the rest of the bind is skipped.
            Debugger.logD("PendingEnrollmentAdapter onBindViewHolder " + e.getMessage());
        }
    }

    /**
     * getItem and getData read the list the rows are bound from.
     */
    public Enrollment getItem(int position){
        return enrollmentArrayList.get(position);
    }

    public ArrayList<Enrollment> getData(){
        return enrollmentArrayList;
    }

    @Override
    public int getItemCount() {
        return enrollmentArrayList.size();
    }

    public void setClickListener(SchoolsEntranceExamAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Receives the position of the row whose view-results button was tapped, usable with getItem.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCourseName;
        Button btnViewEntranceExam;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCourseName = itemView.findViewById(R.id.tvCourseName);
            btnViewEntranceExam = itemView.findViewById(R.id.btnViewEntranceExam);
        }
    }
}
