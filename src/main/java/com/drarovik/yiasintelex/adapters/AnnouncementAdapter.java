/*
 * Binds announcement records to list rows. Each row shows the posting company's name in bold, a
 * formatted creation time, the title, a description rendered from HTML, an underlined attachment
 * button and the company logo. Taps on the attachment button are passed, with the row's position,
 * to the listener registered through setAttachmentClickListener. The logo loads asynchronously
 * through Glide into a target kept on the holder, so a recycled row can cancel the previous load
 * before it starts its own.
 */
package com.drarovik.yiasintelex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Announcement;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.ArrayList;

public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.ViewHolder> {

    private ArrayList<Announcement> announcementArrayList;
    private LayoutInflater layoutInflater;
    private Context context;
    private AttachmentClickListener attachmentClickListener;

    public AnnouncementAdapter(Context context, ArrayList<Announcement> announcementArrayList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.announcementArrayList = announcementArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_announcements, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        try{
            Announcement announcement = announcementArrayList.get(position);
            // The company name is wrapped in bold tags and parsed in legacy HTML mode, so only the
            // name appears bold and the rest of the sentence stays plain.
            String companyNameHtml = "<b>" + announcement.getCompanyName() + "</b> has posted a message";
            holder.tvCompanyName.setText(HtmlCompat.fromHtml(companyNameHtml, HtmlCompat.FROM_HTML_MODE_LEGACY));
            holder.tvDateCreated.setText(Utility.timeDisplay(announcement.getDateCreated()));
            holder.tvName.setText(announcement.getName());
            holder.tvDescription.setText(Html.fromHtml(announcement.getDescription()));
            // The span runs from 0 to the full length of the attachment name, so an 11-character
            // name, for example, is underlined from its first character to its last.
            SpannableString spannableString = new SpannableString(announcement.getAttachmentName());
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            holder.btnAttachment.setText(spannableString);
            // A new listener is set on every bind and replaces the one from the row's earlier
            // item; it reports the position given to this bind, not a position looked up at tap
            // time.
            holder.btnAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the field directly, so setAttachmentClickListener has to be called
                    // before any attachment button is tapped.
                    attachmentClickListener.onAttachmentClick(v, position);
                }
            });

            displayLogo(announcement.getCompanyLogo(), holder);
        }catch (Exception e){
            // Any exception is only logged, and the row keeps the fields set before the failure;
            // because the logo is loaded last, an earlier failure also skips the logo.
            Debugger.logD("AnnouncementAdapter onBindViewHolder " + e.getMessage());
        }
    }

    /**
     * Reads straight from the list, so a position outside 0 to getItemCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Announcement getItem(int position){
        return announcementArrayList.get(position);
    }

    @Override
    public int getItemCount() {
        return announcementArrayList.size();
    }

    public ArrayList<Announcement> getData(){
        return announcementArrayList;
    }

    /**
     * The logo address is the portal base plus logoFileName. The row's earlier logo and its load
     * are cleared first, and imgLogo is hidden until the new bitmap arrives, so a failed load
     * shows no logo.
     */
    private void displayLogo(String logoFileName, ViewHolder holder){
        String companyLogo = "https://www.school-portal.example/" + logoFileName;

        // Cancels the load started for this holder's previous item, so a slow earlier logo cannot
        // land in the row after it has been rebound.
        Glide.with(context).clear(holder.logoTarget);
        holder.imgLogo.setVisibility(View.GONE);
        holder.logoTarget = Glide.with(context).asBitmap().load(companyLogo)
                .into(new CustomTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        holder.imgLogo.setVisibility(View.VISIBLE);
                        holder.imgLogo.setImageBitmap(resource);
                    }
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Glide calls this when the target is cleared, for example by the clear at
                        // the next bind, so the image view stops pointing at the bitmap delivered
                        // earlier.
                        holder.imgLogo.setImageDrawable(placeholder);
                    }
                });
    }

    public void setAttachmentClickListener(AttachmentClickListener clickListener){
        attachmentClickListener = clickListener;
    }

    public interface AttachmentClickListener{
        void onAttachmentClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imgLogo;
        TextView tvCompanyName, tvDateCreated, tvName, tvDescription;
        Button btnAttachment;
        /**
         * The logo load for the item last bound to this holder, kept so the next bind can clear
         * it.
         */
        CustomTarget<Bitmap> logoTarget;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
            tvDateCreated = itemView.findViewById(R.id.tvDateCreated);
            tvName = itemView.findViewById(R.id.tvName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            btnAttachment = itemView.findViewById(R.id.btnAttachment);
        }
    }

}
