/*
 * Lists every PCN stored in the local database and opens PCNSummary for the tapped entry. Rows are
 * built by AddLogToList. On a tap, the id is read back from the row's PCNHolder tag, the full PCN
 * is reloaded from the database, written into a fresh bundle flagged from_db, and passed on. An
 * empty database shows a message in place of the list.
 */
package uk.co.mivifen.ceo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.mivifen.ceo.api.PCN;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.ui.AddLogToList;
import uk.co.mivifen.ceo.ui.PCNHolder;

public class TicketLog extends ListActivity {

    Bundle pcn;
    ArrayList<PCN> pcns;
    Boolean fromOnSite=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_log);
        // The launching intent must carry extras, since the next line reads from them.
        pcn = getIntent().getExtras();
        fromOnSite = pcn.getBoolean("fromOnSite");

        LoadLog();
    }

    private void LoadLog() {
        pcns = new ArrayList<>();
        Database db = new Database(this);
        pcns = db.getPCNs();
        db.close();

        ListView listView = getListView();
        int size = pcns.size();

        if (size==0){
            listView.setVisibility(View.INVISIBLE);
            TextView msg = findViewById(R.id.txt_no_pcn_data);
            msg.setVisibility(View.VISIBLE);
        } else {
            setListAdapter(new AddLogToList(this, pcns));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                    // The id is parsed from the row's displayed text, so that text must hold only
                    // a whole number or Long.valueOf throws.
                    long pcnid=Long.valueOf(((PCNHolder) v.getTag()).id.getText().toString());
                    Database db = new Database(getApplicationContext());
                    PCN pcn = db.getPCN(pcnid);
                    db.close();
                    Bundle bundle = new Bundle();
                    pcn.toBundle(bundle);
                    // Tells PCNSummary that this data was loaded from the database.
                    bundle.putBoolean("from_db", true);
                    Intent intent = new Intent(v.getContext(), PCNSummary.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }
}
