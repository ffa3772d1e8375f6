/*
 * Shows one row per school with the institution name and a bulleted list of that school's
 * requirement names, built when the row is bound. The adapter keeps the caller's list itself, so
 * getItemCount and getData both reflect whatever that list holds.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.AllCompanyEnrollmentRequirement;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class AllEnrollmentsRequirementsAdapter extends RecyclerView.Adapter<AllEnrollmentsRequirementsAdapter.ViewHolder> {

    private ArrayList<AllCompanyEnrollmentRequirement.School> schoolRequirementsArrayList;
    private LayoutInflater layoutInflater;
    private Context context;

    public AllEnrollmentsRequirementsAdapter(Context context, ArrayList<AllCompanyEnrollmentRequirement.School> schoolRequirementsArrayList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.schoolRequirementsArrayList = schoolRequirementsArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_enrollment_requirements, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try{
            AllCompanyEnrollmentRequirement.School school = schoolRequirementsArrayList.get(position);
            holder.tvSchool.setText("Institution: " + school.getCompanyName());
            // Rows are recycled, so the bullets of the school last bound to this holder are
            // removed before this school's are added; without this the list would grow on every
            // rebind.
            holder.llRequirementName.removeAllViews();
            for(int i = 0; i < school.getCompanyRequirementsArrayList().size(); i++){
                // Concatenating with an empty string turns a null name into the text "null", so
                // such a requirement shows as "• null" instead of failing the bind.
                String requirementName = "" + school.getCompanyRequirementsArrayList().get(i).getName();

                TextView textView = new TextView(context);
                // Ids run from 0 to n-1 within each row, so they only tell apart the bullets of
                // one school.
                textView.setId(i);
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView.setPadding(10, 10, 10, 10);
                textView.setTextSize(15);
                textView.setText("\u2022 " + requirementName);
                // The heading is set inside the loop, so a school with no requirements leaves
                // tvDocuments with the layout's text or the text from an earlier binding.
                holder.tvDocuments.setText("Requirements");
                holder.llRequirementName.addView(textView);
            }
        }catch (Exception e){
            // A failure while binding is only logged, and the row keeps the views that were set
            // before it.
            Debugger.logD("EnrollmentsRequirementsAdapter onBindViewHolder " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return schoolRequirementsArrayList.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter what the
     * adapter shows once it is notified.
     */
    public ArrayList<AllCompanyEnrollmentRequirement.School> getData(){
        return schoolRequirementsArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvDocuments;
        LinearLayout llRequirementName;
        TextView tvSchool;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDocuments = itemView.findViewById(R.id.tvDocuments);
            tvSchool = itemView.findViewById(R.id.tvSchool);
            llRequirementName = itemView.findViewById(R.id.llRequirementName);
        }
    }

}
