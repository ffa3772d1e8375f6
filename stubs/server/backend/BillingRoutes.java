package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.UUID;

import static backend.Backend.text;

/**
 * The backend stand-in's paths for the app's billing screens and the report card.
 * Tables: invoices (Invoice keys + "id", "student_id" and "details": [{item_name, quantity, price,
 * total}]), invoice_payments (PaymentDetails keys + "invoice" (the invoice's uuid), "student_id",
 * "source", "reference_id"), billing_statements ({"school_id", "student_id", "reference_no",
 * "company", "total", "invoice_details": [{particular, price, quantity, total}], "accepted"}),
 * school_years ({uuid, name}), sections ({id, uuid, name, school_year (a school year's uuid),
 * grade_year_level, adviser, "students": [student ids]}), subjects ({id, name}), grades
 * ({student_id, section_id, subject_id, quarter_code "1st".."4th", quarter_name, grade}) and
 * assessment_grades (a PerAssessment of GradesBreakdown + student_id, subject_id, quarter_code).
 */
class BillingRoutes {

    private static final String[] QUARTERS = {"1st", "2nd", "3rd", "4th"};
    private static final String[] QUARTER_NAMES = {"First Quarter", "Second Quarter", "Third Quarter", "Fourth Quarter"};
    private static final String NOT_GENERATED = "Billing statement not yet generated.";

