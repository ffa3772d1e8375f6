/*
 * Drives TransactionData directly, without screens, and checks what reaches the listener and what
 * the backend and the stored profile hold afterwards. Each test signs in first, then takes a fresh
 * Recorder from requests(), so only the results of the requests under test are recorded. The
 * assertions follow the calls with no waitFor, so they rely on the listener having been called by
 * the time each request call returns.
 */
package com.drarovik.yiasintelex.account;

import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the account jobs, through the requests the screens make. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends AccountTestBase {

    private Recorder recorder;

    /**
     * Replaces the field on each call. The Recorder used inside signIn is a different one, so its
     * results are never seen here.
     */
    private TransactionData requests() {
        recorder = new Recorder();
        TransactionData transactionData = new TransactionData(app());
        transactionData.setListener(recorder);
        return transactionData;
    }

    @Test
    public void activationCodeReachesTheScreenAndOnlyItConfirms() throws Exception {
        signIn("tok-ben");
        TransactionData requests = requests();
        requests.requestActivationAccount();
        assertEquals(Collections.singletonList(student(2).get("activation_code").getAsString()), recorder.successes);

        requests.confirmAccount("not-the-code");
        // The Recorder joins the status code and the text, so this is status 400 carrying the
        // server's message.
        assertEquals(Collections.singletonList("400 Invalid confirmation code"), recorder.failures);
        assertFalse(student(2).get("is_confirmed").getAsBoolean());
        // Reloading the stored profile shows that the wrong code changed nothing on the device
        // either.
        assertFalse(new User(app()).isConfirmed());
    }

    @Test
    public void uploadedPictureAnswersEmptySuccess() throws Exception {
        signIn("tok-ana");
        File picture = new File(app().getFilesDir(), "me.jpg");
        Files.write(picture.toPath(), new byte[]{9, 8, 7});
        TransactionData requests = requests();
        requests.uploadProfilePicture(picture.getAbsolutePath());

        assertEquals(Collections.singletonList(""), recorder.successes);
        assertEquals("media/profile_1_me.jpg", student(1).get("profile_image").getAsString());
    }

    @Test
    public void staleTokenIsRefusedAndTheStoredProfileKept() throws Exception {
        signIn("tok-ana");
        // Replaces the saved token and switches to a fresh Realm, but leaves the profile JSON
        // saved by signIn in place.
        TestBackend.loginAs("tok-old");
        TransactionData requests = requests();
        requests.downloadProfile();

        // The refused request reports status 1 with the server's text, and nothing is recorded as
        // a success.
        assertEquals(Collections.singletonList("1 Invalid token."), recorder.failures);
        assertEquals("Ana Reyes", new User(app()).getFullName());
        assertTrue(recorder.successes.isEmpty());
    }
}
