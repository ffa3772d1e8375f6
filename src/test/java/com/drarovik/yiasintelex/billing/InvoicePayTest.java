/*
 * Tests paying an invoice through PayPal and PayMaya against a backend loaded from billing.json,
 * signed in with "f-token" before each test. payScreen opens the billing list, taps Pay on a row
 * and builds InvoicePayActivity from the intent that tap started. Each test taps a payment button,
 * takes the intent started for a result, and hands a result back with receiveResult. The outcome
 * is then checked in the invoice_payments and invoices tables and in the screen's toast or error
 * text. confirmation builds the PayPal result object the pay screen reads.
 */
package com.drarovik.yiasintelex.billing;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.InvoiceListActivity;
import com.drarovik.yiasintelex.activities.InvoicePayActivity;
import com.drarovik.yiasintelex.activities.PayMayaCheckoutActivity;
import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvoicePayTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start("billing.json");
        TestBackend.loginAs("f-token");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the pay screen as the billing list's Pay button does for the row at position. */
    private InvoicePayActivity payScreen(int position) throws Exception {
        // The list is opened first so that the pay screen gets exactly the intent the Pay button
        // builds.
        InvoiceListActivity list = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rcInvoice);
        TestBackend.waitFor(() -> Screens.count(rows) == 3);
        Screens.row(rows, position).findViewById(R.id.btnPay).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        InvoicePayActivity pay = Robolectric.buildActivity(InvoicePayActivity.class, intent).setup().get();
        // Returns only once the invoice's items have loaded into the pay screen.
        TestBackend.waitFor(() -> Screens.count(pay.findViewById(R.id.rvItems)) > 0);
        return pay;
    }

    /**
     * Builds a PaymentConfirmation by calling the declared constructors of it and ProofOfPayment
     * reflectively, with access checks turned off.
     */
    private static PaymentConfirmation confirmation(String paymentId) throws Exception {
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> made = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        made.setAccessible(true);
        // A sandbox confirmation of a 1000 PHP sale, whose proof carries the state "approved" and
        // the given payment id, which becomes the recorded payment's reference_id.
        return made.newInstance(PayPalConfiguration.ENVIRONMENT_SANDBOX,
                new PayPalPayment(new BigDecimal("1000"), "PHP", "Pay Invoice INV-002", PayPalPayment.PAYMENT_INTENT_SALE),
                proof.newInstance("approved", paymentId, "2024-06-05T10:00:00Z", "sale", null));
    }

    private JsonObject invoice(String uuid) {
        return backend.find("invoices", "uuid", uuid);
    }

    @Test
    public void payPalConfirmationIsRecordedAsAPayment() throws Exception {
        InvoicePayActivity pay = payScreen(1);
        // Row 1 is the partly paid invoice "inv-part", with 600.00 still owed.
        assertEquals("Remaining Balance: 600.00", ((TextView) pay.findViewById(R.id.tvBalance)).getText().toString());
        pay.findViewById(R.id.imgPayPal).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        // PayPal is asked for the amount field, which holds the remaining balance
        PayPalPayment asked = started.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // PayPal is asked for 600.0, the remaining balance, and not the invoice total.
        assertEquals("600.0", asked.toJSONObject().getString("amount"));

        Intent result = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation("PAY-123"));
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, result);
        TestBackend.waitFor(pay::isFinishing);
        assertEquals("Payment Made Successfully", ShadowToast.getTextOfLatestToast());
        JsonObject payment = backend.find("invoice_payments", "reference_id", "PAY-123");
        assertEquals("PayPal", payment.get("source").getAsString());
        assertEquals(600, payment.get("total").getAsDouble(), 0.001);
        assertEquals("Fully Paid", invoice("inv-part").get("status").getAsString());
        // The 600 PayPal payment brings the amount paid to 1000, so the invoice counts as fully
        // paid; the 400 paid before is 1000 minus 600.
        assertEquals(1000, invoice("inv-part").get("total_amount_paid").getAsDouble(), 0.001);
    }

    @Test
    public void payMayaCheckoutStandInAnswersCancelledAndNothingIsPaid() throws Exception {
        InvoicePayActivity pay = payScreen(0);
        pay.findViewById(R.id.imgPayMaya).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        // Row 0 ("inv-open") asks PayMaya for 1500.0 in the JSON bundle of the checkout intent.
        assertTrue(started.intent.getStringExtra("extras_json_bundle").contains("\"value\":\"1500.0\""));

        PayMayaCheckoutActivity checkout = Robolectric.buildActivity(PayMayaCheckoutActivity.class, started.intent).setup().get();
        // The checkout screen finishes as soon as it is set up, with RESULT_CANCELED.
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).getResultCode());
        // Passing the cancelled result back gives "Cancelled payment", leaves the invoice Open and
        // keeps the two payments from billing.json.
        shadowOf(pay).receiveResult(started.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
        TestBackend.waitFor(() -> "Cancelled payment".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Open", invoice("inv-open").get("status").getAsString());
        assertEquals(2, backend.table("invoice_payments").size());
    }

    @Test
    public void aCheckoutAboveTheBalanceIsRefusedAndAPartOfItIsRecorded() throws Exception {
        InvoicePayActivity pay = payScreen(1);
        EditText amount = pay.findViewById(R.id.etAmountToPaid);
        // 5000 is above the 600 still owed on "inv-part".
        amount.setText("5000");
        pay.findViewById(R.id.imgPayMaya).performClick();
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        // the test itself hands back a completed checkout
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("extras_success_message", "chk-1"));
        TextView error = pay.findViewById(R.id.tvError);
        TestBackend.waitFor(() -> "Invalid amount.".equals(error.getText().toString()));
        assertEquals(2, backend.table("invoice_payments").size());

        // 100 is within the balance, so checkout "chk-2" is recorded and the screen finishes.
        amount.setText("100");
        pay.findViewById(R.id.imgPayMaya).performClick();
        started = shadowOf(pay).getNextStartedActivityForResult();
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("extras_success_message", "chk-2"));
        TestBackend.waitFor(pay::isFinishing);
        assertEquals(100, backend.find("invoice_payments", "reference_id", "chk-2").get("total").getAsDouble(), 0.001);
        assertEquals("Partially Paid", invoice("inv-part").get("status").getAsString());
        // 400 paid before plus 100 gives 500 of 1000, so the invoice is now Partially Paid.
        assertEquals(500, invoice("inv-part").get("total_amount_paid").getAsDouble(), 0.001);
    }
}
