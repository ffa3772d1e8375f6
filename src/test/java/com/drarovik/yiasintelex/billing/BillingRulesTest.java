package com.drarovik.yiasintelex.billing;

import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.httpRequests.TransactionData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import cz.msebera.android.httpclient.entity.StringEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The backend's rules that the billing and report card screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {

    private Backend backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Screens.Answer as(String token, Call call) throws Exception {
        TestBackend.loginAs(token);
        TransactionData data = new TransactionData(RuntimeEnvironment.getApplication());
        Screens.Answer answer = new Screens.Answer();
        data.setOnLoginListener(answer);
        call.run(data);
        return answer;
    }

    interface Call {
        void run(TransactionData data) throws Exception;
    }

    @Test
    public void invoicesAndPaymentsAreTheStudentsOwnAndApprovedPaymentsStay() throws Exception {
        backend = TestBackend.start("f-billing.json");
        // the enrollment steps ask for an invoice by its id, the billing screens by its uuid
        Screens.Answer byId = as("f-token", d -> d.requestPayInvoice("2"));
        assertEquals("INV-002", new JSONObject(byId.success).getString("reference_no"));
        assertEquals("Invoice not found.", as("f-other", d -> d.requestPayInvoice("inv-part")).failure);
        assertEquals("Payment not found.", as("f-other", d -> d.requestPaymentRemove("2")).failure);

        Screens.Answer approved = as("f-token", d -> d.requestPaymentRemove("1"));
        assertEquals(400, approved.code);
        assertNull(approved.success);
        assertNotNull(backend.find("invoice_payments", "invoice_payment_id", "1"));
    }

    @Test
    public void gradesAreOnlyTheStudentsOwn() throws Exception {
        backend = TestBackend.start("f-grades.json");
        Screens.Answer other = as("f-token", d -> d.requestGradesBreakdown(new StringEntity("{\"student\":2,\"subject\":11}")));
        assertEquals(403, other.code);
        Screens.Answer section = as("f-other", d -> d.requestGrades(new StringEntity("{\"section\":{\"id\":1}}")));
        assertEquals("Section not found.", section.failure);
        Screens.Answer own = as("f-other", d -> d.requestGrades(new StringEntity("{\"section\":{\"id\":2}}")));
        assertEquals("[{\"id\":11,\"name\":\"Mathematics\",\"grades\":[{\"grade\":0,\"quarter_code\":\"4th\",\"quarter_name\":\"Fourth Quarter\"},"
                + "{\"grade\":0,\"quarter_code\":\"3rd\",\"quarter_name\":\"Third Quarter\"},{\"grade\":0,\"quarter_code\":\"2nd\",\"quarter_name\":\"Second Quarter\"},"
                + "{\"grade\":70,\"quarter_code\":\"1st\",\"quarter_name\":\"First Quarter\"}]}]", own.success);
    }
}
