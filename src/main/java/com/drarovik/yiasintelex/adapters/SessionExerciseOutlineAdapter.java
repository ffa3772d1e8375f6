/*
 * Fills each outline row with a session's name and description, then a text list of its exercises.
 * Exercises that have a set number are put first, sorted by that number; the others follow in
 * query order. To do this, the session exercises are split into a JSON object keyed by set number
 * and a JSON array for the rest. The set numbers are parsed into integers and sorted, and each key
 * is read back to rebuild the ordered list. Each exercise in that list adds a name-and-set-number
 * line to the row text. Any exception while binding is caught and logged, and the row keeps only
 * what was set before it.
 */
package com.drarovik.yiasintelex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionExerciseOutlineAdapter extends RecyclerView.Adapter<SessionExerciseOutlineAdapter.ViewHolder> {
    private LayoutInflater layoutInflater;
    private Context context;

    /**
     * getData returns this same list, so the host changes what the adapter shows by changing it.
     */
    private ArrayList<ProgramSession> programSessionArrayList;

    public SessionExerciseOutlineAdapter(Context context, ArrayList<ProgramSession> programSessionArrayList) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.programSessionArrayList = programSessionArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.subject_outline_listrow, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Realm realm;

        try {
            realm = Realm.getDefaultInstance();
            ProgramSession programSession = programSessionArrayList.get(position);

            Session session =
                    realm.where(Session.class).equalTo("uuid", programSession.getSessionId()).findFirst();

            if (session != null) {
                holder.tvUnitName.setText(session.getName());
                holder.tvUnitDescription.setText(session.getDescription());

                RealmResults<SessionExercise> sessionExerciseRealmResults =
                        realm.where(SessionExercise.class).equalTo("sessionId", session.getUuid()).findAll();

                // load() blocks until the query has finished, so for this synchronous findAll the
                // isLoaded branch is taken.
                sessionExerciseRealmResults.load();

                if (sessionExerciseRealmResults.isLoaded()) {
                    ArrayList<SessionExercise> sessionExerciseArrayList = new ArrayList<>();

                    // bySetNo maps a set-number string to its SessionExercise, or to an array of
                    // them in query order when several share the number. withoutSetNo holds
                    // exercises without a set number, in query order. Both serve only as
                    // containers.
                    JSONObject bySetNo = new JSONObject();
                    JSONArray withoutSetNo = new JSONArray();

                    ArrayList<Integer> setNoArray = new ArrayList<>();

                    // Exercises with a set number come first, ordered by it; the rest follow in query order.
                    for (SessionExercise sessionExercise : sessionExerciseRealmResults) {
                        Exercise exercise =
                                realm.where(Exercise.class).equalTo("serverId", sessionExercise.getExerciseId())
                                        .and().equalTo("isAssessmentTest", false).and()
                                        .equalTo("sessionExerciseId", sessionExercise.getUuid()).findFirst();

                        if (exercise != null && exercise.getSetNo() != null) {
                            // The first accumulate for a key stores the exercise itself. A second
                            // one with the same key turns the value into a JSONArray of both.
                            bySetNo.accumulate(exercise.getSetNo(), sessionExercise);
                            // A set number that is not an integer throws NumberFormatException
                            // here. The catch at the end takes it, and the exercise text is not
                            // set.
                            setNoArray.add(Integer.parseInt(exercise.getSetNo()));
                        } else {
                            withoutSetNo.put(sessionExercise);
                        }
                    }

                    // After sorting, equal numbers sit next to each other. The repeat index below
                    // depends on this.
                    Collections.sort(setNoArray);

                    // A key that is missing from bySetNo makes get throw JSONException, which ends
                    // this row's binding in the catch.
                    for (int j = 0; j < setNoArray.size(); j++) {
                        // The key is the parsed int turned back into text. It matches the stored
                        // key only when the set number has no leading zeros or spaces. For
                        // example, "03" is stored but "3" is looked up. The n-th repeat of a
                        // shared number takes the n-th exercise stored under it.
                        Object stored = bySetNo.get(String.valueOf(setNoArray.get(j)));
                        // indexOf finds the first position of the value. For example, with [1, 2,
                        // 2, 5] and j = 2, indexOf(2) is 1, so repeat is 1 and the second exercise
                        // stored under "2" is chosen.
                        int repeat = j - setNoArray.indexOf(setNoArray.get(j));
                        sessionExerciseArrayList.add((SessionExercise) (stored instanceof JSONArray ? ((JSONArray) stored).get(repeat) : stored));
                    }

                    for (int i = 0; i < withoutSetNo.length(); i++) {
                        sessionExerciseArrayList.add((SessionExercise) withoutSetNo.get(i));
                    }

                    // Built by string concatenation, one line per matching Exercise.
                    String exerciseName = "";
                    for (SessionExercise sessionExercise : sessionExerciseArrayList) {
                        // findAll, unlike the findFirst above, lists every non-assessment Exercise
                        // tied to this session exercise, so one entry can add several lines.
                        RealmResults<Exercise> exerciseList =
                                realm.where(Exercise.class).equalTo("serverId", sessionExercise.getExerciseId())
                                        .and().equalTo("isAssessmentTest", false).and()
                                        .equalTo("sessionExerciseId", sessionExercise.getUuid()).findAll();

                        for (Exercise exercise : exerciseList) {
                            String setNo = "";
                            if (exercise.getSetNo() != null) {
                                setNo = exercise.getSetNo();
                            }

                            // When there is no set number the line ends in a trailing space. For
                            // example, "Intro \n" next to "Drill 2\n".
                            exerciseName += exercise.getName() + " " + setNo + "\n";
                        }
                    }

                    holder.tvExerciseName.setText(exerciseName);
                }
            }
            // Releases the Realm instance obtained at the top of this bind.
            realm.close();
        } catch (Exception e) {
            Debugger.logD("SessionOutlineAdapter onBindViewHolder "+ e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return programSessionArrayList.size();
    }

    public ArrayList<ProgramSession> getData() {
        return programSessionArrayList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvUnitName;
        TextView tvUnitDescription;
        TextView tvExerciseName;

        public ViewHolder(View itemView) {
            super(itemView);

            tvUnitName = itemView.findViewById(R.id.tvModuleName);
            tvUnitDescription = itemView.findViewById(R.id.tvModuleDescription);
            tvExerciseName = itemView.findViewById(R.id.tvExerciseName);
        }
    }
}
