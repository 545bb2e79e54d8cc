/*
 * Collects photos for a PCN by running the device camera app over and over, then lists the saved
 * images. onCreate either starts capture at once (when the incoming extras hold "pcn_photo") or
 * lists what is already in the app's private pcns folder. startCameraCapture first gets storage
 * and camera permissions one at a time through onRequestPermissionsResult, then gives the camera
 * app a FileProvider Uri to write into. Each successful shot in onActivityResult launches the next
 * one, and a cancel switches to the list. photo_count, set while listing, goes on to PCNSummary
 * inside the same extras bundle pcn.
 */
package uk.co.mivifen.ceo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.mivifen.ceo.ui.AddPhotosToList;

public class PCNPhotos extends ListActivity{

    /**
     * Request code shared by all three permission requests, so onRequestPermissionsResult cannot
     * tell which permission was answered and simply re-runs the whole check.
     */
    final int MY_PERMISSIONS_REQUEST_CAMERA = 1000;
    /**
     * Request code matched in onActivityResult to recognise a return from the camera app.
     */
    private static final int CAMERA_CAPTURE = 20;
    String PhotoDir = "";
    ArrayList<String> listOfImages;
    /**
     * Extras received at start; photo_count is added to them and they are forwarded as a whole in
     * cmd_next.
     */
    Bundle pcn;
    /**
     * Number of listed image files; zero until the first listing and recounted from scratch on
     * each rebuild.
     */
    int photo_count = 0;
    Uri photoFile = null;
    String vrm = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcnphotos);
        pcn = getIntent().getExtras();
        // Must name the same folder that CreateImageFile writes into, or the listing would not see
        // new captures.
        PhotoDir = new File(getApplicationContext().getFilesDir(),"pcns").getPath();

        if (pcn.containsKey("pcn_photo")) {
            // Installs a VM policy with no detections enabled, replacing any earlier one, before
            // the first capture.
            StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(policy);
            startCameraCapture();
        } else {
            DisplayCapturedImagesFromCamera();
        }
    }

    public void cmd_next(View view) {
        Intent intent = new Intent(this, PCNSummary.class);
        // Sends the count from the last listing, so photos taken after that listing are not
        // included.
        pcn.putInt("photo_count",photo_count);
        intent.putExtras(pcn);
        startActivity(intent);
        finish();
    }

    public void closephoto(View view) {
        RelativeLayout photo = (RelativeLayout)findViewById(R.id.lay_photos);
        // Only hides the panel; the files and the list are left as they are.
        photo.setVisibility(View.GONE);
    }

    public void takephoto(View view) {
        startCameraCapture();
    }

    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_CAPTURE) {
            // A successful shot immediately starts another capture, so the user keeps shooting
            // until they cancel in the camera app, and that cancel shows the list.
            if (resultCode==RESULT_OK) {
                startCameraCapture();
            } else  {
                // Capture cancelled
                DisplayCapturedImagesFromCamera();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // An empty result array means the request was interrupted, and it is handled the
                // same way as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calling startCameraCapture again checks the next missing permission, so
                    // write, read and camera can take three request rounds.
                    startCameraCapture();
                } else {
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Permission Required")
                            .setMessage("You need to allow permission for the app to use the camera and storage (Control Panel -> Apps -> " + getString(R.string.app_name) +" -> Permissions")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The button only dismisses the dialog; capture stays stopped
                                // until takephoto is tapped.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                break;
        }
    }

    private void startCameraCapture() {
        // Check storage and camera permissions before capturing
        boolean permissionsOK = true;
        // Only the first missing permission, in the order write, read, camera, is requested per
        // call; the rest wait for the result callback.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e("PaymyPCN", "WRITE::shouldShowRequestPermissionRationale");
            }
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_CAMERA);
            permissionsOK = false;
        } else if(ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.e("PaymyPCN", "READ::shouldShowRequestPermissionRationale");
            }
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_CAMERA);
            permissionsOK = false;
        } else if(ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},MY_PERMISSIONS_REQUEST_CAMERA);
            permissionsOK = false;
        }

        if (permissionsOK) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no activity able to capture images, the method returns without doing anything.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    photoFile = CreateImageFile(getApplicationContext(),vrm);
                } catch (IOException e) {
                    Log.e("PaymyPCN",e.getMessage());
                    e.printStackTrace();
                    // Without a target file, the camera is not launched.
                    return;
                }
                if (photoFile != null) {
                    Log.i("PaymyPCN","Path:"+photoFile.getPath());
                    // With EXTRA_OUTPUT, the camera app writes the image to this Uri, which is why
                    // onActivityResult never reads data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,photoFile);
                    startActivityForResult(takePictureIntent, CAMERA_CAPTURE);
                } else {
                    Log.e("PaymyPCN","Photo Null");
                }
            }
        }
    }

    private Uri CreateImageFile(Context context, String vrm)
            throws IOException {
        // The name is the capture time down to the second as fourteen digits, so two captures in
        // the same second get the same name and target the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",Locale.UK).format(new Date());
        String imageFileName =  timeStamp+".jpg";
        File pcnDir = new File(context.getFilesDir(),"pcns");

        if (!pcnDir.exists()) {
            // mkdir creates only this one level, and its result is not checked.
            pcnDir.mkdir();
        }

        File image = new File(pcnDir,imageFileName);

        Log.d("PaymyPCN",pcnDir.getPath()+"/"+imageFileName);
        Log.d("PaymyPCN","uk.co.mivifen.ceo.provider");
        Log.d("PaymyPCN",context.getPackageName()+".provider");
        // The authority must match a FileProvider registered as the package name plus ".provider"
        // whose paths cover the pcns folder, otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context,context.getPackageName()+".provider",image);
    }

    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private void clearPhotos() {
        listOfImages = new ArrayList<String>();
        File pcnPhotos = new File(PhotoDir);
        File[] files = pcnPhotos.listFiles();
        for (File file : files) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void DisplayCapturedImagesFromCamera() {

        // Starting with a fresh list and a zero count keeps repeated calls from adding entries
        // twice.
        listOfImages = new ArrayList<String>();
        photo_count = 0;

        try {
            //Target directory
            File targetDirectory = new File(PhotoDir);

            // listFiles returns null when the folder does not exist yet, for example before any
            // capture. The loop then throws, the catch below logs it, no adapter is set and
            // photo_count stays zero.
            File[] files = targetDirectory.listFiles();

            for (File file : files) {
                // Only files that are not directories and do not start with a dot
                if (!file.isDirectory() && !file.getName().startsWith(".")) {
                    Log.d("PaymyPCN", file.getAbsolutePath());
                    listOfImages.add(file.getAbsolutePath());
                    photo_count++;
                }
            }
            setListAdapter(new AddPhotosToList(this, listOfImages));
        } catch (Exception e) {
            Log.w("Error",e.getMessage());
        }
    }


}
