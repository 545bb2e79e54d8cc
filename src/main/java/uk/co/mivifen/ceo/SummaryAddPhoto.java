/*
 * Captures one photo with the device camera into app-private storage, previews it, and on save
 * moves it into an upload folder and records it in the database against the record id from the
 * intent. The camera starts as soon as the screen opens and again from takephoto. Each launch
 * names a fresh file and stores that name in photoFile, which onActivityResult and save_photo then
 * read. A cancelled capture deletes its file, and saving returns RESULT_OK only when the file
 * existed.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.Photo;

public class SummaryAddPhoto extends Activity {

    /**
     * Request code that onActivityResult matches to recognise the camera's reply.
     */
    private final static int CAMERA_CAPTURE = 20;
    /**
     * A bare file name, not a path; getImageFile resolves it under the pcns folder of the files
     * directory.
     */
    String photoFile = null;
    Intent intent;
    Bundle pcn;
    int dbid = 0;
    PaymyPCN application;
    ImageView extra_pcn_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_add_photo);
        extra_pcn_photo = (ImageView) findViewById(R.id.extra_photo);
        application = ((PaymyPCN) getApplicationContext());
        intent = getIntent();

        // Becomes 0 when the caller sent no dbid, and the photo is then recorded under 0.
        dbid = intent.getIntExtra("dbid", 0);

        startCameraCapture();
    }

    public void takephoto(View view) {
        startCameraCapture();
    }

    private File getImageFile(String filename){
        File f = new File(getApplicationContext().getFilesDir(), "pcns");
        return new File(f, filename);
    }

    public void save_photo(View view) {
        int rc=0;
        Boolean ok = false;
        // Without a captured file, nothing is moved or recorded and rc stays 0, which equals
        // RESULT_CANCELED.
        if (photoFile != null && !photoFile.isEmpty()){
            File imagefile = getImageFile(photoFile);
            if (imagefile.exists()){
                // Move the photo into the upload queue folder
                File tmpfile = new File(getApplicationContext().getFilesDir(), "pcns2upload");
                File fileToSave = new File(tmpfile,imagefile.getName() );
                // The file keeps its timestamp name in the new folder, so the name stored below
                // also identifies it there.
                imagefile.renameTo(fileToSave);
                Database db = new Database(this);
                db.AddPhoto(dbid, imagefile.getName());
                db.close();
                Toast.makeText(SummaryAddPhoto.this, "Photo Saved!", Toast.LENGTH_SHORT).show();

                ok=true;
            }
        }
        if (ok) rc=RESULT_OK;
        // When this activity is hosted inside a parent, the result is set on the parent so that it
        // reaches the caller.
        if (getParent() == null){
            this.setResult(rc, intent);
            Log.e("PaymyPCN","extra_pcn_photo::Return 1:"+rc);
        } else {
            this.getParent().setResult(rc, intent);
            Log.e("PaymyPCN","extra_pcn_photo::Return 2:"+rc);
        }
        finish();
    }

    private void startCameraCapture() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds only if some app can handle image capture; otherwise nothing starts and
        // photoFile keeps its previous value.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            Uri imgfileuri = null;
            try {
                imgfileuri = CreateImageFile(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If setting up the file threw, the uri stays null and the camera is not started.
            if (imgfileuri != null) {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgfileuri);
                startActivityForResult(captureIntent, CAMERA_CAPTURE);
            }
        }
    }

    private Uri CreateImageFile(Context context) throws IOException {
        // Names the file by the current time to the second, in the pattern yyyyMMddHHmmss followed
        // by .jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(new Date());
        photoFile= timeStamp + ".jpg";

        File f = new File(context.getFilesDir(), "pcns");
        if (!f.exists()) {f.mkdir();}

        File newphoto = new File(f,photoFile) ;
        Log.d("Photos","" + f.getPath() + "/" + photoFile);
        Log.d("Photos","uk.co.mivifen.ceo.provider");
        Log.d("Photos",context.getPackageName() + ".provider");

        // The camera app writes into this content uri; the authority is the package name plus
        // .provider and has to match a registered FileProvider.
        return FileProvider.getUriForFile(context,  context.getPackageName() + ".provider",newphoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_CAPTURE) {
            // Depends on photoFile having been set when this capture was started.
            File imagefile = getImageFile(photoFile);
            if (resultCode == RESULT_OK) {
                if (imagefile.exists()) {
                    // Decodes a downscaled bitmap sized for a preview of about 150 by 150 rather
                    // than loading the full image.
                    extra_pcn_photo.setImageBitmap(Photo.decodeSampledBitmapFromResource(imagefile.getAbsolutePath(), 150, 150));
                } else {
                    Log.e("PaymyPCN", "SummaryAddPhoto::onActivityResult::Missing File:" + imagefile.getAbsolutePath());
                }
            } else {
                // A cancelled capture can still leave a file behind; removing it keeps it from
                // being saved later.
                if (imagefile.exists()) {
                    imagefile.delete();
                }
            }
        }
    }
}
