/*
 * Sends the app's requests to the school's server over a blocking SyncHttpClient and hands each
 * outcome to one listener. Every request builds a fresh Answer handler. Answer keeps the body of a
 * 2xx answer, or reports any other answer to the listener's onFailure and leaves its body null, so
 * each public method stops when it gets null. Most methods pass the body straight to onSuccess.
 * The offline-download methods go through downloadTable instead, which parses the body with Gson,
 * replaces rows in Realm and reports progress for each row. The listener field is state shared by
 * all methods: setListener must run before any request, and withAppCodes swaps the field for a
 * wrapper for the length of one request.
 */
package com.drarovik.yiasintelex.httpRequests;

import android.content.Context;

import com.drarovik.yiasintelex.interfaces.HttpRequestServiceListener;
import com.drarovik.yiasintelex.models.AnswerHeader;
import com.drarovik.yiasintelex.models.Course;
import com.drarovik.yiasintelex.models.CourseProgram;
import com.drarovik.yiasintelex.models.Enrollment;
import com.drarovik.yiasintelex.models.EnrollmentRequirements;
import com.drarovik.yiasintelex.models.Exercise;
import com.drarovik.yiasintelex.models.ExerciseQuestion;
import com.drarovik.yiasintelex.models.Invoice;
import com.drarovik.yiasintelex.models.Keywords;
import com.drarovik.yiasintelex.models.Program;
import com.drarovik.yiasintelex.models.ProgramSession;
import com.drarovik.yiasintelex.models.Quarter;
import com.drarovik.yiasintelex.models.Question;
import com.drarovik.yiasintelex.models.QuestionChoice;
import com.drarovik.yiasintelex.models.QuestionType;
import com.drarovik.yiasintelex.models.School;
import com.drarovik.yiasintelex.models.Session;
import com.drarovik.yiasintelex.models.SessionExercise;
import com.drarovik.yiasintelex.models.SessionVideo;
import com.drarovik.yiasintelex.models.StudentAnswer;
import com.drarovik.yiasintelex.models.SubmittedRequirement;
import com.drarovik.yiasintelex.models.User;
import com.drarovik.yiasintelex.utils.Debugger;
import com.drarovik.yiasintelex.utils.HttpProvider;
import com.drarovik.yiasintelex.utils.UserSession;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import io.realm.Realm;
import io.realm.RealmModel;

/**
 * The app's requests to the school's server. Callers run each method inside
 * AsyncTask.doInBackground: a method finishes, and has called the listener, before it returns.
 * Every request carries the saved token. A request that is not answered with 2xx reaches
 * onFailure with the status code and the server's text; its method then stops.
 */
public class TransactionData {

    /**
     * Used to build URLs, to reach getFilesDir() and to read and write UserSession values.
     */
    private final Context context;
    /**
     * One client per instance, so the Authorization header added in the constructor goes out with
     * every request this object sends, Answer-based or not.
     */
    private final SyncHttpClient client = new SyncHttpClient();
    /**
     * Not final because withAppCodes replaces it for the length of one request and then puts it
     * back.
     */
    private HttpRequestServiceListener listener;

    public TransactionData(Context context) {
        this.context = context;
        // The token is read once, here; an instance built before a token is saved sends no
        // Authorization header at all.
        String token = UserSession.getToken(context);
        if (token != null) {
            client.addHeader("Authorization", "Token " + token);
        }
    }

    /**
     * Must be called before any request, because Answer.onFailure and the public methods call the
     * listener without checking it.
     */
    public void setListener(HttpRequestServiceListener listener) {
        this.listener = listener;
    }

    // ---- requests -------------------------------------------------------------------------

