/*
 * Registers the account paths on the shared Backend. Each handler reads and changes the in-memory
 * tables directly, so a new password, token or enrollment lasts only while the server runs.
 * Handlers that call request.student() end with 401 when the Authorization header carries no known
 * token.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static backend.Backend.text;

/**
 * The backend stand-in's paths for the app's account screens. Tables: students, emails (mail the
 * server sends: {to, subject, body}), agreement_files ({name: "eula"|"privacy", file}),
 * course_codes ({code, company, course_id, is_active, is_course_free}), announcements ({id, name,
 * description, date_time_post, company (school id or absent), uploaded_file {url, name}}),
 * emailed_databases ({student_id, file}); notifications come from the student's enrollments whose
 * status is "Approved".
 */
class AccountRoutes {

    /** The profile keys a student may change through update_profile/. */
    private static final String[] PROFILE_KEYS = {"email", "first_name", "middle_name", "last_name", "gender",
            "contact_number", "telephone", "date_of_birth", "birthplace", "nationality", "religion", "address", "city",
            "fathers_name", "fathers_contact_no", "mothers_name", "mothers_contact_no"};

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend b) {
        b.on("POST", "api-auth/", request -> {
            JsonObject body = request.json();
            JsonObject student = b.find("students", "username", text(body, "username"));
            if (student == null || !text(student, "password").equals(text(body, "password"))) {
                return Backend.Reply.text(400, "Invalid Username/Password");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            student.addProperty("token", token);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            return Backend.Reply.json(answer);
        });

        b.on("POST", "request_forgot_password/", request -> {
            JsonObject student = b.find("students", "email", text(request.json(), "email"));
            if (student == null) {
                return Backend.Reply.text(400, "Email does not exists in the system");
            }
            String password = randomDigits(8);
            student.addProperty("password", password);
            email(b, student, "Your new password", "Your new password is " + password);
            return Backend.Reply.text(200, "A new password was sent to your email");
        });

        b.on("POST", "register_student/", request -> {
            JsonObject body = request.json();
            for (String key : new String[]{"email", "first_name", "last_name", "username", "password1", "password2"}) {
                if (text(body, key).trim().isEmpty()) {
                    return Backend.Reply.text(400, key + ": This field is required.");
                }
            }
            if (!text(body, "password1").equals(text(body, "password2"))) {
                return Backend.Reply.text(400, "The two password fields didn't match.");
            }
            if (b.find("students", "username", text(body, "username")) != null) {
                return Backend.Reply.text(400, "A user with that username already exists.");
            }
            if (b.find("students", "email", text(body, "email")) != null) {
                return Backend.Reply.text(400, "A user with that email already exists.");
            }
            JsonObject student = new JsonObject();
            student.addProperty("id", b.nextId("students"));
            student.addProperty("username", text(body, "username"));
            for (String key : PROFILE_KEYS) {
                student.addProperty(key, text(body, key));
            }
            student.addProperty("profile_image", "");
            student.addProperty("is_confirmed", false);
            student.addProperty("is_first_time", true);
            student.addProperty("password", text(body, "password1"));
            b.table("students").add(student);
            return Backend.Reply.json(profile(student));
        });

        b.on("POST", "change_password/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            if (!text(student, "password").equals(text(body, "old_password"))) {
                return Backend.Reply.text(400, "Old password is incorrect.");
            }
            if (text(body, "password").isEmpty()) {
                return Backend.Reply.text(400, "New password is required.");
            }
            if (!text(body, "password").equals(text(body, "confirm_password"))) {
                return Backend.Reply.text(400, "New password and confirm password do not match.");
            }
            student.addProperty("password", text(body, "password"));
            return Backend.Reply.text(200, "Password successfully changed");
        });

        b.on("GET", "profile/", request -> Backend.Reply.json(profile(request.student())));

        b.on("POST", "update_profile/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            if (body.has("email") && !text(body, "email").contains("@")) {
                return Backend.Reply.text(400, "Enter a valid email address.");
            }
            for (String key : PROFILE_KEYS) {
                if (body.has(key)) {
                    student.addProperty(key, text(body, key));
                }
            }
            return Backend.Reply.json(profile(student));
        });

        b.on("POST", "upload_profile_picture/", request -> {
            JsonObject student = request.student();
            Map<String, byte[]> form = request.form();
            if (!form.containsKey("profile_image")) {
                return Backend.Reply.text(400, "No picture was uploaded.");
            }
            String name = "profile_" + student.get("id").getAsInt() + "_" + fileName(form, "profile_image");
            student.addProperty("profile_image", b.saveFile(name, form.get("profile_image")));
            return Backend.Reply.json(profile(student));
        });

        b.on("GET", "agreement_files/", request -> {
            JsonObject eula = b.find("agreement_files", "name", "eula");
            JsonObject privacy = b.find("agreement_files", "name", "privacy");
            if (eula == null || privacy == null) {
                return Backend.Reply.text(404, "No agreement files");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("eula", "media/" + text(eula, "file"));
            answer.addProperty("privacy", "media/" + text(privacy, "file"));
            return Backend.Reply.json(answer);
        });

        b.on("POST", "email_database/", request -> {
            JsonObject student = request.student();
            Map<String, byte[]> form = request.form();
            if (!form.containsKey("file")) {
                return Backend.Reply.text(400, "No database file was sent.");
            }
            int id = student.get("id").getAsInt();
            JsonObject record = new JsonObject();
            record.addProperty("student_id", id);
            record.addProperty("file", b.saveFile("database_" + id + "_" + (b.table("emailed_databases").size() + 1) + ".realm", form.get("file")));
            b.table("emailed_databases").add(record);
            return Backend.Reply.text(200, "Database sent");
        });

        b.on("GET", "announcements/", request -> {
            Set<String> companies = new HashSet<>();
            for (JsonElement e : b.mine(request, "enrollments")) {
                companies.add(text(e.getAsJsonObject(), "company"));
            }
            List<JsonObject> shown = new ArrayList<>();
            for (JsonElement e : b.table("announcements")) {
                JsonObject a = e.getAsJsonObject();
                String company = text(a, "company");
                if (!company.isEmpty() && !companies.contains(company)) {
                    continue;
                }
                JsonObject out = new JsonObject();
                out.addProperty("id", a.get("id").getAsInt());
                out.addProperty("name", text(a, "name"));
                out.addProperty("description", text(a, "description"));
                out.addProperty("date_time_post", text(a, "date_time_post"));
                JsonObject school = company.isEmpty() ? null : b.find("schools", "id", company);
                if (school != null) {
                    JsonObject c = new JsonObject();
                    c.addProperty("name", text(school, "name"));
                    c.addProperty("logo", text(school, "logo"));
                    out.add("company", c);
                }
                if (a.has("uploaded_file") && a.get("uploaded_file").isJsonObject()) {
                    out.add("uploaded_file", a.get("uploaded_file"));
                }
                shown.add(out);
            }
            shown.sort((x, y) -> text(y, "date_time_post").compareTo(text(x, "date_time_post")));
            JsonArray answer = new JsonArray();
            shown.forEach(answer::add);
            return Backend.Reply.json(answer);
        });

        b.on("POST", "request_activation_code/", request -> {
            JsonObject student = request.student();
            if (student.has("is_confirmed") && student.get("is_confirmed").getAsBoolean()) {
                return Backend.Reply.text(400, "Account already activated.");
            }
            String code = randomDigits(6);
            student.addProperty("activation_code", code);
            email(b, student, "Account confirmation code", "Your confirmation code is " + code);
            JsonObject answer = new JsonObject();
            answer.addProperty("code", code);
            return Backend.Reply.json(answer);
        });

        b.on("POST", "confirm_account/", request -> {
            JsonObject student = request.student();
            String code = text(request.json(), "code");
            if (code.isEmpty() || !code.equals(text(student, "activation_code"))) {
                return Backend.Reply.text(400, "Invalid confirmation code");
            }
            student.remove("activation_code");
            student.addProperty("is_confirmed", true);
            return Backend.Reply.text(200, "Account activated");
        });

        b.on("GET", "schools_learning_center/", request -> {
            request.student();
            JsonArray answer = new JsonArray();
            for (JsonElement e : b.filter("schools", "company_type", "Learning Center")) {
                JsonObject school = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("company", school.get("id").getAsInt());
                item.addProperty("company__name", text(school, "name"));
                answer.add(item);
            }
            return Backend.Reply.json(answer);
        });

        b.on("POST", "activate_code/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            String code = text(body, "code").trim();
            int company = body.has("company") ? body.get("company").getAsInt() : 0;
            if (code.isEmpty()) {
                return Backend.Reply.text(400, "Invalid code");
            }
            JsonObject courseCode = b.find("course_codes", "code", code);
            if (courseCode == null) {
                return Backend.Reply.text(400, "Code does not exists");
            }
            if (company != 0 && courseCode.get("company").getAsInt() != company) {
                return Backend.Reply.text(400, "No such course code for this company");
            }
            if (courseCode.has("is_active") && !courseCode.get("is_active").getAsBoolean()) {
                return Backend.Reply.text(400, "Invalid code");
            }
            String courseId = text(courseCode, "course_id");
            for (JsonElement e : b.mine(request, "enrollments")) {
                if (text(e.getAsJsonObject(), "course_id").equals(courseId)) {
                    return Backend.Reply.text(400, "Already enrolled to this subject.");
                }
            }
            JsonObject enrollment = new JsonObject();
            enrollment.addProperty("id", b.nextId("enrollments"));
            enrollment.addProperty("course_id", courseId);
            enrollment.addProperty("company", courseCode.get("company").getAsInt());
            enrollment.addProperty("code", code);
            enrollment.addProperty("is_active", true);
            enrollment.addProperty("is_course_free", !courseCode.has("is_course_free") || courseCode.get("is_course_free").getAsBoolean());
            enrollment.addProperty("is_course_based", true);
            enrollment.addProperty("is_school_enrollment", false);
            enrollment.addProperty("has_assessment_test", false);
            enrollment.addProperty("has_taken_assessment_test", false);
            enrollment.addProperty("is_expired", false);
            enrollment.addProperty("student_id", student.get("id").getAsInt());
            b.table("enrollments").add(enrollment);
            student.addProperty("is_first_time", false);
            return Backend.Reply.text(200, "Success");
        });

        b.on("GET", "notifications/", request -> {
            JsonArray records = new JsonArray();
            for (JsonElement e : b.mine(request, "enrollments")) {
                JsonObject enrollment = e.getAsJsonObject();
                if (!text(enrollment, "status").equals("Approved")) {
                    continue;
                }
                JsonObject course = b.find("courses", "uuid", text(enrollment, "course_id"));
                JsonObject item = new JsonObject();
                item.addProperty("course__name", course != null ? text(course, "name") : text(enrollment, "course_id"));
                records.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("records", records);
            return Backend.Reply.json(answer);
        });
    }

    /** The student record as the app's User reads it: without password, token and codes. */
    private static JsonObject profile(JsonObject student) {
        JsonObject profile = student.deepCopy();
        profile.remove("password");
        profile.remove("token");
        profile.remove("activation_code");
        return profile;
    }

    /** The value of key as text; "" when it is absent or null. */
    private static String fileName(Map<String, byte[]> form, String part) {
        byte[] name = form.get(part + ".filename");
        String plain = name == null ? "picture.jpg" : new String(name, java.nio.charset.StandardCharsets.UTF_8);
        return plain.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    /** Keeps a mail the server sends to the student. */
    private static void email(Backend b, JsonObject student, String subject, String body) {
        // The mail is only appended to the emails table and is never delivered, unlike a server
        // that mails the student, so the password or code it holds can be read back only from that
        // table.
        JsonObject mail = new JsonObject();
        mail.addProperty("to", text(student, "email"));
        mail.addProperty("subject", subject);
        mail.addProperty("body", body);
        b.table("emails").add(mail);
    }
}
