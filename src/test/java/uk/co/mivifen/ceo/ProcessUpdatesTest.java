/*
 * Feeds one JSON payload per update code through ProcessUpdates.Refresh and reads back what the
 * database stored. The payloads cover sites, contraventions, car makes and colours, whitelist, PCN
 * range and templates. The test also checks the return value on a site update and on a null
 * payload.
 */
package uk.co.mivifen.ceo;

import org.junit.Test;

import uk.co.mivifen.ceo.api.ProcessUpdates;
import uk.co.mivifen.ceo.api.UpdateCodes;
import uk.co.mivifen.ceo.data.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// A pushed update, by its code
public class ProcessUpdatesTest extends AppRun {

    @Test
    public void appliesEachUpdateCode() throws Exception {
        String site = "{\"data\":[{\"id\":31,\"sitename\":\"Dock Lane\",\"fullbalance\":80,\"reducedbalance\":40,"
                + "\"warning\":0,\"whitelist\":1,\"mobile_order\":0,\"userid\":9,\"observe_photo\":0}]}";
        // A site update that is stored returns true.
        assertTrue(ProcessUpdates.Refresh(site, UpdateCodes.SITE_UPDATE, app));
        ProcessUpdates.Refresh("{\"data\":[{\"id\":5,\"description\":\"No ticket\",\"siteid\":0,\"userid\":9}]}", UpdateCodes.CONTRAVENTIONS_UPDATE, app);
        ProcessUpdates.Refresh("{\"data\":[{\"id\":5,\"make\":\"Kia\"}]}", UpdateCodes.CAR_MAKES, app);
        // The colour payload is a bare object, not a data array, and is still stored.
        ProcessUpdates.Refresh("{\"id\":5,\"colour\":\"Green\"}", UpdateCodes.CAR_COLOURS, app);
        ProcessUpdates.Refresh("{\"data\":[{\"id\":8,\"siteid\":31,\"vrm\":\"DL11ANE\",\"label\":\"Dock staff\","
                + "\"entered\":\"2020-01-01 00:00:00\",\"expiry\":\"2099-01-01 00:00:00\"}]}", UpdateCodes.WHITELIST, app);
        ProcessUpdates.Refresh("{\"data\":{\"userid\":9,\"range\":300}}", UpdateCodes.PCN_RANGE_UPDATE, app);
        // A second, lower range of 200 arrives after 300, and the stored range stays 300.
        ProcessUpdates.Refresh("{\"data\":{\"userid\":9,\"range\":200}}", UpdateCodes.PCN_RANGE_UPDATE, app);
        // A template sent with status 0 is not stored, so the lookup for site 31 returns null.
        ProcessUpdates.Refresh("{\"status\":0,\"data\":[{\"siteid\":31,\"title\":{}}]}", UpdateCodes.TEMPLATES, app);

        Database db = db();
        assertEquals("Dock Lane", db.getSites(9).get(0).getSitename());
        assertEquals("No ticket", db.getContraventions(9, 31).get(0).contravention);
        assertEquals("Kia", db.getCarMakes().get(0).make);
        assertEquals("Green", db.getCarColour().get(0).colour);
        assertEquals("Dock staff", db.checkWhiteList("DL11ANE", 31).message);
        assertEquals(300, db.getPCNNumber(9));
        assertNull(db.getTemplate(31));

        // The same template sent with status 1 is stored.
        ProcessUpdates.Refresh("{\"status\":1,\"data\":[{\"siteid\":31,\"title\":{}}]}", UpdateCodes.TEMPLATES, app);
        assertTrue(db.getTemplate(31).has("title"));
        // A null payload returns false.
        assertFalse(ProcessUpdates.Refresh(null, UpdateCodes.SITE_UPDATE, app));
    }
}
