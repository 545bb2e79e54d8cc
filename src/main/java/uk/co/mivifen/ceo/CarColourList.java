/*
 * Shows the list of car colours; tapping one adds its colour to the bundle received from the
 * previous screen and opens the photo step with that bundle. The bundle is the extras of the
 * starting intent and is carried forward, so earlier choices such as the make travel on with it.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.mivifen.ceo.api.CarColour;

public class CarColourList extends Activity {

    /**
     * Extras of the launching intent; onItemClick writes into this bundle, so the screen has to be
     * started with extras present.
     */
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carcolourlist);

        Intent i = getIntent();
        pcn = i.getExtras();

        ListView lv = (ListView)findViewById(R.id.lv_car_colour);
        ArrayList<CarColour> colours = CarColour.getList(getApplicationContext());
        ArrayAdapter<CarColour> adapter = new ArrayAdapter<CarColour>(this,
                android.R.layout.simple_list_item_1, colours);
        // Logs how many colours were loaded into the adapter.
        Log.d("Car Colour", String.valueOf(adapter.getCount()));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CarColour colour =  (CarColour)adapterView.getItemAtPosition(i);
                Intent intent = new Intent(view.getContext(), PCNPhotos.class);
                // Stored under car_colour; tapping again after returning overwrites the earlier
                // value.
                pcn.putString("car_colour", colour.colour);
                intent.putExtras(pcn);
                startActivity(intent);
            }
        });
    }


}
