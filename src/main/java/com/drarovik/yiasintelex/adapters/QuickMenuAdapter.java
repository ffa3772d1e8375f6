/*
 * Shows quick-menu entries as rows with an icon and a name. A tap on a row's container is reported
 * to a single click listener by position. The list passed in is kept by reference and read on
 * every bind and count.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.QuickMenu;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.List;

public class QuickMenuAdapter extends RecyclerView.Adapter<QuickMenuAdapter.ViewHolder> {
    private List<QuickMenu> quickMenuList;
    private LayoutInflater layoutInflater;
    private Context context;
    private ItemClickListener mClickListener;

    public QuickMenuAdapter(Context context, List<QuickMenu> quickMenuList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.quickMenuList = quickMenuList;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_quick_menu, parent, false);
        return new QuickMenuAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try{
            holder.tvName.setText(quickMenuList.get(position).getName());
            // getImgItem() is passed to the ImageView as a drawable resource id.
            holder.imgItems.setImageResource(quickMenuList.get(position).getImgItem());

            // The listener receives the position captured at bind time. It must be set with
            // setClickListener before a tap, because it is called without a null check.
            holder.clNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(position);
                }
            });
        }catch (Exception e) {
            // Bind errors are logged and swallowed, and the row keeps its previous content.
            Debugger.logD("NotesAdapter onBindViewHolder " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return quickMenuList.size();
    }

    /**
     * Returns the list the rows are bound from.
     */
    public List<QuickMenu> getData(){
        return quickMenuList;
    }

    /**
     * Reads from the same list instance that getData() returns.
     */
    public QuickMenu getItem(int position){
        return quickMenuList.get(position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Receives the adapter position of the tapped row, which can be passed to getItem.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName;
        ImageView imgItems;
        ConstraintLayout clNotes;
        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            imgItems = itemView.findViewById(R.id.imgItem);
            clNotes = itemView.findViewById(R.id.clNotes);
        }
    }
}
