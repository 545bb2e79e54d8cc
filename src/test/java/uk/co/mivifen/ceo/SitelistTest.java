/*
 * Checks the site list: it shows the officer's sites, narrows them with the search box and opens
 * the chosen site. An officer with one site skips the list.
 */
package uk.co.mivifen.ceo;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The site list
public class SitelistTest extends AppRun {

    @Test
    public void listsTheOfficersSitesFiltersThemAndOpensOne() throws Exception {
        Sitelist sitelist = start(Sitelist.class, signIn("jsmith", "parking1"));
        ListView sites = sitelist.findViewById(R.id.lv_sites);
        // The first officer has two sites.
        assertEquals(2, sites.getAdapter().getCount());

        ((SearchView) sitelist.findViewById(R.id.search)).setQuery("Stat", false);
        waitFor(() -> sites.getAdapter().getCount() == 1);
        assertEquals("Station Road", sites.getAdapter().getItem(0).toString());

        shadowOf(sites).performItemClick(0);
        Intent onsite = shadowOf(sitelist).getNextStartedActivity();
        assertEquals(OnSite.class.getName(), onsite.getComponent().getClassName());
        // The on-site intent carries the chosen site's id and name.
        assertEquals(12, onsite.getIntExtra("siteid", 0));
        assertEquals("Station Road", onsite.getStringExtra("sitename"));
    }

    @Test
    public void oneSiteOpensAtOnce() throws Exception {
        // The second officer has only site 21. The list opens it at once and finishes itself.
        Bundle officer = signIn("akhan", "parking2");
        Sitelist sitelist = start(Sitelist.class, officer);
        Intent onsite = shadowOf(sitelist).getNextStartedActivity();
        assertEquals(21, onsite.getIntExtra("siteid", 0));
        assertTrue(sitelist.isFinishing());
    }
}
