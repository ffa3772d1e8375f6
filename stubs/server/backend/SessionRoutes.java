package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static backend.Backend.text;

/**
 * The backend stand-in's paths for the app's session screens: the teachers' attachments of a
 * student's subjects, a subject's outline and the student's enrolled subjects.
 * Tables read: teacher_attachments {uuid, name, description, file (a files[].name), course (a
 * courses[].uuid)}, courses (+ code, teacher_name, teacher_email, teacher_contact_number),
 * enrollments, course_programs, programs, program_sessions, sessions, session_exercises, exercises.
 */
class SessionRoutes {

    static void register(Backend b) {
        // Every attachment of the subjects the student is enrolled in.
        b.on("GET", "attachments/", request -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : enrolled(b, request)) {
                JsonObject course = b.find("courses", "uuid", text(e.getAsJsonObject(), "course_id"));
                for (JsonElement a : b.filter("teacher_attachments", "course", text(e.getAsJsonObject(), "course_id"))) {
                    JsonObject attachment = attachment(b, a.getAsJsonObject(), "url");
                    JsonObject c = new JsonObject();
                    c.addProperty("uuid", text(a.getAsJsonObject(), "course"));
                    c.addProperty("name", course == null ? "" : text(course, "name"));
                    attachment.add("course", c);
                    out.add(attachment);
                }
            }
            return Backend.Reply.json(out);
        });

        // The attachments of one subject, body {"course_id": ...}; only for a student enrolled in it.
        b.on("POST", "subject_attachments/", request -> {
            request.student();
            JsonObject body = request.text().isEmpty() ? new JsonObject() : request.json();
            String courseId = text(body, "course_id");
            if (courseId.isEmpty()) {
                throw new Backend.Refused(400, "No subject given.");
            }
            if (enrollment(b, request, courseId) == null) {
                throw new Backend.Refused(403, "You are not enrolled in this subject.");
            }
            JsonArray out = new JsonArray();
            for (JsonElement a : b.filter("teacher_attachments", "course", courseId)) {
                out.add(attachment(b, a.getAsJsonObject(), "file"));
            }
            return Backend.Reply.json(out);
        });

        // A subject with its programs, each with its sessions and their exercises.
        b.on("GET", "subject_outline/", request -> {
            request.student();
            JsonObject course = b.find("courses", "uuid", request.query.getOrDefault("course_id", ""));
            if (course == null) {
                throw new Backend.Refused(404, "No such subject.");
            }
            JsonObject out = new JsonObject();
            out.addProperty("name", text(course, "name"));
            out.addProperty("description", text(course, "description"));
            out.addProperty("code", text(course, "code"));
            JsonArray coursePrograms = new JsonArray();
            for (JsonElement e : b.filter("course_programs", "course_id", text(course, "uuid"))) {
                JsonObject cp = e.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.addProperty("uuid", text(cp, "uuid"));
                entry.addProperty("course", text(cp, "course_id"));
                JsonObject program = b.find("programs", "uuid", text(cp, "program_id"));
                if (program != null) {
                    JsonObject p = new JsonObject();
                    p.addProperty("uuid", text(program, "uuid"));
                    p.addProperty("name", text(program, "name"));
                    p.addProperty("description", text(program, "description"));
                    p.add("sessions", sessions(b, text(program, "uuid")));
                    entry.add("program", p);
                }
                coursePrograms.add(entry);
            }
            out.add("course_programs", coursePrograms);
            return Backend.Reply.json(out);
        });

        // The student's subject enrollments, with their subject's name and teacher.
        b.on("GET", "enrolled_subjects/", request -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : enrolled(b, request)) {
                if (!b.isSubject(e.getAsJsonObject())) {
                    continue;
                }
                JsonObject subject = e.getAsJsonObject().deepCopy();
                subject.remove("student_id");
                String courseId = text(subject, "course_id");
                JsonObject course = b.find("courses", "uuid", courseId);
                subject.addProperty("course_name", course == null ? "" : text(course, "name"));
                for (String key : new String[]{"teacher_name", "teacher_email", "teacher_contact_number"}) {
                    subject.add(key, course == null || !course.has(key) ? null : course.get(key));
                }
                if (!subject.has("has_assessment_test")) {
                    boolean has = false;
                    for (JsonElement x : b.filter("exercises", "course", courseId)) {
                        has |= x.getAsJsonObject().has("is_assessment_test") && x.getAsJsonObject().get("is_assessment_test").getAsBoolean();
                    }
                    subject.addProperty("has_assessment_test", has);
                }
                if (!subject.has("has_taken_assessment_test")) {
                    subject.addProperty("has_taken_assessment_test", false);
                }
                out.add(subject);
            }
            return Backend.Reply.json(out);
        });
    }

    /** The student's enrollments, less those still waiting for approval. */
    private static JsonArray enrolled(Backend b, Backend.Request request) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.mine(request, "enrollments")) {
            String status = text(e.getAsJsonObject(), "status");
            if (status.isEmpty() || status.equals("Approved")) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonObject enrollment(Backend b, Backend.Request request, String courseId) {
        for (JsonElement e : enrolled(b, request)) {
            if (text(e.getAsJsonObject(), "course_id").equals(courseId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** An attachment as the app reads it, its file's address under urlKey. */
    private static JsonObject attachment(Backend b, JsonObject record, String urlKey) {
        JsonObject out = new JsonObject();
        out.addProperty("uuid", text(record, "uuid"));
        out.addProperty("name", text(record, "name"));
        out.addProperty("description", text(record, "description"));
        out.addProperty(urlKey, b.baseUrl() + "media/" + text(record, "file"));
        return out;
    }

    private static JsonArray sessions(Backend b, String programId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : b.filter("program_sessions", "programId", programId)) {
            JsonObject session = b.find("sessions", "uuid", text(e.getAsJsonObject(), "sessionId"));
            if (session == null) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("uuid", text(session, "uuid"));
            s.addProperty("name", text(session, "name"));
            s.addProperty("description", text(session, "description"));
            JsonArray exercises = new JsonArray();
            for (JsonElement se : b.filter("session_exercises", "sessionId", text(session, "uuid"))) {
                JsonObject exercise = b.find("exercises", "id", se.getAsJsonObject().get("exerciseId").getAsInt());
                if (exercise != null) {
                    JsonObject x = new JsonObject();
                    x.add("id", exercise.get("id"));
                    x.addProperty("name", text(exercise, "name"));
                    x.addProperty("set_no", text(exercise, "set_no"));
                    exercises.add(x);
                }
            }
            s.add("exercises", exercises);
            out.add(s);
        }
        return out;
    }
}
