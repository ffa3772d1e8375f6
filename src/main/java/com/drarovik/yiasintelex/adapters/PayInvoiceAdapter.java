/*
 * Shows the line items of an invoice being paid, one row per InvoiceDetails, with the item name,
 * quantity, price and total. Rows only display data: the ViewHolder's onClick is empty and no
 * listeners are attached.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.InvoiceDetails;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.ArrayList;

public class PayInvoiceAdapter extends RecyclerView.Adapter<PayInvoiceAdapter.ViewHolder> {

    private ArrayList<InvoiceDetails> mData;
    private LayoutInflater mInflater;
    private Context context;

    public PayInvoiceAdapter(Context context, ArrayList<InvoiceDetails> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    @Override
    public PayInvoiceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_pay_invoice, parent, false);
        return new PayInvoiceAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PayInvoiceAdapter.ViewHolder holder, int position) {
        try {
            InvoiceDetails invoice = mData.get(position);
            holder.tvItemName.setText(invoice.getItemName());
            // All three numbers go through Utility.ConvertCurrencyDisplay, the quantity included,
            // so they share one display format.
            holder.tvQuantity.setText(Utility.ConvertCurrencyDisplay(invoice.getQuantity()));
            holder.tvPrice.setText(Utility.ConvertCurrencyDisplay(invoice.getPrice()));
            holder.tvTotal.setText(Utility.ConvertCurrencyDisplay(invoice.getTotal()));
        } catch (Exception e) {
            // Binding errors are logged, and the row keeps the texts it last showed.
            Debugger.logD("onBindViewHolder "+e.getMessage());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvItemName, tvQuantity, tvPrice, tvTotal;

        public ViewHolder(View itemView) {
            super(itemView);
            // In the row layout the item and total views have the ids tvItem and tvTotals, which
            // differ from these field names.
            tvItemName = itemView.findViewById(R.id.tvItem);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvTotal = itemView.findViewById(R.id.tvTotals);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public int getItemCount() { return mData.size(); }

}