    static void register(Backend b) {
        b.on("GET", "invoices/", request -> {
            String status = request.query.getOrDefault("status", "");
            String from = request.query.getOrDefault("date_from", "");
            String to = request.query.getOrDefault("date_to", "");
            JsonArray out = new JsonArray();
            for (JsonElement e : b.mine(request, "invoices")) {
                JsonObject invoice = e.getAsJsonObject();
                String date = text(invoice, "date");
                if ((status.isEmpty() || status.equals(text(invoice, "status")))
                        && (from.isEmpty() || date.compareTo(from) >= 0)
                        && (to.isEmpty() || date.substring(0, Math.min(10, date.length())).compareTo(to) <= 0)) {
                    JsonObject copy = invoice.deepCopy();
                    copy.remove("details");
                    copy.remove("student_id");
                    out.add(copy);
                }
            }
            return Backend.Reply.json(out);
        });
        b.on("GET", "invoice/", request -> {
            JsonObject copy = invoice(b, request, request.query.get("invoice_id")).deepCopy();
            copy.remove("student_id");
            if (!copy.has("details")) {
                copy.add("details", new JsonArray());
            }
            return Backend.Reply.json(copy);
        });
        b.on("GET", "invoice_payments/", request -> {
            JsonObject invoice = invoice(b, request, request.query.get("invoice_id"));
            JsonArray out = new JsonArray();
            for (JsonElement e : b.filter("invoice_payments", "invoice", text(invoice, "uuid"))) {
                JsonObject copy = e.getAsJsonObject().deepCopy();
                copy.remove("student_id");
                copy.remove("details");
                if (copy.has("uploaded_file") && !copy.get("uploaded_file").isJsonNull()
                        && !copy.get("uploaded_file").getAsString().startsWith("http")) {
                    copy.addProperty("uploaded_file", b.baseUrl() + copy.get("uploaded_file").getAsString());
                }
                out.add(copy);
            }
            return Backend.Reply.json(out);
        });
        b.on("POST", "invoice_payments/", request -> {
            JsonObject body = request.json();
            JsonObject invoice = invoice(b, request, text(body, "invoice"));
            if (!"Success".equals(text(body, "status"))) {
                throw new Backend.Refused(400, "Payment was not successful.");
            }
            if ("Fully Paid".equals(text(invoice, "status"))) {
                throw new Backend.Refused(400, "Invoice is already fully paid.");
            }
            double paid = invoice.has("total_amount_paid") ? invoice.get("total_amount_paid").getAsDouble() : 0;
            double balance = invoice.get("total").getAsDouble() - paid;
            double amount = amount(body, balance);
            if (amount <= 0 || amount > balance + 0.005) {
                throw new Backend.Refused(400, "Invalid amount.");
            }
            JsonObject payment = new JsonObject();
            payment.addProperty("invoice_payment_id", String.valueOf(nextPaymentId(b)));
            payment.addProperty("invoice", text(invoice, "uuid"));
            payment.addProperty("student_id", request.student().get("id").getAsInt());
            payment.addProperty("date", LocalDate.now().toString());
            payment.addProperty("is_approved", true);
            payment.add("uploaded_file", com.google.gson.JsonNull.INSTANCE);
            payment.add("uploaded_file_name", com.google.gson.JsonNull.INSTANCE);
            payment.addProperty("total", amount);
            payment.addProperty("source", text(body, "source"));
            payment.addProperty("reference_id", text(body, "reference_id"));
            payment.add("details", body.has("details") ? body.get("details") : new JsonObject());
            b.table("invoice_payments").add(payment);
            paid += amount;
            invoice.addProperty("total_amount_paid", paid);
            invoice.addProperty("status", paid + 0.005 >= invoice.get("total").getAsDouble() ? "Fully Paid" : "Partially Paid");
            return Backend.Reply.json(new JsonObject());
        });
        b.on("DELETE", "invoice_payments/", request -> {
            JsonObject payment = b.find("invoice_payments", "invoice_payment_id", request.query.get("invoice_payment_id"));
            int student = request.student().get("id").getAsInt();
            if (payment == null || !payment.has("student_id") || payment.get("student_id").getAsInt() != student) {
                throw new Backend.Refused(404, "Payment not found.");
            }
            if (payment.get("is_approved").getAsBoolean()) {
                throw new Backend.Refused(400, "An approved payment can't be removed.");
            }
            b.table("invoice_payments").remove(payment);
            return Backend.Reply.json(new JsonObject());
        });

        b.on("GET", "billing_statement/", request -> {
            JsonObject statement = statement(b, request, request.query.get("school_id"));
            JsonObject head = new JsonObject();
            head.addProperty("reference_no", text(statement, "reference_no"));
            head.addProperty("company", text(statement, "company"));
            head.add("total", statement.get("total"));
            JsonObject out = new JsonObject();
            out.add("invoice", head);
            out.add("invoice_details", statement.has("invoice_details") ? statement.get("invoice_details") : new JsonArray());
            return Backend.Reply.json(out);
        });
        b.on("POST", "billing_statement/accept/", request -> {
            JsonObject body = request.json();
            JsonObject statement = statement(b, request, text(body, "school_id"));
            if (statement.has("accepted") && statement.get("accepted").getAsBoolean()) {
                throw new Backend.Refused(400, "Billing statement already accepted.");
            }
            statement.addProperty("accepted", true);
            for (JsonElement e : b.mine(request, "enrollments")) {
                JsonObject enrollment = e.getAsJsonObject();
                if (text(enrollment, "company").equals(text(statement, "school_id"))) {
                    enrollment.addProperty("has_accepted_billing", true);
                }
            }
            // The accepted statement becomes an open invoice on the student's billing list.
            JsonObject invoice = new JsonObject();
            invoice.addProperty("id", b.nextId("invoices"));
            invoice.addProperty("uuid", UUID.randomUUID().toString());
            invoice.addProperty("reference_no", text(statement, "reference_no"));
            invoice.addProperty("biller", text(statement, "company"));
            invoice.addProperty("status", "Open");
            invoice.add("total", statement.get("total"));
            invoice.addProperty("total_amount_paid", 0);
            invoice.addProperty("date", LocalDate.now().toString());
            invoice.addProperty("due_date", LocalDate.now().plusDays(30).toString());
            invoice.addProperty("remarks", "Tuition and fees");
            invoice.add("student_id", statement.get("student_id"));
            invoice.add("enrollment_id", SchoolRoutes.enrollment(b, request.student(), statement.get("school_id").getAsInt()).get("id"));
            JsonArray details = new JsonArray();
            if (statement.has("invoice_details")) {
                for (JsonElement e : statement.getAsJsonArray("invoice_details")) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject detail = new JsonObject();
                    detail.addProperty("item_name", text(item, "particular"));
                    detail.add("quantity", item.get("quantity"));
                    detail.add("price", item.get("price"));
                    detail.add("total", item.get("total"));
                    details.add(detail);
                }
            }
            invoice.add("details", details);
            b.table("invoices").add(invoice);
            return Backend.Reply.json(new JsonObject());
        });

