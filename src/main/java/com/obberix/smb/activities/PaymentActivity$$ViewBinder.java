/*
 * Copies the views of PaymentActivity's layout into its annotated fields and releases them again.
 * bind looks up each id with the finder's required lookup, then casts the found view to the
 * field's declared type. unbind nulls the same seven fields, so both methods must change together
 * when a bound field is added or removed.
 */
package com.obberix.smb.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obberix.smb.R;

public class PaymentActivity$$ViewBinder<T extends PaymentActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The text passed with each id names the target field, so a lookup or cast that fails reports
    // which field could not be bound.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.edittext_firstname, "field 'edittext_firstname'");
    target.edittext_firstname = finder.castView(view, R.id.edittext_firstname, "field 'edittext_firstname'");
    view = finder.findRequiredView(source, R.id.edittext_lastname, "field 'edittext_lastname'");
    target.edittext_lastname = finder.castView(view, R.id.edittext_lastname, "field 'edittext_lastname'");
    view = finder.findRequiredView(source, R.id.edittext_company, "field 'edittext_company'");
    target.edittext_company = finder.castView(view, R.id.edittext_company, "field 'edittext_company'");
    view = finder.findRequiredView(source, R.id.country_spinner, "field 'country_spinner'");
    target.country_spinner = finder.castView(view, R.id.country_spinner, "field 'country_spinner'");
    view = finder.findRequiredView(source, R.id.btn_checkout, "field 'btn_checkout'");
    target.btn_checkout = finder.castView(view, R.id.btn_checkout, "field 'btn_checkout'");
    view = finder.findRequiredView(source, R.id.bottom_text_view, "field 'bottom_text_view'");
    target.bottom_text_view = finder.castView(view, R.id.bottom_text_view, "field 'bottom_text_view'");
  }

  /**
   * Dropping these references lets the activity's views be released once the activity is unbound.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.edittext_firstname = null;
    target.edittext_lastname = null;
    target.edittext_company = null;
    target.country_spinner = null;
    target.btn_checkout = null;
    target.bottom_text_view = null;
  }
}
