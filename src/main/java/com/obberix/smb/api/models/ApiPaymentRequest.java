/*
 * Payment activation body: a payment nonce plus name, company and country id.
 */
package com.obberix.smb.api.models;

public class ApiPaymentRequest
{
    public String payment_nonce;
    public String first_name;
    public String last_name;
    public String company_name;
    public String country_id;
}
