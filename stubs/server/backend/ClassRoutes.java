package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import static backend.Backend.flag;

/** The backend stand-in's paths for the app's class screens. */
class ClassRoutes {

    static void register(Backend b) {
        b.on("GET", "download_enrollments/", r -> records(b.mine(r, "enrollments")));
        b.on("GET", "download_courses/", r -> {
            Scope s = new Scope(b, r);
            JsonObject answer = answer(pick(b.table("courses"), "uuid", s.courses));
            answer.add("course_programs", pick(b.table("course_programs"), "course_id", s.courses));
            return Backend.Reply.json(answer);
        });
        b.on("POST", "download_programs/", r -> {
            Scope s = new Scope(b, r);
            return records(s.entranceOnly ? new JsonArray() : pick(b.table("programs"), "uuid", s.programs));
        });
        b.on("POST", "download_sessions/", r -> {
            Scope s = new Scope(b, r);
            JsonArray sessions = new JsonArray();
            for (JsonElement e : pick(b.table("sessions"), "uuid", s.sessions)) {
                JsonObject session = e.getAsJsonObject().deepCopy();
                JsonObject quarter = session.has("quarter_id") ? b.find("quarters", "uuid", session.get("quarter_id").getAsString()) : null;
                session.addProperty("quarter", quarter != null ? quarter.get("name").getAsString()
                        : session.has("quarter") && !session.get("quarter").isJsonNull() ? session.get("quarter").getAsString() : "null");
                sessions.add(session);
            }
            JsonObject answer = answer(sessions);
            JsonArray programSessions = new JsonArray();
            for (JsonElement e : pick(b.table("program_sessions"), "sessionId", s.sessions)) {
                if (s.programs.contains(text(e.getAsJsonObject(), "programId"))) {
                    programSessions.add(e);
                }
            }
            answer.add("program_sessions", programSessions);
            return Backend.Reply.json(answer);
        });
        b.on("POST", "download_exercises/", r -> {
            Scope s = new Scope(b, r);
            JsonObject answer = answer(pick(b.table("exercises"), "id", s.exercises));
            answer.add("session_exercises", s.entranceOnly ? new JsonArray() : pick(b.table("session_exercises"), "sessionId", s.sessions));
            return Backend.Reply.json(answer);
        });
        b.on("POST", "download_exercise_questions/", r ->
                records(pick(b.table("exercise_questions"), "exercise", new Scope(b, r).exercises)));
        b.on("POST", "download_questions/", r -> {
            Scope s = new Scope(b, r);
            JsonObject answer = answer(pick(b.table("questions"), "uuid", s.questions));
            answer.add("keywords", pick(b.table("keywords"), "questionId", s.questions));
            return Backend.Reply.json(answer);
        });
        b.on("POST", "download_question_choices/", r ->
                records(pick(b.table("question_choices"), "question", new Scope(b, r).questions)));
        b.on("GET", "download_question_types/", r -> {
            r.student();
            return records(b.table("question_types"));
        });
        b.on("POST", "download_answer_headers/", r -> records(new Scope(b, r).answerHeaders()));
        b.on("POST", "download_student_answers/", r -> {
            Set<String> headers = values(new Scope(b, r).answerHeaders(), "uuid");
            return records(pick(b.table("student_answers"), "answer_headers_id", headers));
        });
        b.on("POST", "download_session_videos/", r -> {
            Scope s = new Scope(b, r);
            return records(s.entranceOnly ? new JsonArray() : pick(b.table("session_videos"), "session_id", s.sessions));
        });
        b.on("GET", "quarters/", r -> {
            JsonArray companies = new JsonArray();
            for (String company : new Scope(b, r).companies) {
                JsonObject school = b.find("schools", "id", company);
                JsonObject entry = new JsonObject();
                entry.addProperty("company_id", Integer.parseInt(company));
                entry.addProperty("company__name", school != null ? school.get("name").getAsString() : "");
                JsonArray quarters = new JsonArray();
                for (JsonElement e : b.filter("quarters", "company_id", company)) {
                    JsonObject quarter = new JsonObject();
                    quarter.add("uuid", e.getAsJsonObject().get("uuid"));
                    quarter.add("name", e.getAsJsonObject().get("name"));
                    quarters.add(quarter);
                }
                entry.add("quarters", quarters);
                companies.add(entry);
            }
            return records(companies);
        });
        // The approved, active, paid subject enrollments: what Your Classes lists once downloaded.
        b.on("GET", "approved_enrollments/", r -> {
            JsonArray approved = new JsonArray();
            for (JsonElement e : b.mine(r, "enrollments")) {
                JsonObject enrollment = e.getAsJsonObject();
                if (flag(enrollment, "is_active") && (!enrollment.has("status") || "Approved".equals(text(enrollment, "status")))
                        && !flag(enrollment, "is_course_free") && b.isSubject(enrollment)) {
                    approved.add(enrollment);
                }
            }
            return records(approved);
        });
    }

