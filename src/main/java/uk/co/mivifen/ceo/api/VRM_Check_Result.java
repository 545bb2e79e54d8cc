/*
 * Decides what follows a vehicle registration check. It first records the whitelist and
 * warning-list results in the pcn Bundle. It then either asks the user to confirm in a dialog,
 * starts the pcn_action activity, or starts the warning_action activity. pcn_action,
 * warning_action, pcn and current_activity are used without null checks, so they must all be set
 * before processResult. Whichever activity starts receives the pcn Bundle as extras, including any
 * override flag set by the dialog.
 */
package uk.co.mivifen.ceo.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.interfaces.VRM_List_Check;

public class VRM_Check_Result implements VRM_List_Check {
    public Intent pcn_action;
    public Intent warning_action;
    public Bundle pcn;
    /**
     * Defaults assume the site has a whitelist but no warnings until the caller sets them.
     */
    public Boolean Site_has_Warnings = false;
    public Boolean Site_has_Whitelist = true;
    public Boolean OnWarningList = false;
    public Boolean OnWhiteList = false;
    public String Warning_Message = "";
    public String Whitelist_Message = "";
    public Activity current_activity;

    /**
     * The branches run in order: a whitelist match on a whitelist site, then a warning-list match
     * on a warnings site, then a warnings site with no match, and finally everything else. For
     * example, OnWhiteList true with Site_has_Whitelist false, OnWarningList false and
     * Site_has_Warnings true skips the first two branches and starts the warning activity.
     */
    public void processResult() {
        Log.w("PaymyPCN","Process Result");
        // Stored before any branch, so both activities see the results.
        pcn.putBoolean("onwhitelist",OnWhiteList);
        pcn.putBoolean("haswarning",OnWarningList);

        if ((OnWhiteList)&&(Site_has_Whitelist)) {


            String message = "";
            if (!Whitelist_Message.isEmpty()) {
                message += Whitelist_Message;
                message += "\n\n";
            }
            message += "Do you want to continue?";


            // While the activity is finishing, no dialog is shown and no activity is started.
            if (!current_activity.isFinishing()) {
                new AlertDialog.Builder(current_activity)
                        .setTitle("Vehicle is on the whitelist")
                        .setMessage(message)
                        .setPositiveButton("Yes Issue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before StartPCNActivity copies the Bundle, so the override
                                // reaches the new activity.
                                pcn.putBoolean("whitelist_override",true);
                                StartPCNActivity();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choosing No clears the registration field on the current screen so
                        // another one can be entered. The layout must contain R.id.txt_vrm.
                        EditText txt_vrm = current_activity.findViewById(R.id.txt_vrm);
                        txt_vrm.setText("");
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create().show();
            }
        }
        else if ((OnWarningList)&&(Site_has_Warnings)){
            // With no warning text there is nothing to confirm, so a toast is shown and the ticket
            // goes ahead.
            if (!Warning_Message.isEmpty()) {

                if (!current_activity.isFinishing()) new AlertDialog.Builder(current_activity)
                        .setTitle("Vehicle is on the warning list")
                        .setMessage(Warning_Message)
                        .setPositiveButton("Yes Issue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                pcn.putBoolean("warninglist_override",true);
                                StartPCNActivity();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EditText txt_vrm = current_activity.findViewById(R.id.txt_vrm);
                        txt_vrm.setText("");
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create().show();
            } else {
                Toast.makeText(current_activity,"Previous Warning found",Toast.LENGTH_SHORT).show();
                StartPCNActivity();
            }
        }
        else if ((!OnWarningList)&&(Site_has_Warnings)) {
            // A site that keeps warnings, for a vehicle not yet on its list, goes to the warning
            // activity instead of issuing a ticket.
            StartWarningActivity();
        }
        else { //All Clear Issue PCN
            StartPCNActivity();
        }




    }

    private void StartPCNActivity() {

        // putExtras copies the Bundle's current entries, so later changes to pcn do not reach this
        // Intent.
        pcn_action.putExtras(pcn);
        current_activity.startActivity(pcn_action);

    }

    private void StartWarningActivity() {
        warning_action.putExtras(pcn);
        current_activity.startActivity(warning_action);

    }
}
