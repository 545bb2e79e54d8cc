/*
 * Lists the contraventions for the user and site named in the incoming bundle and records the
 * chosen one under contravention. When the bundle's from_vlookup flag is true, the next step is
 * the photo screen. Otherwise the make and colour screens come first.
 */
package uk.co.mivifen.ceo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import uk.co.mivifen.ceo.api.Contraventions;

public class ContraventionList extends AppCompatActivity {

    /**
     * Both are read with getInt, so a missing key yields 0.
     */
    int siteid, userid;
    Bundle pcn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contraventionlist);

        Intent i = getIntent();
        pcn = i.getExtras();
        userid = pcn.getInt("userid");
        siteid = pcn.getInt("siteid");

        LoadContraventions();
    }

    /**
     * Builds the list synchronously on the UI thread from Contraventions.getContraventionList,
     * passing the application context.
     */
    private void LoadContraventions(){
        ListView lv = (ListView)findViewById(R.id.lv_contraventions);
        ArrayList<Contraventions> arrayList = Contraventions.getContraventionList(userid, siteid,
                getApplicationContext());
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, arrayList);
        lv.setAdapter(arrayAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Contraventions contraventions =  (Contraventions)adapterView.getItemAtPosition(i);
                pcn.putString("contravention", contraventions.contravention);
                Intent intent;
                // getBoolean returns false when from_vlookup is absent, so the default route goes
                // to the vehicle make screen.
                if(pcn.getBoolean("from_vlookup")){
                    intent = new Intent(view.getContext(), PCNPhotos.class);
                } else {
                    intent = new Intent(view.getContext(), CarMakeList.class);
                }
                intent.putExtras(pcn);
                startActivity(intent);
            }
        });
    }
}
