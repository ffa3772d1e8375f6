/*
 * Shows a list of invoices as cards, one row per Invoice, and passes taps on each row's Pay, View
 * and Attach buttons to listeners that the host sets through the three setters. onCreateViewHolder
 * inflates a row, and the ViewHolder finds its views and saves the starting backgrounds of the Pay
 * and Attach buttons. onBindViewHolder fills the row from the invoice at that position and swaps
 * those backgrounds for a disabled one when the invoice is fully paid. The list given to the
 * constructor is held by reference, so changes the caller makes show once the adapter is notified.
 * Each listener must be set before its button is tapped, because the click handlers call it
 * directly.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.ArrayList;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.ViewHolder> {

    /**
     * The caller's list itself; getItemCount and onBindViewHolder read it each time they run.
     */
    private ArrayList<Invoice> mData;
    private LayoutInflater mInflater;
    /**
     * Used here only to load the disabled button drawable.
     */
    private Context context;
    private ItemPayClickListener itemPayClickListener;
    private ItemAttachClickListener itemAttachClickListener;
    private ItemViewClickListener itemViewClickListener;

    public InvoiceAdapter(Context context, ArrayList<Invoice> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    @Override
    public InvoiceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_invoice, parent, false);
        return new InvoiceAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InvoiceAdapter.ViewHolder holder, int position) {
        // Any exception while binding is logged, and the row's remaining views keep whatever they
        // showed for the item they last held.
        try {
            final Invoice invoice = mData.get(position);
            holder.tvReferenceNo.setText("Reference No: "+invoice.getReferenceNo());
            holder.tvBiller.setText("Biller: "+invoice.getBiller());
            // The status is matched as an exact, case-sensitive string. "Open" shows the whole
            // total as the balance. "Partially Paid" shows the total minus the amount paid, so a
            // total of 1500 with 400 paid shows 1100. Every other status hides the balance line.
            if (invoice.getStatus().equals("Open")) {
                holder.tvBalance.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("Status: "+invoice.getStatus());
                holder.tvBalance.setText("Balance: " + Utility.ConvertCurrencyDisplay(invoice.getTotal()));
            } else if (invoice.getStatus().equals("Partially Paid")) {
                holder.tvBalance.setVisibility(View.VISIBLE);
                holder.tvStatus.setText("Status: "+invoice.getStatus());
                final double balance = invoice.getTotal() - invoice.getTotalAmountPaid();
                holder.tvBalance.setText("Balance: " + Utility.ConvertCurrencyDisplay(balance));
            } else {
                holder.tvBalance.setVisibility(View.GONE);
                holder.tvStatus.setText("Status: "+invoice.getStatus());
            }
            holder.tvTotal.setText("Amount: \u20B1"+Utility.ConvertCurrencyDisplay(invoice.getTotal()));
            holder.tvDate.setText("Billing Date: "+invoice.getDate());
            holder.tvDueDate.setText("Due Date: "+invoice.getDueDate());
            holder.tvRemarks.setText("Remarks: "+invoice.getRemarks());
            // Only "Fully Paid" disables paying and attaching. Every other status re-enables both
            // buttons with their own backgrounds, because the row may be recycled from a fully
            // paid invoice.
            if (invoice.getStatus().equals("Fully Paid")) {
                holder.btnPay.setEnabled(false);
                holder.btnPay.setBackground(context.getResources().getDrawable(R.drawable.button_disable));
                holder.btnAttachDocument.setEnabled(false);
                holder.btnAttachDocument.setBackground(context.getResources().getDrawable(R.drawable.button_disable));
            } else {
                holder.btnPay.setEnabled(true);
                holder.btnPay.setBackground(holder.payBackground);
                holder.btnAttachDocument.setEnabled(true);
                holder.btnAttachDocument.setBackground(holder.attachBackground);
            }

            // New listeners are set on every bind, so each captures this position's invoice and
            // replaces the listeners left from the row's previous item.
            holder.btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is read at tap time, so a listener set after binding is still the
                    // one called.
                    itemPayClickListener.onItemPayClick(invoice);
                }
            });

            holder.btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemViewClickListener.onItemViewClick(invoice);
                }
            });

            holder.btnAttachDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemAttachClickListener.onItemAttachClick(invoice);
                }
            });

        } catch (Exception e) {
            Debugger.logD("onBindViewHolder "+e.getMessage());
        }
    }

    /**
     * Finds a row's views once. The empty onClick is not wired to anything; taps reach the host
     * only through the button listeners that onBindViewHolder sets.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvReferenceNo, tvBiller, tvStatus, tvBalance, tvTotal, tvDate, tvDueDate, tvRemarks;
        CardView cvInvoice;
        Button btnPay, btnAttachDocument, btnView;
        Drawable payBackground, attachBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            tvReferenceNo = itemView.findViewById(R.id.tvReferenceNo);
            tvBiller = itemView.findViewById(R.id.tvBiller);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvBalance = itemView.findViewById(R.id.tvBalance);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvDueDate = itemView.findViewById(R.id.tvDueDate);
            tvRemarks = itemView.findViewById(R.id.tvRemarks);
            cvInvoice = itemView.findViewById(R.id.cvInvoice);
            btnPay = itemView.findViewById(R.id.btnPay);
            btnAttachDocument = itemView.findViewById(R.id.btnAttachDocument);
            btnView = itemView.findViewById(R.id.btnView);
            // Captured before any bind changes them. onBindViewHolder restores these for every
            // status other than "Fully Paid".
            payBackground = btnPay.getBackground();
            attachBackground = btnAttachDocument.getBackground();
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public int getItemCount() { return mData.size(); }

    /**
     * Receives the invoice of the row whose Pay button was tapped.
     */
    public interface ItemPayClickListener {
        void onItemPayClick(Invoice invoice);
    }

    /**
     * Replaces any earlier listener; rows that are already bound use the new one, because they
     * read the field when tapped.
     */
    public void setPayClickListener(ItemPayClickListener itemClickListener) { this.itemPayClickListener = itemClickListener; }

    /**
     * Receives the invoice of the row whose View button was tapped.
     */
    public interface ItemViewClickListener {
        void onItemViewClick(Invoice invoice);
    }

    public void setViewClickListener(ItemViewClickListener itemClickListener) { this.itemViewClickListener = itemClickListener; }

    /**
     * Receives the invoice of the row whose Attach button was tapped.
     */
    public interface ItemAttachClickListener {
        void onItemAttachClick(Invoice invoice);
    }

    public void setAttachClickListener(ItemAttachClickListener itemClickListener) { this.itemAttachClickListener = itemClickListener; }

}
