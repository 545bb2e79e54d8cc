/*
 * Records a diagnostic entry twice: as a row in the local Database and as a Crashlytics custom key
 * named by subtag.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import uk.co.mivifen.ceo.data.Database;

public class Errors {

    public static void LogError(Context context,int userid,String subtag,String details_){
        Database db = new Database(context);
        db.WriteError(userid,subtag, details_ );
        db.close();
        // A custom key holds only the latest value, so repeated calls with one subtag overwrite,
        // e.g. "User:-1:(Started)".
        FirebaseCrashlytics.getInstance().setCustomKey(subtag,"User:" + userid + ":" + details_);
    }

}
