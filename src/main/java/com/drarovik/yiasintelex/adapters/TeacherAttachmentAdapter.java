/*
 * Binds a list of teacher attachments to RecyclerView rows, showing each attachment's name and an
 * icon chosen from the MIME type of its URL. The constructor keeps the caller's list, and getData
 * and getItem read that same list. Each row's ViewHolder takes clicks on its card view and passes
 * the adapter position to the listener registered through setClickListener.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.TeacherAttachment;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.ArrayList;

public class TeacherAttachmentAdapter extends RecyclerView.Adapter<TeacherAttachmentAdapter.ViewHolder> {
    /**
     * Holds the caller's list itself, not a copy, so changes made through getData appear only
     * after the adapter is notified of them.
     */
    private ArrayList<TeacherAttachment> mData;
    private LayoutInflater mInflater;
    private Context context;
    private ItemClickListener itemClickListener;

    // data is passed into the constructor
    public TeacherAttachmentAdapter(Context context, ArrayList<TeacherAttachment> data) {
        // The inflater comes from the given context, so rows are inflated with that context's
        // theme.
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_attachment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            TeacherAttachment attachment = mData.get(position);
            // The card is made visible on every bind, whatever state the recycled row was in.
            holder.cvPrinter.setVisibility(View.VISIBLE);
            Debugger.logD(Utility.getMimeType(attachment.getUrl()) + " mime type");
            // getMimeType is called again for each comparison. A PDF URL matches this branch, MP4
            // the next and a .docx Word document the third, while any other type sets no icon in
            // this method.
            if (Utility.getMimeType(attachment.getUrl()).equals("application/pdf")) {
                holder.imgType.setImageResource(R.drawable.ic_pdf);
            } else if (Utility.getMimeType(attachment.getUrl()).equals("video/mp4")) {
                holder.imgType.setImageResource(R.drawable.ic_mp4);

            } else if (Utility.getMimeType(attachment.getUrl()).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                holder.imgType.setImageResource(R.drawable.ic_doc);

            }
            holder.tvName.setText(attachment.getLpName());
        } catch (Exception ex) {
            Debugger.logD("onBindViewHolder " + ex.getMessage());
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Reads the live list, so its size must match what the adapter was last notified about.
        return mData.size();
    }

    public ArrayList<TeacherAttachment> getData() {
        return mData;
    }

    public TeacherAttachment getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return mData.get(index);
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView tvName;
        CardView cvPrinter;
        ImageView imgType;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            cvPrinter = itemView.findViewById(R.id.cvPrinter);
            imgType = itemView.findViewById(R.id.imgType);
            // Clicks are taken from the card view, and onClick below reports them.
            cvPrinter.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and the listener receives that value unchanged.
            if (itemClickListener != null) itemClickListener.onItemClick(getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // Replaces any earlier listener, and passing null stops click reports.
        this.itemClickListener = itemClickListener;
    }

    // implemented by the caller to respond to click events
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
