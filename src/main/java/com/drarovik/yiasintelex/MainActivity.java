/*
 * Sets up the local Realm store, then routes the user on launch: with no stored token it opens
 * login and finishes, on a first visit it opens the guides screen and finishes, and otherwise it
 * shows the dashboard fragment. Bottom navigation swaps the dashboard and profile fragments into
 * one container and starts the help center on top of this screen. The options menu opens developer
 * settings or a confirmed logout, which deletes every listed Realm model, clears the session and
 * reruns the same launch routing.
 */
package com.drarovik.yiasintelex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarovik.yiasintelex.activities.DevSettingActivity;
import com.drarovik.yiasintelex.activities.GuidesActivity;
import com.drarovik.yiasintelex.activities.HelpCenterActivity;
import com.drarovik.yiasintelex.activities.LoginActivity;
import com.drarovik.yiasintelex.fragments.DashBoardFragment;
import com.drarovik.yiasintelex.fragments.ProfileFragment;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.models.SuggestedSessions;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.UserSession;
import com.drarovik.yiasintelex.utils.Utility;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MainActivity extends AppCompatActivity{

    private BottomNavigationView navigation;
    private FloatingActionButton fabHelp;
    private FragmentManager fragmentManager;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is only logged, so a failure leaves the activity open with
        // whatever part of the screen was already built.
        try {
            setContentView(R.layout.activity_main);
            context = getApplicationContext();

            if (getSupportActionBar() != null)
                getSupportActionBar().setElevation(0);

            // Realm is configured first so that the default configuration exists before any
            // fragment or the logout cleanup asks for the default instance, and the UI is wired
            // before routing may finish the activity.
            initializeRealmDatabase();
            initializeUI();
            checkUserSession();
        } catch (Exception e) {
            Debugger.logD("MainActivity onCreate "+e.getMessage());
        }
    }

    /**
     * Realm.init must run before the configuration is built; changing model classes needs a raised
     * schema version or a migration, or opening the store fails.
     */
    private void initializeRealmDatabase() {
        Realm.init(this);
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("dolo.realm")
                .schemaVersion(1)
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);
    }

    /**
     * Shared by launch and logout: a null token sends the user to login, otherwise the first-visit
     * flag picks guides or the dashboard.
     */
    private void checkUserSession() {
        if(UserSession.getToken(getApplicationContext()) == null){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // Finishing keeps Back on the login screen from returning to an empty main screen.
            finish();
        }else {
            // The first-visit flag is read from a user built from the application context, not
            // from this activity.
            User user = new User(context);
            if (user.isFirstTime()){
                openGuideActivity();
            }else{
                openDashBoardFragment();
            }
        }
    }

    private void initializeUI() {
        navigation = findViewById(R.id.navigation);
        
        // Returning true marks the tapped item as selected, and returning false for an unknown id
        // leaves the current selection unchanged.
        final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_dashboard:
                        openDashBoardFragment();
                        return true;
                    case R.id.navigation_profile:
                        openProfileFragment();
                        return true;
                    case R.id.navigation_help:
                        openHelpCenterActivity();
                        return true;
                }
                return false;
            }
        };
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // A null tint list keeps each icon in its own drawable colors instead of the theme's tint.
        navigation.setItemIconTintList(null);

        fabHelp = findViewById(R.id.fabHelp);
        // The help button is hidden, and help is reached only through the bottom navigation item.
        fabHelp.setVisibility(View.GONE);
    }

    /**
     * replace removes whatever fragment is in the container, so a new profile instance is built on
     * each tap; getTag is null for a fragment not yet added, so no tag is set.
     */
    private void openProfileFragment() {
        setTitle("Profile");
        ProfileFragment fragment = new ProfileFragment();
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.constraint_layout, fragment, fragment.getTag())
                .commit();
    }

    private void openDashBoardFragment(){
        setTitle("DashBoard");
        DashBoardFragment fragment = new DashBoardFragment();
        fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.constraint_layout, fragment, fragment.getTag())
                .commit();
    }

    /**
     * This activity finishes, so Back from the guides does not return to it.
     */
    private void openGuideActivity() {
        Intent intent = new Intent();
        intent.setClass(context, GuidesActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Unlike the guides, this screen stays open beneath the help center, so Back returns to it.
     */
    private void openHelpCenterActivity() {
        Intent intent = new Intent();
        intent.setClass(context, HelpCenterActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            confirmToLogout();
            return true;
        }

        if (id == R.id.action_dev_setting) {
            openDevSettingActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button acts; the data is deleted before the session is cleared, then the
     * launch routing runs again, which opens login and finishes once no token is found.
     */
    private void confirmToLogout() {
        Utility.buildConfirmationDialog(this, (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    clearDatabase();
                    UserSession.clearSession(context);
                    checkUserSession();
                    break;
            }
        }, "Confirm Logout", "This will delete all data.Are you sure you want to log out ?", "Yes", "No");

    }

    private void openDevSettingActivity() {
        Intent intent = new Intent();
        intent.setClass(context, DevSettingActivity.class);
        startActivity(intent);
    }

    /**
     * All listed model types are deleted in one transaction, so either all are removed or none; a
     * model class left off this list keeps its data after logout.
     */
    private void clearDatabase(){
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(realm1 -> {
            realm1.delete(AnswerHeader.class);
            realm1.delete(Course.class);
            realm1.delete(CourseProgram.class);
            realm1.delete(Enrollment.class);
            realm1.delete(Exercise.class);
            realm1.delete(ExerciseQuestion.class);
            realm1.delete(School.class);
            realm1.delete(Program.class);
            realm1.delete(ProgramSession.class);
            realm1.delete(Question.class);
            realm1.delete(QuestionChoice.class);
            realm1.delete(Session.class);
            realm1.delete(SessionExercise.class);
            realm1.delete(SessionVideo.class);
            realm1.delete(StudentAnswer.class);
            realm1.delete(SuggestedSessions.class);
            realm1.delete(Keywords.class);
            realm1.delete(QuestionType.class);
        });
    }
}
