/*
 * Reply to payment activation, holding only a success flag.
 */
package com.obberix.smb.api.models;

public class ApiPaymentResponse
{
    public boolean success;
}
