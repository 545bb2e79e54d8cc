/*
 * Shows one site's screen to an officer and sends the typed vehicle registration one of two ways:
 * on to contravention selection (first through a background whitelist check when the site has a
 * whitelist), or into a local observation record. The launching intent's extras bundle is kept as
 * pcn, and every screen opened from here gets it, with the registration added by issue_pcn.
 * Observing can first send the camera for a photo. The photo path is held in photoFile across that
 * round trip, including when the activity is recreated, and onActivityResult then records the
 * observation with it.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.mivifen.ceo.api.Site;
import uk.co.mivifen.ceo.api.VRM_Check_Result;
import uk.co.mivifen.ceo.api.VRM_Checker;
import uk.co.mivifen.ceo.data.Database;

public class OnSite extends Activity {

    /**
     * Request code that onActivityResult matches to pick out the camera's answer.
     */
    private final static int CAMERA_CAPTURE = 20;
    /**
     * Path of the file the camera was last asked to write. It is set before the capture starts and
     * read when the result comes back.
     */
    String photoFile = null;
    /**
     * The launching intent's extras, reused and added to as the PCN's data. It must hold siteid,
     * userid and sitename.
     */
    Bundle pcn;
    int siteid;
    int userid;
    Site site = null;
    EditText txt_vrm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onsite);
        // Restores the pending photo path, so a camera result that arrives after the activity was
        // recreated still records the right file.
        if (savedInstanceState != null) photoFile = savedInstanceState.getString("photoFile");
        pcn = getIntent().getExtras();
        siteid = pcn.getInt("siteid");
        userid = pcn.getInt("userid");

        // Loaded once here; issue_pcn reads only its whitelist flag.
        site = Site.LoadSite(siteid, this);

        TextView txt_sitename = (TextView) findViewById(R.id.txt_sitename);
        txt_sitename.setText(pcn.getString("sitename"));
        txt_vrm = (EditText) findViewById(R.id.txt_vrm);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoFile", photoFile);
    }

    /**
     * Strips every space, upper-cases, then trims, so "ab12 cde" becomes "AB12CDE".
     */
    private String getVRM() {
        return txt_vrm.getText().toString().replace(" ", "").toUpperCase().trim();
    }

    //Issue PCN button: check the whitelist, then the contraventions
    public void issue_pcn(View view) {
        // This is the same bundle that whitelist and ticketlog pass on, so after this call they
        // carry the last registration too.
        pcn.putString("vrm", getVRM());
        pcn.putBoolean("foreign", false);

        Intent ceo = new Intent(this, ContraventionList.class);
        // With a whitelist, the ContraventionList intent is not started here. It is handed to the
        // background checker together with this activity and the bundle. Without a whitelist, the
        // bundle goes straight onto the intent.
        if (site.hasWhiteList()) {
            VRM_Check_Result vrm_check = new VRM_Check_Result();
            vrm_check.pcn_action = ceo;
            vrm_check.current_activity = OnSite.this;
            vrm_check.Site_has_Warnings = false;
            vrm_check.Site_has_Whitelist = true;
            vrm_check.pcn = pcn;

            VRM_Checker check = new VRM_Checker(this, getVRM(), siteid, userid);
            check.result = vrm_check;
            check.execute();
        } else {
            ceo.putExtras(pcn);
            startActivity(ceo);
        }
    }

    //Observe button: record the vehicle at this site, with a photo when the site asks for one
    public void observe(View view) {
        Database db = new Database(this);
        // The database is closed before either branch runs, so neither the camera round trip nor
        // the record holds it open.
        Boolean photo = db.getSiteObservePhoto(siteid);
        db.close();
        if (photo) {
            startCameraCapture();
        } else {
            ObserveVehicle("");
        }
    }

    private void ObserveVehicle(String photo) {
        String vrm = getVRM();
        Database db = new Database(this);
        // The previous sighting is read before the new one is written, so last describes the
        // earlier observation. An empty string means none, which gives the plain "observed" toast.
        String last = db.getObserveVehicle(vrm, siteid);
        db.ObserveVehicle(vrm, photo, siteid);
        db.close();

        if (last.isEmpty()) {
            Toast.makeText(this, vrm + " observed", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, vrm + " last observed " + last, Toast.LENGTH_LONG).show();
        }
    }

    private void startCameraCapture() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app answers ACTION_IMAGE_CAPTURE, nothing starts and no observation is recorded.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            // Photo names are unique only to the second: two captures started within one second
            // get the same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(new Date());
            File f = new File(getFilesDir(), "ObservedPhotos");
            if (!f.exists()) {f.mkdir();}

            File newphoto = new File(f, timeStamp + ".jpg");
            photoFile = newphoto.getPath();
            // The camera gets a content URI for the private file from FileProvider, under the
            // authority "<package name>.provider".
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", newphoto));
            startActivityForResult(captureIntent, CAMERA_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves photoFile set but records nothing.
        if (requestCode == CAMERA_CAPTURE && resultCode == RESULT_OK) {
            ObserveVehicle(photoFile);
        }
    }

    public void whitelist(View view) {
        Intent i = new Intent(this, WhitelistFastSearch.class);
        i.putExtras(pcn);
        startActivity(i);
    }

    public void ticketlog(View view) {
        Intent i = new Intent(this, TicketLog.class);
        i.putExtras(pcn);
        // Tells TicketLog that it was opened from a site screen.
        i.putExtra("fromOnSite", true);
        startActivity(i);
    }

    public void site_information(View view) {
        Intent i = new Intent(this, Site_Information.class);
        // Only the two ids are passed on, not the whole PCN bundle.
        i.putExtra("siteid", siteid);
        i.putExtra("userid", userid);
        startActivity(i);
    }
}
