/*
 * Settings screen. It forwards its extras to Printers and starts, through ActionUploads, either an
 * upload of all data or a technical send, each followed by a toast.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import uk.co.mivifen.ceo.services.ActionUploads;

public class Settings extends Activity {

    Bundle pcn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pcn = getIntent().getExtras();
    }

    public void showprinters(View view) {

        Intent next = new Intent(this, Printers.class);
        // The extras are passed on so Printers can read "userid".
        next.putExtras(pcn);
        startActivity(next);

    }

    public void SendData(View view) {

        // The toast is shown once this call returns.
        ActionUploads.UploadAll(getApplicationContext());
        Toast.makeText(getApplicationContext(),"Sending Data.....", Toast.LENGTH_LONG).show();

    }

    public void SendDatabase(View view) {
        ActionUploads.SendTechnical(getApplicationContext());
        Toast.makeText(getApplicationContext(),"Sending Technical.....", Toast.LENGTH_LONG).show();
    }
}
