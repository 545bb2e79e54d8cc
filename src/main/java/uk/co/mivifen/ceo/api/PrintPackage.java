/*
 * Bundles everything one print job needs: the ticket data in a Bundle, the printer handle, the
 * user, the template rows, a Context and the printer maker.
 */
package uk.co.mivifen.ceo.api;

import PRTAndroidSDK.PRTAndroidPrint;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import uk.co.mivifen.ceo.data.PrinterTemplateMPTiii;
import uk.co.mivifen.ceo.data.User;

public class PrintPackage {
    public Bundle pcn;
    public PRTAndroidPrint Printer; //Printer setup
    public User user;
    public ArrayList<PrinterTemplateMPTiii> template;
    public Context context;
    public String printer_type; //Who made the printer?
}
