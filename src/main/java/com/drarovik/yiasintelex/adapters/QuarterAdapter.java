/*
 * Lists quarters as checkable rows and reports selection changes through listeners.
 * quarterArrayList holds the rows shown and their selected flags. quarterList holds quarters
 * already chosen, and any row equal to one of them is forced checked and selected at bind time.
 * Tapping the checkbox or the card toggles the row's flag, then calls the select listener, or the
 * unselect listener with the quarter's index in quarterList. The select and unselect listeners
 * must be set before any row is tapped, since the click handlers call them without a check.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Quarter;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class QuarterAdapter extends RecyclerView.Adapter<QuarterAdapter.ViewHolder> {
    /**
     * quarterArrayList backs the rows. quarterList may be null, is only searched with equals, and
     * is never modified here.
     */
    private ArrayList<Quarter> quarterArrayList, quarterList;
    private LayoutInflater layoutInflater;
    private Context context;
    private QuarterClickListener quarterClickListener;
    private QuarterSelectedListener selectedListener;
    private QuarterUnSelectedListener unSelectedListener;

    public QuarterAdapter(Context context, ArrayList<Quarter> quarterArrayList, ArrayList<Quarter> quarterList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.quarterArrayList = quarterArrayList;
        this.quarterList = quarterList;
    }

    @Override
    public QuarterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_quarters, parent, false);
        return new QuarterAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuarterAdapter.ViewHolder holder, int position) {
        try{
            Quarter quarter =  quarterArrayList.get(position);

            // Row text joins name and company, e.g. a quarter "First" at "North Campus" shows
            // "First - North Campus".
            holder.tvQuarters.setText(quarter.getName() + " - "+quarter.getCompanyName());

                holder.cbSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quarterClickListener.onQuarterClick(v, position);
                    }
                });

                // The checkbox starts from the model flag, and the sync loop further down can
                // still turn it on.
                holder.cbSelected.setChecked(quarter.isSelected());
                holder.cbSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is read from the list at click time, so the toggle follows the
                        // model rather than the checkbox's own checked state.
                        if(quarterArrayList.get(position).isSelected()){
                            // index stays 0 when the quarter is not in quarterList or quarterList
                            // is null, so the listener then receives 0. Example: with quarterList
                            // [A, B] and this row holding B, the loop stops at i = 1 and passes
                            // index 1.
                            int index = 0;
                            for(int i = 0; quarterList != null && i < quarterList.size(); i++){
                                if(quarter.equals(quarterList.get(i))){
                                    index = i;
                                    break;
                                }
                            }
                            // The flag is changed before the listener runs, so the listener sees
                            // the new state.
                            quarterArrayList.get(position).setSelected(false);
                            unSelectedListener.onUnSelectClick(v, quarterArrayList.get(position), index);
                        }else{
                            quarterArrayList.get(position).setSelected(true);
                            selectedListener.onSelectClick(v, quarterArrayList.get(position));
                        }

                    }
                });

                holder.cvQuarters.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card tap checks the box first. The selected branch then clears it
                        // again, so the box ends unchecked on deselect and checked on select.
                        holder.cbSelected.setChecked(true);

                        if(quarterArrayList.get(position).isSelected()){
                            int i, index = 0;
                            for(i = 0; quarterList != null && i < quarterList.size(); i++){
                                if(quarter.equals(quarterList.get(i))){
                                    index = i;
                                    break;
                                }
                            }
                            quarterArrayList.get(position).setSelected(false);
                            unSelectedListener.onUnSelectClick(v, quarterArrayList.get(position), index);
                            holder.cbSelected.setChecked(false);
                        }else{
                            quarterArrayList.get(position).setSelected(true);
                            selectedListener.onSelectClick(v, quarterArrayList.get(position));
                        }
                    }
                });

                // Bind-time sync. Any row equal to an entry of quarterList is marked checked and
                // selected in the model, so chosen quarters stay selected through scrolling and
                // recycling. It runs after the flag-based setChecked, so it can only turn
                // selection on, never off.
                if(quarterList != null){
                    for(int i = 0; i < quarterList.size(); i++){
                        if(quarter.equals(quarterList.get(i))){
                            holder.cbSelected.setChecked(true);
                            quarterArrayList.get(position).setSelected(true);
                        }
                    }
                }
        }catch (Exception e) {
            // Exceptions are logged only, and the row keeps whatever state was set before the
            // failure.
            Debugger.logD("QuarterAdapter onBindViewHolder " + e.getMessage());
        }
    }

    /**
     * getItem and getData read the same backing list the rows are bound from.
     */
    public Quarter getItem(int position){
        return quarterArrayList.get(position);
    }

    @Override
    public int getItemCount() {
        return quarterArrayList.size();
    }

    public ArrayList<Quarter> getData(){
        return quarterArrayList;
    }

    public void setQuarterClickListener(QuarterClickListener quarterClickListener) {
        this.quarterClickListener = quarterClickListener;
    }

    public void setSelectListener(QuarterSelectedListener selectedListener){
        this.selectedListener = selectedListener;
    }

    public void setUnSelectListener(QuarterUnSelectedListener unSelectedListener){
        this.unSelectedListener = unSelectedListener;
    }

    public interface QuarterClickListener {
        void onQuarterClick(View view, int position);
    }

    /**
     * index is the quarter's position in quarterList as found by the click handler, or 0 when it
     * is not found.
     */
    public interface QuarterUnSelectedListener {
        void onUnSelectClick(View view, Quarter quarter, int index);
    }

    /**
     * Receives the quarter after its flag has already been set to true.
     */
    public interface QuarterSelectedListener {
        void onSelectClick(View view, Quarter quarter);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvQuarters;
        CardView cvQuarters;
        CheckBox cbSelected;
        public ViewHolder(View itemView) {
            super(itemView);
            tvQuarters = itemView.findViewById(R.id.tvQuarters);
            cvQuarters = itemView.findViewById(R.id.cvQuarters);
            cbSelected = itemView.findViewById(R.id.cbSelected);
        }
    }
}
