package com.drarovik.yiasintelex.httpRequests;

import android.content.Context;

import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.EnrollmentRequirements;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.Quarter;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.drarovik.yiasintelex.models.SubmittedRequirement;
import com.drarovik.yiasintelex.utils.HttpProvider;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The app's requests to the school's server. Callers run each method inside
 * AsyncTask.doInBackground: a method finishes, and has called the listener, before it returns.
 * Every request carries the saved token. A request that is not answered with 2xx reaches
 * onFailure with the status code and the server's text; its method then stops.
 */
public class TransactionData {

    private final Context context;
    private final SyncHttpClient client = new SyncHttpClient();
    private HttpRequestServiceListener listener;

    public TransactionData(Context context) {
        this.context = context;
        String token = UserSession.getToken(context);
        if (token != null) {
            client.addHeader("Authorization", "Token " + token);
        }
    }

    public void setOnLoginListener(HttpRequestServiceListener listener) {
        this.listener = listener;
    }

    // ---- requests -------------------------------------------------------------------------

    /** GET path (relative to the base URL, or absolute); the body of a 2xx answer, else null. */
    private String get(String path, String requestType) {
        Answer answer = new Answer(requestType);
        client.get(context, url(path), answer);
        return answer.text();
    }

    /** POST of a JSON body. */
    private String post(String path, HttpEntity body, String requestType) {
        Answer answer = new Answer(requestType);
        client.post(context, url(path), body, "application/json", answer);
        return answer.text();
    }

    private String post(String path, String json, String requestType) throws Exception {
        return post(path, new StringEntity(json, "UTF-8"), requestType);
    }

    /** POST of a multipart form (files and fields). */
    private String post(String path, RequestParams params, String requestType) {
        Answer answer = new Answer(requestType);
        client.post(context, url(path), params, answer);
        return answer.text();
    }

    private String delete(String path, String requestType) {
        Answer answer = new Answer(requestType);
        client.delete(context, url(path), answer);
        return answer.text();
    }

    /** Downloads url into getFilesDir()/fileName; the file, or null when the request failed. */
    private File download(String path, String fileName, String requestType) throws Exception {
        Answer answer = new Answer(requestType);
        client.get(context, url(path), answer);
        if (answer.body == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(answer.body);
        }
        return file;
    }

    private String url(String path) {
        return path.startsWith("http") ? path : HttpProvider.getAbsoluteUrl(context, path);
    }

    /** Keeps a 2xx body; hands any other answer to the listener's onFailure. */
    private class Answer extends AsyncHttpResponseHandler {
        private final String requestType;
        private byte[] body;

        Answer(String requestType) {
            this.requestType = requestType;
        }

