/*
 * Decides at startup whether the user must log in or can go straight to StreamActivity, using four
 * auth values kept in the default SharedPreferences. If any value is missing, the login form is
 * built. If the stored token expires more than a day from now, the stored tokens go into
 * ApiHandler's static fields and the stream screen opens. Otherwise a refresh request is sent, and
 * it ends either in the stream screen or in the login form. Login and refresh both write the same
 * preference keys that onCreate reads, and both set ApiHandler.ApiAuthToken and ApiSessionToken
 * before leaving.
 */
package com.obberix.smb.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.obberix.smb.api.models.ApiAuthenticationRefreshRequest;
import com.obberix.smb.api.models.ApiAuthenticationRequest;
import com.obberix.smb.api.models.ApiAuthenticationResponse;
import com.obberix.smb.api.models.ApiSession;
import com.obberix.smb.api.models.ApiSignUpError;
import com.obberix.smb.api.models.ApiUser;
import com.obberix.smb.controls.SubwayFont;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class AuthenticateActivity extends AppCompatActivity {

    /**
     * These fields are package-private because the generated binder in this package assigns them
     * directly. They stay null until ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.btn_login)
    SubwayFont btn_login;
    @Bind(R.id.edittext_email)
    EditText edittext_email;
    @Bind(R.id.edittext_password)
    EditText edittext_password;
    @Bind(R.id.btn_signup)
    TextView btn_signup;
    @Bind(R.id.main_layout_wrap)
    LinearLayout main_layout_wrap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authentication);
        // This must follow setContentView, because binding looks up the ids in the layout just
        // set, and initializeUi uses these fields.
        ButterKnife.bind(this);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The window resizes when the soft keyboard opens, so the form shrinks to fit instead of
        // being overlapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // If any of the four values is missing (an empty string, or the -1 default for expiry),
        // there is no usable session and the login form is shown. For example, an install where
        // nobody has logged in yet stores no token and takes this branch.
        if (sharedPref.getString(getString(R.string.setting_auth_token), "").isEmpty() ||
                sharedPref.getString(getString(R.string.setting_auth_session_token), "").isEmpty() ||
                sharedPref.getLong(getString(R.string.setting_auth_expires_at), -1) == -1 ||
                sharedPref.getString(getString(R.string.setting_auth_refresh_token), "").isEmpty()) {

            this.initializeUi();
        } else {

            // This is stored as epoch milliseconds from session.expires_at.getTime() by both the
            // login and refresh paths.
            long expires_at = sharedPref.getLong(getString(R.string.setting_auth_expires_at), -1);
            // This is the current wall-clock time in milliseconds, on the same scale as
            // expires_at.
            long current_time = (new Date()).getTime();

            // DAY_IN_MILLIS is 24 hours. A token expiring in 3 hours gives 10800000, which is
            // below the limit, so it is refreshed. An already expired token gives a negative
            // difference and is also refreshed.
            if (expires_at - current_time < DateUtils.DAY_IN_MILLIS) {

                // The refresh request carries only the stored session and refresh tokens; the auth
                // token is not sent.
                ApiAuthenticationRefreshRequest apiAuthenticationRefreshRequest = new ApiAuthenticationRefreshRequest();
                apiAuthenticationRefreshRequest.auth_session = sharedPref.getString(getString(R.string.setting_auth_session_token), "");
                apiAuthenticationRefreshRequest.refresh_token = sharedPref.getString(getString(R.string.setting_auth_refresh_token), "");

                // The dialog is not cancelable, so the screen stays blocked until one of the
                // callbacks dismisses it.
                final MaterialDialog progressDialog = new MaterialDialog.Builder(AuthenticateActivity.this)
                        .title("Refreshing auth session")
                        .content("Please hold on...")
                        .cancelable(false)
                        .progress(true, 0)
                        .progressIndeterminateStyle(true).show();

                // Only a response that contains a session leads to the stream screen. A null
                // response, a response without a session, or a failure all fall back to the login
                // form.
                ApiHandler.getService().refreshAuthentication(apiAuthenticationRefreshRequest,
                        new Callback<ApiAuthenticationResponse>() {
                            @Override
                            public void success(final ApiAuthenticationResponse apiAuthenticationResponse, Response response) {
                                // Dismissal is posted through runOnUiThread, so it happens on the
                                // UI thread whichever thread delivers the callback.
                                AuthenticateActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });


                                // A null body is treated like a failed refresh.
                                if (apiAuthenticationResponse == null ) {

                                    AuthenticateActivity.this.initializeUi();

                                } else if (apiAuthenticationResponse.session != null) {
                                    ApiSession session = apiAuthenticationResponse.session;
                                    // The new tokens go into ApiHandler's shared static fields,
                                    // just as the no-refresh branch does with the stored values.
                                    ApiHandler.ApiAuthToken = session.auth_token;
                                    ApiHandler.ApiSessionToken = session.auth_session;

                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AuthenticateActivity.this);


                                    // This overwrites the same four keys that onCreate checks, so
                                    // the next launch sees the new expiry. It expects
                                    // session.expires_at to be set.
                                    SharedPreferences.Editor editor = sharedPref.edit();

                                    if (editor != null) {
                                        editor.putString(getString(R.string.setting_auth_token), session.auth_token);
                                        editor.putString(getString(R.string.setting_auth_session_token), session.auth_session);
                                        editor.putString(getString(R.string.setting_auth_refresh_token), session.refresh_token);
                                        editor.putLong(getString(R.string.setting_auth_expires_at), session.expires_at.getTime());
                                        // apply writes in the background, so goToStreamActivity
                                        // does not wait for the save.
                                        editor.apply();

                                    }

                                    AuthenticateActivity.this.goToStreamActivity();
                                } else {

                                    AuthenticateActivity.this.initializeUi();

                                }

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                AuthenticateActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });

                                // The old stored values are not cleared, so the next launch tries
                                // refreshing again.
                                AuthenticateActivity.this.initializeUi();
                            }
                        });
            } else {
                // The token expires more than a day out, so no network call is made. For example,
                // an expiry 30 hours ahead gives 108000000 ms, which is above the 86400000 limit.
                ApiHandler.ApiAuthToken = sharedPref.getString(getString(R.string.setting_auth_token), "");
                ApiHandler.ApiSessionToken = sharedPref.getString(getString(R.string.setting_auth_session_token), "");

                this.goToStreamActivity();
            }
        }
    }

    /**
     * Builds the login screen. It is called from onCreate, and from the refresh callbacks whenever
     * no usable session results. It sets orientation and form width, masks the password, attaches
     * the login handler, and shows or hides sign-up based on the stored customer type.
     */
    private void initializeUi(){

        this.setTitle(getString(R.string.app_name));

        // Tablets can rotate freely and get a fixed-width form; other devices are locked to
        // portrait.
        if (SiffHelper.checkIfTablet(AuthenticateActivity.this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Load the layout with new width here
            ViewGroup.LayoutParams params = main_layout_wrap.getLayoutParams();
            // Converts 380 dp to pixels for this screen. params is the live LayoutParams object,
            // so requestLayout is needed for the new width to take effect.
            params.width = (int)SiffHelper.convertDpToPixel(380, AuthenticateActivity.this);
            main_layout_wrap.requestLayout();

        } else {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        this.edittext_password.setTransformationMethod(new PasswordTransformationMethod());
        this.btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled at once so a second tap cannot start a second request.
                // The empty-input, success and failure paths each enable it again.
                AuthenticateActivity.this.btn_login.setEnabled(false);

                // Both values are trimmed, so whitespace-only input counts as empty, and spaces
                // around the password are dropped before sending.
                final String email = edittext_email.getText().toString().trim();
                final String password = edittext_password.getText().toString().trim();

                //validate and try and login, if success, save session lockally
                if (email.length() == 0 || password.length() == 0) {

                    AuthenticateActivity.this.btn_login.setEnabled(true);
                    Toast.makeText(AuthenticateActivity.this, "Please fill out both fields.", Toast.LENGTH_SHORT).show();

                } else {

                    ApiAuthenticationRequest apiAuthenticationRequest = new ApiAuthenticationRequest();
                    apiAuthenticationRequest.email = email;
                    apiAuthenticationRequest.password = password;

                    final MaterialDialog progressDialog = new MaterialDialog.Builder(AuthenticateActivity.this)
                            .title("Signing in")
                            .content("Please hold on...")
                            .cancelable(false)
                            .progress(true, 0)
                            .progressIndeterminateStyle(true).show();

                    // On success the session is stored and the stream screen opens. On failure the
                    // error body is shown in a dialog or toast.
                    ApiHandler.getService().authenticate(apiAuthenticationRequest,
                            new Callback<ApiAuthenticationResponse>() {
                                @Override
                                public void success(final ApiAuthenticationResponse apiAuthenticationResponse, Response response) {

                                    AuthenticateActivity.this.btn_login.setEnabled(true);
                                    AuthenticateActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });


                                    // A null body is treated as rejected credentials and the form
                                    // stays open.
                                    if (apiAuthenticationResponse == null) {
                                        Toast.makeText(AuthenticateActivity.this, "Login unsuccesful, try changing your input", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Sign-in analytics events are recorded for every non-null
                                        // response, including one that has no session.
                                        SiffHelper.handleFacebookSignInEvent(AuthenticateActivity.this);
                                        SiffHelper.handleFirebaseSignInEvent(FirebaseAnalytics.getInstance(AuthenticateActivity.this));
                                        ApiSession session = apiAuthenticationResponse.session;
                                        ApiUser user = apiAuthenticationResponse.user;

                                        // Without a session nothing is stored and no message is
                                        // shown; the user stays on the form.
                                        if (session != null) {
                                            ApiHandler.ApiAuthToken = session.auth_token;
                                            ApiHandler.ApiSessionToken = session.auth_session;

                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AuthenticateActivity.this);
                                            SharedPreferences.Editor editor = sharedPref.edit();

                                            if (editor != null) {
                                                // The master-schedule flag is true only when
                                                // user.abilities.Brand is a non-empty array; a null
                                                // anywhere along the chain gives false.
                                                editor.putBoolean(getString(R.string.setting_has_master_schedule), user != null && user.abilities != null && user.abilities.Brand != null && user.abilities.Brand.length > 0);

                                                editor.putString(getString(R.string.setting_auth_token), session.auth_token);
                                                editor.putString(getString(R.string.setting_auth_session_token), session.auth_session);
                                                editor.putString(getString(R.string.setting_auth_refresh_token), session.refresh_token);
                                                editor.putLong(getString(R.string.setting_auth_expires_at), session.expires_at.getTime());
                                                // The email is saved so that
                                                // NotificationTappedActivity can tell whether a
                                                // login has completed.
                                                editor.putString(getString(R.string.setting_auth_email_address), email);
                                                if (user != null) {
                                                    // created_at is stored as its toString text, not as
                                                    // milliseconds.
                                                    editor.putString(getString(R.string.setting_account_created), user.created_at.toString());
                                                    editor.putInt(getString(R.string.setting_user_id), user.id);
                                                }

                                                // If the response has no brand, the customer type
                                                // defaults to ENTERPRISE. initializeUi reads this
                                                // key later to decide whether to hide sign-up.
                                                if (apiAuthenticationResponse.user != null && apiAuthenticationResponse.user.brand != null) {
                                                    editor.putString(getString(R.string.setting_auth_customer_type), apiAuthenticationResponse.user.brand.customer_type);
                                                } else {
                                                    editor.putString(getString(R.string.setting_auth_customer_type), "ENTERPRISE");
                                                }

                                                editor.apply();

                                            }

                                            AuthenticateActivity.this.goToStreamActivity();
                                        }

                                    }

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    AuthenticateActivity.this.btn_login.setEnabled(true);
                                    AuthenticateActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });

                                    // The error body is parsed as JSON into ApiSignUpError. The
                                    // outer catch shows a generic connection message in three
                                    // cases: there is no response (as with a network error), the
                                    // body is not a TypedByteArray, or parsing throws.
                                    try {

                                        TypedByteArray data = (TypedByteArray)error.getResponse().getBody();
                                        // The bytes are decoded with the platform default charset.
                                        final String json = new String(data.getBytes());

                                        final ApiSignUpError apiSignUpError = new Gson().fromJson(json, ApiSignUpError.class);

                                        // The dialog uses message as its title and the first entry
                                        // of errors as its content. If that throws, the first
                                        // error is shown as a toast instead. If errors is null or
                                        // empty, the toast throws too, and control ends in the
                                        // outer catch.
                                        try {

                                            new MaterialDialog.Builder(AuthenticateActivity.this)
                                                    .title(apiSignUpError.message)
                                                    .content(apiSignUpError.errors[0])
                                                    .positiveText("OK")
                                                    .show();

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            Toast.makeText(AuthenticateActivity.this, apiSignUpError.errors[0], Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception ex) {
                                        Toast.makeText(AuthenticateActivity.this, "Could not authenticate, make sure you have a working internet connection. Please try again later.", Toast.LENGTH_SHORT).show();
                                    }




                                }
                            });
                }
            }
        });

        // The customer type was stored by an earlier login. Before any login it is empty, so the
        // sign-up link is shown.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String customer_type = settings.getString(getString(R.string.setting_auth_customer_type), "");
        if(customer_type.equals("ENTERPRISE")){
            this.btn_signup.setVisibility(View.GONE);
        } else {
            // The underline flag is ORed into the existing paint flags, so the other text flags
            // are kept.
            this.btn_signup.setPaintFlags(this.btn_signup.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            this.btn_signup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SignUpActivity opens on top of this activity, which stays in the back stack.
                    Intent intent = new Intent(AuthenticateActivity.this, SignUpActivity.class);
                    AuthenticateActivity.this.startActivity(intent);
                }
            });
        }

    }

    /**
     * Finishing here means Back from the stream screen does not return to login. CLEAR_TOP removes
     * any activities above an existing StreamActivity in the task.
     */
    private void goToStreamActivity() {
        Intent intent = new Intent(AuthenticateActivity.this, StreamActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back sends the whole task to the background instead of finishing the activity, so the
        // login screen stays alive underneath.
        this.moveTaskToBack(true);

    }
}