    /** GET path (relative to the base URL, or absolute); the body of a 2xx answer, else null. */
    private String get(String path, String requestType) {
        // A new Answer per request keeps one request's body from being read as another's; a null
        // from text() means onFailure has already been called.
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

    /**
     * StringEntity's charset constructor declares a checked exception, which is why this overload
     * alone throws.
     */
    private String post(String path, String json, String requestType) throws Exception {
        return post(path, new StringEntity(json, "UTF-8"), requestType);
    }

    /** POST of a multipart form (files and fields). */
    private String post(String path, RequestParams params, String requestType) {
        // RequestParams sends its files and fields as multipart, so no content type is passed
        // here, unlike the JSON overload.
        Answer answer = new Answer(requestType);
        client.post(context, url(path), params, answer);
        return answer.text();
    }

    /**
     * Ids go in the query string because this DELETE carries no body.
     */
    private String delete(String path, String requestType) {
        Answer answer = new Answer(requestType);
        client.delete(context, url(path), answer);
        return answer.text();
    }

    /** Downloads url into getFilesDir()/fileName; the file, or null when the request failed. */
    private File download(String path, String fileName, String requestType) throws Exception {
        // Works on the raw bytes rather than text(), so binary files such as documents and images
        // are written unchanged.
        Answer answer = new Answer(requestType);
        client.get(context, url(path), answer);
        // A null body means the failure was already reported to onFailure, so no file is created.
        if (answer.body == null) {
            return null;
        }
        // fileName is taken as given, relative to the app's files directory; a file already at
        // that name is truncated and overwritten.
        File file = new File(context.getFilesDir(), fileName);
        // try-with-resources closes the stream even when the write fails; the IOException then
        // reaches the caller instead of a listener call.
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
        /**
         * Passed back with onFailure so the caller can tell which request failed.
         */
        private final String requestType;
        /**
         * Stays null until onSuccess runs, so null always means the request did not succeed.
         */
        private byte[] body;

        Answer(String requestType) {
            this.requestType = requestType;
        }

        /**
         * Decodes as UTF-8 whatever charset the server declared.
         */
        String text() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // An empty 2xx answer, such as a 204, becomes a zero-length array, so text() returns
            // "" rather than null and the request still counts as a success.
            body = responseBody == null ? new byte[0] : responseBody;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Prefers the server's own text. For example, a 400 answer with a JSON error body
            // passes that body on; a timeout with no body passes the exception's message; with
            // neither, the message is "failed". A null exception message becomes the string
            // "null".
            String message = responseBody != null && responseBody.length > 0
                    ? new String(responseBody, StandardCharsets.UTF_8)
                    : (error != null ? String.valueOf(error.getMessage()) : "failed");
            // Goes to whatever the listener field holds at this moment, which is the appCodes
            // wrapper while withAppCodes is running.
            listener.onFailure(statusCode, message, requestType);
        }
    }

    /** The answer of a 2xx request goes to onSuccess as it came; a failure went to onFailure. */
    private void answer(String body) {
        // Nothing is called on null, because that outcome already went to onFailure.
        if (body != null) {
            listener.onSuccess(body);
        }
    }

    private static String query(String value) throws Exception {
        // A null value is sent as an empty parameter. Form encoding turns spaces into "+", so for
        // example "a b&c" becomes "a+b%26c".
        return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * Passes the listener's calls on to caller, with onFailure's code as these callers read it:
     * 1 when the server refused (its text follows), 2 when no answer came.
     */
    private HttpRequestServiceListener appCodes(final HttpRequestServiceListener caller) {
        // Every call except onFailure is passed to caller unchanged.
        return new HttpRequestServiceListener() {
            @Override
            public void onSuccess(String response) {
                caller.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, String response, String requestType) {
                // Status 0 becomes 2 and any HTTP status, such as 404 or 500, becomes 1; the
                // server's text is passed through unchanged.
                caller.onFailure(statusCode == 0 ? 2 : 1, response, requestType);
            }

            @Override
            public void onSuccess(String requestType, boolean isEmpty) {
                caller.onSuccess(requestType, isEmpty);
            }

            @Override
            public void onUpdate(int max, int progress, String requestType) {
                caller.onUpdate(max, progress, requestType);
            }

            @Override
            public void showSpinner(boolean show, String requestType) {
                caller.showSpinner(show, requestType);
            }
        };
    }

    /** Runs the request with onFailure's codes as appCodes gives them. */
    private String withAppCodes(Callable<String> request) throws Exception {
        // Kept so the original listener comes back even when the request throws.
        HttpRequestServiceListener caller = listener;
        // Only calls made during request.call() see the rewritten codes; listener calls the method
        // makes after withAppCodes returns reach caller directly.
        listener = appCodes(caller);
        try {
            return request.call();
        } finally {
            // Restored in finally; otherwise one failed request would leave every later request
            // reporting app codes.
            listener = caller;
        }
    }

    // ---- account, profile and dashboard ---------------------------------------------------

    /** Stores the profile answer as the signed-in User (User.save needs a User(Context) first). */
    private void saveProfile(String json) {
        new User(context);
        // The whole profile answer must map onto User; a body of another shape makes Gson throw to
        // the caller before onSuccess.
        new Gson().fromJson(json, User.class).save();
    }

    /**
     * Reports twice on success: first the raw body, then ("profile", false). The spinner is always
     * switched off, including on early return or an exception.
     */
    public void downloadProfile() throws Exception {
        listener.showSpinner(true, "profile");
        try {
            // Run through withAppCodes, so a refusal reaches onFailure as 1 and no answer as 2
            // instead of the HTTP status.
            String body = withAppCodes(() -> get("profile/", "profile"));
            // The return still runs the finally below, so the spinner is closed on failure too.
            if (body == null) return;
            saveProfile(body);
            listener.onSuccess(body);
            listener.onSuccess("profile", false);
        } finally {
            listener.showSpinner(false, "profile");
        }
    }

    /**
     * Like most methods here, hands the body to onSuccess unparsed; the caller works out its
     * shape.
     */
    public void requestAgreementFiles() throws Exception {
        answer(get("agreement_files/", "agreement_files"));
    }

    public void viewAgreementFiles(String url, String title) throws Exception {
        // url may be absolute (see url), and title is used as the local file name, so two files
        // with the same title overwrite each other.
        File file = download(url, title, "agreement_file");
        if (file == null) return;
        // The listener gets the local path of the saved file, not the server's answer.
        listener.onSuccess(file.getAbsolutePath());
    }

    public void SendToEmailDatabase() throws Exception {
        RequestParams params = new RequestParams();
        // Uploads the local Realm file "dolo.realm" from the files directory as the multipart
        // field "file".
        params.put("file", new File(context.getFilesDir(), "dolo.realm"));
        answer(post("email_database/", params, "email_database"));
    }

    public void updateProfile(StringEntity params) throws Exception {
        // params is already the JSON entity; it is posted as it stands.
        answer(post("update_profile/", params, "update_profile"));
    }

    public void uploadProfilePicture(String path) throws Exception {
        RequestParams params = new RequestParams();
        params.put("profile_image", new File(path));
        String body = post("upload_profile_picture/", params, "upload_profile_picture");
        if (body == null) return;
        // Success is reported with an empty string; the server's body is dropped.
        listener.onSuccess("");
    }

    public void downloadAnnouncements() throws Exception {
        answer(get("announcements/", "announcements"));
    }

    public void viewAttachment(String url, String fileName) throws Exception {
        File file = download(url, fileName, "attachment");
        if (file == null) return;
        listener.onSuccess(file.getAbsolutePath());
    }

    public void confirmAccount(String code) throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", code);
        // Confirmation comes first; the profile is fetched only once it has succeeded.
        String body = post("confirm_account/", json.toString(), "confirm_account");
        if (body == null) return;
        // If this second request fails, onFailure reports it under "profile" and no onSuccess
        // follows, even though the account was already confirmed.
        String profile = get("profile/", "profile");
        if (profile == null) return;
        saveProfile(profile);
        // The listener gets the confirmation answer; the refreshed profile only goes to storage.
        listener.onSuccess(body);
    }

