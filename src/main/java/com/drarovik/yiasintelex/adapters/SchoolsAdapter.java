/*
 * Displays schools from a Realm query result. Each row shows the name, an optional description,
 * address and website, and a logo fetched over the network. Two buttons per row forward their taps
 * by position to separate listeners. Each holder stores its logo request as a target, so rebinding
 * a holder clears the previous request before starting a new one. The RealmResults are read
 * directly in bind and count, so they must be accessed on the thread their Realm belongs to.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.School;

import io.realm.RealmResults;

public class SchoolsAdapter extends RecyclerView.Adapter<SchoolsAdapter.ViewHolder> {
    /**
     * Live query results, read on demand with no copy kept.
     */
    private RealmResults<School> schoolRealmResults;
    private LayoutInflater layoutInflater;
    private Context context;

    private ItemClickListener mClickListener;
    private ItemViewClickListener mViewClickListener;

    public SchoolsAdapter(Context context, RealmResults<School> schoolRealmResults) {
        this.schoolRealmResults = schoolRealmResults;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }
    @Override
    public SchoolsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_school, parent, false);
        return new SchoolsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SchoolsAdapter.ViewHolder holder, final int position) {
        // Unlike the other list adapters, this bind has no try-catch, so an exception here
        // propagates to RecyclerView.
        School school = schoolRealmResults.get(position);
        holder.tvName.setText(school.getName());
        // A null field hides its view, and any non-null value, even an empty one, shows it.
        // Visibility is set in both branches because a recycled row may have hidden the view for
        // an earlier school.
        if(school.getDescription() == null){
            holder.tvDescription.setVisibility(View.GONE);
        }else{
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(school.getDescription());
        }

        if(school.getAddress() == null){
            holder.tvAddress.setVisibility(View.GONE);
        }else{
            holder.tvAddress.setVisibility(View.VISIBLE);
            // Address and website get fixed prefixes, e.g. address "Main Street" is shown as
            // "Location: Main Street".
            holder.tvAddress.setText("Location: "+school.getAddress());
        }

        if(school.getWebsite() == null){
            holder.tvWebSite.setVisibility(View.GONE);
        }else{
            holder.tvWebSite.setVisibility(View.VISIBLE);
            holder.tvWebSite.setText("Website: "+school.getWebsite());
        }

        // Both button listeners are called without null checks, so each must be set before its
        // button is tapped.
        holder.btnGoToEnrollmentSteps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickListener.onItemClick(position);
            }
        });

        holder.btnViewEnrollmentRequirements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewClickListener.onItemViewClick(position);
            }
        });

        // The logo path from the model is appended to a fixed base URL by string concatenation, so
        // a null logo ends the URL with the text "null".
        String imageURL = "https://school-portal.example" + school.getLogo();
        // The logo loads asynchronously and is set on this holder only when ready. A reused row
        // first drops its old image and cancels the old school's load.
        Glide.with(context).clear(holder.logoTarget);
        // asBitmap delivers a Bitmap to a CustomTarget instead of loading straight into the
        // ImageView. The returned target is stored on the holder so the next bind can clear it.
        holder.logoTarget = Glide.with(context).asBitmap().load(imageURL).into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide calls this when it clears the request. The view then shows the given
                // placeholder, so a bitmap Glide may reuse is no longer drawn.
                holder.imgLearningCenter.setImageDrawable(placeholder);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Called on the main thread once the bitmap is ready. The holder captured here is
                // the one this request was started for.
                holder.imgLearningCenter.setImageBitmap(resource);
            }
        });
    }

    /**
     * Reads the same results that the rows are bound from.
     */
    public School getItem(int position){
        return schoolRealmResults.get(position);
    }

    @Override
    public int getItemCount() {
        return schoolRealmResults.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName, tvDescription, tvWebSite, tvAddress;
        CardView cvLearningCenter;
        ImageView imgLearningCenter;
        Button btnGoToEnrollmentSteps, btnViewEnrollmentRequirements;
        /**
         * The holder's current logo request; null until the first bind.
         */
        CustomTarget<Bitmap> logoTarget;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            cvLearningCenter = itemView.findViewById(R.id.cvLearningCenter);
            imgLearningCenter = itemView.findViewById(R.id.imgLearningCenter);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvWebSite = itemView.findViewById(R.id.tvWebSite);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            btnGoToEnrollmentSteps = itemView.findViewById(R.id.btnGoToEnrollmentSteps);
            btnViewEnrollmentRequirements = itemView.findViewById(R.id.btnViewEnrollmentRequirements);
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setViewClickListener(ItemViewClickListener itemClickListener) {
        this.mViewClickListener = itemClickListener;
    }

    /**
     * Receives the position of the row whose view-requirements button was tapped.
     */
    public interface ItemViewClickListener {
        void onItemViewClick(int position);
    }
}
