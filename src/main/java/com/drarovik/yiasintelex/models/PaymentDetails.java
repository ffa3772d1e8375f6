/*
 * Read-only record of one payment on an invoice; Gson sets every field and the getters return them
 * unchanged.
 */
package com.drarovik.yiasintelex.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound payment made on an invoice, read from the invoice's payments array.
 */
public class PaymentDetails {

    /**
     * Identifies the payment when its document is removed.
     */
    @SerializedName("invoice_payment_id")
    private String invoicePaymentId;
    private String date;
    /**
     * False both when the server says the payment is not approved and when the key is missing,
     * because a boolean field defaults to false.
     */
    @SerializedName("is_approved")
    private boolean isApproved;
    /**
     * URL of the proof of payment; null when no document was uploaded.
     */
    @SerializedName("uploaded_file")
    private String uploadedFile;
    /**
     * Display name of the uploaded proof; like uploadedFile, it stays null when the key is absent.
     */
    @SerializedName("uploaded_file_name")
    private String uploadedFileName;
    private double total;

    public String getInvoicePaymentId() {
        return invoicePaymentId;
    }

    public String getDate() {
        return date;
    }

    public boolean isApproved() {
        return isApproved;
    }

    public String getUploadedFile() {
        return uploadedFile;
    }

    public String getUploadedFileName() {
        return uploadedFileName;
    }

    public double getTotal() {
        return total;
    }
}
