/*
 * Shows each enrollment requirement's name as one text row inflated from
 * listrow_enrollment_requirements. The adapter uses the list as passed in, and getData returns
 * that same instance, so edits made through it change the rows once the adapter is notified.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.EnrollmentRequirements;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class EnrollmentsRequirementsAdapter extends RecyclerView.Adapter<EnrollmentsRequirementsAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;
    private ArrayList<EnrollmentRequirements> enrollmentRequirements;
    private Context context;

    // data is passed into the constructor
    public EnrollmentsRequirementsAdapter(Context context, ArrayList<EnrollmentRequirements> requirements) {
        // The inflater is built once from the constructor's context and reused for every row.
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.enrollmentRequirements = requirements;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_enrollment_requirements, parent, false);
        return new ViewHolder(view);

    }

    // binds the data to the view
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A failure while reading a requirement is only logged, and the row keeps its previous
        // text.
        try {
            final EnrollmentRequirements requirements = enrollmentRequirements.get(position);
            holder.tvDocuments.setText(requirements.getName());
        } catch (Exception e) {
            Debugger.logD("EnrollmentsRequirementsAdapter onBindViewHolder " + e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Size is read on each call, so changes to the shared list are counted once the adapter is
        // notified.
        return enrollmentRequirements.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDocuments;

        public ViewHolder(View itemView) {
            super(itemView);

            tvDocuments = itemView.findViewById(R.id.tvDocuments);
        }
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<EnrollmentRequirements> getData(){
        return enrollmentRequirements;
    }
}