        b.on("GET", "school_years/", request -> {
            request.student();
            return Backend.Reply.json(b.table("school_years"));
        });
        b.on("POST", "report_card/sections/", request -> {
            int student = request.student().get("id").getAsInt();
            JsonObject body = request.json();
            String year = body.has("school_year") ? text(body.getAsJsonObject("school_year"), "uuid") : "";
            JsonArray out = new JsonArray();
            for (JsonElement e : b.filter("sections", "school_year", year)) {
                JsonObject section = e.getAsJsonObject();
                if (member(section, student)) {
                    JsonObject item = new JsonObject();
                    for (String key : new String[]{"id", "uuid", "name", "school_year"}) {
                        item.add(key, section.get(key));
                    }
                    out.add(item);
                }
            }
            return Backend.Reply.json(out);
        });
        b.on("POST", "report_card/section/", request -> {
            int student = request.student().get("id").getAsInt();
            JsonObject section = section(b, request.json(), student);
            JsonObject out = new JsonObject();
            for (String key : new String[]{"id", "uuid", "name", "grade_year_level", "adviser"}) {
                out.add(key, section.get(key));
            }
            out.addProperty("student_id", student);
            return Backend.Reply.json(out);
        });
        b.on("POST", "report_card/grades/", request -> {
            int student = request.student().get("id").getAsInt();
            JsonObject section = section(b, request.json(), student);
            JsonArray out = new JsonArray();
            for (JsonElement e : b.filter("grades", "section_id", section.get("id").getAsInt())) {
                JsonObject grade = e.getAsJsonObject();
                if (grade.get("student_id").getAsInt() != student) {
                    continue;
                }
                int subjectId = grade.get("subject_id").getAsInt();
                JsonObject row = null;
                for (JsonElement r : out) {
                    if (r.getAsJsonObject().get("id").getAsInt() == subjectId) {
                        row = r.getAsJsonObject();
                    }
                }
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("id", subjectId);
                    JsonObject subject = b.find("subjects", "id", subjectId);
                    row.addProperty("name", subject == null ? "" : text(subject, "name"));
                    JsonArray quarters = new JsonArray();
                    // The report card reads the list from the 4th quarter back to the 1st.
                    for (int q = 3; q >= 0; q--) {
                        JsonObject item = new JsonObject();
                        item.addProperty("grade", 0);
                        item.addProperty("quarter_code", QUARTERS[q]);
                        item.addProperty("quarter_name", QUARTER_NAMES[q]);
                        quarters.add(item);
                    }
                    row.add("grades", quarters);
                    out.add(row);
                }
                for (JsonElement q : row.getAsJsonArray("grades")) {
                    if (text(q.getAsJsonObject(), "quarter_code").equals(text(grade, "quarter_code"))) {
                        q.getAsJsonObject().add("grade", grade.get("grade"));
                    }
                }
            }
            return Backend.Reply.json(out);
        });
        b.on("POST", "report_card/grades_breakdown/", request -> {
            int student = request.student().get("id").getAsInt();
            JsonObject body = request.json();
            if (body.get("student").getAsInt() != student) {
                throw new Backend.Refused(403, "Not your grades.");
            }
            int subject = body.get("subject").getAsInt();
            JsonObject out = new JsonObject();
            for (String quarter : QUARTERS) {
                JsonObject breakdown = new JsonObject();
                breakdown.addProperty("grade", 0);
                for (JsonElement e : b.filter("grades", "subject_id", subject)) {
                    JsonObject grade = e.getAsJsonObject();
                    if (grade.get("student_id").getAsInt() == student && quarter.equals(text(grade, "quarter_code"))) {
                        breakdown.add("grade", grade.get("grade"));
                    }
                }
                JsonArray perAssessment = new JsonArray();
                for (JsonElement e : b.filter("assessment_grades", "subject_id", subject)) {
                    JsonObject item = e.getAsJsonObject();
                    if (item.get("student_id").getAsInt() == student && quarter.equals(text(item, "quarter_code"))) {
                        JsonObject copy = item.deepCopy();
                        copy.remove("student_id");
                        copy.remove("subject_id");
                        copy.remove("quarter_code");
                        if (!copy.has("breakdown")) {
                            copy.add("breakdown", new JsonArray());
                        }
                        perAssessment.add(copy);
                    }
                }
                breakdown.add("per_assessment", perAssessment);
                out.add(quarter, breakdown);
            }
            return Backend.Reply.json(out);
        });
    }

    /** The student's own invoice with this uuid (or id); refuses otherwise. */
    private static JsonObject invoice(Backend b, Backend.Request request, String key) {
        int student = request.student().get("id").getAsInt();
        for (JsonElement e : b.mine(request, "invoices")) {
            JsonObject invoice = e.getAsJsonObject();
            if (key != null && (key.equals(text(invoice, "uuid")) || key.equals(text(invoice, "id")))) {
                return invoice;
            }
        }
        throw new Backend.Refused(404, "Invoice not found.");
    }

    /** The student's billing statement at this school; refuses when none is generated yet. */
    private static JsonObject statement(Backend b, Backend.Request request, String schoolId) {
        for (JsonElement e : b.mine(request, "billing_statements")) {
            if (text(e.getAsJsonObject(), "school_id").equals(schoolId)) {
                return e.getAsJsonObject();
            }
        }
        throw new Backend.Refused(404, NOT_GENERATED);
    }

    /** The section named in the body, if the student is in it; refuses otherwise. */
    private static JsonObject section(Backend b, JsonObject body, int student) {
        JsonObject asked = body.has("section") ? body.getAsJsonObject("section") : new JsonObject();
        JsonObject section = b.find("sections", "id", text(asked, "id"));
        if (section == null || !member(section, student)) {
            throw new Backend.Refused(404, "Section not found.");
        }
        return section;
    }

    private static boolean member(JsonObject section, int student) {
        if (section.has("students")) {
            for (JsonElement id : section.getAsJsonArray("students")) {
                if (id.getAsInt() == student) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int nextPaymentId(Backend b) {
        int max = 0;
        for (JsonElement e : b.table("invoice_payments")) {
            try {
                max = Math.max(max, Integer.parseInt(text(e.getAsJsonObject(), "invoice_payment_id")));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers don't count
            }
        }
        return max + 1;
    }

    /**
     * The amount paid: PayMaya's checkout carries it as totalAmount.value; a PayPal confirmation
     * names no amount, so the invoice's full balance is taken.
     */
    private static double amount(JsonObject body, double balance) {
        JsonObject details = body.has("details") && body.get("details").isJsonObject() ? body.getAsJsonObject("details") : new JsonObject();
        if (details.has("totalAmount") && details.get("totalAmount").isJsonObject()) {
            try {
                return Double.parseDouble(text(details.getAsJsonObject("totalAmount"), "value"));
            } catch (NumberFormatException e) {
                throw new Backend.Refused(400, "Invalid amount.");
            }
        }
        return balance;
    }
}
