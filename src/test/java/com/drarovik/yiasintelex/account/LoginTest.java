/*
 * Drives the login screen with Robolectric against the backend the base class serves, and checks
 * where each login outcome leads. loginWith types the credentials and taps the login button, which
 * only sends the request, so each test then waits for the next started intent, a toast or a dialog
 * message. Results are read from the stored session token, from User and from the backend's
 * student records. The first-time case follows the chain login, MainActivity, GuidesActivity and
 * MainActivity again, building each activity from the intent the one before it started.
 * requestNewPassword reaches the "FORGOT PASSWORD" dialog fragment, which exists only after the
 * main looper has run.
 */
package com.drarovik.yiasintelex.account;

import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.activities.GuidesActivity;
import com.drarovik.yiasintelex.activities.LoginActivity;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

    /**
     * Returns the activity so the caller can wait on what it starts or shows, because the reply
     * arrives after performClick returns.
     */
    private LoginActivity loginWith(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login.getWindow().getDecorView(), R.id.etUsername, username);
        type(login.getWindow().getDecorView(), R.id.etPassword, password);
        login.findViewById(R.id.clLoginButton2).performClick();
        return login;
    }

    @Test
    public void studentLogsInAndGoesOnToTheDownloads() throws Exception {
        LoginActivity login = loginWith("ana", "secret123");

        Intent next = waitForStart(login);
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_login", false));
        String token = UserSession.getToken(app());
        // The stored token is not the fixture's "tok-ana" but equals what the backend now holds
        // for student 1, so login issued a new token and the app saved that one.
        assertNotEquals("tok-ana", token);
        assertEquals(student(1).get("token").getAsString(), token);
        assertEquals("Ana Reyes", new User(app()).getFullName());
    }

    @Test
    public void loginAnsweredAfterTheStudentLeftTheScreenStillGoesOn() throws Exception {
        // Keeps the controller rather than the bare activity, so the screen can be paused and
        // stopped after the tap but before the reply is handled.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        type(screen.get().getWindow().getDecorView(), R.id.etUsername, "ana");
        type(screen.get().getWindow().getDecorView(), R.id.etPassword, "secret123");
        screen.get().findViewById(R.id.clLoginButton2).performClick();
        // The screen is stopped before the reply arrives, yet DownloadActivity must still start.
        screen.pause().stop();

        assertEquals(DownloadActivity.class.getName(), waitForStart(screen.get()).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        loginWith("ana", "wrong");

        waitForToast("Your username or password is incorrect.");
        // A refused login leaves no session token behind.
        assertNull(UserSession.getToken(app()));
    }

    @Test
    public void aListAnsweredToALoginClosesTheDialogAndSignsNoOneIn() throws Exception {
        // POST api-auth/ is made to answer with an empty JSON array instead of an object; the app
        // then shows "Error 3 []", closes its dialog and stores no token.
        backend.on("POST", "api-auth/", request -> Backend.Reply.json(new JsonArray()));
        loginWith("ana", "secret123");

        waitForToast("Error 3 []");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(UserSession.getToken(app()));
    }

    @Test
    public void firstTimeStudentIsGuidedOnToTheDashboard() throws Exception {
        Intent next = waitForStart(loginWith("cara", "pass789"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent login started, so MainActivity gets the same extras; for this
        // first-time student it goes straight on to the guides.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent guide = waitForStart(main);
        assertEquals(GuidesActivity.class.getName(), guide.getComponent().getClassName());

        GuidesActivity guides = Robolectric.buildActivity(GuidesActivity.class, guide).setup().get();
        guides.findViewById(R.id.btnGetStarted).performClick();
        assertEquals(MainActivity.class.getName(), waitForStart(guides).getComponent().getClassName());
        // Get started clears the stored first-time flag, so the fresh MainActivity below stays on
        // the dashboard and shows the name.
        assertFalse(new User(app()).isFirstTime());

        MainActivity dashboard = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Cara Lim", text(dashboard.getWindow().getDecorView(), R.id.tvUsername));
    }

    private void requestNewPassword(String email) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tvForgotPassword).performClick();
        // Lets the fragment transaction queued by the tap commit, otherwise findFragmentByTag
        // returns null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("FORGOT PASSWORD");
        type(dialog.getView(), R.id.etEmail, email);
        ((Button) dialog.getView().findViewById(R.id.btnSendNewPassword)).performClick();
    }

    @Test
    public void forgottenPasswordIsResetAndMailed() throws Exception {
        requestNewPassword("ben@gmail.com");

        assertEquals("Your password has been reset. Please check your email", waitForDialogMessage());
        String password = student(2).get("password").getAsString();
        // Student 2's password changed from the fixture's "pass456", and the mailed body carries
        // the new value.
        assertNotEquals("pass456", password);
        assertTrue(backend.find("emails", "to", "ben@gmail.com").get("body").getAsString().contains(password));
    }

    @Test
    public void unknownEmailGetsNoNewPassword() throws Exception {
        requestNewPassword("nobody@gmail.com");

        assertEquals("Email does not exists in the system.", waitForDialogMessage());
        // An unknown address writes nothing to the emails table.
        assertEquals(0, backend.table("emails").size());
    }
}
