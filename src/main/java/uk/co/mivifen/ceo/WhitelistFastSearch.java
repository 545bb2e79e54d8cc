/*
 * Lets an officer type a vehicle registration and filters the site's fast whitelist as they type,
 * enabling the PCN button only when non-blank text matches nothing. Site and user ids come from
 * the launching intent's extras, and that same Bundle is later passed onward. Pressing the button
 * normalises the registration and either hands it to VRM_Checker when the site has a whitelist, or
 * starts ContraventionList directly and closes this screen. A local broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, adds new whitelist entries for the same site to the
 * shown list.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import uk.co.mivifen.ceo.api.Site;
import uk.co.mivifen.ceo.api.VRM_Check_Result;
import uk.co.mivifen.ceo.api.VRM_Checker;
import uk.co.mivifen.ceo.data.Database;

public class WhitelistFastSearch extends Activity {
    /**
     * Created only when the whitelist is non-empty and stays null otherwise, which is why the
     * receiver checks it before adding.
     */
    ArrayAdapter adapter;
    EditText textBox;
    TextView text;
    TextView txt_no_data_found;
    Button issue_pcn;
    ListView list;
    int siteid;
    int userid;
    /**
     * The launching intent's extras; issue_pcn adds "vrm" and "foreign" to it and forwards it, so
     * it must be non-null.
     */
    Bundle pcn;
    Filter filter;
    /**
     * Loaded in onCreate and used by issue_pcn to decide whether a whitelist check is needed.
     */
    Site site = null;

    ArrayList<String> vrms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist_fast_search);

        textBox = (EditText) findViewById(R.id.textBox);
        text = (TextView) findViewById(R.id.text);
        txt_no_data_found = (TextView) findViewById(R.id.no_data_found);
        list = (ListView) findViewById(R.id.list);
        issue_pcn = (Button) findViewById(R.id.cmd_issue_pcn);
        pcn = getIntent().getExtras();
        // getInt gives 0 when the key is missing, so a launcher that omits siteid or userid leaves
        // the value at 0.
        siteid = pcn.getInt("siteid");
        userid = pcn.getInt("userid");

        site = Site.LoadSite(siteid, this);

        Database db = new Database(getApplicationContext());
        vrms = db.getFastWhiteList(siteid);

       // With an empty whitelist the input, list and button are hidden and no adapter is built, so
       // later broadcasts for this site add nothing while the screen is open.
       if (vrms.size() == 0){
           //No Data
            issue_pcn.setVisibility(View.GONE);
            textBox.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            txt_no_data_found.setVisibility(View.VISIBLE);
       } else {
           txt_no_data_found.setVisibility(View.GONE);
           Typeface myTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.uk_number_plate_font));
           textBox.setTypeface(myTypeface);
           adapter = new ArrayAdapter<String>(this, R.layout.fast_whitelist_row, R.id.text, vrms);

           list.setAdapter(adapter);

           textBox.setSingleLine();
           textBox.addTextChangedListener(new TextWatcher() {

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
                   // Filtering runs asynchronously, and the listener below receives the match
                   // count once it finishes.
                   filter = adapter.getFilter();
                   filter.filter(s, new Filter.FilterListener() {
                       @Override
                       public void onFilterComplete(int count) {
                           // ArrayAdapter's default filter matches case-insensitively on the start
                           // of the text or of any space-separated word. For example, "ab1"
                           // against a list holding "AB12CDE" gives count 1 and keeps the button
                           // disabled, while "ZZ9" gives 0 and enables it. Text that is only
                           // whitespace also keeps it disabled.
                           if (count == 0 && !textBox.getText().toString().trim().isEmpty()) {
                               //No whitelist match: enable the button
                               issue_pcn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                               issue_pcn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                               issue_pcn.setEnabled(true);
                           } else {
                               //Whitelist match or empty text: disable the button
                               issue_pcn.setEnabled(false);
                               issue_pcn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                               issue_pcn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                           }
                       }
                   });
               }

               @Override
               public void beforeTextChanged(CharSequence s, int start,
                                             int count, int after) {
               }

               @Override
               public void afterTextChanged(Editable s) {

               }
           });
       }
        // Registered in both branches so that onDestroy's unregister always has a matching
        // registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("WhitelistEntry"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    //Issue PCN button
    public void issue_pcn(View view){
        // Spaces are removed before uppercasing, so " ab12 cde" becomes "AB12CDE"; the trim then
        // only strips other leading or trailing whitespace.
        String vrm = textBox.getText().toString().replace(" ", "").toUpperCase().trim();

        // Mutates the launching Bundle in place, so the same values reach both the intent extras
        // and vrm_check.pcn.
        pcn.putString("vrm", vrm);
        pcn.putBoolean("foreign", false);

        Intent ceo = new Intent(this, ContraventionList.class);
        ceo.putExtras(pcn);
        if (site.hasWhiteList()){
            Log.w("CeoApp", "hasWhiteList");

/* Check the Database */
            VRM_Check_Result vrm_check = new VRM_Check_Result();
            // Hands the checker the pending ContraventionList intent and this activity. Whether
            // and when that intent is started is decided there, so this branch neither starts it
            // nor finishes the activity.
            vrm_check.pcn_action = ceo;
            vrm_check.current_activity = WhitelistFastSearch.this;
            vrm_check.Site_has_Warnings = false;
            // Always true here because this branch runs only when hasWhiteList() is true.
            vrm_check.Site_has_Whitelist = site.hasWhiteList();
            vrm_check.pcn = pcn;

            VRM_Checker check = new VRM_Checker(this, vrm, siteid, userid);
            check.result = vrm_check;
            check.execute();
        } else {
            Log.w("CeoApp", "NO hasWhiteList !!");
            // Without a whitelist the check is skipped, and finish removes this search screen so
            // Back does not return to it.
            startActivity(ceo);
            finish();
        }
    }

    /**
     * Listens for "WhitelistEntry" local broadcasts; siteid arrives as a string extra, not an int.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String vrm = intent.getStringExtra("vrm");
            String siteid = intent.getStringExtra("siteid");
            if (siteid != null && vrm != null){
                // A missing or empty vrm or siteid is only logged and ignored.
                if (siteid.isEmpty() || vrm.isEmpty()) {
                    Log.e("CeoApp", ">>>> Got no match: BLANK!");
                } else {
                // Integer.valueOf is unboxed for the comparison, so "12" matches a siteid of 12. A
                // non-numeric string would throw NumberFormatException, which is not caught here.
                if (Integer.valueOf(siteid) == WhitelistFastSearch.this.siteid) {
                        Log.d("CeoApp", ">>>> Got message: " + vrm);
                        if (adapter != null) {
                            adapter.add(vrm);
                            // The refresh is posted to the UI thread so the ListView redraws with
                            // the added entry.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetInvalidated();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        Log.d("CeoApp", ">>>> Got no match: " + vrm);
                    }
                }
            }
        }
    };
}
