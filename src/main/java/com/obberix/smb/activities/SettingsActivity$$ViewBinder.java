/*
 * Copies SettingsActivity's toolbar, two text views and sign-out card from its layout into the
 * annotated fields. Each view is looked up as required and cast to its field's type. unbind nulls
 * the same four fields, so the two methods must list the same fields.
 */
package com.obberix.smb.activities;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obberix.smb.R;

public class SettingsActivity$$ViewBinder<T extends SettingsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.txt_signed_in_as, "field 'txt_signed_in_as'");
    target.txt_signed_in_as = finder.castView(view, R.id.txt_signed_in_as, "field 'txt_signed_in_as'");
    view = finder.findRequiredView(source, R.id.txt_settings_version, "field 'txt_settings_version'");
    target.txt_settings_version = finder.castView(view, R.id.txt_settings_version, "field 'txt_settings_version'");
    view = finder.findRequiredView(source, R.id.cv_sign_out, "field 'cv_sign_out'");
    target.cv_sign_out = finder.castView(view, R.id.cv_sign_out, "field 'cv_sign_out'");
  }

  /**
   * Clearing these references releases the settings views from the activity once it is unbound.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.txt_signed_in_as = null;
    target.txt_settings_version = null;
    target.cv_sign_out = null;
  }
}
