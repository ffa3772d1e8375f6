/*
 * Shows pending enrollments in a RecyclerView, one row per entry of the list given to the
 * constructor. Each row shows the school name, reference code and status. The remaining-bill title
 * and amount appear only when the bill is non-zero. The adapter stores the caller's list reference
 * rather than a copy, so changes made to it through getData() or elsewhere show up once the
 * adapter is notified.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.PendingEnrollment;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class PendingEnrollmentAdapter extends RecyclerView.Adapter<PendingEnrollmentAdapter.ViewHolder> {
    /**
     * Backing list shared with the caller; it is read on every bind and count.
     */
    private ArrayList<PendingEnrollment> pendingEnrollmentArrayList;
    private LayoutInflater layoutInflater;
    private Context context;

    public PendingEnrollmentAdapter(Context context, ArrayList<PendingEnrollment> pendingEnrollmentArrayList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.pendingEnrollmentArrayList = pendingEnrollmentArrayList;
    }
    @Override
    public PendingEnrollmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_pending_enrollment, parent, false);
        return new PendingEnrollmentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PendingEnrollmentAdapter.ViewHolder holder, int position) {
        // Any exception while binding is logged and swallowed, so one bad item leaves that row
        // showing whatever its recycled views last held instead of crashing the list.
        try{
            PendingEnrollment pendingEnrollment = pendingEnrollmentArrayList.get(position);

            holder.tvSchoolName.setText(pendingEnrollment.getCompanyName());
            holder.tvReferenceNo.setText(pendingEnrollment.getCode());
            // A bill of exactly zero hides both the title and the amount, and any other value,
            // including a negative one, shows them. Both branches set visibility because a
            // recycled row may still carry the previous row's state.
            if(pendingEnrollment.getRemainingBill() != 0.00){
                holder.tvRemainingBalanceTitle.setVisibility(View.VISIBLE);
                holder.tvRemainingBill.setVisibility(View.VISIBLE);

                // The amount is the number's default string form, with no currency sign or
                // rounding.
                holder.tvRemainingBill.setText(""+pendingEnrollment.getRemainingBill());
            }else{
                holder.tvRemainingBalanceTitle.setVisibility(View.GONE);
                holder.tvRemainingBill.setVisibility(View.GONE);
            }
            holder.tvStatus.setText(pendingEnrollment.getEnrollmentStatus());

        }catch (Exception e) {
            Debugger.logD("PendingEnrollmentAdapter onBindViewHolder " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on each call, so it tracks items the caller adds
        // or removes.
        return pendingEnrollmentArrayList.size();
    }

    /**
     * Returns the same list instance the adapter renders from.
     */
    public ArrayList<PendingEnrollment> getData(){
        return pendingEnrollmentArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvSchoolName, tvReferenceNo, tvRemainingBill, tvStatus, tvRemainingBalanceTitle;
        public ViewHolder(View itemView) {
            super(itemView);
            tvSchoolName = itemView.findViewById(R.id.tvSchoolName);
            tvReferenceNo = itemView.findViewById(R.id.tvReferenceNo);
            tvRemainingBill = itemView.findViewById(R.id.tvRemainingBill);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvRemainingBalanceTitle = itemView.findViewById(R.id.tvRemainingBalanceTitle);
        }
    }
}
