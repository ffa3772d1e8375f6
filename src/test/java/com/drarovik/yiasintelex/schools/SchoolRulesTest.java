package com.drarovik.yiasintelex.schools;

import android.Manifest;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.AttachDocumentActivity;
import com.drarovik.yiasintelex.activities.EnrollmentStepsActivity;
import com.drarovik.yiasintelex.activities.SchoolListActivity;
import com.drarovik.yiasintelex.httpRequests.TransactionData;
import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.EnrollmentRequirements;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.SubmittedRequirement;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cz.msebera.android.httpclient.entity.StringEntity;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the school and enrollment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SchoolRulesTest extends SchoolTestSupport {

    /** What one TransactionData call handed to its listener. */
    private static class Heard implements HttpRequestServiceListener {
        String success;
        int code = -1;
        String failure;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(int statusCode, String response, String requestType) {
            code = statusCode;
            failure = response;
        }

        @Override
        public void onSuccess(String response, boolean deleteRecord) {
        }

        @Override
        public void onUpdate(int statusCode, int index, String requestType) {
        }

        @Override
        public void showSpinner(boolean show, String message) {
        }
    }

    private Heard call(Call call) throws Exception {
        Heard heard = new Heard();
        TransactionData data = new TransactionData(context);
        data.setOnLoginListener(heard);
        call.run(data);
        return heard;
    }

    private interface Call {
        void run(TransactionData data) throws Exception;
    }

    private JSONObject entranceInfo(int schoolId) throws Exception {
        return new JSONObject(call(d -> d.downloadSchoolEntranceInfo(schoolId)).success);
    }

    @Test
    public void entranceExamEnrolmentStepsFollowTheRecords() throws Exception {
        String exam = "{\"uuid\":\"exam-2\",\"name\":\"Entrance exam\",\"company\":{\"id\":2},\"is_school_enrollment\":true}";
        Heard enrolled = call(d -> d.enrollCourse(new StringEntity(exam)));
        JsonObject reply = JsonParser.parseString(enrolled.success).getAsJsonObject();
        int enrollmentId = reply.get("enrollment_id").getAsInt();
        assertEquals("exam-2", reply.get("course_id").getAsString());

        // The same exam again is refused with code 1 and the JSON message the screen matches.
        Heard again = call(d -> d.enrollCourse(new StringEntity(exam)));
        assertEquals(1, again.code);
        assertEquals("You are already enrolled to this Course", new JSONObject(again.failure).getString("message"));

        assertNotNull(call(d -> d.requestInvoice(enrollmentId, 2, "exam-2")).success);
        call(d -> d.requestInvoice(enrollmentId, 2, "exam-2"));
        JsonObject invoice = backend.filter("invoices", "enrollment_id", enrollmentId).get(0).getAsJsonObject();
        assertEquals(1, backend.filter("invoices", "enrollment_id", enrollmentId).size());
        assertEquals(500.0, invoice.get("total").getAsDouble(), 0);

        JSONObject info = entranceInfo(2);
        assertEquals(enrollmentId, info.getInt("enrollment_id"));
        assertTrue(info.getBoolean("has_enrollment_record"));
        assertFalse(info.getBoolean("entrance_exam_paid"));
        assertFalse(info.getBoolean("has_billing_generated"));

        invoice.addProperty("status", "Fully Paid");
        JsonObject header = new JsonObject();
        header.addProperty("enrollment_id", enrollmentId);
        header.addProperty("is_entrance_exam", true);
        header.addProperty("student_passed", true);
        backend.table("answer_headers").add(header);
        info = entranceInfo(2);
        assertTrue(info.getBoolean("entrance_exam_paid"));
        assertTrue(info.getBoolean("entrance_exam_taken"));
        assertTrue(info.getBoolean("entrance_exam_passed"));
        // The school has no requirements, so nothing is left to submit; the enrolment is not approved.
        assertTrue(info.getBoolean("has_completed_requirements"));
        assertFalse(info.getBoolean("is_approved"));
    }

    @Test
    public void applyingIsRefusedTwiceOrWithAnotherSchoolsGrade() throws Exception {
        Heard otherGrade = call(d -> d.enrollWithNoEntranceExam(new StringEntity("{\"id\":1,\"is_school_enrollment\":true,\"grade_year\":\"y1\"}")));
        assertEquals(400, otherGrade.code);
        Heard examSchool = call(d -> d.enrollWithNoEntranceExam(new StringEntity("{\"id\":2,\"is_school_enrollment\":true}")));
        assertEquals(400, examSchool.code);
        Heard twice = call(d -> d.enrollWithNoEntranceExam(new StringEntity("{\"id\":4,\"is_school_enrollment\":true,\"grade_year\":\"y1\"}")));
        assertEquals("You already have an enrollment in this institution.", new JSONObject(twice.failure).getString("message"));
        assertEquals(3, backend.table("enrollments").size());
    }

    @Test
    public void documentsAreKeptPerRequirementAndOwner() throws Exception {
        UserSession.setSchoolId(context, 4);
        UserSession.setEnrollmentId(context, 11);
        File file = new File(context.getCacheDir(), "bc.pdf");
        Files.write(file.toPath(), "birth certificate".getBytes());
        EnrollmentRequirements birth = new EnrollmentRequirements();
        birth.setName("Birth Certificate");
        call(d -> d.uploadEnrollmentDocuments(file.getPath(), birth));
        call(d -> d.uploadEnrollmentDocuments(file.getPath(), birth));
        JSONObject submitted = new JSONObject(call(TransactionData::downloadSubmittedRequirementDocuments).success);
        assertFalse(submitted.getBoolean("has_submitted_all_requirements"));
        assertEquals(2, submitted.getJSONArray("records").length());
        assertEquals("", submitted.getJSONArray("records").getJSONObject(1).getString("file_absolute_url"));
        String url = submitted.getJSONArray("records").getJSONObject(0).getString("file_absolute_url");
        assertTrue(url, url.startsWith("http://127.0.0.1:8071/media/"));
        assertEquals(1, count("submitted_requirements", "enrollment_id", 11));

        // Another student's document, and an approved one, can't be removed.
        SubmittedRequirement bens = new Gson().fromJson("{\"id\":6}", SubmittedRequirement.class);
        assertEquals(404, call(d -> d.removeEnrollmentDocuments(bens)).code);
        TestBackend.loginAs("tok-b2");
        assertTrue(call(d -> d.removeEnrollmentDocuments(bens)).failure.contains("approved"));
        assertNotNull(record("submitted_requirements", "id", 6));
    }

    @Test
    public void uploadForThePlaceholderRequirementIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        EnrollmentStepsActivity activity = Robolectric.buildActivity(EnrollmentStepsActivity.class,
                new Intent().putExtra("school_id", 4)).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        TestBackend.waitFor(() -> title.getText().length() > 0);
        activity.findViewById(R.id.btnSubmitRequirements).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Submit Requirements") != null);
        DialogFragment submit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Submit Requirements");
        Spinner kinds = submit.getView().findViewById(R.id.spnDocumentType);
        TestBackend.waitFor(() -> kinds.getAdapter() != null);
        kinds.setSelection(1);
        TestBackend.waitFor(() -> true);
        kinds.setSelection(0);
        TestBackend.waitFor(() -> true);
        submit.getView().findViewById(R.id.btnChooseFile).performClick();
        pickFile(activity, "scan.pdf", "scan");

        TestBackend.waitFor(() -> "Failed to Upload".equals(toast()));
        assertTrue(submit.isAdded());
        assertEquals(0, count("submitted_requirements", "enrollment_id", 11));
    }

    @Test
    public void refusedSchoolDownloadKeepsTheStoredList() throws Exception {
        TestBackend.loginAs("expired-token");
        try (Realm realm = Realm.getDefaultInstance()) {
            School kept = new School();
            kept.setName("Kept School");
            kept.save(kept, realm);
        }
        Heard heard = call(TransactionData::downloadSchools);
        assertEquals(1, heard.code);
        assertEquals("Invalid token.", heard.failure);

        SchoolListActivity activity = Robolectric.buildActivity(SchoolListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvLearningCenters);
        TestBackend.waitFor(() -> "Failed to update".equals(toast()));
        TestBackend.waitFor(() -> list.getAdapter() != null);
        assertEquals(java.util.Collections.singletonList("Kept School"), rowTexts(list, R.id.tvName));
    }

    @Test
    public void proofOfPaymentForAPaidInvoiceIsRefused() throws Exception {
        Invoice paid = new Gson().fromJson(backend.find("invoices", "uuid", "inv-11"), Invoice.class);
        AttachDocumentActivity activity = Robolectric.buildActivity(AttachDocumentActivity.class,
                new Intent().putExtra("INVOICE", paid)).setup().get();
        activity.findViewById(R.id.btnUploadFile).performClick();
        pickFile(activity, "receipt.jpg", "bank receipt");
        ((TextView) activity.findViewById(R.id.etAmount)).setText("100");
        activity.findViewById(R.id.btnSubmit).performClick();

        TestBackend.waitFor(activity::isFinishing);
        assertTrue(toast(), toast().startsWith("Failed to upload {\"message\":\"This invoice is already paid.\"}"));
        assertNull(record("invoice_payments", "invoice", "inv-11"));
    }
}
