/*
 * Lists an invoice's line items, one row per Invoice entry, showing the particular, unit price,
 * quantity and line total. Rows have no click handling. The list passed to the constructor is kept
 * and returned by getData, so callers read and change the same list the adapter shows.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.ArrayList;

public class InvoiceDetailAdapter extends RecyclerView.Adapter<InvoiceDetailAdapter.ViewHolder> {

    private ArrayList<Invoice> invoiceArrayList;
    private LayoutInflater layoutInflater;
    private Context context;

    public InvoiceDetailAdapter(Context context, ArrayList<Invoice> invoiceArrayList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.invoiceArrayList = invoiceArrayList;
    }

    @Override
    public InvoiceDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.listrow_invoice_detail, parent, false);
        return new InvoiceDetailAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InvoiceDetailAdapter.ViewHolder holder, int position) {
        // A failure while binding is logged under the adapter's name, and the row keeps the texts
        // it showed before.
        try {
            final Invoice invoice = invoiceArrayList.get(position);

            holder.tvItems.setText(invoice.getParticular());
            // Price and total go through Utility.ConvertCurrencyDisplay and get the peso sign in
            // front; quantity is shown as its plain string value.
            holder.tvPrice.setText("\u20B1"+ Utility.ConvertCurrencyDisplay(invoice.getPrice()));
            holder.tvQuantity.setText(String.valueOf(invoice.getQuantity()));
            holder.tvAmount.setText("\u20B1"+Utility.ConvertCurrencyDisplay(invoice.getTotal()));

        } catch (Exception e) {
            Debugger.logD("InvoiceDetailAdapter onBindViewHolder "+e.getMessage());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvItems, tvPrice, tvQuantity, tvAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            tvItems = itemView.findViewById(R.id.tvItems);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvAmount = itemView.findViewById(R.id.tvAmount);
        }
    }

    @Override
    public int getItemCount() { return invoiceArrayList.size(); }

    /**
     * Returns the held list itself, the same object passed to the constructor.
     */
    public ArrayList<Invoice> getData() { return invoiceArrayList; }
}
