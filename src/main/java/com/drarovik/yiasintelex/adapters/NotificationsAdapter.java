/*
 * Shows one approval message per course, building each row's text as HTML so the course name
 * appears in bold. The list passed to the constructor is kept and exposed by getData. Rows have no
 * click handling.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.utils.Debugger;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private ArrayList<Course> courseArrayList;
    private LayoutInflater layoutInflater;
    private Context context;

    public NotificationsAdapter(Context context, ArrayList<Course> courseArrayList) {
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.courseArrayList = courseArrayList;
    }

    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.listrow_notifications, parent, false);
        return new NotificationsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NotificationsAdapter.ViewHolder holder, int position) {
        try {
            final Course course = courseArrayList.get(position);

            // String.valueOf turns a null name into the text "null" instead of throwing.
            String courseName = String.valueOf(course.getName());

            // Html.fromHtml turns the <b> tags into a bold span around the course name.
            holder.tvCourse.setText(Html.fromHtml("Your subject enrollment request for <b>" + courseName + "</b> has been approved!"));

        } catch (Exception e) {
            // Binding errors are logged, and the row keeps its earlier text.
            Debugger.logD("NotificationsAdapter onBindViewHolder "+e.getMessage());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCourse;

        public ViewHolder(View itemView) {
            super(itemView);
            tvCourse = itemView.findViewById(R.id.tvCourse);
        }
    }

    @Override
    public int getItemCount() { return courseArrayList.size(); }

    public ArrayList<Course> getData() { return courseArrayList; }
}
