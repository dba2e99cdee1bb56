/*
 * Collects a customer's name, company and country, takes a payment through the Braintree drop-in
 * screen and activates the account on the server. onCreate starts two background requests, one for
 * the Braintree client token and one for the country list that fills the spinner, then wires the
 * checkout button. Checkout validates the form and opens the drop-in with request code 99;
 * onActivityResult stores the returned nonce, and sendPaymentToServer posts it with the form
 * values. On success the trial payment reminders are marked read and a dialog ends the activity;
 * the token, nonce, country lists and selection live in static fields shared by every instance.
 */
package com.obberix.smb.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.obberix.smb.R;
import com.obberix.smb.SiffHelper;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.api.models.ApiClientToken;
import com.obberix.smb.api.models.ApiCountry;
import com.obberix.smb.api.models.ApiNotification;
import com.obberix.smb.api.models.ApiPaymentRequest;
import com.obberix.smb.api.models.ApiPaymentResponse;
import com.obberix.smb.api.models.ApiReadNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentActivity extends AppCompatActivity {

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.edittext_firstname) EditText edittext_firstname;
    @Bind(R.id.edittext_lastname) EditText edittext_lastname;
    @Bind(R.id.edittext_company) EditText edittext_company;

    @Bind(R.id.country_spinner) Spinner country_spinner;

    @Bind(R.id.btn_checkout) TextView btn_checkout;
    @Bind(R.id.bottom_text_view) TextView bottom_text_view;

    private MaterialDialog progressDialog;

    /**
     * countryNames and countryIds are parallel lists. The spinner shows countryNames, and the
     * selected position indexes countryIds, so both lists must keep the same length and order.
     */
    private static List<String> countryNames = Arrays.asList("Australia", "United States", "United Kingdom");
    private static List<String> countryIds = Arrays.asList("AU", "", "");
    /**
     * Holds the id sent as country_id. It starts as the first default id and changes only in the
     * spinner's selection listener, so a user who never touches the spinner is sent this value.
     */
    private static String currentCountrySelected = "AU";

    /**
     * Stays empty until getClientToken's request succeeds; onBraintreeSubmit passes whatever value
     * it holds at the moment of the click.
     */
    private static String clientToken = "";
    /**
     * Set in onActivityResult just before sendPaymentToServer copies it into the request.
     */
    private static String paymentNonce = "";

    /**
     * [1] and [2] are placeholders that setBottomText replaces with the days left and the billing
     * date.
     */
    private static String bottomText = "Not feeling like signing up yet? No worries! You still have [1] days of your free trial left, so you won't be billed until [2].";

    /**
     * The trial days left, from the reminder that opened this screen.
     */
    public static final String EXTRA_DAYS_LEFT = "days_left";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Tablets may rotate freely; other devices are held in portrait.
        if (SiffHelper.checkIfTablet(PaymentActivity.this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Both requests run asynchronously, so the form can be shown and used before either
        // callback has filled in the token or the country list.
        getClientToken();
        getCountries();

        btn_checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBraintreeSubmit(v);
            }
        });

        setBottomText();

    }

    /**
     * Checks the trimmed fields in the order first name, last name, company, and toasts only the
     * first one found empty. For example, a first name of three spaces gives the first-name
     * message even when the other two are also blank. Returns true only when all three have text.
     */
    private boolean validateForm(){
        boolean valid = false;
        final String firstName = edittext_firstname.getText().toString().trim();
        final String lastName = edittext_lastname.getText().toString().trim();
        final String companyName = edittext_company.getText().toString().trim();

        if (firstName.length() == 0){
            Toast.makeText(PaymentActivity.this, "Please enter your first name.", Toast.LENGTH_SHORT).show();
        }else if (lastName.length() == 0){
            Toast.makeText(PaymentActivity.this, "Please enter your last name.", Toast.LENGTH_SHORT).show();
        }else if (companyName.length() == 0){
            Toast.makeText(PaymentActivity.this, "Please enter your company name.", Toast.LENGTH_SHORT).show();
        }else{
            valid = true;
        }

        return valid;
    }

    public void onBraintreeSubmit(View v) {
        if (validateForm()){
            // Request code 99 must match the check in onActivityResult, otherwise the drop-in
            // result is ignored.
            DropInRequest dropInRequest = new DropInRequest().clientToken(clientToken);
            dropInRequest.disablePayPal();
            startActivityForResult(dropInRequest.getIntent(PaymentActivity.this), 99);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == 99) {
            // A cancelled drop-in falls through both branches and leaves the form as it was.
            if (resultCode == RESULT_OK) {
                // The drop-in result carries the chosen payment method; only its nonce is kept and
                // sent to the server.
                DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
                // send the payment method nonce to the server
                paymentNonce = result.getPaymentMethodNonce().getNonce();
                sendPaymentToServer();

            }
            else if (resultCode != RESULT_CANCELED) {
                Exception error = (Exception)data.getSerializableExtra(DropInActivity.EXTRA_ERROR);
            }
        }
    }

    private void sendPaymentToServer(){

        // The fields are read again here rather than passed in, so the values sent are those on
        // screen when the drop-in returned, trimmed the same way validateForm checked them.
        String first_name = edittext_firstname.getText().toString().trim();
        String last_name = edittext_lastname.getText().toString().trim();
        String company_name = edittext_company.getText().toString().trim();
        String country_id = currentCountrySelected;

        ApiPaymentRequest apiPaymentRequest = new ApiPaymentRequest();
        apiPaymentRequest.first_name = first_name;
        apiPaymentRequest.last_name = last_name;
        apiPaymentRequest.company_name = company_name;
        apiPaymentRequest.country_id = country_id;
        apiPaymentRequest.payment_nonce = paymentNonce;

        // The user cannot cancel this dialog; only the success or failure callback below dismisses
        // it.
        progressDialog = new MaterialDialog.Builder(this)
                .title("Payment in progress")
                .content("Please hold on...")
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();

        ApiHandler.getService().activatePayment(apiPaymentRequest, new Callback<ApiPaymentResponse>() {
            @Override
            public void success(ApiPaymentResponse apiPaymentResponse, Response response) {

                PaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                // Marking the reminders read is a separate request whose outcome does not change
                // what the user sees here.
                paymentSucceeded();
                // Pressing OK or dismissing the dialog in any other way both finish the activity.
                new MaterialDialog.Builder(PaymentActivity.this)
                        .title("Account activated")
                        .content("Your account has been activated successfully, thanks! Enjoy your music!")
                        .positiveText("OK")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                PaymentActivity.this.finish();
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                PaymentActivity.this.finish();
                            }
                        })
                        .show();
            }
            @Override
            public void failure(RetrofitError error) {

                PaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

                // The activity stays open after a failure, so the user can press checkout again
                // and go through the drop-in for a new nonce.
                Toast.makeText(PaymentActivity.this, "Could not activate payment, please try again with a different creditcard.", Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Fetches the account's notifications and marks read each one whose type is the intermediate
     * or the final trial payment reminder, with one request per match. A failed fetch is ignored.
     */
    private void paymentSucceeded(){
        //Get the notifications of the account
        ApiHandler.getService().getNotifications(new Callback<ArrayList<ApiNotification>>() {
            @Override
            public void success(ArrayList<ApiNotification> apiNotifications, Response response) {
                if (apiNotifications.size() > 0) {
                    for (int x = 0; x < apiNotifications.size(); x++) {

                        if (apiNotifications.get(x).type.equals("Notifications::IntermediateTrialPaymentReminder")) {
                            markNotificationRead(apiNotifications.get(x).id);
                        }

                        if (apiNotifications.get(x).type.equals("Notifications::FinalTrialPaymentReminder")) {
                            markNotificationRead(apiNotifications.get(x).id);
                        }

                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void markNotificationRead(int id){
        ApiHandler.getService().setNotificationRead(id, new Callback<ApiReadNotification>() {
            @Override
            public void success(ApiReadNotification apiReadNotification, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {
                // A failed mark is only reported in a toast and is not retried.
                Toast.makeText(PaymentActivity.this, "markNotificationRead:" + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getCountries(){
        ApiHandler.getService().getCountries(new Callback<ArrayList<ApiCountry>>() {
            @Override
            public void success(ArrayList<ApiCountry> apiCountries, Response response) {
                // New lists are needed because the initial ones from Arrays.asList are fixed-size
                // and would throw on add. Both lists are rebuilt in the same loop, so index x
                // names the same country in each.
                countryNames = new ArrayList<>();
                countryIds = new ArrayList<>();
                for (int x=0;x<apiCountries.size();x++){
                    countryNames.add(apiCountries.get(x).name);
                    countryIds.add(apiCountries.get(x).id);
                }
                setDropDownList();
            }

            // On failure the default lists remain and setDropDownList is not called, so the
            // spinner gets no adapter and currentCountrySelected keeps its default.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getClientToken(){
        ApiHandler.getService().getClientToken(new Callback<ApiClientToken>() {
            @Override
            public void success(ApiClientToken apiClientToken, Response response) {
                    clientToken = apiClientToken.client_token;
            }

            // A failed request leaves clientToken unchanged.
            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void setBottomText(){
        // Without the extra, daysLeft defaults to 0 and the billing date is today.
        int daysLeft = getIntent().getIntExtra(EXTRA_DAYS_LEFT, 0);
        // DAY_IN_MILLIS is a long, so the product is computed in long arithmetic; for 3 days it
        // adds 259200000 ms to the current time.
        Date billingDate = new Date(System.currentTimeMillis() + daysLeft * DateUtils.DAY_IN_MILLIS);
        // Each placeholder is replaced wherever it occurs. The date is written as day number, full
        // month name and four-digit year, with English month names whatever the device locale.
        bottom_text_view.setText(bottomText.replace("[1]", String.valueOf(daysLeft))
                .replace("[2]", new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(billingDate)));
    }

    private void setDropDownList(){
        // The adapter reads countryNames as it stands now, so this must run after getCountries has
        // refilled both lists.
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country_spinner.setAdapter(adapter);
        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes countryIds directly. This holds only while
                // countryIds is the list rebuilt alongside the names given to the adapter.
                currentCountrySelected = countryIds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, and the toolbar has no
        // up button, so Back never closes this screen.
        moveTaskToBack(true);
    }
}
