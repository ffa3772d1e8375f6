/*
 * Tests the registration screen against the base class's backend. openSignUp waits until the
 * dialog shown while the agreement links load has closed. fillIn then enters a fixed email and
 * name, the given username and passwords, ticks both agreements and taps Register. Results are
 * checked in the backend's students table, in a downloaded agreement file, or in the error text
 * the screen shows.
 */
package com.drarovik.yiasintelex.account;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.drarovik.yiasintelex.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends AccountTestBase {

    /** Opens the screen and waits for the agreement links it loads on open. */
    private SignUpActivity openSignUp() throws Exception {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        // Polls until the latest dialog no longer shows, meaning the link loading has ended.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return signUp;
    }

    private void fillIn(SignUpActivity signUp, String username, String password, String confirm) {
        View root = signUp.getWindow().getDecorView();
        type(root, R.id.etEmail, "dana@gmail.com");
        type(root, R.id.etFirstName, "Dana");
        type(root, R.id.etLastName, "Santos");
        type(root, R.id.etUserName, username);
        type(root, R.id.etPassword, password);
        type(root, R.id.etConfirmPassword, confirm);
        ((CheckBox) signUp.findViewById(R.id.cbEULA)).setChecked(true);
        ((CheckBox) signUp.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        signUp.findViewById(R.id.btnRegister).performClick();
    }

    @Test
    public void newStudentSignsUp() throws Exception {
        SignUpActivity signUp = openSignUp();
        fillIn(signUp, "dana", "dana2024", "dana2024");

        // The screen finishes on success; the new student is stored with the typed password and
        // marked as first-time.
        waitFor(signUp::isFinishing);
        assertEquals("dana2024", backend.find("students", "username", "dana").get("password").getAsString());
        assertTrue(backend.find("students", "username", "dana").get("is_first_time").getAsBoolean());
    }

    @Test
    public void licenceAgreementIsDownloadedAndOpened() throws Exception {
        SignUpActivity signUp = openSignUp();
        signUp.findViewById(R.id.tvEULA).performClick();

        Intent view = waitForStart(signUp);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The agreement is saved under the files directory by this name and opened with
        // ACTION_VIEW as a PDF.
        File file = new File(app().getFilesDir(), "End-user License Agreement");
        assertEquals("End-user licence agreement.", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void refusedSignUpShowsTheServerText() throws Exception {
        SignUpActivity signUp = openSignUp();
        fillIn(signUp, "dana", "dana2024", "dana2025");
        // Mismatched passwords are refused with the backend's message, and the error block is made
        // visible.
        waitFor(() -> text(signUp.getWindow().getDecorView(), R.id.tvErrorMessage).equals("The two password fields didn't match."));
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.llErrorMessage).getVisibility());

        fillIn(signUp, "ana", "dana2024", "dana2024");
        waitFor(() -> text(signUp.getWindow().getDecorView(), R.id.tvErrorMessage).equals("A user with that username already exists."));
        // The students table still holds three rows, so neither refused attempt added a student.
        assertEquals(3, backend.table("students").size());
    }
}
