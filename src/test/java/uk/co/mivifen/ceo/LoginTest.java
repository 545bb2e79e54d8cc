package uk.co.mivifen.ceo;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import uk.co.mivifen.ceo.data.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// Sign in
public class LoginTest extends AppRun {

    @Test
    public void newOfficerSignsInThroughTheBackOfficeThenLocally() throws Exception {
        Login login = start(Login.class, null);
        ((EditText) login.findViewById(R.id.username)).setText("jsmith");
        ((EditText) login.findViewById(R.id.password)).setText("parking1");
        // The Login button is found by its label; the first view whose text contains "Login" is
        // clicked.
        ArrayList<View> button = new ArrayList<>();
        login.getWindow().getDecorView().findViewsWithText(button, "Login", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        // the screen is free while the back office answers
        assertEquals(CONNECTING, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The screen finishes only once the back office has answered and Home has been started.
        waitFor(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(101, home.getIntExtra("userid", 0));
        assertEquals(1, home.getIntExtra("clientid", 0));
        // The remote sign-in stored the officer, so a local login with the same details now
        // returns the full name.
        assertEquals("John Smith", User.Login("jsmith", "parking1", app).getName());
    }

    @Test
    public void storedOfficerSignsInWithoutTheBackOffice() throws Exception {
        // With port 1 the back office cannot be reached, so the sign-in below can only succeed
        // from what RemoteLogin stored.
        System.setProperty("backoffice.port", "1");
        try {
            User.RemoteLogin("local", "secret", new org.json.JSONObject(
                    "{\"userid\":7,\"name\":\"Local Officer\",\"clientid\":3,\"client\":\"Acme\",\"badgeid\":\"B7\",\"printer_user\":0}"), app);
            Cursor stored = db().getReadableDatabase().rawQuery("SELECT password FROM users WHERE userid=7", null);
            stored.moveToFirst();
            // The stored password must differ from the plain text that was typed.
            assertNotEquals("secret", stored.getString(0));
            stored.close();
            Intent home = shadowOf(login("local", "secret")).getNextStartedActivity();
            assertEquals(7, home.getIntExtra("userid", 0));
        } finally {
            backoffice.BackOffice.start();
        }
    }

    @Test
    public void refusalsStayOnLogin() throws Exception {
        assertRefused("", "parking1", "Please enter your username");
        assertRefused("jsmith", "", "Please enter your password");
        assertRefused("jsmith", "wrong", "ERROR:Username or password is incorrect");
        // The configured port is kept so the finally block can put it back for later tests.
        String port = System.getProperty("backoffice.port");
        System.setProperty("backoffice.port", "1");
        try {
            assertRefused("jsmith", "parking1", "Sorry there is a connection error (0x02)");
        } finally {
            System.setProperty("backoffice.port", port);
        }
    }

    /**
     * A refusal shows the given toast and starts no other screen.
     */
    private void assertRefused(String username, String password, String toast) throws Exception {
        Login login = login(username, password);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