    public void downloadSchoolsLearningCenter() throws Exception {
        answer(get("schools_learning_center/", "schools_learning_center"));
    }

    /**
     * Sends {"code": ..., "company": companyId} as JSON.
     */
    public void activateCode(String code, int companyId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("company", companyId);
        answer(post("activate_code/", json.toString(), "activate_code"));
    }

    public void requestNotifications() throws Exception {
        answer(get("notifications/", "notifications"));
    }

    public void requestActivationAccount() throws Exception {
        // Posts an empty JSON object.
        String body = post("request_activation_code/", "{}", "request_activation_code");
        if (body == null) return;
        // Only the "code" field of the answer reaches the listener; an answer without it throws
        // JSONException after the request has succeeded.
        listener.onSuccess(new JSONObject(body).getString("code"));
    }

    // ---- schools and enrollment -------------------------------------------------------------

    public void downloadCompanyTypes() throws Exception {
        answer(get("company_types/", "company_types"));
    }

    /**
     * Replaces every stored School with the server's list. The spinner goes on and off under
     * "learningCenter", and progress is reported for each school.
     */
    public void downloadSchools() throws Exception {
        Type type = new TypeToken<List<School>>() {}.getType();
        listener.showSpinner(true, "learningCenter");
        // Opened before the try so that finally always closes it.
        Realm realm = Realm.getDefaultInstance();
        try {
            // Refusals reach onFailure as app code 1, and no answer as 2.
            String body = withAppCodes(() -> get("schools/", "learningCenter"));
            // On failure the stored schools are left as they were, because the delete below only
            // runs after a successful answer.
            if (body == null) return;
            List<School> schools = new Gson().fromJson(body, type);
            // The old rows are deleted only after the new list has been parsed. An exception while
            // saving, though, leaves the table partly filled.
            School.deleteAll(realm);
            for (int i = 0; i < schools.size(); i++) {
                School school = schools.get(i);
                school.save(school, realm);
                // With 3 schools the calls are onUpdate(3,1), onUpdate(3,2) and onUpdate(3,3).
                listener.onUpdate(schools.size(), i + 1, "learningCenter");
            }
            // The second argument is true when the server sent no schools.
            listener.onSuccess("learningCenter", schools.isEmpty());
        } finally {
            realm.close();
            listener.showSpinner(false, "learningCenter");
        }
    }

    public void downloadSchoolEntranceInfo(int schoolId) throws Exception {
        // The int id is appended as it is; digits need no encoding.
        answer(get("schools_entrance_info/?school_id=" + schoolId, "school_entrance_info"));
    }

    public void enrollCourse(StringEntity params) throws Exception {
        // Uses app codes, like the profile and school downloads.
        String body = withAppCodes(() -> post("enrollments/", params, "enroll_course"));
        if (body == null) return;
        // Saves the new enrollment id in UserSession; downloadSubmittedRequirementDocuments,
        // uploadEnrollmentDocuments and updateEnrollmentGradeYear read it from there. If the field
        // is missing, a JSONException is thrown and the stored id stays as it was.
        UserSession.setEnrollmentId(context, new JSONObject(body).getInt("enrollment_id"));
        listener.onSuccess(body);
    }

    public void enrollWithNoEntranceExam(StringEntity params) throws Exception {
        // Unlike enrollCourse, nothing is saved to UserSession here.
        answer(post("enrollments_apply/", params, "enroll_with_no_entrance_exam"));
    }

