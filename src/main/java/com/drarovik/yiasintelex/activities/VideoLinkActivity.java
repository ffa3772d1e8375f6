/*
 * Lists the stored videos of one program session, read from the default Realm. The session comes
 * from the "PROGRAM_SESSION" extra. loadVideos queries the SessionVideo rows with its sessionId
 * and hands them to SessionVideoAdapter. The Realm opened in onCreate is closed in onDestroy, and
 * after that those results can no longer be read.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SessionVideoAdapter;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.SessionVideo;

import io.realm.Realm;
import io.realm.RealmResults;

public class VideoLinkActivity extends AppCompatActivity {

    private Realm realm;
    private Context context;

    private RecyclerView rvVideoLink;
    private SessionVideoAdapter sessionVideoAdapter;
    private View viewEmptyListIndicator;

    // received as Intent extra
    private ProgramSession programSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_link_activity);

        realm = Realm.getDefaultInstance();
        context = this;

        setTitle("Video Lectures");

        if (getIntent() != null)
            programSession = getIntent().getParcelableExtra("PROGRAM_SESSION");

        loadVideos();
    }

    @Override
    protected void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    private void loadVideos() {
        RealmResults<SessionVideo> sessionVideos = realm.where(SessionVideo.class)
                .equalTo("sessionId", programSession.getSessionId()).findAll();
        // load() blocks until the query has finished, so isLoaded() is true below and the list is
        // built within this same call.
        sessionVideos.load();

        if (sessionVideos.isLoaded()) {
            rvVideoLink = findViewById(R.id.rvVideoLinks);
            rvVideoLink.setHasFixedSize(true);
            rvVideoLink.setLayoutManager(new LinearLayoutManager(this));

            // The adapter receives the RealmResults object itself, which Realm keeps in step with
            // later writes to matching rows.
            sessionVideoAdapter = new SessionVideoAdapter(context, sessionVideos);
            rvVideoLink.setAdapter(sessionVideoAdapter);
        }

        viewEmptyListIndicator = findViewById(R.id.viewEmptyListIndicator);
        // When this session has no videos, the list is hidden and the empty indicator is shown
        // instead.
        if (sessionVideos.size() == 0) {
            rvVideoLink.setVisibility(View.GONE);
            viewEmptyListIndicator.setVisibility(View.VISIBLE);
        } else {
            rvVideoLink.setVisibility(View.VISIBLE);
            viewEmptyListIndicator.setVisibility(View.GONE);
        }
    }
}
