/*
 * Connects each view of the sign-up layout to the matching field of a SignUpActivity, and later
 * clears those fields. bind looks up every id in the given source, casts the view to the field's
 * declared type and assigns it. unbind sets the same eleven fields back to null. Both methods have
 * to stay in step with the @Bind fields declared in SignUpActivity.
 */
package com.obberix.smb.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obberix.smb.R;

public class SignUpActivity$$ViewBinder<T extends SignUpActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView is ButterKnife's lookup for ids that must be present, so a layout lacking one
   * of these ids fails here instead of leaving a null field. The quoted description names the
   * field in that error. castView converts the found View to the target field's type; for example,
   * R.id.btn_signup becomes a TextView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One scratch View is reused for every lookup, and only each castView result is kept by the
    // target.
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.edittext_firstname, "field 'edittext_firstname'");
    target.edittext_firstname = finder.castView(view, R.id.edittext_firstname, "field 'edittext_firstname'");
    view = finder.findRequiredView(source, R.id.edittext_lastname, "field 'edittext_lastname'");
    target.edittext_lastname = finder.castView(view, R.id.edittext_lastname, "field 'edittext_lastname'");
    view = finder.findRequiredView(source, R.id.edittext_company, "field 'edittext_company'");
    target.edittext_company = finder.castView(view, R.id.edittext_company, "field 'edittext_company'");
    view = finder.findRequiredView(source, R.id.edittext_email, "field 'edittext_email'");
    target.edittext_email = finder.castView(view, R.id.edittext_email, "field 'edittext_email'");
    view = finder.findRequiredView(source, R.id.edittext_password, "field 'edittext_password'");
    target.edittext_password = finder.castView(view, R.id.edittext_password, "field 'edittext_password'");
    view = finder.findRequiredView(source, R.id.edittext_password_confirm, "field 'edittext_password_confirm'");
    target.edittext_password_confirm = finder.castView(view, R.id.edittext_password_confirm, "field 'edittext_password_confirm'");
    view = finder.findRequiredView(source, R.id.country_spinner, "field 'country_spinner'");
    target.country_spinner = finder.castView(view, R.id.country_spinner, "field 'country_spinner'");
    view = finder.findRequiredView(source, R.id.btn_signup, "field 'btn_signup'");
    target.btn_signup = finder.castView(view, R.id.btn_signup, "field 'btn_signup'");
    view = finder.findRequiredView(source, R.id.txt_terms_link, "field 'txt_terms_link'");
    target.txt_terms_link = finder.castView(view, R.id.txt_terms_link, "field 'txt_terms_link'");
    view = finder.findRequiredView(source, R.id.checkbox_read_terms, "field 'checkbox_read_terms'");
    target.checkbox_read_terms = finder.castView(view, R.id.checkbox_read_terms, "field 'checkbox_read_terms'");
  }

  /**
   * Nulls exactly the fields that bind set, so the activity drops its references to the views; the
   * views themselves are not touched.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.edittext_firstname = null;
    target.edittext_lastname = null;
    target.edittext_company = null;
    target.edittext_email = null;
    target.edittext_password = null;
    target.edittext_password_confirm = null;
    target.country_spinner = null;
    target.btn_signup = null;
    target.txt_terms_link = null;
    target.checkbox_read_terms = null;
  }
}
