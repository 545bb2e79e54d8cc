/*
 * Shows the sites available to the user id from the launching intent's extras, filters them as the
 * search text changes, and opens the OnSite activity for the chosen site. The incoming extras
 * bundle is reused: the site id and name are added to it and it is forwarded, so every earlier
 * extra travels on too. With exactly one site, the list is skipped.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

import uk.co.mivifen.ceo.api.Site;
import uk.co.mivifen.ceo.api.Sites;

public class Sitelist extends Activity implements SearchView.OnQueryTextListener {

    int userid;
    /**
     * Extras from the launching intent, read once in onCreate and later extended with siteid and
     * sitename before being forwarded.
     */
    Bundle pcn;
    ArrayAdapter<Site> adapter;
    SearchView search_view;
    ListView listview;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Narrows the adapter's items to those matching the typed text, using ArrayAdapter's
        // filter over each Site's string form; returning false leaves default handling in place.
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitelist);
        pcn = getIntent().getExtras();
        // The launching intent must carry extras; userid defaults to 0 when that key is missing.
        userid = pcn.getInt("userid");
        search_view = findViewById(R.id.search);
        search_view.setOnQueryTextListener(this);
        listview = findViewById(R.id.lv_sites);

        ArrayList<Site> List = Sites.getSiteList(userid,getApplicationContext());

        adapter = new ArrayAdapter<Site>(this,
                android.R.layout.simple_list_item_1, List);
        // A single site leaves nothing to choose, so it opens at once and this activity finishes,
        // keeping it off the back stack; with zero or several sites the list is shown.
        if (adapter.getCount()==1) {
            Site obj = adapter.getItem(0);
            OnSite(obj.getId(), obj.getSitename(), true);
        } else {
            listview.setAdapter(adapter);
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,int position, long arg3) {
                Site site = (Site) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(view.getContext(), OnSite.class);
                pcn.putInt("siteid", site.getId());
                pcn.putString("sitename", site.getSitename());
                intent.putExtras(pcn);
                startActivity(intent);
            }
        });
    }

    /**
     * finishthis decides whether this list closes behind the new screen.
     */
    private void OnSite(Integer siteid, String sitename, Boolean finishthis) {
        Intent intent = new Intent(Sitelist.this, OnSite.class);
        pcn.putInt("siteid", siteid);
        pcn.putString("sitename", sitename);
        intent.putExtras(pcn);
        startActivity(intent);
        if (finishthis) finish();
    }
}
