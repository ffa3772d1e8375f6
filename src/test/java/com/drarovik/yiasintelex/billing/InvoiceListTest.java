/*
 * Tests the billing list screen against a backend started from billing.json for each test and
 * stopped afterwards. open stores a session for the given token and builds InvoiceListActivity,
 * which loads the invoices. The tests poll with TestBackend.waitFor until the RecyclerView holds
 * the expected number of rows, and read the rows through Screens. The filter and the invoice
 * details are dialog fragments found by the tags "FILTER" and "INVOICE DETAILS". Deleting a
 * payment is checked in the backend's invoice_payments table.
 */
package com.drarovik.yiasintelex.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.TestBackend;
import com.drarovik.yiasintelex.activities.InvoiceListActivity;
import com.drarovik.yiasintelex.adapters.InvoiceAdapter;
import com.drarovik.yiasintelex.dialogFragments.ViewInvoiceDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvoiceListTest {

    /**
     * Started in setUp and stopped in tearDown, so every test begins from the billing.json data.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start("billing.json");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private InvoiceListActivity open(String token) throws Exception {
        // The session is set before the activity is built, because the list is fetched with it as
        // soon as the screen is set up.
        TestBackend.loginAs(token);
        return Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOwnInvoicesAndFiltersByStatusAndDate() throws Exception {
        InvoiceListActivity activity = open("f-token");
        RecyclerView list = activity.findViewById(R.id.rcInvoice);
        TestBackend.waitFor(() -> Screens.count(list) == 3);
        View row = Screens.row(list, 1);
        assertEquals("Reference No: INV-002", text(row, R.id.tvReferenceNo));
        assertEquals("Balance: 600.00", text(row, R.id.tvBalance));
        // Row 1 is INV-002: 1,000.00 in total, shown with the peso sign and grouping, of which
        // 600.00 is still owed.
        assertEquals("Amount: \u20B11,000.00", text(row, R.id.tvTotal));
        View paid = Screens.row(list, 2).findViewById(R.id.btnPay);
        // Row 2's invoice is fully paid, so its Pay button is disabled.
        assertEquals(false, paid.isEnabled());
        // The fully paid row reused for the partly paid invoice, as scrolling does: Pay is enabled
        // and no longer wears the disabled background.
        Drawable disabled = paid.getBackground();
        ((InvoiceAdapter) list.getAdapter()).bindViewHolder((InvoiceAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2), 1);
        assertEquals(true, paid.isEnabled());
        assertNotSame(disabled, paid.getBackground());

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FILTER") != null);
        View filter = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FILTER")).getView();
        ((Spinner) filter.findViewById(R.id.spnStatus)).setSelection(1);
        ((EditText) filter.findViewById(R.id.et_date_from)).setText("2024-05-01");
        ((EditText) filter.findViewById(R.id.et_date_to)).setText("2024-06-30");
        TestBackend.waitFor(() -> true);
        filter.findViewById(R.id.btnSearch).performClick();
        // Status choice 1 with a May to June range leaves a single invoice, INV-001.
        TestBackend.waitFor(() -> Screens.count(list) == 1);
        assertEquals("Reference No: INV-001", text(Screens.row(list, 0), R.id.tvReferenceNo));

        // no invoice matches: the empty state shows
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FILTER") != null);
        View again = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FILTER")).getView();
        ((Spinner) again.findViewById(R.id.spnStatus)).setSelection(3);
        ((EditText) again.findViewById(R.id.et_date_from)).setText("2024-05-01");
        TestBackend.waitFor(() -> true);
        again.findViewById(R.id.btnSearch).performClick();
        TestBackend.waitFor(() -> Screens.count(list) == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoRecords).getVisibility());
    }

    @Test
    public void invoiceDetailsShowItemsAndPaymentsAndRemoveAnUnapprovedPayment() throws Exception {
        InvoiceListActivity activity = open("f-token");
        RecyclerView list = activity.findViewById(R.id.rcInvoice);
        TestBackend.waitFor(() -> Screens.count(list) == 3);
        Screens.row(list, 1).findViewById(R.id.btnView).performClick();
        TestBackend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("INVOICE DETAILS") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INVOICE DETAILS")).getView();
        RecyclerView payments = dialog.findViewById(R.id.rvPaymentDetails);
        // INV-002's details load two payments and one item, "Uniform"; the second payment is not
        // yet approved.
        TestBackend.waitFor(() -> Screens.count(payments) == 2);
        assertEquals(1, Screens.count(dialog.findViewById(R.id.rvItems)));
        assertEquals("Uniform", text(Screens.row(dialog.findViewById(R.id.rvItems), 0), R.id.tvItem));
        assertEquals("600.00", ((TextView) dialog.findViewById(R.id.tvTotalAmountPaid)).getText().toString());
        assertEquals("600.00", ((TextView) dialog.findViewById(R.id.tvRemainingBalance)).getText().toString());
        View pending = Screens.row(payments, 1);
        assertEquals("Not Yet Approved", text(pending, R.id.tvStatus));

        // The receipt is opened and the dialog refreshed before the receipt arrives: each request
        // is handled as its own, so the receipt opens and the payments reload.
        Object shown = payments.getAdapter();
        pending.findViewById(R.id.tvUploadedDocument).performClick();
        ((ViewInvoiceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INVOICE DETAILS")).onRefresh();
        // Waits for both the receipt's view intent and the new adapter, so neither request's
        // answer is lost to the other.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && payments.getAdapter() != shown);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        TestBackend.waitFor(() -> Screens.count(payments) == 2);
        // The row is looked up again because the refresh rebuilt the list.
        pending = Screens.row(payments, 1);

        pending.findViewById(R.id.tvDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> "Document successfully deleted!".equals(ShadowToast.getTextOfLatestToast()));
        // Only payment 2 is removed from the backend; payment 1 stays, and the list drops to one
        // row.
        assertNull(backend.find("invoice_payments", "invoice_payment_id", "2"));
        TestBackend.waitFor(() -> Screens.count(payments) == 1);
        assertNotNull(backend.find("invoice_payments", "invoice_payment_id", "1"));
    }

    @Test
    public void aRefusedListShowsTheServersMessage() throws Exception {
        // A token the backend does not know gets its "Invalid token." message shown as a toast.
        open("no-such-token");
        TestBackend.waitFor(() -> "Invalid token.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
