/*
 * Application object that holds state shared across activities for the whole process: the printer
 * connection and its name, the user id, a notice number, and folder paths set at startup.
 * Activities read the printer through getPrinter. setPrinter replaces the printer and its name
 * together, and KillPrinter closes the port and clears the printer.
 */
package uk.co.mivifen.ceo;

import PRTAndroidSDK.PRTAndroidPrint;

import android.app.Application;
import android.os.Environment;

public class PaymyPCN extends Application {

    private String client_folder;
    private PRTAndroidPrint PRT = null;
    private int userid;
    private int pcnnumber;
    private String photo_folder;
    private String observed_photo_folder;
    private String printername;
    private final String uuid_filename = "deviceid";

    @Override
    public void onCreate() {
        super.onCreate();

        client_folder = "/client/";
        // App-specific external folder named "pcns".
        photo_folder =  getApplicationContext().getExternalFilesDir("pcns").getPath();
        // Shared public pictures folder, with "/observed/" appended.
        observed_photo_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/observed/";

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        PRT = null;
    }

    public String getPrintername() {
        return printername;
    }

    public int getCeoUserId() {
        return userid;
    }

    public void setUserId(int userid) {
        this.userid = userid;
    }

    public PRTAndroidPrint getPrinter() {
        return PRT;
    }

    public void setPrinter(PRTAndroidPrint PRT, String printername) {

        // The name is kept with the printer so print packages can report the printer type.
        this.printername =  printername;
        this.PRT = PRT;
    }

    public String getClient_folder() {
        return client_folder;
    }

    public void KillPrinter() {
        if(PRT!=null)
        {
         // The port is closed before the reference is dropped. The call does nothing when no
         // printer is held.
         PRT.ClosePort();
         PRT= null;
        }
    }

    public String getPhoto_folder() {
        return photo_folder;
    }

    public String getObserved_folder() {
        return observed_photo_folder;
    }

    public int getPCNNumber() {
        return pcnnumber;
    }

    public void setPCNNumber(int pcnnumber) {
        this.pcnnumber = pcnnumber;
    }

    public String getUUIDFilename() {
        return uuid_filename;
    }

}