    public void downloadGradeLevel(int schoolId) throws Exception {
        answer(get("grade_levels/?school_id=" + schoolId, "grade_level"));
    }

    public void requestInvoice(int enrollmentId, int schoolId, String courseId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("enrollment_id", enrollmentId);
        json.put("school_id", schoolId);
        json.put("course_id", courseId);
        // courseId is a string, so it goes into the JSON as a string while the two ids stay
        // numbers.
        answer(post("request_invoice/", json.toString(), "request_invoice"));
    }

    public void downloadPendingEnrollment() throws Exception {
        answer(get("pending_enrollments/", "pending_enrollment"));
    }

    public void downloadEnrollmentRequirements(int schoolId) throws Exception {
        answer(get("requirements/?school_id=" + schoolId, "enrollment_requirements"));
    }

    public void viewEnrollmentRequirements(int schoolId) throws Exception {
        // Sends the same request under the same requestType, "enrollment_requirements", so the
        // listener cannot tell the two calls apart.
        downloadEnrollmentRequirements(schoolId);
    }

    public void downloadSubmittedRequirementDocuments() throws Exception {
        // Uses the school and enrollment ids held in UserSession, so the enrollment id set by
        // enrollCourse decides which documents are listed.
        answer(get("submitted_requirements/?school_id=" + UserSession.getSchoolId(context)
                + "&enrollment_id=" + UserSession.getEnrollmentId(context), "submitted_requirements"));
    }

    public void uploadEnrollmentDocuments(String path, EnrollmentRequirements requirement) throws Exception {
        RequestParams params = new RequestParams();
        params.put("file", new File(path));
        // Multipart fields are strings, so the ids below go through String.valueOf.
        params.put("requirement", requirement.getName());
        params.put("school_id", String.valueOf(UserSession.getSchoolId(context)));
        params.put("enrollment_id", String.valueOf(UserSession.getEnrollmentId(context)));
        answer(post("submitted_requirements/", params, "upload_requirement"));
    }

    public void removeEnrollmentDocuments(SubmittedRequirement submittedRequirement) throws Exception {
        // The id is appended without query() encoding.
        answer(delete("submitted_requirements/?id=" + submittedRequirement.getId(), "remove_requirement"));
    }

    public void uploadAttachDocument(String path, Invoice invoice, double amount) throws Exception {
        RequestParams params = new RequestParams();
        params.put("file", new File(path));
        params.put("invoice", invoice.getUuid());
        // String.valueOf on a double always carries a decimal part; for example 1500 is sent as
        // "1500.0".
        params.put("amount", String.valueOf(amount));
        answer(post("invoice_attachments/", params, "attach_document"));
    }

    // ---- entrance exams ---------------------------------------------------------------------

