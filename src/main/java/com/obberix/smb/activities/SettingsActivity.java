/*
 * Shows who is signed in and the app version, and signs the user out. onCreate reads the saved
 * email to fill the signed-in label, then wires the sign-out card. Sign-out cancels a
 * notification, calls SiffHelper's reset, stops ObbeRixService, blanks the saved auth values,
 * resets ApiHandler's in-memory tokens and opens AuthenticateActivity. The toolbar's up button
 * simply finishes the activity.
 */
package com.obberix.smb.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.obberix.smb.R;
import com.obberix.smb.SiffHelper;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.services.ObbeRixService;

public class SettingsActivity extends AppCompatActivity {

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.txt_signed_in_as) TextView txt_signed_in_as;
    @Bind(R.id.txt_settings_version) TextView txt_settings_version;
    @Bind(R.id.cv_sign_out) CardView cv_sign_out;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (SiffHelper.checkIfTablet(SettingsActivity.this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        // An empty or missing email leaves the label blank rather than showing "Signed in as" with
        // nothing after it.
        if (!sharedPref.getString(getString(R.string.setting_auth_email_address),"").isEmpty()) {
            txt_signed_in_as.setText("Signed in as " + sharedPref.getString(getString(R.string.setting_auth_email_address), ""));
        } else {
            txt_signed_in_as.setText("");
        }

        // The version text is a fixed string here, not read from the package.
        txt_settings_version.setText("1.3.1 - 7");

        cv_sign_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the app fresh
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                SharedPreferences.Editor editor = sharedPref.edit();

                NotificationManager nManager = (NotificationManager) SettingsActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Only the notification posted under this id is removed.
                nManager.cancel(7232138);


                SiffHelper.handleResetEverything(SettingsActivity.this);

                stopService(new Intent(SettingsActivity.this, ObbeRixService.class));
                if (editor != null) {
                    // Empty strings and a zero expiry replace the stored auth values, so the
                    // signed-in check above sees an empty email on the next visit.
                    editor.putString(getString(R.string.setting_auth_token), "");
                    editor.putString(getString(R.string.setting_auth_session_token), "");
                    editor.putString(getString(R.string.setting_auth_refresh_token), "");
                    editor.putLong(getString(R.string.setting_auth_expires_at), 0);
                    editor.putString(getString(R.string.setting_auth_email_address), "");
                    editor.putString(getString(R.string.setting_auth_customer_type), "");
                    editor.apply();
                }

                // The static tokens on ApiHandler are reset too, since clearing preferences does
                // not change values already held in memory.
                ApiHandler.ApiAuthToken = "notset";
                ApiHandler.ApiSessionToken = "notset";

                Intent intent = new Intent(SettingsActivity.this, AuthenticateActivity.class);
                // If AuthenticateActivity is already in the back stack, the activities above it
                // are closed; finish then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up finishes this screen, and the item is still passed to the superclass afterwards.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                SettingsActivity.this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
