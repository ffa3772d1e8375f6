/*
 * Lists the sessions of one program from the local Realm database, lets the user narrow them by
 * session name, and opens a session's exercises or video link. onCreate reads the enrollment,
 * program id and course program from the launching intent and opens a Realm instance that
 * onDestroy closes. It then calls loadSessions with an empty query to show every session of the
 * program. Each search keystroke or submit reruns loadSessions, which rebuilds the adapter from
 * detached copies of the matching ProgramSession rows. The adapter calls back into onItemTakeClick
 * and onItemWatchClick, which take the clicked row by position and start the next activity with it
 * as an extra.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SessionAdapter;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.utils.Debugger;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class SessionActivity extends AppCompatActivity implements SessionAdapter.ItemTakeClickListener, SessionAdapter.ItemWatchClickListener{

    private Context context;
    private TextView tvProgramName;
    private RecyclerView rvSessions;
    private SessionAdapter sessionAdapter;
    private SearchView etSearchView;
    private Realm realm;
    private View viewEmptyListIndicator;
    /**
     * Live results of the last query, kept as a field so the visibility check at the end of
     * loadSessions can read them after either branch.
     */
    private RealmResults<ProgramSession> programSessionsRealmResults;
    private CardView cvSearch;
    private Enrollment enrollment;
    private String programId;
    /**
     * Holds the most recently clicked row and is replaced on each take or watch click.
     */
    private ProgramSession programSession = new ProgramSession();
    private CourseProgram courseProgram;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_activity);
        realm = Realm.getDefaultInstance();
        context = this;

        // Without an intent these fields stay null and are passed on as null to the adapter and to
        // later intents.
        if (getIntent() != null) {
            enrollment = getIntent().getParcelableExtra("ENROLLMENT");
            programId = getIntent().getStringExtra("PROGRAM_ID");
            courseProgram = getIntent().getParcelableExtra("COURSE_PROGRAM");
        }

        initializeUI();

        loadSessions(""); // load all the session of the program
    }

    @Override
    protected void onDestroy() {
        // Closing here pairs with getDefaultInstance in onCreate; the adapter's rows stay usable
        // because copyFromRealm detached them from this instance.
        realm.close();
        super.onDestroy();
    }

    private void initializeUI() {
        tvProgramName = findViewById(R.id.tvProgramName);
        rvSessions = findViewById(R.id.rvSessions);
        etSearchView = findViewById(R.id.etSearchView);
        cvSearch = findViewById(R.id.cvSearch);
        viewEmptyListIndicator = findViewById(R.id.viewEmptyListIndicator);
        // Both callbacks reload, so the list filters on every keystroke as well as on submit;
        // returning true marks the event as handled.
        etSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                loadSessions(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                loadSessions(newText);
                return true;
            }
        });

        // Expands the SearchView and gives it focus, so a tap anywhere on the card starts text
        // entry.
        cvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearchView.setIconifiedByDefault(true);
                etSearchView.setFocusable(true);
                etSearchView.setIconified(false);
                etSearchView.requestFocusFromTouch();
            }
        });


    }

    /**
     * Filtering takes two queries because the name is stored on Session while the link to the
     * program is stored on ProgramSession. The first query collects the uuids of sessions whose
     * name contains the query, ignoring case; the second keeps only this program's rows whose
     * sessionId is among them. For example, "intro" matching sessions A and B yields this
     * program's rows for A or B. Any exception is logged and the previous list stays on screen.
     */
    private void loadSessions(String query){
        try {
            Program program = realm.where(Program.class).equalTo("uuid", programId).findFirst();
            if (program != null){
                tvProgramName.setText(program.getName());
            }

            if (!query.equals("")) {
                RealmResults<Session> sessionRealmResults = realm.where(Session.class).contains("name", query, Case.INSENSITIVE).findAll();
                // Forces the results to be evaluated before size is read to build the id array.
                sessionRealmResults.load();
                String[] sessionIds = new String[sessionRealmResults.size()];
                if (sessionRealmResults.isLoaded()) {
                    for (int i = 0; i < sessionRealmResults.size(); i++) {
                        sessionIds[i] = sessionRealmResults.get(i).getUuid();
                    }

                    programSessionsRealmResults = realm.where(ProgramSession.class)
                            .equalTo("programId", programId)
                            .in("sessionId", sessionIds).findAll();
                    programSessionsRealmResults.load();
                }

            } else {
                programSessionsRealmResults = realm.where(ProgramSession.class)
                        .equalTo("programId", programId).findAll();
                programSessionsRealmResults.load();
            }

            if (programSessionsRealmResults.isLoaded()) {
                // Copies the rows out of Realm into plain objects, so the adapter's list does not
                // follow later database changes.
                ArrayList<ProgramSession> programSessions = new ArrayList<>(realm.copyFromRealm(programSessionsRealmResults));

                // Each call creates a new layout manager and adapter and replaces the previous
                // ones rather than updating them.
                rvSessions.setLayoutManager(new LinearLayoutManager(context));
                sessionAdapter = new SessionAdapter(context, programSessions, enrollment, courseProgram);
                sessionAdapter.setTakeClickListener(SessionActivity.this);
                sessionAdapter.setWatchClickListener(SessionActivity.this);
                rvSessions.setAdapter(sessionAdapter);
                sessionAdapter.notifyDataSetChanged();
            }

            // Shows either the list or the empty indicator, depending on how many rows the last
            // query returned.
            if (programSessionsRealmResults.size() == 0){
                rvSessions.setVisibility(View.GONE);
                viewEmptyListIndicator.setVisibility(View.VISIBLE);
            }else{
                rvSessions.setVisibility(View.VISIBLE);
                viewEmptyListIndicator.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Debugger.logD("loadSessions " + e.getMessage());
        }

    }

    @Override
    public void onItemTakeClick(View view, int position) {
        // The position indexes the adapter's filtered list, so this is the row on screen, not the
        // program's nth session.
        programSession = sessionAdapter.getItem(position);
        Session session = realm.where(Session.class).equalTo("uuid", programSession.getSessionId()).findFirst();

        // If no Session has the row's sessionId, the click does nothing.
        if (session != null) {
            Intent intent = new Intent();
            intent.putExtra("SESSION_ID", session.getUuid());
            intent.putExtra("SESSION_NAME", session.getName());
            intent.putExtra("ENROLLMENT", enrollment);
            intent.putExtra("PROGRAM_SESSION", programSession);
            intent.putExtra("COURSE_PROGRAM", courseProgram);
            intent.setClass(context, ExercisesActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onItemWatchClick(View view, int position) {
        // Unlike the take path, no Session lookup is done here; only the row is passed on.
        programSession = sessionAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("PROGRAM_SESSION", programSession);
        intent.setClass(context, VideoLinkActivity.class);
        startActivity(intent);
    }
}
