/*
 * Lists one report-card row per subject, with up to four quarter grades and a button that opens
 * GradesBreakdownActivity for that subject. The button passes the subject's id and the
 * constructor's student id as SUBJECT_ID and STUDENT_ID extras. Binding errors are caught and only
 * logged.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.GradesBreakdownActivity;
import com.drarovik.yiasintelex.models.GradeDetails;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class GradeDetailsAdapter extends RecyclerView.Adapter<GradeDetailsAdapter.ViewHolder> {

    private ArrayList<GradeDetails> gradeDetailsArrayList;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * One student id shared by every row; it is used only as an extra in the breakdown intent.
     */
    private int studentId;

    public GradeDetailsAdapter(Context context, ArrayList<GradeDetails> gradeDetailsArrayList, int studentId) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.gradeDetailsArrayList = gradeDetailsArrayList;
        this.studentId = studentId;
    }

    @Override
    public GradeDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_report_card, parent, false);
        return new GradeDetailsAdapter.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvSubjects;
        TextView tvQ1, tvQ2, tvQ3, tvQ4;
        Button btnViewBreakdown;

        public ViewHolder(View itemView) {
            super(itemView);

            tvSubjects = itemView.findViewById(R.id.tvSubjects);
            tvQ1 = itemView.findViewById(R.id.tvQ1);
            tvQ2 = itemView.findViewById(R.id.tvQ2);
            tvQ3 = itemView.findViewById(R.id.tvQ3);
            tvQ4 = itemView.findViewById(R.id.tvQ4);
            btnViewBreakdown = itemView.findViewById(R.id.btnViewBreakdown);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Declared final so the click listener below can capture this row's record.
            final GradeDetails gradeDetails = gradeDetailsArrayList.get(position);

            holder.tvSubjects.setText(gradeDetails.getSubjectName());

            // Grades map in reverse: index 0 goes to Q4, 1 to Q3, 2 to Q2 and 3 to Q1. Entries
            // past index 3 are ignored. Quarters without an entry show "-", as the layout does.
            holder.tvQ1.setText("-");
            holder.tvQ2.setText("-");
            holder.tvQ3.setText("-");
            holder.tvQ4.setText("-");
            // The reset matters for recycled holders: a subject with two grades would otherwise
            // keep Q2 and Q1 from the subject this holder showed before. For example, grades [90,
            // 85] set Q4 to 90 and Q3 to 85, and Q2 and Q1 stay "-".
            for (int x = 0; x < gradeDetails.getGradeArrayList().size(); x++) {
                if (x == 0) {
                    holder.tvQ4.setText(String.valueOf(gradeDetails.getGradeArrayList().get(0).getGrade()));
                }

                if (x == 1) {
                    holder.tvQ3.setText(String.valueOf(gradeDetails.getGradeArrayList().get(1).getGrade()));
                }

                if (x == 2) {
                    holder.tvQ2.setText(String.valueOf(gradeDetails.getGradeArrayList().get(2).getGrade()));
                }

                if (x == 3) {
                    holder.tvQ1.setText(String.valueOf(gradeDetails.getGradeArrayList().get(3).getGrade()));
                }
            }

            // A new listener is set on every bind, replacing the one from the holder's previous
            // subject, so a tap opens the breakdown for the subject now shown.
            holder.btnViewBreakdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(context, GradesBreakdownActivity.class);
                    bundle.putInt("SUBJECT_ID", gradeDetails.getId());
                    bundle.putInt("STUDENT_ID", studentId);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {
            // Errors are only logged; labels already set keep their values.
            Debugger.logD("ReportCardAdapter onBindViewHolder " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // One row for each entry in the shared list.
        return gradeDetailsArrayList.size();
    }

    public ArrayList<GradeDetails> getData() {
        return gradeDetailsArrayList;
    }
}
