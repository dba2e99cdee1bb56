/*
 * Checks that the manifest's launcher entry resolves to AuthenticateActivity, and that an activity
 * started that way shows the email field, the password field and the login button.
 */
package com.obberix.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.obberix.smb.activities.AuthenticateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSignInForm() throws Exception {
        // setPackage limits the query to this app, so the first match is this app's launcher
        // activity and not one from another installed package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(AuthenticateActivity.class.getName(), found.get(0).activityInfo.name);

        // The same launcher intent is passed in, so the form is built just as a tap on the
        // launcher icon would start it.
        Activity activity = Robolectric.buildActivity(AuthenticateActivity.class, launcher).setup().get();
        assertNotNull(activity.findViewById(R.id.edittext_email));
        assertNotNull(activity.findViewById(R.id.edittext_password));
        assertNotNull(activity.findViewById(R.id.btn_login));
    }
}
