/*
 * Shows one row per enrollment. Each row fills in the course name with the enrollment code, the
 * description, the section and the school from the default Realm, plus an activation label and a
 * pre-test button. Four buttons per row pass their taps to separate listener interfaces, each
 * registered through its own setter. The show and contact listeners receive the tapped view and
 * the row position, while the outline and pre-test listeners receive the Enrollment itself.
 * getData exposes the same list the adapter reads, so changes made through it appear once the
 * adapter is notified.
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
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.School;

import io.realm.Realm;

import java.util.ArrayList;

public class EnrolledSubjectsAdapter extends RecyclerView.Adapter<EnrolledSubjectsAdapter.ViewHolder> {

    /**
     * Not copied: the caller's list is used as is, and getData returns this same instance.
     */
    private ArrayList<Enrollment> mList;
    private Context mContext;

    /**
     * None of these listeners is checked for null when its button is tapped, so each setter must
     * be called before its button can be used.
     */
    private ItemShowClickListener showClickListener;
    private ItemContactClickListener contactClickListener;
    private ItemOutlineClickListener outlineClickListener;
    private PreTestClickListener preTestClickListener;

    public EnrolledSubjectsAdapter(Context mContext, ArrayList<Enrollment> enrollmentArrayList){
        this.mContext = mContext;
        this.mList = enrollmentArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        View v = layoutInflater.inflate(R.layout.listrow_enrolled_subjects, parent, false);

        return new ViewHolder(v);
    }


    public interface ItemShowClickListener {
        void onItemShowClick(View view, int position);
    }


    public interface ItemContactClickListener {
        void onItemContactClick(View view, int position);
    }

    public interface ItemOutlineClickListener {
        void onItemOutlineClick(Enrollment enrollment);
    }

    public interface PreTestClickListener {
        void onPreTestClick(Enrollment enrollment);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        Realm realm = Realm.getDefaultInstance();

        final Enrollment enrollment = mList.get(position);

        // The course is matched by uuid against the enrollment's course id; when none is found,
        // the name, description and section keep the recycled row's values.
        Course course = realm.where(Course.class).equalTo("uuid", enrollment.getCourseId()).findFirst();

        if (course != null) {
            holder.tvCourseName.setText(course.getName() + " ("+enrollment.getCode()+")");

            // Null and empty values both hide the line, for the description here and the section
            // below, so a bare label never shows.
            if (course.getDescription() != null && !course.getDescription().equals("")) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                holder.tvDescription.setText("Description: "+course.getDescription());
            }
            else {
                holder.tvDescription.setVisibility(View.GONE);
            }

            if (course.getSection() != null && !course.getSection().equals("")) {
                holder.tvSectionName.setVisibility(View.VISIBLE);
                holder.tvSectionName.setText("Section: "+course.getSection());
            }
            else {
                holder.tvSectionName.setVisibility(View.GONE);
            }
        }

        // The school is matched on its id field against the enrollment's company id; with no
        // match, the school text is left unchanged.
        School school = realm.where(School.class).equalTo("id", enrollment.getCompanyId()).findFirst();
        if (school != null) {
            holder.tvSchool.setText("School: " + school.getName());
        }
        // Closed before the activation and button setup, which read only the enrollment.
        realm.close();

        // Active enrollments read "Activated" in green, inactive ones the layout's "Not yet
        // activated" in red.
        if (enrollment.isActive()) {
            holder.tvActivated.setText("Activated");
            holder.tvActivated.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        } else {
            holder.tvActivated.setText("Not yet activated");
            holder.tvActivated.setTextColor(mContext.getResources().getColor(R.color.colorRed));
        }

        // position is the value passed to this bind, and the listener keeps it until the row is
        // bound again.
        holder.btnShowAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClickListener.onItemShowClick(v, position);
            }
        });

        holder.btnContactTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactClickListener.onItemContactClick(v, position);
            }
        });

        holder.btnOutline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outlineClickListener.onItemOutlineClick(enrollment);
            }
        });


        // The pre-test button reads View once the test is taken and Take while it is pending, and
        // it is hidden when the enrollment has no assessment test. A click always passes the
        // enrollment and leaves the choice to the listener.
        if (enrollment.isHasAssessmentTest() && enrollment.hasTakenAssessment()) {
            holder.btnPreTest.setVisibility(View.VISIBLE);
            holder.btnPreTest.setText("View Pre-Test");
        }
        else if (enrollment.isHasAssessmentTest() && !enrollment.hasTakenAssessment()) {
            holder.btnPreTest.setVisibility(View.VISIBLE);
            holder.btnPreTest.setText("Take Pre-Test");
        }
        else {
            holder.btnPreTest.setVisibility(View.GONE);
        }

        holder.btnPreTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preTestClickListener.onPreTestClick(enrollment);
            }
        });
    }

    public ArrayList<Enrollment> getData(){
        return mList;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The index must be below getItemCount; the list's own bounds check applies.
     */
    public Enrollment getItem(int position) {
        return mList.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvCourseName, tvDescription, tvSectionName, tvActivated, tvSchool;
        Button btnShowAttachments, btnContactTeacher, btnOutline, btnPreTest;

        public ViewHolder(View itemView) {
            super(itemView);

            tvCourseName = itemView.findViewById(R.id.tvCourseName);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvSectionName = itemView.findViewById(R.id.tvSectionName);
            tvActivated = itemView.findViewById(R.id.tvActivated);
            btnShowAttachments = itemView.findViewById(R.id.btnShowAttachment);
            btnContactTeacher = itemView.findViewById(R.id.btnContactTeacher);
            btnOutline = itemView.findViewById(R.id.btnOutline);
            btnPreTest = itemView.findViewById(R.id.btnPreTest);
            tvSchool = itemView.findViewById(R.id.tvSchool);

        }

        @Override
        public void onClick(View v) {
        }
    }

    public void setShowClickListener(ItemShowClickListener itemShowClickListener) {
        this.showClickListener = itemShowClickListener;
    }

    public void setContactClickListener(ItemContactClickListener contactClickListener) {
        this.contactClickListener = contactClickListener;
    }

    public void setOutlineClickListener(ItemOutlineClickListener outlineClickListener) {
        this.outlineClickListener = outlineClickListener;
    }

    public void setPreTestClickListener(PreTestClickListener preTestClickListener) {
        this.preTestClickListener = preTestClickListener;
    }
}