    /**
     * POST of a JSON body. A refusal whose text is the server's JSON {"title", "message"} reaches
     * onFailure with code 2, which the answer uploads read as that JSON; any other refusal keeps
     * its status code.
     */
    private String postAnswers(String path, HttpEntity body, final String requestType) {
        // An Answer subclass, so success still sets body and text() works as in the other
        // requests; only the failure path differs.
        Answer answer = new Answer(requestType) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A missing body becomes "", which fails to parse below and so falls through to
                // the general handling.
                String text = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
                try {
                    // Text that is not a JSON object, such as an HTML error page, throws here and
                    // is handled below.
                    JSONObject json = new JSONObject(text);
                    // Both keys are required. For example, a 403 answer with
                    // {"title":"Closed","message":"..."} reaches onFailure(2, that text), while
                    // {"detail":"x"} keeps its status code.
                    if (json.has("title") && json.has("message")) {
                        listener.onFailure(2, text, requestType);
                        return;
                    }
                } catch (JSONException e) {
                    // Not the server's JSON error: handed on with its status code below.
                }
                // Hands the answer to Answer's onFailure, which picks the message in its usual way
                // and keeps the HTTP status code.
                super.onFailure(statusCode, headers, responseBody, error);
            }
        };
        // Not run through withAppCodes, so codes other than 2 are raw HTTP statuses.
        client.post(context, url(path), body, "application/json", answer);
        return answer.text();
    }

    public void downloadSchoolEntranceExam(int schoolId) throws Exception {
        answer(get("school_entrance_exams/?school_id=" + schoolId, "school_entrance_exams"));
    }

    /** The callers ignore onFailure and report a download only when the exception says "failed". */
    public void downloadSchoolsSubjectsEntranceExams() throws Exception {
        // Reports a failure both ways: onFailure first, then the exception below, whose message
        // contains "failed".
        String body = get("schools_subjects_entrance_exams/", "schools_subjects_entrance_exams");
        if (body == null) throw new Exception("Entrance exams download failed");
        listener.onSuccess(body);
    }

    public void exerciseTimer(int exerciseId, int companyId) throws Exception {
        JSONObject json = new JSONObject();
        json.put("exercise_id", exerciseId);
        json.put("company_id", companyId);
        // Exercise and company ids go into the body as JSON numbers.
        answer(post("exercise_timer/", json.toString(), "exercise_timer"));
    }

    /**
     * Sets the grade year (a grade level uuid) of the entrance exam's enrollment, the one kept in
     * UserSession. The caller ignores onFailure and takes success as no exception, so a refusal
     * throws.
     */
    public void updateEnrollmentGradeYear(String gradeLevelId) throws Exception {
        JSONObject json = new JSONObject();
        // Uses the enrollment id held in UserSession, the one that enrollCourse saves.
        json.put("enrollment_id", UserSession.getEnrollmentId(context));
        json.put("grade_year", gradeLevelId);
        String body = post("enrollment_grade_year/", json.toString(), "enrollment_grade_year");
        // Thrown after onFailure has already run, so a caller that ignores onFailure still sees
        // the refusal.
        if (body == null) throw new Exception("Grade level update failed");
        listener.onSuccess(body);
    }

    public void uploadOnlineAnswers(StringEntity params) throws Exception {
        // Goes through postAnswers, so the server's {"title","message"} refusal arrives as code 2.
        answer(postAnswers("upload_online_answers/", params, "upload_online_answers"));
    }

    // ---- classes and offline download -------------------------------------------------------

    private final Gson tableGson = new Gson();

    /** Stores one table's answer in Realm; gives the number of rows saved. */
    private interface TableRows {
        /**
         * The returned count becomes onSuccess's isEmpty flag. Each implementation here returns
         * the size of its main "records" list only, so linked rows such as course programs do not
         * count.
         */
        int save(JsonObject answer, Realm realm) throws Exception;
    }

    /**
     * One table of the offline download, reported under key as the download screen reads it:
     * showSpinner(true), onUpdate(rows, saved) per row, onSuccess(key, no rows) or
     * onFailure(1 with the text, or 2 when the server can't be reached), then showSpinner(false).
     */
    private void downloadTable(String key, String path, String json, TableRows rows) {
        // showSpinner(true) is always matched by showSpinner(false) in finally, whatever happens
        // in between.
        listener.showSpinner(true, key);
        // Stays null unless the request succeeds, so finally closes only a Realm that was actually
        // opened.
        Realm realm = null;
        try {
            // A null json means GET; otherwise the JSON filter is POSTed. Either way a refusal
            // reaches onFailure as app code 1, and no answer as 2.
            String body = withAppCodes(() -> json == null ? get(path, key) : post(path, json, key));
            // A null body has already been reported through onFailure, so no Realm is opened and
            // only the spinner is closed.
            if (body != null) {
                realm = Realm.getDefaultInstance();
                // The answer must be a JSON object. An array, or a missing list that a save reads,
                // throws and is reported below instead.
                listener.onSuccess(key, rows.save(JsonParser.parseString(body).getAsJsonObject(), realm) == 0);
            }
        } catch (Exception e) {
            // Catches parse and save errors, so one broken table is reported under its key and
            // requestData goes on to the next table. withAppCodes has already restored the
            // listener, so this code 1 reaches the caller as written.
            listener.onFailure(1, String.valueOf(e.getMessage()), key);
        } finally {
            if (realm != null) {
                realm.close();
            }
            listener.showSpinner(false, key);
        }
    }

    /** The quarter filter of a download, as the server reads it. */
    private String quarterScope(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isAll, boolean isEntranceExam) {
        // Produces {"all":..., "entrance_exam_only":..., "selected_quarters":[...],
        // "unselected_quarters":[...]}. The download methods pass their isFreeCourse flag as
        // isAll, so "all" carries that flag.
        JsonObject body = new JsonObject();
        body.addProperty("all", isAll);
        body.addProperty("entrance_exam_only", isEntranceExam);
        // Quarters are written with Gson's default field mapping, the same for both lists.
        body.add("selected_quarters", tableGson.toJsonTree(selectedQuarters));
        body.add("unselected_quarters", tableGson.toJsonTree(unSelectedQuarters));
        return body.toString();
    }

    /** The values of one key in the records. */
    private static String[] recordKeys(JsonArray records, String key) {
        String[] values = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            // Every record must hold key; a missing one throws, which downloadTable reports as
            // that table's failure. For example, [{"uuid":"a"},{"uuid":"b"}] with "uuid" gives
            // ["a","b"].
            values[i] = records.get(i).getAsJsonObject().get(key).getAsString();
        }
        return values;
    }

    /**
     * Makes room for the rows coming: an entrance-exam-only download (which brings only the
     * entrance exams) drops just the stored rows whose field holds one of values; any other
     * download empties the table.
     */
    private static void clearTable(Realm realm, Class<? extends RealmModel> table, boolean isEntranceExam, String field, String[] values) {
        // Both branches run in one transaction, so the clearing takes effect all at once.
        realm.executeTransaction(r -> {
            if (isEntranceExam) {
                // For example, an entrance-exam download bringing uuids a and b deletes only the
                // stored a and b and keeps class rows; the save loop then writes them again.
                r.where(table).in(field, values).findAll().deleteAllFromRealm();
            } else {
                r.delete(table);
            }
        });
    }

    public void requestData(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        if (!isEntranceExam) {
            // Profile and school failures are only logged, so the table downloads still run.
            try {
                downloadProfile();
                downloadSchools();
            } catch (Exception e) {
                Debugger.logD("requestData " + e.getMessage());
            }
            // The class tables are skipped for an entrance-exam-only download, which only
            // refreshes the exercise and answer tables below.
            downloadEnrollments();
            downloadCourses();
            downloadPrograms(selectedQuarters, unSelectedQuarters, isFreeCourse, false);
            downloadSessions(selectedQuarters, unSelectedQuarters, isFreeCourse, false);
        }
        // Order: exercises, their questions, questions with keywords, choices, question types,
        // then answer headers and student answers. Each runs on its own, so a failed table does
        // not stop the later ones.
        downloadExercises(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam);
        downloadExerciseQuestions(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam);
        downloadQuestions(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam);
        downloadQuestionsChoices(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam);
        // Takes no quarter filter, so question types are always replaced as a whole.
        downloadQuestionType();
        downloadAnswerHeader(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam);
        downloadStudentAnswer(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam);
        if (!isEntranceExam) {
            // Session videos come last and only in a full download.
            downloadSessionVideo(selectedQuarters, unSelectedQuarters, isFreeCourse, false);
        }
    }

    public void downloadEnrollments() throws Exception {
        // A GET without a quarter filter; every stored Enrollment is replaced.
        downloadTable("enrollment", "download_enrollments/", null, (answer, realm) -> {
            List<Enrollment> enrollments = tableGson.fromJson(answer.get("records"), new TypeToken<List<Enrollment>>() {}.getType());
            Enrollment.deleteAll(realm);
            for (int i = 0; i < enrollments.size(); i++) {
                enrollments.get(i).save(enrollments.get(i), realm);
                listener.onUpdate(enrollments.size(), i + 1, "enrollment");
            }
            return enrollments.size();
        });
    }

    public void downloadCourses() throws Exception {
        downloadTable("courses", "download_courses/", null, (answer, realm) -> {
            List<Course> courses = tableGson.fromJson(answer.get("records"), new TypeToken<List<Course>>() {}.getType());
            List<CourseProgram> coursePrograms = tableGson.fromJson(answer.get("course_programs"), new TypeToken<List<CourseProgram>>() {}.getType());
            // Progress runs across both lists against one total; 2 courses and 3 course programs
            // give onUpdate(5,1) through onUpdate(5,5).
            int total = courses.size() + coursePrograms.size();
            Course.deleteAll(realm);
            CourseProgram.deleteAll(realm);
            for (int i = 0; i < courses.size(); i++) {
                courses.get(i).save(courses.get(i), realm);
                listener.onUpdate(total, i + 1, "courses");
            }
            for (int i = 0; i < coursePrograms.size(); i++) {
                coursePrograms.get(i).save(coursePrograms.get(i), realm);
                listener.onUpdate(total, courses.size() + i + 1, "courses");
            }
            // Only courses count toward isEmpty, so 0 courses with some course programs is still
            // reported as empty.
            return courses.size();
        });
    }

    public void downloadPrograms(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<Program>>() {}.getType();
        downloadTable("programs", "download_programs/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<Program> programs = tableGson.fromJson(answer.get("records"), type);
            // The table is always emptied here, even with isEntranceExam set; requestData calls
            // this with false.
            Program.deleteAll(realm);
            for (int i = 0; i < programs.size(); i++) {
                programs.get(i).save(programs.get(i), realm);
                listener.onUpdate(programs.size(), i + 1, "programs");
            }
            return programs.size();
        });
    }

    public void downloadSessions(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<Session>>() {}.getType();
        downloadTable("sessions", "download_sessions/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<Session> sessions = tableGson.fromJson(answer.get("records"), type);
            List<ProgramSession> programSessions = tableGson.fromJson(answer.get("program_sessions"), new TypeToken<List<ProgramSession>>() {}.getType());
            // Sessions and program sessions share one progress total, as in downloadCourses.
            int total = sessions.size() + programSessions.size();
            Session.deleteAll(realm);
            ProgramSession.deleteAll(realm);
            for (int i = 0; i < sessions.size(); i++) {
                sessions.get(i).save(sessions.get(i), realm);
                listener.onUpdate(total, i + 1, "sessions");
            }
            for (int i = 0; i < programSessions.size(); i++) {
                programSessions.get(i).save(programSessions.get(i), realm);
                listener.onUpdate(total, sessions.size() + i + 1, "sessions");
            }
            return sessions.size();
        });
    }

    public void downloadExercises(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        downloadTable("exercises", "download_exercises/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<Exercise> exercises = tableGson.fromJson(answer.get("records"), new TypeToken<List<Exercise>>() {}.getType());
            List<SessionExercise> sessionExercises = tableGson.fromJson(answer.get("session_exercises"), new TypeToken<List<SessionExercise>>() {}.getType());
            int total = exercises.size() + sessionExercises.size();
            // An entrance-exam download deletes only the exercises flagged isEntranceExam and
            // keeps every SessionExercise row; the new session exercises are then saved over them.
            if (isEntranceExam) {
                realm.executeTransaction(r -> r.where(Exercise.class).equalTo("isEntranceExam", true).findAll().deleteAllFromRealm());
            } else {
                Exercise.deleteAll(realm);
                SessionExercise.deleteAll(realm);
            }
            for (int i = 0; i < exercises.size(); i++) {
                exercises.get(i).save(exercises.get(i), realm);
                listener.onUpdate(total, i + 1, "exercises");
            }
            for (int i = 0; i < sessionExercises.size(); i++) {
                sessionExercises.get(i).save(sessionExercises.get(i), realm);
                listener.onUpdate(total, exercises.size() + i + 1, "exercises");
            }
            return exercises.size();
        });
    }

    public void downloadExerciseQuestions(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<ExerciseQuestion>>() {}.getType();
        downloadTable("exercise_questions", "download_exercise_questions/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<ExerciseQuestion> exerciseQuestions = tableGson.fromJson(answer.get("records"), type);
            // Rows are matched on uuid, taken from the raw records, so the rows deleted are the
            // ones about to be saved.
            clearTable(realm, ExerciseQuestion.class, isEntranceExam, "uuid", recordKeys(answer.getAsJsonArray("records"), "uuid"));
            for (int i = 0; i < exerciseQuestions.size(); i++) {
                exerciseQuestions.get(i).save(exerciseQuestions.get(i), realm);
                listener.onUpdate(exerciseQuestions.size(), i + 1, "exercise_questions");
            }
            return exerciseQuestions.size();
        });
    }

    public void downloadQuestions(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<Question>>() {}.getType();
        downloadTable("questions", "download_questions/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<Question> questions = tableGson.fromJson(answer.get("records"), type);
            List<Keywords> keywords = tableGson.fromJson(answer.get("keywords"), new TypeToken<List<Keywords>>() {}.getType());
            int total = questions.size() + keywords.size();
            String[] questionIds = recordKeys(answer.getAsJsonArray("records"), "uuid");
            // Questions are cleared by their uuid and keywords by questionId, using the same ids,
            // so each refreshed question's keywords are replaced along with it.
            clearTable(realm, Question.class, isEntranceExam, "uuid", questionIds);
            clearTable(realm, Keywords.class, isEntranceExam, "questionId", questionIds);
            for (int i = 0; i < questions.size(); i++) {
                questions.get(i).save(questions.get(i), realm);
                listener.onUpdate(total, i + 1, "questions");
            }
            for (int i = 0; i < keywords.size(); i++) {
                keywords.get(i).save(keywords.get(i), realm);
                listener.onUpdate(total, questions.size() + i + 1, "questions");
            }
            return questions.size();
        });
    }

    public void downloadQuestionsChoices(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        downloadTable("question_choices", "download_question_choices/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<QuestionChoice> choices = tableGson.fromJson(answer.get("records"), new TypeToken<List<QuestionChoice>>() {}.getType());
            // Same clearing rule as exercise questions, keyed on each choice's uuid.
            clearTable(realm, QuestionChoice.class, isEntranceExam, "uuid", recordKeys(answer.getAsJsonArray("records"), "uuid"));
            for (int i = 0; i < choices.size(); i++) {
                choices.get(i).save(choices.get(i), realm);
                listener.onUpdate(choices.size(), i + 1, "question_choices");
            }
            return choices.size();
        });
    }

    public void downloadQuestionType() throws Exception {
        Type type = new TypeToken<List<QuestionType>>() {}.getType();
        // A GET without a filter, so question types are the same for every download.
        downloadTable("question_type", "download_question_types/", null, (answer, realm) -> {
            List<QuestionType> questionTypes = tableGson.fromJson(answer.get("records"), type);
            QuestionType.deleteAll(realm);
            for (int i = 0; i < questionTypes.size(); i++) {
                questionTypes.get(i).save(questionTypes.get(i), realm);
                listener.onUpdate(questionTypes.size(), i + 1, "question_type");
            }
            return questionTypes.size();
        });
    }

    public void downloadAnswerHeader(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<AnswerHeader>>() {}.getType();
        downloadTable("answer_header", "download_answer_headers/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<AnswerHeader> answerHeaders = tableGson.fromJson(answer.get("records"), type);
            // An entrance-exam download drops only the flagged headers, like downloadExercises
            // does with exercises.
            if (isEntranceExam) {
                realm.executeTransaction(r -> r.where(AnswerHeader.class).equalTo("isEntranceExam", true).findAll().deleteAllFromRealm());
            } else {
                AnswerHeader.deleteAll(realm);
            }
            for (int i = 0; i < answerHeaders.size(); i++) {
                // The server's answers are the synced ones.
                answerHeaders.get(i).setSynced(true);
                answerHeaders.get(i).save(answerHeaders.get(i), realm);
                listener.onUpdate(answerHeaders.size(), i + 1, "answer_header");
            }
            return answerHeaders.size();
        });
    }

    public void downloadStudentAnswer(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        downloadTable("student_answer", "download_student_answers/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<StudentAnswer> studentAnswers = tableGson.fromJson(answer.get("records"), new TypeToken<List<StudentAnswer>>() {}.getType());
            // Student answers are cleared by uuid; an entrance-exam download therefore keeps every
            // stored answer it does not bring.
            clearTable(realm, StudentAnswer.class, isEntranceExam, "uuid", recordKeys(answer.getAsJsonArray("records"), "uuid"));
            for (int i = 0; i < studentAnswers.size(); i++) {
                studentAnswers.get(i).save(studentAnswers.get(i), realm);
                listener.onUpdate(studentAnswers.size(), i + 1, "student_answer");
            }
            return studentAnswers.size();
        });
    }

    public void downloadSessionVideo(ArrayList<Quarter> selectedQuarters, ArrayList<Quarter> unSelectedQuarters, boolean isFreeCourse, boolean isEntranceExam) throws Exception {
        Type type = new TypeToken<List<SessionVideo>>() {}.getType();
        downloadTable("session_video", "download_session_videos/", quarterScope(selectedQuarters, unSelectedQuarters, isFreeCourse, isEntranceExam), (answer, realm) -> {
            List<SessionVideo> sessionVideos = tableGson.fromJson(answer.get("records"), type);
            // Always replaces the whole table, whatever the filter says.
            SessionVideo.deleteAll(realm);
            for (int i = 0; i < sessionVideos.size(); i++) {
                sessionVideos.get(i).save(sessionVideos.get(i), realm);
                listener.onUpdate(sessionVideos.size(), i + 1, "session_video");
            }
            return sessionVideos.size();
        });
    }

    public void downloadQuarters() throws Exception {
        // Gives the same result as answer(): the body on success and nothing more on failure.
        String body = get("quarters/", "quarters");
        if (body == null) {
            return;
        }
        listener.onSuccess(body);
    }

    public void requestApprovedEnrollments() throws Exception {
        String body = get("approved_enrollments/", "approved_enrollments");
        if (body == null) {
            return;
        }
        listener.onSuccess(body);
    }

    // ---- sessions and exercises -------------------------------------------------------------

    public void requestAttachment() throws Exception {
        // The GET and POST attachment requests both report under "attachments".
        answer(get("attachments/", "attachments"));
    }

    public void requestAttachments(StringEntity params) throws Exception {
        answer(post("subject_attachments/", params, "attachments"));
    }

    public void requestSubjectOutline(String courseId) throws Exception {
        // The course id is encoded with query(), so a null id is sent as an empty value.
        answer(get("subject_outline/?course_id=" + query(courseId), "subject_outline"));
    }

    public void requestEnrolledSubjects() throws Exception {
        answer(get("enrolled_subjects/", "enrolled_subjects"));
    }

    // ---- billing and grades -----------------------------------------------------------------

    public void requestInvoiceList() throws Exception {
        // Shares the requestType "request_invoice" with requestInvoice, so their failures are
        // reported under the same type.
        answer(get("invoices/", "request_invoice"));
    }

    public void requestPayInvoice(String invoiceId) throws Exception {
        answer(get("invoice/?invoice_id=" + query(invoiceId), "request_pay_invoice"));
    }

    public void filterBilling(String status, String dateFrom, String dateTo) throws Exception {
        // Each filter value is encoded separately; a null value is sent as an empty parameter, for
        // example "status=&date_from=...".
        answer(get("invoices/?status=" + query(status) + "&date_from=" + query(dateFrom)
                + "&date_to=" + query(dateTo), "filter_billing"));
    }

    public void downloadBillingStatementBreakdown(int schoolId) throws Exception {
        answer(get("billing_statement/?school_id=" + schoolId, "download_billing_statement_breakdown"));
    }

    public void acceptBillingStatement(int schoolId) throws Exception {
        // The JSON is built by concatenation; a schoolId of 12 gives {"school_id":12}.
        answer(post("billing_statement/accept/", "{\"school_id\":" + schoolId + "}", "accept_billing_statement"));
    }

    public void requestPaymentDetails(String invoiceId) throws Exception {
        answer(get("invoice_payments/?invoice_id=" + query(invoiceId), "request_payment_details"));
    }

    public void requestPaymentRemove(String paymentId) throws Exception {
        // The payment id is encoded with query() before it goes into the DELETE's query string.
        answer(delete("invoice_payments/?invoice_payment_id=" + query(paymentId), "request_payment_remove"));
    }

    public void paymentSuccess(String params) throws Exception {
        // params must already be a JSON string; it is posted as UTF-8 with no changes.
        answer(post("invoice_payments/", params, "payment_success"));
    }

    public void downloadSchoolYear() throws Exception {
        answer(get("school_years/", "download_school_year"));
    }

    public void requestSections(StringEntity params) throws Exception {
        // The four report-card requests all post a JSON entity the caller has built and pass the
        // body on unparsed.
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
