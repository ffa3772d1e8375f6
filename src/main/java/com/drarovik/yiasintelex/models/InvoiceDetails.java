/*
 * Read-only line of an invoice as Gson parsed it: item name, quantity, unit price and total. The
 * total is taken from the response rather than computed from price and quantity.
 */
package com.drarovik.yiasintelex.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound line item of an invoice, read from the "details" array of the invoice response.
 */
public class InvoiceDetails {

    @SerializedName("item_name")
    private String itemName;
    private int quantity;
    private double price;
    private double total;

    public String getItemName() {
        return itemName;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public double getTotal() {
        return total;
    }
}
