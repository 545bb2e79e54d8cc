/*
 * Tests Home. A first visit without downloaded data opens Updates. After a full sign-in, Home
 * shows the officer's details and each button opens its screen. Home also schedules a 15-minute
 * repeating alarm whose broadcast uploads the officer's last known position.
 */
package uk.co.mivifen.ceo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import backoffice.BackOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// Home, and the timed uploads that it sets
public class HomeTest extends AppRun {

    private void assertOpens(Home home, String button, Class<?> screen) {
        click(home, button);
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstTimeOpensTheDataUpdate() throws Exception {
        // Only logs in, without running Updates, so Home has to send the officer to the data
        // update.
        Bundle officer = shadowOf(login("jsmith", "parking1")).getNextStartedActivity().getExtras();
        Home home = start(Home.class, officer);
        assertEquals(Updates.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheOfficerAndOpensEachScreen() throws Exception {
        Home home = start(Home.class, signIn("jsmith", "parking1"));
        // After signIn has run Updates, Home must start nothing on its own.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("John Smith", text(home, R.id.txt_name));
        assertEquals("Northwind Parking", text(home, R.id.txt_company));
        assertEquals("Issued today: 0", text(home, R.id.txt_loaded_today));
        assertOpens(home, "Start", Sitelist.class);
        assertOpens(home, "Ticket log", TicketLog.class);
        assertOpens(home, "Settings", Settings.class);
        assertOpens(home, "Update app", Updates.class);
        assertOpens(home, "Logout", Login.class);
    }

    @Test
    public void timedUploadsEveryFifteenMinutesSendTheOfficersPosition() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5074);
        here.setLongitude(-0.1278);
        // The last known GPS fix is set before Home starts, so the timed upload has a position to
        // send.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        start(Home.class, signIn("jsmith", "parking1"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        PendingIntent timer = alarm.operation;
        // Sending the alarm's PendingIntent delivers the broadcast just as the alarm firing would.
        timer.send();

        waitFor(() -> BackOffice.uploads("gps").size() == 1);
        JSONObject gps = BackOffice.uploads("gps").get(0);
        // The upload must carry the signed-in officer's id.
        assertEquals(101, gps.getInt("userid"));
        assertEquals(51.5074, gps.getDouble("lat"), 0.0001);
        assertEquals(-0.1278, gps.getDouble("lng"), 0.0001);
    }
}
