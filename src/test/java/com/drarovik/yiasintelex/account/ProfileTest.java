/*
 * Checks the signed-in student's dashboard, profile editing, profile picture, camera upload,
 * password change and logout, each test starting from signIn with a fixture token. Screens are
 * built with Robolectric and driven by taps. Results are read from the views, from the backend's
 * students and files tables, and from a new User made from app(), which reads what the app stored
 * on the phone. Work that finishes later is awaited with waitFor polling a condition, or with the
 * base class's waitForStart and waitForToast. The camera test chains three screens by hand:
 * EditProfileActivity starts CameraActivity for a result, which starts the capture intent. The
 * test writes the picture file itself and hands each result back with receiveResult.
 */
package com.drarovik.yiasintelex.account;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.drarovik.yiasintelex.MainActivity;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.activities.CameraActivity;
import com.drarovik.yiasintelex.activities.ChangePasswordActivity;
import com.drarovik.yiasintelex.activities.EditProfileActivity;
import com.drarovik.yiasintelex.activities.HelpCenterActivity;
import com.drarovik.yiasintelex.activities.LoginActivity;
import com.drarovik.yiasintelex.activities.YourActivityFeedListActivity;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;

import javax.imageio.ImageIO;

import static com.drarovik.yiasintelex.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountTestBase {

    @Test
    public void dashboardShowsTheStudentAndOpensTheCards() throws Exception {
        signIn("tok-ana");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View root = main.getWindow().getDecorView();

        assertEquals("Ana Reyes", text(root, R.id.tvUsername));
        assertEquals("ana@gmail.com", text(root, R.id.tvUserEmail));
        // For this student the account activation prompt stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.tvActivateAccount).getVisibility());
        main.findViewById(R.id.cvActivityFeed).performClick();
        assertEquals(YourActivityFeedListActivity.class.getName(), waitForStart(main).getComponent().getClassName());

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_help);
        Intent help = waitForStart(main);
        assertEquals(HelpCenterActivity.class.getName(), help.getComponent().getClassName());
        HelpCenterActivity helpCenter = Robolectric.buildActivity(HelpCenterActivity.class, help).setup().get();
        assertEquals("Help Center", helpCenter.getTitle().toString());
    }

    @Test
    public void editedProfileIsSavedOnTheServerAndThePhone() throws Exception {
        signIn("tok-ana");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        // Lets the profile page opened by the navigation selection attach before its name field is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Ana Reyes", text(main.getWindow().getDecorView(), R.id.tvFullName));

        main.findViewById(R.id.imgEditProfile).performClick();
        // Built from the intent MainActivity started, so the edit screen receives the user it was
        // handed.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, waitForStart(main)).setup().get();
        type(edit.getWindow().getDecorView(), R.id.etCity, "Davao");
        edit.findViewById(R.id.tvSave).performClick();

        // The edit screen finishes only after saving, so both the server's student record and the
        // local User must show the new city.
        waitFor(edit::isFinishing);
        assertEquals("Davao", student(1).get("city").getAsString());
        assertEquals("Davao", new User(app()).getCity());
    }

    @Test
    public void profilePictureStaysWhenTheStoredPathBecomesTheServersPath() throws Exception {
        signIn("tok-ana");
        // A real 2 by 2 PNG is written so that the image loader has a file it can decode.
        File picture = new File(app().getFilesDir(), "me.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", picture);
        User user = new User(app());
        user.setImage(picture.getAbsolutePath());
        // The local path is saved before MainActivity is built, so the profile page loads the
        // picture from that file.
        user.save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        ShadowLooper.idleMainLooper();
        ImageView view = controller.get().findViewById(R.id.imgProfilePic);
        waitFor(() -> view.getDrawable() != null);

        // A later profile download stores the server's relative path for the same picture.
        user.setImage("media/profile_1_me.png");
        user.save();
        // Pausing and resuming makes the profile page read the stored path again, now the relative
        // server path, and the picture already shown must not be cleared.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // The sleep between two looper runs gives any load begun on resume time to post its result
        // before the check.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNotNull(view.getDrawable());
    }

    @Test
    public void pictureFromTheCameraIsUploaded() throws Exception {
        signIn("tok-ana");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // EditProfileActivity is given the current stored user under the "USER" extra.
        Intent start = new Intent(app(), EditProfileActivity.class).putExtra("USER", new User(app()));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, start).setup().get();
        // With storage allowed but not the camera, the tap asks for the camera and opens nothing.
        edit.findViewById(R.id.btnCamera).performClick();
        // PERMISSIONS, from the base class, is the action of the permission request Robolectric
        // recorded; no camera screen is opened on this tap.
        assertEquals(PERMISSIONS, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.btnCamera).performClick();
        // With both permissions granted, the second tap starts CameraActivity for a result with
        // request code 998.
        ShadowActivity.IntentForResult openCamera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), openCamera.intent.getComponent().getClassName());
        assertEquals(998, openCamera.requestCode);

        // The device's camera app writes the picture where the screen asked.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, openCamera.intent).setup().get();
        camera.findViewById(R.id.btnCapture).performClick();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] picture = png.toByteArray();
        // The picture is written under the files directory with the last path segment of the
        // output Uri as its name, where the camera screen expects it.
        Files.write(new File(app().getFilesDir(), output.getLastPathSegment()).toPath(), picture);
        // Capture succeeds first, then Done returns RESULT_OK with the camera screen's result
        // intent.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        camera.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // The camera's result is given to the edit screen for its request; the upload ends when
        // profile_image holds a "media/" path.
        shadowOf(edit).receiveResult(openCamera.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        waitFor(() -> student(1).get("profile_image").getAsString().startsWith("media/"));
        String name = student(1).get("profile_image").getAsString().substring("media/".length());
        // The uploaded file's Base64 data decodes to exactly the bytes of the written PNG.
        assertArrayEquals(picture, Base64.getDecoder().decode(backend.find("files", "name", name).get("data").getAsString()));

        // A picture the camera did not write is not uploaded, and the screen says so.
        ArrayList<String> missing = new ArrayList<>(Collections.singletonList(new File(app().getFilesDir(), "gone.png").getPath()));
        // onActivityResult is called directly with a "result" list naming a file that was never
        // written, so the upload fails and "FAILED" is shown.
        edit.onActivityResult(openCamera.requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", missing));
        waitForToast("FAILED");
    }

    private ChangePasswordActivity changePassword(String old, String password, String confirm) {
        ChangePasswordActivity screen = Robolectric.setupActivity(ChangePasswordActivity.class);
        View root = screen.getWindow().getDecorView();
        type(root, R.id.etCurrentPass, old);
        type(root, R.id.etNewPass, password);
        type(root, R.id.etConfirmNewPass, confirm);
        screen.findViewById(R.id.btnSubmit).performClick();
        return screen;
    }

    @Test
    public void passwordIsChanged() throws Exception {
        signIn("tok-ana");
        ChangePasswordActivity screen = changePassword("secret123", "newpass1", "newpass1");

        waitForToast("Password successfully changed");
        assertEquals("newpass1", student(1).get("password").getAsString());
        // After success the current password field is emptied.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.etCurrentPass));
    }

    @Test
    public void passwordChangeIsRefusedWithTheServerText() throws Exception {
        signIn("tok-ana");
        ChangePasswordActivity wrongOld = changePassword("guess", "newpass1", "newpass1");
        // The refusal is shown in tvErrorMessage with the text the backend sent.
        waitFor(() -> text(wrongOld.getWindow().getDecorView(), R.id.tvErrorMessage).equals("Old password is incorrect."));

        ChangePasswordActivity mismatch = changePassword("secret123", "newpass1", "newpass2");
        waitFor(() -> text(mismatch.getWindow().getDecorView(), R.id.tvErrorMessage)
                .equals("New password and confirm password do not match."));
        // Neither refused attempt changed the stored password.
        assertEquals("secret123", student(1).get("password").getAsString());
    }

    @Test
    public void logoutLeavesForTheLoginScreen() throws Exception {
        signIn("tok-ana");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.imgLogout).performClick();
        // Confirming the logout dialog signs the student out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        assertNull(UserSession.getToken(app()));
        // The stored user is cleared, so its first name reads as empty.
        assertEquals("", new User(app()).getFirstName());
    }
}
