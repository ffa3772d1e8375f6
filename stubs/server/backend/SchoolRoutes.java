package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;

import static backend.Backend.flag;
import static backend.Backend.text;

/**
 * The backend stand-in's paths for the app's school screens. Tables read here besides the
 * shared ones: grade_levels {uuid, name, school_id}, requirements {id, name, school_id},
 * submitted_requirements (the SubmittedRequirement keys + student_id, school_id, enrollment_id).
 * A school record may carry "entrance_exam_required" and "entrance_fee". Entrance exam results
 * are read from answer_headers (enrollment_id, is_entrance_exam, student_passed), the fee and the
 * billing from invoices (enrollment_id; the fee's invoice has "is_entrance_exam_fee").
 */
class SchoolRoutes {

    static void register(Backend b) {
        b.on("GET", "schools/", request -> {
            request.student();
            return Backend.Reply.json(b.table("schools"));
        });

        b.on("GET", "company_types/", request -> {
            request.student();
            JsonArray types = new JsonArray();
            for (JsonElement e : b.table("schools")) {
                JsonElement type = e.getAsJsonObject().get("company_type");
                if (type != null && !type.isJsonNull() && !types.contains(type)) {
                    types.add(type);
                }
            }
            return Backend.Reply.json(types);
        });

        b.on("GET", "schools_entrance_info/", request -> {
            JsonObject student = request.student();
            JsonObject school = school(b, request.query.get("school_id"));
            JsonObject enrollment = enrollment(b, student, school.get("id").getAsInt());
            boolean examRequired = flag(school, "entrance_exam_required");
            JsonObject info = new JsonObject();
            info.add("id", school.get("id"));
            info.add("name", school.get("name"));
            info.add("logo", school.get("logo"));
            info.addProperty("entrance_exam_required", examRequired);
            if (examRequired && school.has("entrance_fee")) {
                info.addProperty("entrance_fee", school.get("entrance_fee").getAsString());
            }
            boolean paid = false, taken = false, passed = false, billed = false;
            int id = enrollment == null ? 0 : enrollment.get("id").getAsInt();
            if (enrollment != null) {
                for (JsonElement e : b.filter("invoices", "enrollment_id", id)) {
                    JsonObject invoice = e.getAsJsonObject();
                    if (!flag(invoice, "is_entrance_exam_fee")) {
                        billed = true;
                    } else if ("Fully Paid".equals(text(invoice, "status"))) {
                        paid = true;
                    }
                }
                for (JsonElement e : b.filter("answer_headers", "enrollment_id", id)) {
                    if (flag(e.getAsJsonObject(), "is_entrance_exam")) {
                        taken = true;
                        passed |= flag(e.getAsJsonObject(), "student_passed");
                    }
                }
            }
            info.addProperty("enrollment_id", id);
            info.addProperty("entrance_exam_paid", paid);
            info.addProperty("entrance_exam_taken", taken);
            info.addProperty("entrance_exam_passed", passed);
            info.addProperty("has_completed_requirements", enrollment != null
                    && submittedAll(b, school.get("id").getAsInt(), id));
            info.addProperty("has_billing_generated", billed);
            info.addProperty("has_accepted_billing", enrollment != null && flag(enrollment, "has_accepted_billing"));
            info.addProperty("has_enrollment_record", enrollment != null);
            info.addProperty("is_approved", enrollment != null && "Approved".equals(text(enrollment, "status")));
            return Backend.Reply.json(info);
        });

        b.on("GET", "grade_levels/", request -> {
            request.student();
            return Backend.Reply.json(b.filter("grade_levels", "school_id", request.query.get("school_id")));
        });

        b.on("GET", "requirements/", request -> {
            request.student();
            JsonArray out = new JsonArray();
            for (JsonElement e : b.filter("requirements", "school_id", request.query.get("school_id"))) {
                JsonObject requirement = new JsonObject();
                requirement.add("id", e.getAsJsonObject().get("id"));
                requirement.add("name", e.getAsJsonObject().get("name"));
                out.add(requirement);
            }
            return Backend.Reply.json(out);
        });

        // Enrolment in a school without an entrance exam, at one of its grade levels.
        b.on("POST", "enrollments_apply/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            JsonObject school = school(b, body.get("id").getAsString());
            int schoolId = school.get("id").getAsInt();
            if (flag(school, "entrance_exam_required")) {
                throw refused("This institution requires an entrance exam.");
            }
            JsonObject grade = body.has("grade_year") ? b.find("grade_levels", "uuid", body.get("grade_year").getAsString()) : null;
            if (grade == null || grade.get("school_id").getAsInt() != schoolId) {
                throw refused("Please select a grade level of this institution.");
            }
            if (enrollment(b, student, schoolId) != null) {
                throw refused("You already have an enrollment in this institution.");
            }
            JsonObject enrollment = newEnrollment(b, student, schoolId, "");
            enrollment.addProperty("grade_year", grade.get("uuid").getAsString());
            JsonObject reply = new JsonObject();
            reply.addProperty("title", "Success");
            reply.addProperty("message", "Your enrollment request to " + text(school, "name") + " ("
                    + text(grade, "name") + ") has been sent.");
            return Backend.Reply.json(reply);
        });

