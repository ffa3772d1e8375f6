/*
 * Holds the PayPal client id as a single static string constant.
 */
package com.drarovik.yiasintelex;

public class PayPalClientIdConfigClass {
    public static final String PAYPAL_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";
}
