/*
 * Shows submitted requirements in a RecyclerView, one row per SubmittedRequirement, with its name,
 * remarks, a submitted marker, and view and remove buttons. A requirement counts as submitted when
 * its file string is non-empty. The two buttons report the row position to separate listeners, set
 * through setViewClickListener and setRemoveClickListener. getItem or getData turn that position
 * back into an entry of the same list.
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
import com.drarovik.yiasintelex.models.SubmittedRequirement;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class SubmittedRequirementsAdapter extends RecyclerView.Adapter<SubmittedRequirementsAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDocuments, tvStatus, tvSubmitted, tvRemarks;
        Button btnViewDocument, btnRemoveDocument;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDocuments = itemView.findViewById(R.id.tvDocuments);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            btnViewDocument = itemView.findViewById(R.id.btnViewDocument);
            btnRemoveDocument = itemView.findViewById(R.id.btnRemoveDocument);

            tvSubmitted = itemView.findViewById(R.id.tvSubmitted);
            tvRemarks = itemView.findViewById(R.id.tvRemarks);
        }
    }

    /**
     * getData returns this same list instance, so changes made through it show here once the
     * adapter is notified.
     */
    private ArrayList<SubmittedRequirement> submittedRequirements;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Both listeners must be set before their buttons are tapped, because onClick calls them
     * directly.
     */
    private ItemViewClickListener itemViewClickListener;
    private ItemRemoveClickListener itemRemoveClickListener;

    public SubmittedRequirementsAdapter(Context context, ArrayList<SubmittedRequirement> submittedRequirements) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.submittedRequirements = submittedRequirements;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_documents, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {

        try {
            final SubmittedRequirement submittedRequirement = submittedRequirements.get(position);

            viewHolder.tvDocuments.setText(submittedRequirement.getRequirementName());
            viewHolder.tvRemarks.setText(submittedRequirement.getRemarks());

            // An empty file string marks the requirement as not submitted: the marker becomes
            // INVISIBLE, which keeps its space so the row layout does not shift, and the status
            // text is cleared.
            if (submittedRequirement.getFile().equals("")) {
                viewHolder.tvSubmitted.setVisibility(View.INVISIBLE);
                viewHolder.tvStatus.setText("");
            } else {
                viewHolder.tvSubmitted.setVisibility(View.VISIBLE);
                viewHolder.tvStatus.setText("Submitted");
            }

            viewHolder.btnViewDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured at bind time, as the remove button below also
                    // does.
                    itemViewClickListener.onItemViewClick(position);
                }
            });

            viewHolder.btnRemoveDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemRemoveClickListener.onItemRemoveClick(position);
                }
            });

        } catch (Exception e) {
            Debugger.logD("EnrollmentsRequirementsAdapter onBindViewHolder " + e.getMessage());
        }
    }

    public SubmittedRequirement getItem(int position) {
        return submittedRequirements.get(position);
    }

    @Override
    public int getItemCount() {
        return submittedRequirements.size();
    }

    public ArrayList<SubmittedRequirement> getData() {
        return submittedRequirements;
    }

    // allows clicks events to be caught
    public void setViewClickListener(ItemViewClickListener itemViewClickListener) {
        this.itemViewClickListener = itemViewClickListener;
    }

    public void setRemoveClickListener(ItemRemoveClickListener itemRemoveClickListener) {
        this.itemRemoveClickListener = itemRemoveClickListener;
    }

    // callbacks for the view and remove buttons of a row
    public interface ItemViewClickListener {
        void onItemViewClick(int position);
    }

    public interface ItemRemoveClickListener {
        void onItemRemoveClick(int position);
    }
}
