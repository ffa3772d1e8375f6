package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static backend.Backend.flag;
import static backend.Backend.text;

/**
 * The backend stand-in's paths for the app's exam screens: a school's entrance exams, the
 * student's school entrance exams and subject pre-tests, exam timers and uploaded answer sheets.
 * Entrance exams are "courses" with "is_entrance_exam" (plus the EntranceExam keys: price, code,
 * entrance_exam_required, has_assessment_test); a subject pre-test is an "exercises" record with
 * "is_subject_entrance_exam" on an enrolled course. Exercise timers are kept in "exercise_timers"
 * ({student_id, exercise_id, company_id, started_at, ends_at}, times in epoch milliseconds), answer
 * sheets in "answer_headers" and "student_answers" (the AnswerHeader / StudentAnswer shapes +
 * student_id, the header also with exercise_id and company).
 */
class ExamRoutes {

    private static final String FORMAT = "MM/dd/yyyy HH:mm";

    static void register(Backend b) {
        // A school's entrance exams, as EntranceExam records under "records".
        b.on("GET", "school_entrance_exams/", request -> {
            JsonObject student = request.student();
            JsonObject school = b.find("schools", "id", request.query.get("school_id"));
            if (school == null) {
                throw new Backend.Refused(404, "No such school.");
            }
            JsonArray records = new JsonArray();
            for (JsonElement e : b.filter("courses", "company", school.get("id").getAsInt())) {
                JsonObject course = e.getAsJsonObject();
                if (!flag(course, "is_entrance_exam")) {
                    continue;
                }
                JsonObject enrollment = enrollmentFor(b, student, course.get("uuid").getAsString());
                JsonObject exam = new JsonObject();
                exam.add("uuid", course.get("uuid"));
                exam.addProperty("name", text(course, "name"));
                exam.addProperty("description", text(course, "description"));
                exam.addProperty("price", course.has("price") ? course.get("price").getAsDouble() : 0);
                exam.addProperty("code", text(course, "code"));
                exam.addProperty("is_entrance_exam", true);
                exam.addProperty("entrance_exam_required", !course.has("entrance_exam_required") || flag(course, "entrance_exam_required"));
                exam.addProperty("entrance_exam_paid", enrollment != null && flag(enrollment, "entrance_exam_paid"));
                exam.addProperty("has_assessment_test", flag(course, "has_assessment_test"));
                exam.addProperty("ENROLL_BUTTON_AVAILABLE", enrollment == null);
                exam.addProperty("school_address", text(school, "address"));
                records.add(exam);
            }
            JsonObject out = new JsonObject();
            out.add("records", records);
            return Backend.Reply.json(out);
        });

        // The student's enrollments in entrance exam courses, and in courses with a pre-test.
        b.on("GET", "schools_subjects_entrance_exams/", request -> {
            JsonArray schools = new JsonArray();
            JsonArray subjects = new JsonArray();
            for (JsonElement e : b.mine(request, "enrollments")) {
                JsonObject enrollment = e.getAsJsonObject();
                String courseId = text(enrollment, "course_id");
                JsonObject course = b.find("courses", "uuid", courseId);
                boolean entranceExam = course != null && flag(course, "is_entrance_exam");
                boolean preTest = false;
                for (JsonElement x : b.filter("exercises", "course", courseId)) {
                    preTest |= flag(x.getAsJsonObject(), "is_subject_entrance_exam");
                }
                if (!entranceExam && !preTest) {
                    continue;
                }
                int companyId = enrollment.has("company") ? enrollment.get("company").getAsInt()
                        : course != null && course.has("company") ? course.get("company").getAsInt() : 0;
                JsonObject company = new JsonObject();
                company.addProperty("id", companyId);
                JsonObject school = b.find("schools", "id", companyId);
                company.addProperty("name", school == null ? "" : text(school, "name"));
                JsonObject c = new JsonObject();
                c.addProperty("uuid", courseId);
                c.addProperty("name", course == null ? "" : text(course, "name"));
                c.add("company", company);
                JsonObject row = new JsonObject();
                row.add("id", enrollment.get("id"));
                row.add("course", c);
                (entranceExam ? schools : subjects).add(row);
            }
            JsonObject out = new JsonObject();
            out.add("schools_entrance_exams", schools);
            out.add("subjects_entrance_exams", subjects);
            return Backend.Reply.json(out);
        });

        // Starts the student's timer of an exercise on the first request; later requests tell
        // what is left of it.
        b.on("POST", "exercise_timer/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            JsonObject exercise = b.find("exercises", "id", body.get("exercise_id").getAsInt());
            if (exercise == null) {
                throw new Backend.Refused(404, "No such exercise.");
            }
            long now = System.currentTimeMillis();
            JsonObject timer = null;
            for (JsonElement e : b.mine(request, "exercise_timers")) {
                if (e.getAsJsonObject().get("exercise_id").getAsInt() == exercise.get("id").getAsInt()) {
                    timer = e.getAsJsonObject();
                }
            }
            if (timer == null) {
                timer = new JsonObject();
                timer.add("student_id", student.get("id"));
                timer.add("exercise_id", exercise.get("id"));
                timer.add("company_id", body.get("company_id"));
                timer.addProperty("started_at", now);
                timer.addProperty("ends_at", now + 1000L * durationSeconds(exercise));
                b.table("exercise_timers").add(timer);
            }
            long remaining = Math.max(0, (timer.get("ends_at").getAsLong() - now) / 1000);
            JsonObject out = new JsonObject();
            out.addProperty("readable_local_time_start", format(timer.get("started_at").getAsLong()));
            out.addProperty("readable_local_timer_end", format(timer.get("ends_at").getAsLong()));
            out.addProperty("readable_duration", exercise.has("readable_duration")
                    ? exercise.get("readable_duration").getAsString() : readable(durationSeconds(exercise)));
            out.addProperty("remaining_seconds", remaining);
            out.addProperty("readable_remaining_duration", remaining > 0 ? readable(remaining) : "Time expired");
            return Backend.Reply.json(out);
        });

