/*
 * Shows a student's submitted answers as a graded review list, one row per StudentAnswer. For each
 * row it opens the default Realm and finds the Question whose uuid matches the answer's question
 * id. It then resolves the question type by name and grades the answer by that type: choice
 * questions by the stored choices, fill-in-the-blank by exact match, enumeration by the keyword
 * check, and essays by counting keyword hits against the question's required count. It fills in
 * the question text, an optional decoded image, a Correct or Wrong icon and label, and either
 * read-only radio buttons or the answer text.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.loopj.android.http.Base64;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class AnsweredQuestionsAdapter extends RecyclerView.Adapter<AnsweredQuestionsAdapter.ViewHolder>{

    private Context mContext;
    private ArrayList<StudentAnswer> mList;

    public AnsweredQuestionsAdapter(Context mContext, ArrayList<StudentAnswer> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    @NonNull
    @Override
    public AnsweredQuestionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.question_list_item, parent, false);
        return new AnsweredQuestionsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnsweredQuestionsAdapter.ViewHolder holder, int position) {
        try{
            // A Realm is opened for each bind and closed at the end, so Realm objects read here
            // are used only inside this method; the Glide callbacks touch only the holder.
            Realm realm = Realm.getDefaultInstance();
            StudentAnswer studentAnswer = mList.get(position);
            // When no Question matches, nothing in the row is updated, so a recycled row keeps the
            // previous answer's content.
            Question question = realm.where(Question.class).equalTo("uuid", studentAnswer.getQuestionsId()).findFirst();
            if(question != null){
                // A reused row drops the earlier question's image and cancels its load, so neither
                // shows on this question.
                Glide.with(mContext).clear(holder.imageTarget);
                holder.imgImage.setVisibility(View.GONE);
                if(question.getImage() != null){
                    // The question image is stored as Base64 text and decoded to raw bytes for
                    // Glide. imgImage is made visible once the image arrives.
                    byte[] imageBytes = Base64.decode(question.getImage(), Base64.DEFAULT);
                    // The load works on the decoded byte array, so it does not depend on the Realm
                    // that is closed at the end of the bind.
                    holder.imageTarget = Glide.with(mContext).asBitmap().load(imageBytes)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    holder.imgImage.setVisibility(View.VISIBLE);
                                    holder.imgImage.setImageBitmap(resource);
                                }
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                    holder.imgImage.setImageDrawable(placeholder);
                                }
                            });
                }

                // The question name is parsed as HTML, so tags stored in it render as formatting.
                holder.tvQuestionText.setText(Html.fromHtml(question.getName()));
                QuestionType questionType = realm.where(QuestionType.class).equalTo("uuid", question.getQuestionType()).findFirst();
                if(questionType != null){
                    // The type name must match one of the five strings exactly, including case.
                    // Any other name leaves -1, which no case below handles, so the answer area,
                    // icon and label keep what the row showed before.
                    int questionTypeId = -1; // Default value if the item is not found
                    String questionTypeName = questionType.getName();

                    switch (questionTypeName) {
                        case "Multiple Choice":
                            questionTypeId = 0;
                            break;
                        case "True or False":
                            questionTypeId = 1;
                            break;
                        case "Fill in the blank":
                            questionTypeId = 2;
                            break;
                        case "Enumeration":
                            questionTypeId = 3;
                            break;
                        case "Essay":
                            questionTypeId = 4;
                            break;
                    }

                    switch (questionTypeId) {
                        // Multiple Choice and True or False share this branch; both are graded by
                        // which stored choice the student picked.
                        case 0: // MC
                        case 1: // T/F
                        //multiple choice
                            RealmResults<QuestionChoice> questionChoices;
                            // Calling load() after findAllAsync blocks until the results are
                            // ready, so the loop below sees every choice for this question.
                            questionChoices = realm.where(QuestionChoice.class).equalTo("questionId", studentAnswer.getQuestionsId()).findAllAsync();
                            questionChoices.load();
                            AppCompatRadioButton rbCurrAnswer;
                            holder.tvTextAnswers.setVisibility(View.GONE);
                            // Choice questions show the radio group and hide the text answer, and
                            // the text branches below do the reverse, because a recycled row may
                            // have shown either.
                            holder.rgChoices.setVisibility(View.VISIBLE);
                            // Radio buttons from the row's earlier question are removed before
                            // this question's choices are added.
                            holder.rgChoices.removeAllViews();
                            // Becomes true only when the picked choice is correct, so it alone
                            // decides Correct or Wrong; a pick that matches no choice leaves it
                            // false and the row reads Wrong.
                            boolean hasCorrectCheck = false;
                            for (QuestionChoice qc : questionChoices) {
                                rbCurrAnswer = new AppCompatRadioButton(mContext);
                                rbCurrAnswer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                // The buttons are not clickable, so the review cannot change the
                                // recorded choice.
                                rbCurrAnswer.setClickable(false);
                                // The student's pick is checked, tinted green with the
                                // correct-answer suffix when it is right, and tinted red
                                // otherwise; other correct choices get the suffix but stay
                                // unchecked. For example, with choices A (correct) and B and a
                                // pick of B, B is checked and red, A reads "A (Correct Answer)",
                                // and the row is marked Wrong.
                                if(!hasCorrectCheck && qc.getUuid().equals(studentAnswer.getQuestionsChoicesId())){
                                    rbCurrAnswer.setChecked(true);
                                    if(qc.isCorrect()){
                                        hasCorrectCheck = true;
                                        rbCurrAnswer.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorGreen)));
                                        rbCurrAnswer.setText(qc.getName() + " (" + "Correct Answer" + ")");
                                    }
                                    else{
                                        rbCurrAnswer.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorRed)));
                                        rbCurrAnswer.setText(qc.getName());
                                    }
                                }
                                else{
                                    if(qc.isCorrect())
                                        rbCurrAnswer.setText(qc.getName() + " (" + "Correct Answer" + ")");
                                    else
                                        rbCurrAnswer.setText(qc.getName());
                                }
                                holder.rgChoices.addView(rbCurrAnswer);
                            }
                            if(hasCorrectCheck){
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_correct);
                                holder.tvCorrectWrongLabel.setText("Correct");
                            }
                            else{
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_wrong);
                                holder.tvCorrectWrongLabel.setText("Wrong");
                            }

                            break;
                        case 2:
                        //fill in the blank
                            holder.tvTextAnswers.setVisibility(View.VISIBLE);
                            holder.rgChoices.setVisibility(View.GONE);
                            // Exact, case-sensitive comparison of the stored answer with the
                            // student's text, so "paris" against a stored "Paris", or a trailing
                            // space, counts as Wrong; the student's text is shown in both cases.
                            if(question.getFillInTheBlankAnswer().equals(studentAnswer.getFillInTheBlanks())){
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_correct);
                                holder.tvCorrectWrongLabel.setText("Correct");
                                holder.tvTextAnswers.setText(studentAnswer.getFillInTheBlanks());
                            }
                            else{
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_wrong);
                                holder.tvCorrectWrongLabel.setText("Wrong");
                                holder.tvTextAnswers.setText(studentAnswer.getFillInTheBlanks());
                            }

                            break;
                        case 3:
                        //enumeration
                            holder.tvTextAnswers.setVisibility(View.VISIBLE);
                            holder.rgChoices.setVisibility(View.GONE);
                            // Correct when the answer lists every stored keyword of the question.
                            // With no keyword for the question, the answer is shown as Wrong.
                            if(Keywords.allListedIn(realm, question.getUuid(), studentAnswer.getEnumeration())){
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_correct);
                                holder.tvCorrectWrongLabel.setText("Correct");
                                holder.tvTextAnswers.setText(studentAnswer.getEnumeration());
                            }
                            else{
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_wrong);
                                holder.tvCorrectWrongLabel.setText("Wrong");
                                holder.tvTextAnswers.setText(studentAnswer.getEnumeration());
                            }
                            break;
                        case 4:
                        //essay
                            int keywordCounter = 0;
                            RealmResults<Keywords> keywords = realm.where(Keywords.class).equalTo("questionId", question.getUuid()).findAll();
                            for(Keywords kw: keywords){
                                if(studentAnswer.getEssay().contains(kw.getName())){
                                    keywordCounter++;
                                }
                            }
                            // The required count is stored as text and parsed here. Text that is
                            // not an integer throws NumberFormatException, which the catch below
                            // logs, and the row gets no result. For example, keywords cell,
                            // membrane and nucleus with "2" required and an essay that names cell
                            // and membrane give 2 hits, which is Correct.
                            if(keywordCounter >= Integer.parseInt(question.getEssayKeywordHitRequired())){
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_correct);
                                holder.tvCorrectWrongLabel.setText("Correct");
                                holder.tvTextAnswers.setText(studentAnswer.getEssay());
                            }
                            else{
                                holder.ivCorrectWrongIcon.setImageResource(R.drawable.icon_wrong);
                                holder.tvCorrectWrongLabel.setText("Wrong");
                                holder.tvTextAnswers.setText(studentAnswer.getEssay());
                            }

                            break;
                    }
                }
            }
            realm.close();
        }catch(Exception e){
            // A failure while binding is only logged, and the row keeps the views set before it.
            Debugger.logD("AnsweredQuestionsAdapter onBindViewHolder " + e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvQuestionText, tvTextAnswers;
        RadioGroup rgChoices;
        ImageView ivCorrectWrongIcon;
        TextView tvCorrectWrongLabel;
        ImageView imgImage;
        /**
         * The image load for the question last bound to this holder, kept so the next bind can
         * clear it.
         */
        CustomTarget<Bitmap> imageTarget;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvQuestionText =  itemView.findViewById(R.id.tvQuestionText);
            tvTextAnswers =  itemView.findViewById(R.id.tvTextAnswers);
            rgChoices =  itemView.findViewById(R.id.rgChoices);
            ivCorrectWrongIcon = itemView.findViewById(R.id.ivCorrectWrongIcon);
            tvCorrectWrongLabel = itemView.findViewById(R.id.tvCorrectWrongLabel);
            imgImage = itemView.findViewById(R.id.imgImage);
        }

        @Override
        public void onClick(View v) {

        }
    }

}
