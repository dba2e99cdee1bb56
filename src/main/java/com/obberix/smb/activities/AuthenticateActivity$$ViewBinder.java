/*
 * Wires the five view fields of an AuthenticateActivity to the views in its layout, and clears
 * them again. bind looks up each id through the ButterKnife Finder, which names the quoted field
 * if a required view is missing, and then casts the view to the field's type. unbind sets the same
 * fields back to null so the activity stops referencing its views.
 */
package com.obberix.smb.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obberix.smb.R;
import com.obberix.smb.controls.SubwayFont;

public class AuthenticateActivity$$ViewBinder<T extends com.obberix.smb.activities.AuthenticateActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, final Object source) {
        View view;

        view = finder.findRequiredView(source, R.id.btn_login, "field 'btn_login'");
        target.btn_login = finder.castView(view, R.id.btn_login, "field 'btn_login'");
        view = finder.findRequiredView(source, R.id.edittext_email, "field 'edittext_email'");
        target.edittext_email = finder.castView(view, R.id.edittext_email, "field 'edittext_email'");
        view = finder.findRequiredView(source, R.id.edittext_password, "field 'edittext_password'");
        target.edittext_password = finder.castView(view, R.id.edittext_password, "field 'edittext_password'");
        view = finder.findRequiredView(source, R.id.btn_signup, "field 'btn_signup'");
        target.btn_signup = finder.castView(view, R.id.btn_signup, "field 'btn_signup'");
        view = finder.findRequiredView(source, R.id.main_layout_wrap, "field 'main_layout_wrap'");
        target.main_layout_wrap = finder.castView(view, R.id.main_layout_wrap, "field 'main_layout_wrap'");
    }

    @Override
    public void unbind(final T target) {

        // This clears exactly the fields assigned in bind, so any field added there must also be
        // nulled here.
        target.btn_login = null;
        target.edittext_email = null;
        target.edittext_password = null;
        target.btn_signup = null;
        target.main_layout_wrap = null;
    }
}
