package uk.co.mivifen.ceo;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import uk.co.mivifen.ceo.data.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// Job 1: sign in
public class LoginTest extends AppRun {

    @Test
    public void newOfficerSignsInThroughTheBackOfficeThenLocally() throws Exception {
        Intent home = shadowOf(login("jsmith", "parking1")).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(101, home.getIntExtra("userid", 0));
        assertEquals(1, home.getIntExtra("clientid", 0));
        assertEquals("John Smith", User.Login("jsmith", "parking1", app).getName());
    }

    @Test
    public void storedOfficerSignsInWithoutTheBackOffice() throws Exception {
        System.setProperty("backoffice.port", "1");
        try {
            User.RemoteLogin("local", "secret", new org.json.JSONObject(
                    "{\"userid\":7,\"name\":\"Local Officer\",\"clientid\":3,\"client\":\"Acme\",\"badgeid\":\"B7\",\"printer_user\":0}"), app);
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
        String port = System.getProperty("backoffice.port");
        System.setProperty("backoffice.port", "1");
        try {
            assertRefused("jsmith", "parking1", "Sorry there is a connection error (0x02)");
        } finally {
            System.setProperty("backoffice.port", port);
        }
    }

    private void assertRefused(String username, String password, String toast) {
        Login login = login(username, password);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
