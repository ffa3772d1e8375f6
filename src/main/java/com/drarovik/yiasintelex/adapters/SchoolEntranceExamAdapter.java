/*
 * Shows one row of entrance-exam actions per EntranceExam, with buttons to request the exam, take
 * it, or enroll in the school. Which of the request and take buttons is enabled comes from two
 * flags of each exam. Each tap is forwarded by position to its own listener, set through the three
 * setters. A LayoutInflater is built from the stored context each time a row is created.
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
import com.drarovik.yiasintelex.models.EntranceExam;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class SchoolEntranceExamAdapter extends RecyclerView.Adapter<SchoolEntranceExamAdapter.ViewHolder>  {

    /**
     * One listener per button. Each must be set before its button is tapped, since the click
     * handlers call it without a check.
     */
    private ItemTakeClickListener takeClickListener;
    private ItemEnrollClickListener enrollClickListener;
    private ItemRequestClickListener requestClickListener;
    /**
     * Exam list kept by reference and read on every bind and count.
     */
    private ArrayList<EntranceExam> mList;

    private Context mContext;

    public SchoolEntranceExamAdapter(Context context, ArrayList<EntranceExam> data) {
        mContext = context;
        mList = data;
    }

    @NonNull
    @Override
    public SchoolEntranceExamAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType ){
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        View view = layoutInflater.inflate(R.layout.listrow_school_entrance_exam, parent, false);
        return new SchoolEntranceExamAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SchoolEntranceExamAdapter.ViewHolder holder, final int position) {
        try {
            EntranceExam selectedEntranceExam = mList.get(position);

            // Take is enabled only when both flags are true, and request is then disabled. In
            // every other case request is enabled and take disabled, so exactly one of the two is
            // usable. Example: button available but exam not paid gives request enabled and take
            // disabled.
            if(selectedEntranceExam.isEnableButtonAvailable() && selectedEntranceExam.isEntranceExamPaid()){
                holder.btnRequestEntranceExam.setEnabled(false);
                holder.btnTakeEntranceExam.setEnabled(true);
            }else{
                holder.btnRequestEntranceExam.setEnabled(true);
                holder.btnTakeEntranceExam.setEnabled(false);
            }

            // Listeners are attached on every bind, so a recycled row reports the position it was
            // last bound to.
            holder.btnRequestEntranceExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestClickListener.onRequestItemClick(position);
                }
            });

            holder.btnTakeEntranceExam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    takeClickListener.onTakeItemClick(position);
                }
            });

            // The enroll button's enabled state is never changed here.
            holder.btnEnrollSchool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enrollClickListener.onEnrollItemClick(position);
                }
            });
        }catch (Exception err) {
            // Exceptions during binding are logged, and the row keeps the button states it was
            // last given.
            Debugger.logD("ExerciseAdapter onBindViewHolder err " + err.getMessage());
        }



    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the exam at a position, e.g. the one passed to a click listener.
     */
    public EntranceExam getItem(int position){
        return mList.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Button btnRequestEntranceExam, btnTakeEntranceExam, btnEnrollSchool;
        TextView tvStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            btnRequestEntranceExam = itemView.findViewById(R.id.btnRequestEntranceExam);
            btnTakeEntranceExam = itemView.findViewById(R.id.btnTakeEntranceExam);
            btnEnrollSchool = itemView.findViewById(R.id.btnEnrollSchool);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public void setRequestClickListener(ItemRequestClickListener itemRequestClickListener) {
        this.requestClickListener = itemRequestClickListener;
    }

    /**
     * Receives the bind-time position of the row whose request button was tapped.
     */
    public interface ItemRequestClickListener {
        void onRequestItemClick(int position);
    }

    public void setTakeClickListener(ItemTakeClickListener itemTakeClickListener) {
        this.takeClickListener = itemTakeClickListener;
    }

    /**
     * Receives the bind-time position of the row whose take button was tapped; that button is only
     * enabled when both exam flags hold.
     */
    public interface ItemTakeClickListener {
        void onTakeItemClick(int position);
    }

    public void setEnrollClickListener(ItemEnrollClickListener itemEnrollClickListener) {
        this.enrollClickListener = itemEnrollClickListener;
    }

    public interface ItemEnrollClickListener {
        void onEnrollItemClick(int position);
    }
}
