/*
 * Exercises the dashboard and the screens it leads to through their views, against the account
 * seed. It covers activating an account with the mailed code, enrolling with a learning-center
 * code, notifications, the activity feed with its attachment, and emailing the local database.
 * Each test signs in before building its first activity, then clicks views and waits for dialogs,
 * toasts or started intents. It checks both the UI and the rows the backend recorded.
 */
package com.drarovik.yiasintelex.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.DevSettingActivity;
import com.drarovik.yiasintelex.activities.DownloadActivity;
import com.drarovik.yiasintelex.activities.YourActivityFeedListActivity;
import com.drarovik.yiasintelex.dialogFragments.NotificationDialogFragment;
import com.drarovik.yiasintelex.models.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.drarovik.yiasintelex.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AccountTestBase {

    /**
     * signIn runs first, so MainActivity is created with the token and the stored profile already
     * in place.
     */
    private MainActivity dashboardOf(String token) throws Exception {
        signIn(token);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static DialogFragment dialog(MainActivity main, String tag) throws InterruptedException {
        // The fragment is added asynchronously. Once it is found, one more idle lets its view be
        // created before getView() is called.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        ShadowLooper.idleMainLooper();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void accountIsActivatedWithTheMailedCode() throws Exception {
        MainActivity main = dashboardOf("tok-ben");
        // Student 2 starts unconfirmed, so the activation link is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvActivateAccount).getVisibility());
        main.findViewById(R.id.tvActivateAccount).performClick();

        View activate = dialog(main, "ACTIVATE ACCOUNT").getView();
        String code = student(2).get("activation_code").getAsString();
        // The code the backend stored must also appear in the email it recorded for that student.
        assertTrue(backend.find("emails", "to", "ben@gmail.com").get("body").getAsString().contains(code));
        type(activate, R.id.etCode, code);
        activate.findViewById(R.id.btnActivate).performClick();

        waitForToast("Account activated");
        assertTrue(student(2).get("is_confirmed").getAsBoolean());
        // The confirmed state must now be on both the server and the profile stored on the device.
        assertTrue(new User(app()).isConfirmed());
        // A new dashboard reads the stored profile again and hides the link.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.tvActivateAccount).getVisibility());
    }

    private View enterCodeDialog(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.tvCode).performClick();
        View enter = dialog(main, "CODE").getView();
        Spinner schools = enter.findViewById(R.id.spnSchoolLearningCenter);
        // The school list loads asynchronously; it is ready when it holds two entries, with the
        // school at position 1.
        waitFor(() -> schools.getAdapter() != null && schools.getAdapter().getCount() == 2);
        assertEquals("Bright Minds Learning Center", schools.getAdapter().getItem(1).toString());
        schools.setSelection(1);
        // Lets the selection be delivered before the caller types the code.
        ShadowLooper.idleMainLooper();
        return enter;
    }

    @Test
    public void learningCenterCodeEnrolsTheStudent() throws Exception {
        MainActivity main = dashboardOf("tok-ana");
        View enter = enterCodeDialog(main);
        type(enter, R.id.etCode, "MATH-2024");
        enter.findViewById(R.id.btnEnter).performClick();

        Intent next = waitForStart(main);
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        // The extra marks the download screen as opened from a free course.
        assertTrue(next.getBooleanExtra("from_free_course", false));
        // The backend's enrollment row must name student 1 and company 2, and it is active at
        // once.
        JsonObject enrollment = backend.find("enrollments", "course_id", "c-math");
        assertEquals(1, enrollment.get("student_id").getAsInt());
        assertEquals(2, enrollment.get("company").getAsInt());
        assertTrue(enrollment.get("is_active").getAsBoolean());
    }

    @Test
    public void unknownCodeShowsTheServerText() throws Exception {
        View enter = enterCodeDialog(dashboardOf("tok-ana"));
        type(enter, R.id.etCode, "NOPE-1");
        enter.findViewById(R.id.btnEnter).performClick();

        assertEquals("Code does not exists", waitForDialogMessage());
        // The table still holds only the row it started with, so the unknown code added no
        // enrollment.
        assertEquals(1, backend.table("enrollments").size());
    }

    @Test
    public void notificationsListApprovedEnrollments() throws Exception {
        MainActivity main = dashboardOf("tok-ana");
        main.findViewById(R.id.imgNotifications).performClick();

        RecyclerView list = dialog(main, "NOTIFICATION").getView().findViewById(R.id.rvNotifications);
        // Only the approved enrollment is listed, so the list holds exactly one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        View row = laidOut(list).getChildAt(0);
        assertEquals("Your subject enrollment request for Science 1 has been approved!", text(row, R.id.tvCourse));

        // A refresh the server refuses warns.
        TestBackend.loginAs("tok-old");
        ((NotificationDialogFragment) dialog(main, "NOTIFICATION")).onRefresh();
        // The expected toast text ends with a space and must match exactly.
        waitForToast("Failed to download ");
    }

    @Test
    public void activityFeedShowsAnnouncementsAndOpensTheAttachment() throws Exception {
        signIn("tok-ana");
        YourActivityFeedListActivity feed = Robolectric.setupActivity(YourActivityFeedListActivity.class);
        RecyclerView list = feed.findViewById(R.id.rvAnnouncements);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getItemCount());
        View row = laidOut(list).getChildAt(0);
        assertEquals("Enrollment is open", text(row, R.id.tvName));
        assertEquals("05/02/24 12:30 PM", text(row, R.id.tvDateCreated));
        assertTrue(text(row, R.id.tvCompanyName).contains("Bright Minds Learning Center"));
        // Clicking the attachment downloads the file and then starts a viewer for it.
        row.findViewById(R.id.btnAttachment).performClick();

        Intent view = waitForStart(feed);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is saved in the app's files directory under the attachment's name, and its
        // content must be exactly what the backend served.
        File file = new File(app().getFilesDir(), "schedule.pdf");
        assertEquals("Class schedule for June.", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void feedOfAStudentWithNoSchoolIsEmpty() throws Exception {
        signIn("tok-ben");
        YourActivityFeedListActivity feed = Robolectric.setupActivity(YourActivityFeedListActivity.class);

        // Student 2 has no school, so the feed shows its empty-state text instead of rows.
        waitFor(() -> feed.findViewById(R.id.tvNoRecords).getVisibility() == View.VISIBLE);
        assertEquals("No activities posted yet.", text(feed.getWindow().getDecorView(), R.id.tvNoRecords));
    }

    @Test
    public void databaseIsEmailedFromTheDevSettings() throws Exception {
        MainActivity main = dashboardOf("tok-ana");
        main.findViewById(R.id.cvDownload).performClick();
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, waitForStart(main)).setup().get();
        // Downloading everything first fills the local database, so the mailed file has content to
        // check.
        download.findViewById(R.id.btnDownloadAll).performClick();
        waitForToast("You have successfully downloaded!");
        // The dev settings screen is reached through the dashboard's options menu.
        shadowOf(main).clickMenuItem(R.id.action_dev_setting);
        DevSettingActivity settings = Robolectric.buildActivity(DevSettingActivity.class, waitForStart(main)).setup().get();
        settings.findViewById(R.id.llEmailDbFile).performClick();
        // Confirms the send prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForToast(app().getString(R.string.db_sent));
        // The backend records the upload under a path starting with "media/", while the files
        // table is keyed by the bare name, so the prefix is cut off.
        String file = backend.find("emailed_databases", "student_id", 1).get("file").getAsString();
        String data = backend.find("files", "name", file.substring("media/".length())).get("data").getAsString();
        // The stored file is Base64 text. Decoded, it must contain a course name from the earlier
        // download, which shows that the filled database was the one sent.
        assertTrue(new String(Base64.getDecoder().decode(data), "UTF-8").contains("Science 1"));
    }
}
