/*
 * Runs the account sign-up screen: it shows a form, checks the input when the sign-up button is
 * tapped, sends a sign-up request and, once that succeeds, logs in with the same email and
 * password and opens the stream screen. onCreate binds the views, fills in the terms link and
 * country list, hides and prefills the name and company fields, and wires the button to
 * validateForm. validateForm posts the request through ApiHandler, and its success callback calls
 * logInUser. logInUser stores the returned session in ApiHandler's static tokens and the default
 * shared preferences before goToStreamActivity replaces this screen. progressDialog is shared
 * across these steps: validateForm creates it and whichever callback ends the flow dismisses it.
 */
package com.obberix.smb.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.obberix.smb.R;
import com.obberix.smb.SiffHelper;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.api.models.ApiAuthenticationRequest;
import com.obberix.smb.api.models.ApiAuthenticationResponse;
import com.obberix.smb.api.models.ApiSession;
import com.obberix.smb.api.models.ApiSignUpError;
import com.obberix.smb.api.models.ApiSignUpRequest;
import com.obberix.smb.api.models.ApiSignUpResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SignUpActivity extends AppCompatActivity {
    /**
     * These fields are filled by SignUpActivity$$ViewBinder through ButterKnife.bind in onCreate
     * and are null before that call.
     */
    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.edittext_firstname) EditText edittext_firstname;
    @Bind(R.id.edittext_lastname) EditText edittext_lastname;
    @Bind(R.id.edittext_company) EditText edittext_company;
    @Bind(R.id.edittext_email) EditText edittext_email;
    @Bind(R.id.edittext_password) EditText edittext_password;
    @Bind(R.id.edittext_password_confirm) EditText edittext_password_confirm;
    @Bind(R.id.country_spinner) Spinner country_spinner;
    @Bind(R.id.btn_signup) TextView btn_signup;
    @Bind(R.id.txt_terms_link) TextView txt_terms_link;
    @Bind(R.id.checkbox_read_terms) CheckBox checkbox_read_terms;

    /**
     * A modal, non-cancelable spinner shown while the sign-up and login calls run; it is created
     * anew on each accepted submit and dismissed by each callback that ends the flow.
     */
    private MaterialDialog progressDialog;

    /**
     * These are display labels only; their order matches the spinner positions.
     */
    private static final String[] countryNames = { "Australia", "United States", "United Kingdom" };
    /**
     * This is the country code put in the request. It is static and nothing in this class assigns
     * it after initialization, so the spinner selection does not change it and each request
     * carries "AU".
     */
    private static String currentCountrySelected = "AU";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // This must come after setContentView so the ids resolve, and before setSupportActionBar,
        // which needs the bound toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Tablets may rotate freely by sensor; other devices are locked to portrait.
        if (SiffHelper.checkIfTablet(SignUpActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // LinkMovementMethod is what lets a tap on the anchor in the HTML text open its href;
        // without it the link would render but not respond.
        txt_terms_link.setMovementMethod(LinkMovementMethod.getInstance());
        txt_terms_link.setClickable(true);
        txt_terms_link.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "I read the <a href=\"https://www.company.example/legal/terms-of-use/\">terms and conditions.</a>";
        // Html.fromHtml turns the anchor tag into a clickable URL span over the link text.
        txt_terms_link.setText(Html.fromHtml(text));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countryNames);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country_spinner.setAdapter(adapter);

        // Both handlers are empty, so choosing a country changes nothing else in this class.
        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Name, company and country inputs are hidden and prefilled with placeholder values
        edittext_firstname.setText("First Name");
        edittext_firstname.setVisibility(View.GONE);
        edittext_lastname.setText("Last Name");
        edittext_lastname.setVisibility(View.GONE);
        edittext_company.setText("Company Name");
        edittext_company.setVisibility(View.GONE);
        country_spinner.setVisibility(View.GONE);

        // validateForm does all the work; a tap sends nothing unless every check passes.
        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateForm();
            }
        });
    }

    /**
     * Checks the trimmed inputs in a fixed order, shows a toast for only the first failing rule,
     * and stops there. Because the name and company fields are prefilled in onCreate, those three
     * checks pass unless that text is cleared. Trimming means a password of "  abc12 " counts as
     * five characters and fails the minimum; the trimmed form is also what gets sent.
     */
    private void validateForm()
    {
        String firstName = edittext_firstname.getText().toString().trim();
        String lastName = edittext_lastname.getText().toString().trim();
        String companyName = edittext_company.getText().toString().trim();
        String emailAddress = edittext_email.getText().toString().trim();
        String password = edittext_password.getText().toString().trim();
        String passwordConfirm = edittext_password_confirm.getText().toString().trim();
        String country = currentCountrySelected;

        if (firstName.length() == 0)
        {
            Toast.makeText(SignUpActivity.this, "Please enter your first name.", Toast.LENGTH_SHORT).show();
        }
        else if (lastName.length() == 0)
        {
            Toast.makeText(SignUpActivity.this, "Please enter your last name.", Toast.LENGTH_SHORT).show();
        }
        else if (companyName.length() == 0)
        {
            Toast.makeText(SignUpActivity.this, "Please enter your company name.", Toast.LENGTH_SHORT).show();
        }
        else if (!SiffHelper.isValidEmail(emailAddress))
        {
            Toast.makeText(SignUpActivity.this, "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
        }
        else if (password.length() < 6)
        {
            Toast.makeText(SignUpActivity.this, "Your password must be at least 6 characters long.", Toast.LENGTH_SHORT).show();
        }
        else if (passwordConfirm.length() == 0)
        {
            Toast.makeText(SignUpActivity.this, "Please enter your password confirmation.", Toast.LENGTH_SHORT).show();
        }
        else if (!password.equals(passwordConfirm))
        {
            Toast.makeText(SignUpActivity.this, "Your password and your password confirmation does not match.", Toast.LENGTH_SHORT).show();
        }
        else if (!checkbox_read_terms.isChecked())
        {
            Toast.makeText(SignUpActivity.this, "Please accept our terms and conditions before continuing", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The button is disabled before the request so a second tap cannot send a duplicate
            // sign-up; each callback that ends the flow re-enables it.
            btn_signup.setEnabled(false);
            ApiSignUpRequest apiSignUpRequest = new ApiSignUpRequest();
            apiSignUpRequest.first_name = firstName;
            apiSignUpRequest.last_name = lastName;
            apiSignUpRequest.company_name = companyName;
            apiSignUpRequest.email = emailAddress;
            apiSignUpRequest.password = password;
            apiSignUpRequest.password_confirmation = passwordConfirm;
            apiSignUpRequest.country_id = country;

            // Kept in the field so the later callbacks, including those in logInUser, can dismiss
            // it.
            progressDialog = new MaterialDialog.Builder(SignUpActivity.this)
                    .title("Signing up")
                    .content("Please hold on...")
                    .cancelable(false)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .show();

            // This call is asynchronous. On success the dialog stays up and the button stays
            // disabled, because the flow continues into logInUser.
            ApiHandler.getService().signUp(apiSignUpRequest, new Callback<ApiSignUpResponse>() {
                @Override
                public void success(ApiSignUpResponse apiSignUpResponse, Response response)
                {
                    // Analytics events are recorded only once the server accepts the sign-up, and
                    // before the login is attempted.
                    SiffHelper.handleFacebookSignUpEvent(SignUpActivity.this);
                    SiffHelper.handleFirebaseSignUpEvent(FirebaseAnalytics.getInstance(SignUpActivity.this));

                    logInUser();
                }

                @Override
                public void failure(RetrofitError error)
                {
                    btn_signup.setEnabled(true);
                    // Dismissal is posted to the UI thread and happens only if the dialog exists
                    // and is still showing.
                    SignUpActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                    });

                    // Reads the error body as JSON into ApiSignUpError. When the failure has no
                    // HTTP response, as with a network error, r is null and r.getBody() throws.
                    // That case, a body that is not a TypedByteArray, or unparsable JSON all end
                    // in the outer catch and its generic toast.
                    try
                    {
                        Response r = error.getResponse();
                        String json = new String(((TypedByteArray)r.getBody()).getBytes());
                        ApiSignUpError apiSignUpError = new Gson().fromJson(json, ApiSignUpError.class);
                        try
                        {
                            // Shows the server's message as the title and only the first entry of
                            // errors as the body.
                            new MaterialDialog.Builder(SignUpActivity.this)
                                    .title(apiSignUpError.message)
                                    .content(apiSignUpError.errors[0])
                                    .positiveText("OK")
                                    .show();
                        }
                        catch (Exception et)
                        {
                            // If the dialog cannot be built, the first error is shown as a toast
                            // instead. Should that also throw, for example with an empty errors
                            // array, the outer catch handles it.
                            et.printStackTrace();
                            Toast.makeText(SignUpActivity.this, apiSignUpError.errors[0], Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                        Toast.makeText(SignUpActivity.this, "Sign up threw exception: " + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Reads the email and password again from the same fields, trimmed just as validateForm sent
     * them, and authenticates with them. This signs the new account in without a separate login
     * step.
     */
    private void logInUser()
    {
        String emailAddress = edittext_email.getText().toString().trim();
        String password = edittext_password.getText().toString().trim();

        ApiAuthenticationRequest apiAuthenticationRequest = new ApiAuthenticationRequest();
        apiAuthenticationRequest.email = emailAddress;
        apiAuthenticationRequest.password = password;
        ApiHandler.getService().authenticate(apiAuthenticationRequest, new Callback<ApiAuthenticationResponse>() {
            @Override
            public void success(ApiAuthenticationResponse authenticationResponse, Response response) {
                btn_signup.setEnabled(true);
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });

                // A null response leads to the toast below. A response whose session is null shows
                // nothing and leaves the user on this screen with the button already re-enabled.
                if (authenticationResponse != null)
                {
                    ApiSession session = authenticationResponse.session;
                    if (session != null)
                    {
                        // The static ApiHandler tokens take effect for later calls at once, while
                        // the preferences below store them on disk.
                        ApiHandler.ApiAuthToken = session.auth_token;
                        ApiHandler.ApiSessionToken = session.auth_session;

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        if (editor != null)
                        {
                            // This is true only when user, abilities and abilities.Brand are all
                            // non-null and Brand has at least one element; an empty Brand array,
                            // for example, stores false.
                            editor.putBoolean(getString(R.string.setting_has_master_schedule), authenticationResponse.user != null && authenticationResponse.user.abilities != null && authenticationResponse.user.abilities.Brand != null && authenticationResponse.user.abilities.Brand.length > 0);
                            editor.putString(getString(R.string.setting_auth_token), session.auth_token);
                            editor.putString(getString(R.string.setting_auth_session_token), session.auth_session);
                            editor.putString(getString(R.string.setting_auth_refresh_token), session.refresh_token);
                            // Stored as epoch milliseconds from the Date's getTime.
                            editor.putLong(getString(R.string.setting_auth_expires_at), session.expires_at.getTime());
                            editor.putString(getString(R.string.setting_auth_email_address), emailAddress);
                            // Without a user brand, the customer type defaults to ENTERPRISE.
                            if (authenticationResponse.user != null && authenticationResponse.user.brand != null)
                            {
                                editor.putString(getString(R.string.setting_auth_customer_type), authenticationResponse.user.brand.customer_type);
                            }
                            else
                            {
                                editor.putString(getString(R.string.setting_auth_customer_type), "ENTERPRISE");
                            }
                            // apply writes to disk asynchronously but updates the in-memory values
                            // at once, so the next activity can read them right away.
                            editor.apply();
                        }

                        // Navigation happens only when a session was returned.
                        goToStreamActivity();
                    }
                }
                else
                {
                    Toast.makeText(SignUpActivity.this, "Login unsuccesful, try changing your input", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                btn_signup.setEnabled(true);
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
                // Every authentication failure gets this same message, whatever its cause.
                Toast.makeText(SignUpActivity.this,
                        "Could not authenticate, make sure you have a working internet connection. Please try again later.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing StreamActivity in the task, and
     * finish removes this screen, so pressing back does not return to the sign-up form.
     */
    private void goToStreamActivity()
    {
        Intent myIntent = new Intent(SignUpActivity.this, StreamActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }

    /**
     * The toolbar's up button (android.R.id.home) closes this screen. Every item, home included,
     * is still passed to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
            {
                finish();
                break;
            }
            default:
            {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