    /**
     * What a student's download may hold: the courses, schools, programs and sessions of the
     * student's enrollments, narrowed by the request's quarter filter ("all", "entrance_exam_only",
     * "selected_quarters", "unselected_quarters"; the latter lists every quarter the student was
     * shown, so a quarter listed there but not selected is left out, and one in neither list is
     * kept).
     */
    private static class Scope {
        final Backend b;
        final Backend.Request request;
        final boolean entranceOnly;
        final Set<String> courses = new HashSet<>(), companies = new HashSet<>(), programs = new HashSet<>(),
                sessions = new HashSet<>(), exercises = new HashSet<>(), questions = new HashSet<>();

        Scope(Backend b, Backend.Request request) {
            this.b = b;
            this.request = request;
            JsonObject filter = request.method.equals("POST") && request.body.length > 0 ? request.json() : new JsonObject();
            entranceOnly = flag(filter, "entrance_exam_only");
            for (JsonElement e : b.mine(request, "enrollments")) {
                courses.add(text(e.getAsJsonObject(), "course_id"));
                companies.add(text(e.getAsJsonObject(), "company"));
            }
            courses.remove(null);
            companies.remove(null);
            Set<String> leftOut = new HashSet<>();
            if (!flag(filter, "all") && filter.has("unselected_quarters") && filter.get("unselected_quarters").isJsonArray()) {
                leftOut = values(filter.getAsJsonArray("unselected_quarters"), "uuid");
                if (filter.has("selected_quarters") && filter.get("selected_quarters").isJsonArray()) {
                    leftOut.removeAll(values(filter.getAsJsonArray("selected_quarters"), "uuid"));
                }
                leftOut.remove(null);
            }
            programs.addAll(values(pick(b.table("course_programs"), "course_id", courses), "program_id"));
            for (JsonElement e : pick(b.table("program_sessions"), "programId", programs)) {
                JsonObject session = b.find("sessions", "uuid", text(e.getAsJsonObject(), "sessionId"));
                if (session != null && !leftOut.contains(text(session, "quarter_id"))) {
                    sessions.add(text(session, "uuid"));
                }
            }
            Set<String> inSessions = values(b.table("session_exercises"), "exerciseId");
            Set<String> ofMySessions = values(pick(b.table("session_exercises"), "sessionId", sessions), "exerciseId");
            for (JsonElement e : b.table("exercises")) {
                JsonObject exercise = e.getAsJsonObject();
                boolean entrance = flag(exercise, "is_entrance_exam") && companies.contains(text(exercise, "company"));
                boolean classWork = ofMySessions.contains(text(exercise, "id"))
                        || courses.contains(text(exercise, "course")) && !inSessions.contains(text(exercise, "id"));
                if (entranceOnly ? entrance : entrance || classWork) {
                    exercises.add(text(exercise, "id"));
                }
            }
            questions.addAll(values(pick(b.table("exercise_questions"), "exercise", exercises), "question"));
        }

        /** The student's answer headers, less those of sessions left out (or all but entrance exams). */
        JsonArray answerHeaders() {
            JsonArray out = new JsonArray();
            for (JsonElement e : b.mine(request, "answer_headers")) {
                JsonObject header = e.getAsJsonObject();
                JsonObject sessionExercise = b.find("session_exercises", "uuid", text(header, "session_exercise_id"));
                boolean kept = entranceOnly ? flag(header, "is_entrance_exam")
                        : sessionExercise == null || sessions.contains(text(sessionExercise, "sessionId"));
                if (kept) {
                    out.add(header);
                }
            }
            return out;
        }
    }

    private static Backend.Reply records(JsonArray records) {
        return Backend.Reply.json(answer(records));
    }

    private static JsonObject answer(JsonArray records) {
        JsonObject answer = new JsonObject();
        answer.add("records", records);
        return answer;
    }

    /** The records whose key, as text, is one of values. */
    private static JsonArray pick(JsonArray table, String key, Set<String> values) {
        JsonArray out = new JsonArray();
        for (JsonElement e : table) {
            String value = text(e.getAsJsonObject(), key);
            if (value != null && values.contains(value)) {
                out.add(e);
            }
        }
        return out;
    }

    private static Set<String> values(JsonArray records, String key) {
        Set<String> out = new HashSet<>();
        for (JsonElement e : records) {
            out.add(text(e.getAsJsonObject(), key));
        }
        return out;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
