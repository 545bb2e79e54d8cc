/*
 * Lists car makes; tapping one stores its make under car_make in the bundle carried from the
 * previous screen and opens the colour list.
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

import uk.co.mivifen.ceo.api.CarMake;

public class CarMakeList extends AppCompatActivity {

    /**
     * The launching intent's extras, extended in place so every earlier key passes through to the
     * next screen.
     */
    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carmakelist);

        Intent i = getIntent();
        pcn = i.getExtras();

        ListView lv = (ListView)findViewById(R.id.lv_car_makes);
        ArrayList<CarMake> arrayList = CarMake.getList(getApplicationContext());
        // A raw ArrayAdapter shows each CarMake through its toString.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, arrayList);
        lv.setAdapter(arrayAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CarMake make =  (CarMake)adapterView.getItemAtPosition(i);
                Intent intent = new Intent(view.getContext(), CarColourList.class);
                pcn.putString("car_make", make.make);
                intent.putExtras(pcn);
                startActivity(intent);
            }
        });
    }
}
