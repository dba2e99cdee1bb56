package com.obberix.smb;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.obberix.smb.activities.AuthenticateActivity;
import com.obberix.smb.activities.StreamActivity;
import com.obberix.smb.helpers.MusicController;
import com.obberix.smb.services.ObbeRixService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.Host;
import stub.StubBackend;

/** Each test starts a fresh app process against a fresh stand-in backend. */
public abstract class AppTestBase {

    protected StubBackend backend;

    @Before
    public void startHost() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopHost() {
        Host.stop();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The sign-in form filled and sent; the form is left in whatever state the answer put it. */
    protected AuthenticateActivity submitSignIn(String email, String password) {
        AuthenticateActivity form = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.edittext_email)).setText(email);
        ((EditText) form.findViewById(R.id.edittext_password)).setText(password);
        form.findViewById(R.id.btn_login).performClick();
        return form;
    }

    /** Signs in through the form and waits for the player's drawer to be built. */
    protected StreamActivity signIn(String email) {
        AuthenticateActivity form = submitSignIn(email, "secret123");
        assertTrue(Host.idleUntil(form::isFinishing));
        StreamActivity stream = Host.follow(StreamActivity.class);
        assertTrue(Host.idleUntil(() -> ((NavigationView) stream.findViewById(R.id.nav_view)).getMenu().size() > 0));
        return stream;
    }

    protected static MusicController player() {
        return MusicController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Signs in, chooses a drawer item and waits until its music plays. */
    protected StreamActivity playing(String email, String drawerItem) {
        StreamActivity stream = signIn(email);
        choose(stream, drawerItem);
        assertTrue(Host.idleUntil(() -> player().isPlayingMusic() && !ObbeRixService.IsLoadingDrawerMenuContent));
        return stream;
    }

    /** Chooses a drawer item by its title, as a tap on it would. */
    protected static MenuItem choose(StreamActivity stream, String title) {
        Menu menu = ((NavigationView) stream.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                stream.onNavigationItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        throw new AssertionError("no drawer item " + title);
    }
}