        // Sets the grade year of one of the student's enrollments.
        b.on("POST", "enrollment_grade_year/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            String gradeYear = body.has("grade_year") && !body.get("grade_year").isJsonNull() ? body.get("grade_year").getAsString() : "";
            if (gradeYear.isEmpty()) {
                throw new Backend.Refused(400, "No grade level chosen.");
            }
            JsonObject enrollment = null;
            for (JsonElement e : b.mine(request, "enrollments")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(body.get("enrollment_id").getAsString())) {
                    enrollment = e.getAsJsonObject();
                }
            }
            if (enrollment == null) {
                throw new Backend.Refused(404, "No such enrollment.");
            }
            enrollment.addProperty("grade_year", gradeYear);
            JsonObject out = new JsonObject();
            out.add("id", enrollment.get("id"));
            out.addProperty("grade_year", gradeYear);
            return Backend.Reply.json(out);
        });

        // Keeps an answer sheet and scores it from the stored correct answers.
        b.on("POST", "upload_online_answers/", request -> {
            JsonObject student = request.student();
            JsonObject body;
            try {
                body = JsonParser.parseString(request.text()).getAsJsonObject();
            } catch (RuntimeException e) {
                return refused("Invalid submission", "The answers could not be read.");
            }
            JsonObject enrollment = null;
            for (JsonElement e : b.mine(request, "enrollments")) {
                if (body.has("enrollment") && e.getAsJsonObject().get("id").getAsString().equals(body.get("enrollment").getAsString())) {
                    enrollment = e.getAsJsonObject();
                }
            }
            if (enrollment == null) {
                return refused("Invalid submission", "No such enrollment.");
            }
            JsonObject exercise = body.has("exercise_id") ? b.find("exercises", "id", body.get("exercise_id").getAsString()) : null;
            if (exercise == null) {
                return refused("Invalid submission", "No such exercise.");
            }
            int exerciseId = exercise.get("id").getAsInt();
            boolean entranceExam = flag(exercise, "is_entrance_exam");
            boolean subjectEntranceExam = flag(exercise, "is_subject_entrance_exam");
            if (entranceExam || subjectEntranceExam) {
                for (JsonElement e : b.mine(request, "answer_headers")) {
                    JsonObject h = e.getAsJsonObject();
                    if (h.has("exercise_id") && h.get("exercise_id").getAsInt() == exerciseId) {
                        return refused("Already submitted", "You have already submitted this exam.");
                    }
                }
            }

            Map<String, JsonObject> answers = new HashMap<>();
            if (body.has("questions")) {
                for (JsonElement e : body.getAsJsonArray("questions")) {
                    JsonObject q = e.getAsJsonObject();
                    if (q.has("uuid")) {
                        answers.put(q.get("uuid").getAsString(), q);
                    }
                }
            }
            String headerId = UUID.randomUUID().toString();
            int items = 0, correct = 0, points = 0, correctPoints = 0;
            for (JsonElement e : b.filter("exercise_questions", "exercise", exerciseId)) {
                JsonObject exerciseQuestion = e.getAsJsonObject();
                JsonObject question = b.find("questions", "uuid", text(exerciseQuestion, "question"));
                if (question == null) {
                    continue;
                }
                int worth = Math.max(1, question.has("equivalent_points") ? question.get("equivalent_points").getAsInt() : 1);
                items++;
                points += worth;
                JsonObject given = answers.get(text(question, "uuid"));
                String answer = given == null ? "" : text(given, "answer");
                if (answer.isEmpty()) {
                    continue;
                }
                JsonObject type = b.find("question_types", "uuid", text(question, "question_type"));
                String typeName = type != null ? text(type, "name")
                        : given.has("question_type") ? text(given.getAsJsonObject("question_type"), "name") : "";
                if (isCorrect(b, typeName, question, answer)) {
                    correct++;
                    correctPoints += worth;
                }
                // Filed under the exercise question the upload names for the answer.
                JsonObject named = given.has("exercise_question") ? b.find("exercise_questions", "uuid", text(given, "exercise_question")) : null;
                b.table("student_answers").add(studentAnswer(student, headerId, named != null ? named : exerciseQuestion, question, typeName, answer));
            }
            double percentage = points == 0 ? 0 : Math.round(correctPoints * 10000.0 / points) / 100.0;
            boolean passed = percentage >= (exercise.has("passing_grade") ? exercise.get("passing_grade").getAsDouble() : 50);

            JsonObject header = new JsonObject();
            header.addProperty("uuid", headerId);
            header.add("enrollment_id", enrollment.get("id"));
            header.add("student_id", student.get("id"));
            header.addProperty("exercise_id", exerciseId);
            header.add("company", exercise.get("company"));
            header.addProperty("course_program_id", text(body, "course_program_id"));
            header.addProperty("program_session_id", text(body, "program_session"));
            header.addProperty("session_exercise_id", text(body, "session_exercise"));
            header.addProperty("score_percentage", percentage);
            header.addProperty("student_passed", passed);
            header.addProperty("correct_answers_count", correct);
            header.addProperty("total_items", items);
            header.addProperty("is_assessment_test", flag(body, "is_assessment_test"));
            header.addProperty("isSynced", true);
            header.addProperty("is_entrance_exam", entranceExam);
            header.addProperty("is_disqualified", flag(body, "is_disqualified"));
            header.addProperty("is_subject_entrance_exam", subjectEntranceExam);
            header.addProperty("correct_total_points", correctPoints);
            header.addProperty("exercise_total_points", points);
            header.addProperty("timeFinished", format(System.currentTimeMillis()));
            for (JsonElement e : b.mine(request, "exercise_timers")) {
                JsonObject timer = e.getAsJsonObject();
                if (timer.get("exercise_id").getAsInt() == exerciseId) {
                    header.addProperty("timeStart", format(timer.get("started_at").getAsLong()));
                    header.addProperty("timeEnd", format(timer.get("ends_at").getAsLong()));
                }
            }
            header.addProperty("is_timer_expired", flag(body, "is_timer_expired"));
            b.table("answer_headers").add(header);
            if (entranceExam) {
                enrollment.addProperty("entrance_exam_taken", true);
                enrollment.addProperty("entrance_exam_passed", passed);
            }
            if (flag(exercise, "is_assessment_test")) {
                enrollment.addProperty("has_taken_assessment_test", true);
            }

            JsonObject out = new JsonObject();
            out.addProperty("answer_header_id", headerId);
            out.addProperty("score_percentage", percentage);
            out.addProperty("passed", passed);
            out.addProperty("total_correct", correct);
            out.addProperty("total_items", items);
            out.addProperty("is_entrance_exam", entranceExam);
            out.addProperty("is_disqualified", flag(body, "is_disqualified"));
            out.addProperty("is_timer_expired", flag(body, "is_timer_expired"));
            out.addProperty("correct_total_points", correctPoints);
            out.addProperty("exercise_total_points", points);
            return Backend.Reply.json(out);
        });
    }

    /** Whether an answer is right, by the question's type and its stored answer, choices or keywords. */
    private static boolean isCorrect(Backend b, String type, JsonObject question, String answer) {
        String uuid = text(question, "uuid");
        String given = answer.trim().toLowerCase(Locale.ROOT);
        JsonArray keywords = b.filter("keywords", "questionId", uuid);
        switch (type) {
            case "Multiple Choice":
            case "True or False":
                JsonObject choice = b.find("question_choices", "uuid", answer);
                return choice != null && uuid.equals(text(choice, "question")) && flag(choice, "is_correct");
            case "Fill in the blank":
                return given.equals(text(question, "fill_in_the_blank_answer").trim().toLowerCase(Locale.ROOT));
            case "Identification":
                for (JsonElement k : keywords) {
                    if (given.equals(text(k.getAsJsonObject(), "name").trim().toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
                return given.equals(text(question, "fill_in_the_blank_answer").trim().toLowerCase(Locale.ROOT));
            case "Enumeration":
            case "Essay":
                int hits = 0;
                for (JsonElement k : keywords) {
                    if (given.contains(text(k.getAsJsonObject(), "name").trim().toLowerCase(Locale.ROOT))) {
                        hits++;
                    }
                }
                String required = text(question, "essay_keywords_hit_required");
                int needed = type.equals("Essay") && required.matches("\\d+") ? Integer.parseInt(required) : keywords.size();
                return keywords.size() > 0 && hits >= needed;
            default:
                return false;
        }
    }

    private static JsonObject studentAnswer(JsonObject student, String headerId, JsonObject exerciseQuestion,
                                            JsonObject question, String type, String answer) {
        JsonObject a = new JsonObject();
        a.addProperty("uuid", UUID.randomUUID().toString());
        a.addProperty("answer_headers_id", headerId);
        a.addProperty("exercise_question_id", text(exerciseQuestion, "uuid"));
        a.addProperty("question_id", text(question, "uuid"));
        String key;
        switch (type) {
            case "Multiple Choice":
            case "True or False":
                key = "question_choice_id";
                break;
            case "Enumeration":
                key = "enumeration";
                break;
            case "Essay":
                key = "essay";
                break;
            case "Identification":
                key = "identification_answer";
                break;
            default:
                key = "fill_in_the_blank_answer";
        }
        a.addProperty(key, answer);
        a.add("student_id", student.get("id"));
        return a;
    }

    /** The student's enrollment in the course, or null. */
    private static JsonObject enrollmentFor(Backend b, JsonObject student, String courseId) {
        for (JsonElement e : b.filter("enrollments", "student_id", student.get("id").getAsInt())) {
            if (courseId.equals(text(e.getAsJsonObject(), "course_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A refusal in the {"title", "message"} shape the answer uploads show. */
    private static Backend.Reply refused(String title, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("title", title);
        out.addProperty("message", message);
        return new Backend.Reply(400, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static long durationSeconds(JsonObject exercise) {
        return 3600L * number(exercise, "duration_hrs") + 60L * number(exercise, "duration_mins") + number(exercise, "duration_secs");
    }

    private static int number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    /** For example 5400 seconds reads "1 hour 30 minutes". */
    private static String readable(long seconds) {
        StringBuilder s = new StringBuilder();
        long[] parts = {seconds / 3600, seconds % 3600 / 60, seconds % 60};
        String[] names = {"hour", "minute", "second"};
        for (int i = 0; i < 3; i++) {
            if (parts[i] > 0) {
                s.append(s.length() > 0 ? " " : "").append(parts[i]).append(' ').append(names[i]).append(parts[i] == 1 ? "" : "s");
            }
        }
        return s.length() == 0 ? "0 seconds" : s.toString();
    }

    private static String format(long millis) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(millis));
    }
}
