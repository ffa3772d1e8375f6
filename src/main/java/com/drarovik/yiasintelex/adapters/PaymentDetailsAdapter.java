/*
 * Lists the payments made on an invoice, showing each payment's date, approval state and amount, a
 * View link to its uploaded document, and a delete action while it is not yet approved. Taps on
 * View and Delete are reported to the host by row position through two listeners, and getItem maps
 * that position back to the PaymentDetails. Each bind sets or clears both click listeners, because
 * rows are reused across items.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.PaymentDetails;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class PaymentDetailsAdapter extends RecyclerView.Adapter<PaymentDetailsAdapter.ViewHolder> {

    private ArrayList<PaymentDetails> mData;
    private LayoutInflater mInflater;
    private Context context;

    /**
     * Set through setClickListener and setDeleteClickListener; both fields are read when a tap
     * happens, not when the row is bound.
     */
    private ItemClickListener itemClickListener;
    private ItemDeleteClickListener itemDeleteClickListener;

    public PaymentDetailsAdapter(Context context, ArrayList<PaymentDetails> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    @Override
    public PaymentDetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_payment_details, parent, false);
        return new PaymentDetailsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentDetailsAdapter.ViewHolder holder, int position) {
        try {
            PaymentDetails paymentDetails = mData.get(position);
            holder.tvDate.setText(paymentDetails.getDate());
            // isApproved chooses one of two status labels. The delete branch below reads this
            // label back from the view rather than from the model, so the strings in both places
            // must match exactly.
            if (paymentDetails.isApproved()) {
                holder.tvStatus.setText("Approved");
            } else {
                holder.tvStatus.setText("Not Yet Approved");
            }
            if (paymentDetails.getUploadedFile() == null) {
                holder.tvUploadedDocument.setText("No uploaded document");
                // recycled rows may still carry a listener from a previous item
                holder.tvUploadedDocument.setOnClickListener(null);
            } else {
                holder.tvUploadedDocument.setText("View");
                holder.tvUploadedDocument.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the bound position; the host can resolve it with getItem.
                        itemClickListener.onItemClick(position);
                    }
                });
            }
            // Because tvStatus was just set to one of the two labels, exactly one of these
            // branches runs. Approved rows get a check icon at the end of tvDelete, and unapproved
            // rows get a delete icon and a listener.
            if (holder.tvStatus.getText().toString().equals("Approved")) {
                holder.tvDelete.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_check), null);
                // approved payments must not be deletable through a recycled listener
                holder.tvDelete.setOnClickListener(null);
            } else if (holder.tvStatus.getText().toString().equals("Not Yet Approved")) {
                holder.tvDelete.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_delete), null);
                holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the position of a payment that is not yet approved; the host can
                        // resolve it with getItem.
                        itemDeleteClickListener.onItemDeleteClick(position);
                    }
                });
            }
            // Shown as String.valueOf of the total, without the currency formatter that the other
            // adapters use.
            holder.tvAmount.setText(String.valueOf(paymentDetails.getTotal()));
        } catch (Exception e) {
            Debugger.logD("onBindViewHolder "+e.getMessage());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvDate, tvStatus, tvAmount, tvUploadedDocument, tvDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvUploadedDocument = itemView.findViewById(R.id.tvUploadedDocument);
            tvDelete = itemView.findViewById(R.id.tvDelete);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public int getItemCount() { return mData.size(); }

    /**
     * Maps a position from onItemClick or onItemDeleteClick back to its payment; a position
     * outside the list throws IndexOutOfBoundsException from ArrayList.get.
     */
    public PaymentDetails getItem(int id) {
        return mData.get(id);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setClickListener(ItemClickListener itemClickListener) { this.itemClickListener = itemClickListener;}

    public interface ItemDeleteClickListener {
        void onItemDeleteClick(int position);
    }

    public void setDeleteClickListener(ItemDeleteClickListener itemDeleteClickListener) { this.itemDeleteClickListener = itemDeleteClickListener;}
}
