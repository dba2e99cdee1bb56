/*
 * Shows no layout and only routes the user. If no login email is stored in the default
 * SharedPreferences, it starts AuthenticateActivity with FLAG_ACTIVITY_NEW_TASK; in both cases it
 * then finishes. The email key is the one AuthenticateActivity writes after a successful login.
 */
package com.obberix.smb.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.obberix.smb.R;

public class NotificationTappedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String emailAddress = sharedPref.getString(this.getString(R.string.setting_auth_email_address), "");

        if (emailAddress.isEmpty()) {

            Intent intent = new Intent(NotificationTappedActivity.this, AuthenticateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {

            finish();

        }


    }

    @Override
    public void onBackPressed() {

        this.moveTaskToBack(true);

    }
}
