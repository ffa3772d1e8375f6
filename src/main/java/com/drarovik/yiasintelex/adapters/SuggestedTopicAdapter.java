/*
 * Lists suggested sessions in a RecyclerView, each row showing the session name after a bullet and
 * its description, with no click handling wired.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.SuggestedSessions;

import java.util.ArrayList;

public class SuggestedTopicAdapter extends RecyclerView.Adapter<SuggestedTopicAdapter.ViewHolder>{

    /**
     * Read by position, so the row count and each row's binding follow the list's current
     * contents.
     */
    private ArrayList<SuggestedSessions> mList;
    private Context mContext;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView tvSessionName, tvDescription;
        public ViewHolder(View view) {
            super(view);
            tvSessionName = view.findViewById(R.id.tvSessionName);
            tvDescription = view.findViewById(R.id.tvDescription);

        }

        @Override
        public void onClick(View view) {

        }
    }

    public SuggestedTopicAdapter(Context context, ArrayList<SuggestedSessions> list){
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.suggested_topic_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SuggestedSessions session = mList.get(position);
        // Puts a bullet character and a space before the name.
        viewHolder.tvSessionName.setText("\u2022 " + session.getName());
        viewHolder.tvDescription.setText(session.getDescription());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
