/*
 * Shows one card per assessment type, with a table of its exercises built at bind time. Each
 * breakdown entry adds one TextView to each of five column layouts (exercise name, correct
 * answers, correct points, total items, percentage), so the columns line up by index. The card
 * also shows the assessment's weight and grade, both formatted through
 * Utility.ConvertCurrencyDisplay. Binding errors are caught and logged, leaving that card partly
 * filled.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.GradesBreakdown;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.ArrayList;

public class GradeBreakdownAdapter extends RecyclerView.Adapter<GradeBreakdownAdapter.ViewHolder> {

    /**
     * Held by reference and returned as is by getData, so the caller and the adapter share one
     * list.
     */
    private ArrayList<GradesBreakdown.PerAssessment> gradesBreakdownArrayList;
    private Context context;
    private LayoutInflater layoutInflater;

    public GradeBreakdownAdapter(Context context, ArrayList<GradesBreakdown.PerAssessment> gradesBreakdownArrayList) {
        // The inflater is created once here and reused for every row.
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.gradesBreakdownArrayList = gradesBreakdownArrayList;
    }

    @Override
    public GradeBreakdownAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        View view = layoutInflater.inflate(R.layout.listrow_grades_breakdown, parent, false);
        return new GradeBreakdownAdapter.ViewHolder(view);
    }

    /**
     * Holds the five column containers that each bind empties and refills, plus the weight and
     * grade labels.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvAssessmentType;
        LinearLayout llExerciseName, llScore, llTotalPoints, llTotalItems, llPercentage;
        TextView tvWeightPercentage, tvGrade;

        public ViewHolder(View itemView) {
            super(itemView);
            tvAssessmentType = itemView.findViewById(R.id.tvAssessmentType);
            llExerciseName = itemView.findViewById(R.id.llExerciseName);
            llScore = itemView.findViewById(R.id.llScore);
            llTotalPoints = itemView.findViewById(R.id.llTotalPoints);
            llTotalItems = itemView.findViewById(R.id.llTotalItems);
            llPercentage = itemView.findViewById(R.id.llPercentage);
            tvWeightPercentage = itemView.findViewById(R.id.tvWeightPercentage);
            tvGrade = itemView.findViewById(R.id.tvGrade);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            GradesBreakdown.PerAssessment gradesBreakdown = gradesBreakdownArrayList.get(position);

            holder.tvAssessmentType.setText(gradesBreakdown.getAssessmentType());

            // Holders are recycled, so the columns are cleared first; without this a reused card
            // would keep the previous assessment's cells and add the new ones below them.
            holder.llExerciseName.removeAllViews();
            holder.llScore.removeAllViews();
            holder.llTotalPoints.removeAllViews();
            holder.llTotalItems.removeAllViews();
            holder.llPercentage.removeAllViews();

            // For an entry list of three exercises, each of the five columns ends with three
            // TextViews, and entry x sits at index x in every column.
            for(int x = 0; x < gradesBreakdown.getBreakdownArrayList().size(); x++) {
                // Appending "" turns each value into text; a null value becomes the string "null".
                String exerciseName = gradesBreakdown.getBreakdownArrayList().get(x).getExerciseName() + "";
                TextView textView = new TextView(context);
                // The id is the entry index, so the five views for one entry share the same id,
                // and ids repeat from card to card.
                textView.setId(x);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(params);
                textView.setPadding(10, 10, 10, 10);
                textView.setTextSize(14);
                textView.setText(exerciseName);
                holder.llExerciseName.addView(textView);

                String score = gradesBreakdown.getBreakdownArrayList().get(x).getCorrectAnswersCount() + "";
                TextView textViewScore = new TextView(context);
                textViewScore.setId(x);
                LinearLayout.LayoutParams scoreParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewScore.setLayoutParams(scoreParams);
                textViewScore.setPadding(10, 10, 10, 10);
                textViewScore.setTextSize(14);
                textViewScore.setText(score);
                holder.llScore.addView(textViewScore);

                String totalPoints = gradesBreakdown.getBreakdownArrayList().get(x).getCorrectTotalPoints() + "";
                TextView textViewTotalPoints = new TextView(context);
                textViewTotalPoints.setId(x);
                LinearLayout.LayoutParams totalPointsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewTotalPoints.setLayoutParams(totalPointsParams);
                textViewTotalPoints.setPadding(10, 10, 10, 10);
                textViewTotalPoints.setTextSize(14);
                textViewTotalPoints.setText(totalPoints);
                holder.llTotalPoints.addView(textViewTotalPoints);

                String totalItems = gradesBreakdown.getBreakdownArrayList().get(x).getTotalItems() + "";
                TextView textViewTotalItems = new TextView(context);
                textViewTotalItems.setId(x);
                LinearLayout.LayoutParams totalItemsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewTotalItems.setLayoutParams(totalItemsParams);
                textViewTotalItems.setPadding(10, 10, 10, 10);
                textViewTotalItems.setTextSize(14);
                textViewTotalItems.setText(totalItems);
                holder.llTotalItems.addView(textViewTotalItems);

                String percentage = gradesBreakdown.getBreakdownArrayList().get(x).getScorePercentage() + "";
                TextView textViewPercentage = new TextView(context);
                textViewPercentage.setId(x);
                LinearLayout.LayoutParams percentageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewPercentage.setLayoutParams(percentageParams);
                // Unlike the other columns, the percentage cell has no horizontal padding.
                textViewPercentage.setPadding(0, 10, 0, 10);
                textViewPercentage.setTextSize(14);
                textViewPercentage.setText(percentage + "%");
                holder.llPercentage.addView(textViewPercentage);
            }

            // Weight and grade are formatted through Utility.ConvertCurrencyDisplay before "%" is
            // appended; the grade line repeats the assessment type, for example "Quiz (" +
            // formatted grade + "%)".
            holder.tvWeightPercentage.setText(Utility.ConvertCurrencyDisplay(gradesBreakdown.getWeight()) + "%");
            holder.tvGrade.setText(gradesBreakdown.getAssessmentType() +
                    " (" + Utility.ConvertCurrencyDisplay(gradesBreakdown.getGrade()) + "%)");
        } catch (Exception e) {
            // Any failure in the bind, such as a null breakdown list, is only logged; cells added
            // before the failure stay in place.
            Debugger.logD("GradeBreakdownAdapter onBindViewHolder " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return gradesBreakdownArrayList.size();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<GradesBreakdown.PerAssessment> getData() {
        return gradesBreakdownArrayList;
    }
}