        String text() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            body = responseBody == null ? new byte[0] : responseBody;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            String message = responseBody != null && responseBody.length > 0
                    ? new String(responseBody, StandardCharsets.UTF_8)
                    : (error != null ? String.valueOf(error.getMessage()) : "failed");
            listener.onFailure(statusCode, message, requestType);
        }
    }

    // ---- account, profile and dashboard ---------------------------------------------------

    public void downloadProfile() throws Exception {
    }

    public void requestAgreementFiles() throws Exception {
    }

    public void viewAgreementFiles(String url, String title) throws Exception {
    }

    public void SendToEmailDatabase() throws Exception {
    }

    public void updateProfile(StringEntity params) throws Exception {
    }

    public void uploadProfilePicture(String path) throws Exception {
    }

    public void downloadAnnouncements() throws Exception {
    }

    public void viewAttachment(String url, String fileName) throws Exception {
    }

    public void confirmAccount(String code) throws Exception {
    }

    public void downloadSchoolsLearningCenter() throws Exception {
    }

    public void activateCode(String code, int companyId) throws Exception {
    }

    public void requestNotifications() throws Exception {
    }

    public void requestActivationAccount() throws Exception {
    }

    // ---- schools and enrollment -------------------------------------------------------------

    public void downloadCompanyTypes() throws Exception {
    }

    public void downloadSchools() throws Exception {
        Type type = new TypeToken<List<School>>() {}.getType();
    }

    public void downloadSchoolEntranceInfo(int schoolId) throws Exception {
    }

    public void enrollCourse(StringEntity params) throws Exception {
    }

    public void enrollWithNoEntranceExam(StringEntity params) throws Exception {
    }

    public void downloadGradeLevel(int schoolId) throws Exception {
    }

    public void requestInvoice(int enrollmentId, int schoolId, String courseId) throws Exception {
    }

    public void downloadPendingEnrollment() throws Exception {
    }

    public void downloadEnrollmentRequirements(int schoolId) throws Exception {
    }

    public void viewEnrollmentRequirements(int schoolId) throws Exception {
    }

    public void downloadSubmittedRequirementDocuments() throws Exception {
    }

    public void uploadEnrollmentDocuments(String path, EnrollmentRequirements requirement) throws Exception {
    }

    public void removeEnrollmentDocuments(SubmittedRequirement submittedRequirement) throws Exception {
    }

    public void uploadAttachDocument(String path, Invoice invoice, double amount) throws Exception {
    }

    // ---- entrance exams ---------------------------------------------------------------------

    public void downloadSchoolEntranceExam(int schoolId) throws Exception {
    }

    public void downloadSchoolsSubjectsEntranceExams() throws Exception {
    }

    public void exerciseTimer(int exerciseId, int companyId) throws Exception {
    }

    public void updateEnrollmentGradeYear(String params) throws Exception {
    }

    public void uploadOnlineAnswers(StringEntity params) throws Exception {
    }

    // ---- classes and offline download -------------------------------------------------------

    public void requestData(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
    }

    public void downloadEnrollments() throws Exception {
    }

    public void downloadCourses() throws Exception {
    }

    public void downloadPrograms(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<Program>>() {}.getType();
    }

    public void downloadSessions(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<Session>>() {}.getType();
    }

    public void downloadExercises(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
    }

    public void downloadExerciseQuestions(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<ExerciseQuestion>>() {}.getType();
    }

    public void downloadQuestions(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<Question>>() {}.getType();
    }

    public void downloadQuestionsChoices(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
    }

    public void downloadQuestionType() throws Exception {
        Type type = new TypeToken<List<QuestionType>>() {}.getType();
    }

    public void downloadAnswerHeader(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<AnswerHeader>>() {}.getType();
    }

    public void downloadStudentAnswer(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
    }

    public void downloadSessionVideo(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<SessionVideo>>() {}.getType();
    }

    public void downloadQuarters() throws Exception {
    }

    public void requestApprovedEnrollments() throws Exception {
    }

    // ---- sessions and exercises -------------------------------------------------------------

    public void requestAttachment() throws Exception {
    }

    public void requestAttachments(StringEntity params) throws Exception {
    }

    public void requestSubjectOutline(String courseId) throws Exception {
    }

    public void requestEnrolledSubjects() throws Exception {
    }

    // ---- billing and grades -----------------------------------------------------------------

    /** The answer of a 2xx request goes to onSuccess as it came; a failure went to onFailure. */
    private void answer(String body) {
        if (body != null) {
            listener.onSuccess(body);
        }
    }

    private static String query(String value) throws Exception {
        return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    public void requestInvoiceList() throws Exception {
        answer(get("invoices/", "request_invoice"));
    }

    public void requestPayInvoice(String invoiceId) throws Exception {
        answer(get("invoice/?invoice_id=" + query(invoiceId), "request_pay_invoice"));
    }

    public void filterBilling(String status, String dateFrom, String dateTo) throws Exception {
        answer(get("invoices/?status=" + query(status) + "&date_from=" + query(dateFrom)
                + "&date_to=" + query(dateTo), "filter_billing"));
    }

    public void downloadBillingStatementBreakdown(int schoolId) throws Exception {
        answer(get("billing_statement/?school_id=" + schoolId, "download_billing_statement_breakdown"));
    }

    public void acceptBillingStatement(int schoolId) throws Exception {
        answer(post("billing_statement/accept/", "{\"school_id\":" + schoolId + "}", "accept_billing_statement"));
    }

    public void requestPaymentDetails(String invoiceId) throws Exception {
        answer(get("invoice_payments/?invoice_id=" + query(invoiceId), "request_payment_details"));
    }

    public void requestPaymentRemove(String paymentId) throws Exception {
        answer(delete("invoice_payments/?invoice_payment_id=" + query(paymentId), "request_payment_remove"));
    }

    public void paymentSuccess(String params) throws Exception {
        answer(post("invoice_payments/", params, "payment_success"));
    }

    public void downloadSchoolYear() throws Exception {
        answer(get("school_years/", "download_school_year"));
    }

    public void requestSections(StringEntity params) throws Exception {
        answer(post("report_card/sections/", params, "request_sections"));
    }

    public void requestSection(StringEntity params) throws Exception {
        answer(post("report_card/section/", params, "request_section"));
    }

    public void requestGrades(StringEntity params) throws Exception {
        answer(post("report_card/grades/", params, "request_grades"));
    }

    public void requestGradesBreakdown(StringEntity params) throws Exception {
        answer(post("report_card/grades_breakdown/", params, "request_grades_breakdown"));
    }
}