        // Enrolment in a school's entrance exam, from the exam record the app re-sends.
        b.on("POST", "enrollments/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            JsonObject school = school(b, body.getAsJsonObject("company").get("id").getAsString());
            int schoolId = school.get("id").getAsInt();
            String courseId = body.has("uuid") && !body.get("uuid").isJsonNull() ? body.get("uuid").getAsString() : "";
            for (JsonElement e : b.mine(request, "enrollments")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("company").getAsInt() == schoolId && courseId.equals(text(o, "course_id"))) {
                    throw refused("You are already enrolled to this Course");
                }
            }
            JsonObject enrollment = newEnrollment(b, student, schoolId, courseId);
            JsonObject reply = new JsonObject();
            reply.add("enrollment_id", enrollment.get("id"));
            reply.addProperty("school_id", schoolId);
            reply.addProperty("course_id", courseId);
            return Backend.Reply.json(reply);
        });

        // The entrance exam fee's invoice for an enrolment (one per enrolment).
        b.on("POST", "request_invoice/", request -> {
            JsonObject student = request.student();
            JsonObject body = request.json();
            JsonObject enrollment = mine(b, student, "enrollments", "id", body.get("enrollment_id").getAsString());
            if (enrollment == null) {
                throw refused("No such enrollment.");
            }
            for (JsonElement e : b.filter("invoices", "enrollment_id", enrollment.get("id").getAsInt())) {
                if (flag(e.getAsJsonObject(), "is_entrance_exam_fee")) {
                    return Backend.Reply.json(e);
                }
            }
            JsonObject school = school(b, enrollment.get("company").getAsString());
            double fee = school.has("entrance_fee") ? school.get("entrance_fee").getAsDouble() : 0;
            String uuid = UUID.randomUUID().toString();
            JsonObject invoice = new JsonObject();
            invoice.addProperty("id", uuid);
            invoice.addProperty("uuid", uuid);
            invoice.addProperty("reference_no", "INV-" + (b.table("invoices").size() + 1));
            invoice.add("biller", school.get("name"));
            invoice.addProperty("status", "Open");
            invoice.addProperty("total", fee);
            invoice.addProperty("total_amount_paid", 0.0);
            invoice.addProperty("date", LocalDate.now().toString());
            invoice.addProperty("due_date", LocalDate.now().plusDays(7).toString());
            invoice.addProperty("remarks", "");
            invoice.addProperty("particular", "Entrance exam fee");
            invoice.addProperty("price", fee);
            invoice.addProperty("quantity", 1);
            JsonObject item = new JsonObject();
            item.addProperty("item_name", "Entrance exam fee");
            item.addProperty("quantity", 1);
            item.addProperty("price", fee);
            item.addProperty("total", fee);
            JsonArray details = new JsonArray();
            details.add(item);
            invoice.add("details", details);
            invoice.add("enrollment_id", enrollment.get("id"));
            invoice.addProperty("is_entrance_exam_fee", true);
            invoice.add("student_id", student.get("id"));
            b.table("invoices").add(invoice);
            return Backend.Reply.json(invoice);
        });

        // The student's school enrolments that are not approved yet.
        b.on("GET", "pending_enrollments/", request -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : b.mine(request, "enrollments")) {
                JsonObject enrollment = e.getAsJsonObject();
                if (!flag(enrollment, "is_school_enrollment") || "Approved".equals(text(enrollment, "status"))) {
                    continue;
                }
                double remaining = 0;
                for (JsonElement i : b.filter("invoices", "enrollment_id", enrollment.get("id").getAsInt())) {
                    JsonObject invoice = i.getAsJsonObject();
                    remaining += number(invoice, "total") - number(invoice, "total_amount_paid");
                }
                JsonObject row = new JsonObject();
                row.add("id", enrollment.get("id"));
                row.add("company", enrollment.get("company"));
                row.add("company__name", school(b, enrollment.get("company").getAsString()).get("name"));
                row.addProperty("enrollment_status", text(enrollment, "status"));
                row.addProperty("whole_year_billing_total_amount_remaining", remaining);
                row.add("code", enrollment.get("code"));
                out.add(row);
            }
            JsonObject reply = new JsonObject();
            reply.add("school_enrollments", out);
            return Backend.Reply.json(reply);
        });

        // One row per requirement of the school, with the student's document when submitted.
        b.on("GET", "submitted_requirements/", request -> {
            JsonObject student = request.student();
            int schoolId = Integer.parseInt(request.query.get("school_id"));
            int enrollmentId = Integer.parseInt(request.query.get("enrollment_id"));
            JsonArray records = new JsonArray();
            for (JsonElement e : b.filter("requirements", "school_id", schoolId)) {
                JsonObject requirement = e.getAsJsonObject();
                JsonObject submitted = submitted(b, student.get("id").getAsInt(), enrollmentId, text(requirement, "id"));
                if (submitted == null) {
                    submitted = new JsonObject();
                    submitted.addProperty("id", 0);
                    submitted.add("requirement_id", requirement.get("id"));
                    submitted.add("requirement__name", requirement.get("name"));
                    submitted.addProperty("file_absolute_url", "");
                    submitted.addProperty("filename", "");
                    submitted.addProperty("is_approved", false);
                    submitted.addProperty("remarks", "");
                } else {
                    submitted = submitted.deepCopy();
                    submitted.addProperty("file_absolute_url", b.baseUrl() + text(submitted, "file"));
                    submitted.remove("file");
                }
                records.add(submitted);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("has_submitted_all_requirements", submittedAll(b, schoolId, enrollmentId));
            reply.add("records", records);
            return Backend.Reply.json(reply);
        });

        // Upload of a document for one requirement (by name); it replaces an earlier one.
        b.on("POST", "submitted_requirements/", request -> {
            JsonObject student = request.student();
            Map<String, byte[]> form = request.form();
            if (!form.containsKey("file")) {
                throw refused("Please choose a file.");
            }
            JsonObject enrollment = mine(b, student, "enrollments", "id", field(form, "enrollment_id"));
            int schoolId = Integer.parseInt(field(form, "school_id"));
            if (enrollment == null || enrollment.get("company").getAsInt() != schoolId) {
                throw refused("Please apply for enrollment first.");
            }
            JsonObject requirement = null;
            for (JsonElement e : b.filter("requirements", "school_id", schoolId)) {
                if (text(e.getAsJsonObject(), "name").equals(field(form, "requirement"))) {
                    requirement = e.getAsJsonObject();
                }
            }
            if (requirement == null) {
                throw refused("Please select a requirement.");
            }
            int enrollmentId = enrollment.get("id").getAsInt();
            JsonObject old = submitted(b, student.get("id").getAsInt(), enrollmentId, text(requirement, "id"));
            if (old != null) {
                b.table("submitted_requirements").remove(old);
            }
            String filename = field(form, "file.filename");
            int id = b.nextId("submitted_requirements");
            JsonObject record = new JsonObject();
            record.addProperty("id", id);
            record.add("requirement_id", requirement.get("id"));
            record.add("requirement__name", requirement.get("name"));
            record.addProperty("file", b.saveFile("requirement-" + id + "-" + filename, form.get("file")));
            record.addProperty("filename", filename);
            record.addProperty("is_approved", false);
            record.addProperty("remarks", "");
            record.add("student_id", student.get("id"));
            record.addProperty("school_id", schoolId);
            record.addProperty("enrollment_id", enrollmentId);
            b.table("submitted_requirements").add(record);
            return Backend.Reply.json(record);
        });

        b.on("DELETE", "submitted_requirements/", request -> {
            JsonObject student = request.student();
            JsonObject record = mine(b, student, "submitted_requirements", "id", request.query.get("id"));
            if (record == null) {
                throw new Backend.Refused(404, "No such document.");
            }
            if (flag(record, "is_approved")) {
                throw refused("An approved document can't be removed.");
            }
            b.table("submitted_requirements").remove(record);
            return Backend.Reply.text(200, "Removed");
        });

        // A proof of payment for one of the student's invoices, kept as a payment to approve.
        b.on("POST", "invoice_attachments/", request -> {
            JsonObject student = request.student();
            Map<String, byte[]> form = request.form();
            JsonObject invoice = mine(b, student, "invoices", "uuid", field(form, "invoice"));
            if (invoice == null) {
                throw new Backend.Refused(404, "No such invoice.");
            }
            if ("Fully Paid".equals(text(invoice, "status"))) {
                throw refused("This invoice is already paid.");
            }
            if (!form.containsKey("file")) {
                throw refused("Please choose a file.");
            }
            double amount = Double.parseDouble(field(form, "amount"));
            if (amount <= 0) {
                throw refused("Please enter the amount paid.");
            }
            String filename = field(form, "file.filename");
            int id = b.nextId("invoice_payments");
            JsonObject payment = new JsonObject();
            payment.addProperty("id", id);
            payment.addProperty("invoice_payment_id", String.valueOf(id));
            payment.addProperty("invoice", text(invoice, "uuid"));
            payment.addProperty("date", LocalDate.now().toString());
            payment.addProperty("is_approved", false);
            payment.addProperty("uploaded_file", b.baseUrl() + b.saveFile("payment-" + id + "-" + filename, form.get("file")));
            payment.addProperty("uploaded_file_name", filename);
            payment.addProperty("total", amount);
            payment.addProperty("source", "Attachment");
            payment.add("student_id", student.get("id"));
            b.table("invoice_payments").add(payment);
            return Backend.Reply.json(payment);
        });
    }

    private static JsonObject school(Backend b, String id) {
        JsonObject school = b.find("schools", "id", id);
        if (school == null) {
            throw new Backend.Refused(404, "No such institution.");
        }
        return school;
    }

    /** The student's latest school enrolment in the school, or null. */
    static JsonObject enrollment(Backend b, JsonObject student, int schoolId) {
        JsonObject found = null;
        for (JsonElement e : b.filter("enrollments", "student_id", student.get("id").getAsInt())) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("company").getAsInt() == schoolId && flag(o, "is_school_enrollment")) {
                found = o;
            }
        }
        return found;
    }

    private static JsonObject newEnrollment(Backend b, JsonObject student, int schoolId, String courseId) {
        int id = b.nextId("enrollments");
        JsonObject enrollment = new JsonObject();
        enrollment.addProperty("id", id);
        enrollment.addProperty("course_id", courseId);
        enrollment.addProperty("company", schoolId);
        enrollment.addProperty("code", "ENR-" + id);
        enrollment.addProperty("is_active", false);
        enrollment.addProperty("is_course_free", false);
        enrollment.addProperty("is_course_based", false);
        enrollment.addProperty("is_school_enrollment", true);
        enrollment.addProperty("has_assessment_test", false);
        enrollment.addProperty("has_taken_assessment_test", false);
        enrollment.addProperty("is_expired", false);
        enrollment.addProperty("status", "Pending");
        enrollment.add("student_id", student.get("id"));
        b.table("enrollments").add(enrollment);
        return enrollment;
    }

    /** The record of the table whose key equals value and that belongs to the student, or null. */
    private static JsonObject mine(Backend b, JsonObject student, String table, String key, String value) {
        for (JsonElement e : b.filter(table, key, value)) {
            JsonElement owner = e.getAsJsonObject().get("student_id");
            if (owner != null && owner.getAsInt() == student.get("id").getAsInt()) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject submitted(Backend b, int studentId, int enrollmentId, String requirementId) {
        for (JsonElement e : b.filter("submitted_requirements", "enrollment_id", enrollmentId)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("student_id").getAsInt() == studentId && requirementId.equals(text(o, "requirement_id"))) {
                return o;
            }
        }
        return null;
    }

    private static boolean submittedAll(Backend b, int schoolId, int enrollmentId) {
        JsonObject enrollment = b.find("enrollments", "id", enrollmentId);
        if (enrollment == null) {
            return false;
        }
        for (JsonElement e : b.filter("requirements", "school_id", schoolId)) {
            if (submitted(b, enrollment.get("student_id").getAsInt(), enrollmentId, text(e.getAsJsonObject(), "id")) == null) {
                return false;
            }
        }
        return true;
    }

    private static Backend.Refused refused(String message) {
        JsonObject json = new JsonObject();
        json.add("message", new JsonPrimitive(message));
        return new Backend.Refused(400, json.toString());
    }

    private static String field(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
}
