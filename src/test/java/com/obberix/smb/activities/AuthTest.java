/*
 * Drives the sign-in, sign-up, session-resume, sign-out and notification-tap flows through real
 * activities, against the backend that AppTestBase starts for each test. It checks what ends up in
 * the default SharedPreferences, in ApiHandler's static tokens, in toasts and dialogs, and which
 * activity is started next. Most tests submit a form and then spin the looper with Host.idleUntil
 * until the activity finishes or a dialog shows. They then read the next started intent from the
 * application shadow.
 */
package com.obberix.smb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obberix.smb.AppTestBase;
import com.obberix.smb.R;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.services.ObbeRixService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTestBase {

    private static final long DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the following
     * launch, and null once none is left. expiringSessionIsRefreshed relies on this to discard the
     * first sign-in's launch.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Polled by Host.idleUntil. While a progress dialog is the latest dialog this stays false,
     * until the message dialog replaces it.
     */
    private static boolean isMaterialDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the progress dialogs have a progress bar, the server's message has none
        return dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getProgressBar() == null;
    }

    /**
     * Casts without checking, so it is only called after isMaterialDialogShowing has returned
     * true.
     */
    private static String dialogTitle() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    /**
     * Writes a session for the form to find on start. The session and refresh tokens are derived
     * from the given token, and the expiry is relative to now: expiresInMs of 2 * DAY puts it two
     * days ahead. commit rather than apply makes the values readable before the activity is built.
     */
    private void storeSession(String token, long expiresInMs) {
        prefs().edit()
                .putString(key(R.string.setting_auth_token), token)
                .putString(key(R.string.setting_auth_session_token), "session-" + token)
                .putString(key(R.string.setting_auth_refresh_token), "refresh-" + token)
                .putLong(key(R.string.setting_auth_expires_at), System.currentTimeMillis() + expiresInMs)
                .commit();
    }

    @Test
    public void signInStoresSessionAndOpensPlayer() {
        AuthenticateActivity form = submitSignIn("manager@brand.example", "secret123");
        // The form finishes only once the server's answer is handled, so after this wait the prefs
        // and ApiHandler are already set.
        assertTrue(Host.idleUntil(form::isFinishing));

        assertEquals(StreamActivity.class.getName(), nextStarted().getComponent().getClassName());
        String token = prefs().getString(key(R.string.setting_auth_token), "");
        assertFalse(token.isEmpty());
        assertEquals(token, ApiHandler.ApiAuthToken);
        assertEquals(prefs().getString(key(R.string.setting_auth_session_token), ""), ApiHandler.ApiSessionToken);
        assertFalse(prefs().getString(key(R.string.setting_auth_refresh_token), "").isEmpty());
        // The stored expiry must lie more than 29 days ahead of now.
        assertTrue(prefs().getLong(key(R.string.setting_auth_expires_at), 0) > System.currentTimeMillis() + 29 * DAY);
        assertEquals("manager@brand.example", prefs().getString(key(R.string.setting_auth_email_address), ""));
        assertEquals("ENTERPRISE", prefs().getString(key(R.string.setting_auth_customer_type), ""));
        assertTrue(prefs().getBoolean(key(R.string.setting_has_master_schedule), false));
        assertEquals(1, prefs().getInt(key(R.string.setting_user_id), 0));
        assertFalse(prefs().getString(key(R.string.setting_account_created), "").isEmpty());
    }

    @Test
    public void emptyFieldsAskForBoth() {
        // A password of only spaces is refused like an empty one. The toast below, and the absence
        // of any dialog or launch, show the check runs before any request.
        AuthenticateActivity form = submitSignIn("manager@brand.example", "  ");
        // One pass of the main looper delivers the toast; nothing here waits on the network.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Please fill out both fields.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
        // The button stays enabled, so the user can correct the form and send it again.
        assertTrue(form.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        AuthenticateActivity form = submitSignIn("manager@brand.example", "wrong-password");
        // The server's rejection text arrives as the title of a dialog, not as a toast.
        assertTrue(Host.idleUntil(AuthTest::isMaterialDialogShowing));
        assertEquals("Invalid email or password", dialogTitle());
        assertTrue(form.findViewById(R.id.btn_login).isEnabled());
        assertNull(nextStarted());
        // A failed sign-in writes no token; the empty default shows the key was never set.
        assertEquals("", prefs().getString(key(R.string.setting_auth_token), ""));
    }

    @Test
    public void storedSessionResumesWithoutRequest() {
        // With two days left, the stored session counts as valid.
        storeSession("stored-token", 2 * DAY);
        Robolectric.buildActivity(AuthenticateActivity.class).setup();

        // no looper idling: the player opens at once, without asking the server
        assertEquals(StreamActivity.class.getName(), nextStarted().getComponent().getClassName());
        // ApiHandler's static tokens are loaded from prefs here, since no server answer was
        // awaited.
        assertEquals("stored-token", ApiHandler.ApiAuthToken);
        assertEquals("session-stored-token", ApiHandler.ApiSessionToken);
    }

    @Test
    public void expiringSessionIsRefreshed() {
        AuthenticateActivity first = submitSignIn("manager@brand.example", "secret123");
        assertTrue(Host.idleUntil(first::isFinishing));
        // Discards the first sign-in's StreamActivity launch, so the next read sees only the
        // second form's launch.
        nextStarted();
        String oldToken = prefs().getString(key(R.string.setting_auth_token), "");
        // Moves the expiry to one hour ahead. Unlike the two days in
        // storedSessionResumesWithoutRequest, this makes the next start refresh the session.
        prefs().edit().putLong(key(R.string.setting_auth_expires_at), System.currentTimeMillis() + 3600000L).commit();

        AuthenticateActivity second = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        assertTrue(Host.idleUntil(second::isFinishing));
        assertEquals(StreamActivity.class.getName(), nextStarted().getComponent().getClassName());
        String newToken = prefs().getString(key(R.string.setting_auth_token), "");
        // A different token shows a refresh call was made, rather than the stored session being
        // reused.
        assertNotEquals(oldToken, newToken);
        assertEquals(newToken, ApiHandler.ApiAuthToken);
        assertTrue(prefs().getLong(key(R.string.setting_auth_expires_at), 0) > System.currentTimeMillis() + DAY);
    }

    @Test
    public void refusedRefreshShowsFormWithoutSignUpForEnterprise() {
        // The refresh for this stored token is expected to be refused.
        storeSession("unknown-token", 3600000L);
        prefs().edit().putString(key(R.string.setting_auth_customer_type), "ENTERPRISE").commit();
        AuthenticateActivity form = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();

        // The test takes a click listener on the login button as the sign that the form has fallen
        // back to showing itself.
        assertTrue(Host.idleUntil(() -> form.findViewById(R.id.btn_login).hasOnClickListeners()));
        assertFalse(form.isFinishing());
        assertNull(nextStarted());
        // For ENTERPRISE customers the sign-up link is hidden, while openSignUp shows a fresh form
        // keeps it visible.
        assertEquals(View.GONE, form.findViewById(R.id.btn_signup).getVisibility());
    }

    private SignUpActivity openSignUp() {
        AuthenticateActivity form = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        TextView link = form.findViewById(R.id.btn_signup);
        // The link's underline is set through paint flags, and that is what this bit test checks.
        assertTrue((link.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
        link.performClick();
        return Host.follow(SignUpActivity.class);
    }

    /**
     * Sets every field before clicking, so each call sends a whole form rather than a change to
     * one field.
     */
    private static void fillSignUp(SignUpActivity signUp, String email, String password, String confirmation, boolean terms) {
        ((EditText) signUp.findViewById(R.id.edittext_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.edittext_password)).setText(password);
        ((EditText) signUp.findViewById(R.id.edittext_password_confirm)).setText(confirmation);
        ((CheckBox) signUp.findViewById(R.id.checkbox_read_terms)).setChecked(terms);
        signUp.findViewById(R.id.btn_signup).performClick();
    }

    @Test
    public void signUpThenSignsInAndOpensPlayer() {
        SignUpActivity signUp = openSignUp();
        fillSignUp(signUp, "new@cafe.example", "newpass1", "newpass1", true);

        // A successful sign-up finishes the sign-up screen, and the next launch is the player.
        assertTrue(Host.idleUntil(signUp::isFinishing));
        assertEquals(StreamActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("new@cafe.example", prefs().getString(key(R.string.setting_auth_email_address), ""));
        // A new account is stored as SMB, while signInStoresSessionAndOpensPlayer's account is
        // stored as ENTERPRISE.
        assertEquals("SMB", prefs().getString(key(R.string.setting_auth_customer_type), ""));
        assertEquals(prefs().getString(key(R.string.setting_auth_token), ""), ApiHandler.ApiAuthToken);
    }

    @Test
    public void signUpChecksTheFormInOrder() {
        SignUpActivity signUp = openSignUp();
        // Each later fill fixes one more fault, so the toasts show the order of the checks: email
        // format, password of at least 6 characters ("short" has 5), confirmation given,
        // confirmation equal, terms accepted.
        fillSignUp(signUp, "not-an-email", "short", "", false);
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        fillSignUp(signUp, "new@cafe.example", "short", "", false);
        assertEquals("Your password must be at least 6 characters long.", ShadowToast.getTextOfLatestToast());
        fillSignUp(signUp, "new@cafe.example", "newpass1", "", false);
        assertEquals("Please enter your password confirmation.", ShadowToast.getTextOfLatestToast());
        fillSignUp(signUp, "new@cafe.example", "newpass1", "newpass2", false);
        assertEquals("Your password and your password confirmation does not match.", ShadowToast.getTextOfLatestToast());
        fillSignUp(signUp, "new@cafe.example", "newpass1", "newpass1", false);
        assertEquals("Please accept our terms and conditions before continuing", ShadowToast.getTextOfLatestToast());
        // None of the faulty forms reached the server: no dialog was ever shown and the button is
        // still enabled.
        assertTrue(signUp.findViewById(R.id.btn_signup).isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpWithTakenEmailShowsServerMessage() {
        SignUpActivity signUp = openSignUp();
        // Uses the same address that the sign-in tests sign in with, so the server refuses it as
        // taken.
        fillSignUp(signUp, "manager@brand.example", "newpass1", "newpass1", true);

        assertTrue(Host.idleUntil(AuthTest::isMaterialDialogShowing));
        assertEquals("Email has already been taken", dialogTitle());
        assertFalse(signUp.isFinishing());
        assertTrue(signUp.findViewById(R.id.btn_signup).isEnabled());
    }

    /** A server that answers every call with a session and no user, as a sign-in answer may come. */
    private static HttpServer serveSessionWithoutUser() throws IOException {
        // The answer carries a session with a fixed expiry and no user object at all.
        byte[] body = "{\"session\":{\"auth_token\":\"t\",\"auth_session\":\"s\",\"refresh_token\":\"r\",\"expires_at\":\"2030-01-01T00:00:00\"}}".getBytes();
        // Port 0 lets the system pick any free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context answers every path and method with the same body and status 200.
        server.createContext("/", exchange -> {
            // The declared length equals the byte array's length, so the client reads exactly this
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points ApiHandler's service at this server, so later requests in the test are answered
        // here.
        ApiHandler.initializeNewApiService("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    @Test
    public void sessionWithoutUserIsStoredAndOpensPlayer() throws IOException {
        HttpServer server = serveSessionWithoutUser();
        AuthenticateActivity form = submitSignIn("manager@brand.example", "secret123");
        assertTrue(Host.idleUntil(form::isFinishing));
        assertEquals(StreamActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("t", prefs().getString(key(R.string.setting_auth_token), ""));
        // The default passed is true, so false means the flag was written as false, not left
        // unset.
        assertFalse(prefs().getBoolean(key(R.string.setting_has_master_schedule), true));

        // Clears prefs so the sign-up screen does not resume the session stored by the first half.
        prefs().edit().clear().commit();
        SignUpActivity signUp = openSignUp();
        fillSignUp(signUp, "new@cafe.example", "newpass1", "newpass1", true);
        assertTrue(Host.idleUntil(signUp::isFinishing));
        assertEquals(StreamActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("new@cafe.example", prefs().getString(key(R.string.setting_auth_email_address), ""));
        // Stops the server at once, with no grace period for open exchanges.
        server.stop(0);
    }

    @Test
    public void settingsShowAccountAndSignOut() {
        StreamActivity stream = signIn("manager@brand.example");
        choose(stream, "Store Mix");
        // Waits until the media notification is posted, so that sign-out below has one to cancel.
        assertTrue(Host.idleUntil(() -> shadowOf((NotificationManager) stream.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7232138) != null));
        choose(stream, "Settings");
        SettingsActivity settings = Host.follow(SettingsActivity.class);

        assertEquals("Signed in as manager@brand.example", ((TextView) settings.findViewById(R.id.txt_signed_in_as)).getText().toString());
        assertEquals("1.3.1 - 7", ((TextView) settings.findViewById(R.id.txt_settings_version)).getText().toString());

        settings.findViewById(R.id.cv_sign_out).performClick();
        // The default "x" differs from the expected empty string, so these keys must have been
        // written as empty rather than removed.
        assertEquals("", prefs().getString(key(R.string.setting_auth_token), "x"));
        assertEquals("", prefs().getString(key(R.string.setting_auth_email_address), "x"));
        // Sign-out puts both of ApiHandler's static tokens back to notset.
        assertEquals("notset", ApiHandler.ApiAuthToken);
        assertEquals("notset", ApiHandler.ApiSessionToken);
        assertNull(shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7232138));
        // Sign-out also stops ObbeRixService, opens the sign-in form and finishes the settings
        // screen.
        assertEquals(ObbeRixService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(AuthenticateActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notificationTapOpensSignInOnlyWhenSignedOut() {
        // With no stored email address, the tap opens the sign-in form with FLAG_ACTIVITY_NEW_TASK
        // set, and the tapped activity finishes itself.
        NotificationTappedActivity signedOut = Robolectric.buildActivity(NotificationTappedActivity.class).setup().get();
        Intent started = nextStarted();
        assertEquals(AuthenticateActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(signedOut.isFinishing());

        // A stored email address alone is taken as signed in; the activity then launches nothing
        // and just finishes.
        prefs().edit().putString(key(R.string.setting_auth_email_address), "manager@brand.example").commit();
        NotificationTappedActivity signedIn = Robolectric.buildActivity(NotificationTappedActivity.class).setup().get();
        assertNull(nextStarted());
        assertTrue(signedIn.isFinishing());
    }
}
