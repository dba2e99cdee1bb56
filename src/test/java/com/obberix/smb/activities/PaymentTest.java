/*
 * Exercises the trial-payment flow. Signing in as the trial user leads to PaymentActivity being
 * opened with the days left. Its form is checked field by field and then handed a card nonce, as
 * if the payment drop-in had returned one. The backend refuses payments unless acceptPayments is
 * set. On acceptance the test checks the fields the backend recorded and that the reminder
 * notification is marked read.
 */
package com.obberix.smb.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.obberix.smb.AppTestBase;
import com.obberix.smb.R;
import com.obberix.smb.api.ApiHandler;
import com.obberix.smb.api.models.ApiNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AppTestBase {

    /** Signs in as the trial user and follows the payment screen its unread reminder opens. */
    private PaymentActivity paymentScreen() {
        signIn("trial@shop.example");
        // The payment screen is launched some time after the player opens, so the test waits for a
        // pending launch. peek leaves that intent in place for Host.follow.
        assertTrue(Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        PaymentActivity payment = Host.follow(PaymentActivity.class);
        // Three entries mean the country list has arrived; pay selects index 2 of it.
        assertTrue(Host.idleUntil(() -> ((Spinner) payment.findViewById(R.id.country_spinner)).getCount() == 3));
        return payment;
    }

    private static void fill(PaymentActivity payment, String first, String last, String company) {
        ((EditText) payment.findViewById(R.id.edittext_firstname)).setText(first);
        ((EditText) payment.findViewById(R.id.edittext_lastname)).setText(last);
        ((EditText) payment.findViewById(R.id.edittext_company)).setText(company);
        // Sets all three fields before each click, so each call checks the whole form.
        payment.findViewById(R.id.btn_checkout).performClick();
    }

    /** Fills the form, checks out, and answers the drop-in with a card nonce, as the drop-in would. */
    private void pay(PaymentActivity payment) throws Exception {
        ((Spinner) payment.findViewById(R.id.country_spinner)).setSelection(2);
        // Idles the main looper after the selection, before the form is filled and sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fill(payment, "Theo", "Trial", "Corner Shop");
        // A valid form starts the drop-in activity, and its intent must carry the checkout request
        // extra.
        Intent dropIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DropInActivity.class.getName(), dropIn.getComponent().getClassName());
        assertTrue(dropIn.hasExtra(DropInRequest.EXTRA_CHECKOUT_REQUEST));

        DropInResult result = new DropInResult();
        // The nonce is set through the declared paymentMethodNonce method, which setAccessible
        // opens to reflection.
        Method nonce = DropInResult.class.getDeclaredMethod("paymentMethodNonce", PaymentMethodNonce.class);
        nonce.setAccessible(true);
        // The nonce sits inside a creditCards array; card-nonce-1 is the value
        // acceptedPaymentActivatesAndReadsTheReminders expects the backend to record.
        nonce.invoke(result, CardNonce.fromJson("{\"creditCards\":[{\"nonce\":\"card-nonce-1\",\"description\":\"ending in 11\","
                + "\"type\":\"CreditCard\",\"details\":{\"cardType\":\"Visa\",\"lastTwo\":\"11\"}}]}"));
        // Delivers RESULT_OK with the drop-in result extra to the payment activity, as returning
        // from the drop-in would.
        shadowOf(payment).receiveResult(dropIn, Activity.RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, result));
    }

    /**
     * Reads notifications straight through ApiHandler's service. Host.idleUntil spins the looper
     * until the callback has filled the list. A failure leaves the list empty, so the assertion
     * fails.
     */
    private List<ApiNotification> notifications() {
        List<ApiNotification> found = new ArrayList<>();
        ApiHandler.getService().getNotifications(new Callback<ArrayList<ApiNotification>>() {
            @Override
            public void success(ArrayList<ApiNotification> apiNotifications, Response response) {
                found.addAll(apiNotifications);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        assertTrue(Host.idleUntil(() -> !found.isEmpty()));
        return found;
    }

    @Test
    public void unreadTrialReminderOpensPayment() {
        signIn("trial@shop.example");
        assertTrue(Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        // Five days left is also the figure the bottom text and its billing date are built from.
        assertEquals(5, started.getIntExtra(PaymentActivity.EXTRA_DAYS_LEFT, 0));
    }

    @Test
    public void bottomTextTellsTrialDaysAndBillingDate() {
        PaymentActivity payment = paymentScreen();
        // The billing date is five days of 86400000 ms after now, written as day, full English
        // month name and four-digit year.
        String billingDate = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 5 * 86400000L));
        assertEquals("Not feeling like signing up yet? No worries! You still have 5 days of your free trial left, so you won't be billed until "
                + billingDate + ".", ((TextView) payment.findViewById(R.id.bottom_text_view)).getText().toString());
    }

    @Test
    public void formChecksNamesAndCompanyInOrder() {
        PaymentActivity payment = paymentScreen();
        // A first name of a single space is refused like an empty one.
        fill(payment, " ", "Trial", "Corner Shop");
        assertEquals("Please enter your first name.", ShadowToast.getTextOfLatestToast());
        fill(payment, "Theo", "", "Corner Shop");
        assertEquals("Please enter your last name.", ShadowToast.getTextOfLatestToast());
        fill(payment, "Theo", "Trial", "");
        assertEquals("Please enter your company name.", ShadowToast.getTextOfLatestToast());
        // No faulty form launched the drop-in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void paymentIsRefusedByDefault() throws Exception {
        PaymentActivity payment = paymentScreen();
        pay(payment);
        // The refusal is shown only as a toast: the screen stays open and the backend records no
        // payment.
        assertTrue(Host.idleUntil(() -> "Could not activate payment, please try again with a different creditcard.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(payment.isFinishing());
        assertTrue(backend.payments.isEmpty());
    }

    @Test
    public void acceptedPaymentActivatesAndReadsTheReminders() throws Exception {
        // Set on the backend created for this test by AppTestBase, so no other test sees it.
        backend.acceptPayments = true;
        PaymentActivity payment = paymentScreen();
        pay(payment);

        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "Account activated".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString())));
        assertEquals("card-nonce-1", backend.payments.get(0).get("payment_nonce").getAsString());
        // Spinner index 2, chosen in pay, is sent as country GB.
        assertEquals("GB", backend.payments.get(0).get("country_id").getAsString());
        assertEquals("Corner Shop", backend.payments.get(0).get("company_name").getAsString());
        // The reminder may be marked read only after the dialog appears, so this check is polled.
        // Each poll calls notifications, which itself waits for a fresh answer.
        assertTrue(Host.idleUntil(() -> {
            ApiNotification reminder = notifications().get(0);
            return reminder.read_at != null && !reminder.read_at.isEmpty();
        }));

        // Dismissing the success dialog is what lets the payment screen finish.
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Host.idleUntil(payment::isFinishing));
    }
}
