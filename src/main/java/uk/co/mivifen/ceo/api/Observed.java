/*
 * Vehicle observation at a site, with times held as "yyyy-MM-dd HH:mm:ss" strings. The helpers
 * turn the observed time into display text or elapsed minutes, or compare it with an allowed
 * limit. Each returns "" or false when observed is empty or cannot be parsed, and observed must be
 * non-null because isEmpty is called on it. GetfromDatabase fills one instance from a vrm_observed
 * row by id.
 */
package uk.co.mivifen.ceo.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import uk.co.mivifen.ceo.exceptions.ObservedNotFound;

public class Observed {
     public int dbid;
     public int pmpid;
     public String vrm;
     public String observed;
     public String observed_last;
     public int pcnid;
     public int siteid;
     public String photo;

     public  String getDate(){
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK );
         Calendar today = new GregorianCalendar();
         // The parser uses the default calendar's zone, so the string is read as local time.
         sdf.setTimeZone(today.getTimeZone());

         if (!observed.isEmpty()){
             try {
                 Calendar seen = new GregorianCalendar();
                 seen.setTime(sdf.parse(observed));

                 // A time seen today at 9:05 gives "9:05", with the hour unpadded and the minute
                 // padded. Any other day gives Date.toString of the parsed value.
                 if ((seen.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                         && seen.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                         && seen.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))) {
                     return "" + seen.get(Calendar.HOUR_OF_DAY)
                             + String.format(Locale.UK, ":%02d", seen.get(Calendar.MINUTE));
                 } else {
                     return sdf.parse(observed).toString();
                 }
             } catch (ParseException e){
                 Log.e("CeoApp", e.getMessage());
             }
         }
         return "";
     }

    public String getMinutesSince(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK );
        Date now = new Date();

        if (!observed.isEmpty()) {
            try {
                Date seen = sdf.parse(observed);
                long diff = now.getTime() - seen.getTime();
                // Integer division truncates, so 150000 ms gives 2. Under a minute, or a time in
                // the future, is raised to 1, so the result is never "0 minutes".
                long mins = diff / 60000;
                if (mins <= 0) mins = 1;

                if (mins > 1) {
                    return String.valueOf(mins) + " minutes ago";
                } else {
                    return String.valueOf(mins) + " minute ago";
                }
            } catch (ParseException e) {
                //Do Nothing
            }
        }
        return "";
    }

    //Get from Database
    public static Observed GetfromDatabase(int vrmid, SQLiteDatabase db) throws ObservedNotFound {
       Observed observed = new Observed();
       // Only id, vrm, observed, observe_last and siteid are read; pmpid, pcnid and photo keep
       // their defaults.
       Cursor cur = db.rawQuery("SELECT id,vrm,observed,observe_last,siteid FROM vrm_observed WHERE id=?",
                                new String[]{String.valueOf(vrmid)});

        if (cur != null) {
            cur.moveToFirst();
            // With no matching row, both the cursor and the database passed in are closed before
            // throwing. On success the database stays open for the caller.
            if (cur.getCount() == 0) {
                cur.close();
                db.close();
                throw new ObservedNotFound("");
            }
            observed.dbid = cur.getInt(0);
            observed.vrm = cur.getString(1);
            observed.observed = cur.getString(2);
            observed.observed_last = cur.getString(3);
            observed.siteid = cur.getInt(4);
            cur.close();
        }
        return observed;
    }

    public Boolean OverAllowedTime(int allowed){
        if (observed.isEmpty()) return false;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK );
            Date now = new Date();
            Date seen = sdf.parse(observed);
            long diff = now.getTime() - seen.getTime();
            long mins = diff / 60000;
            if (mins <= 0) mins = 1;
            // With allowed 30, an observation 31 minutes ago gives true and one exactly 30 minutes
            // ago gives false. Because of the clamp to 1, an allowed value of 0 is exceeded by any
            // parsed time.
            return (mins > allowed);
        } catch (ParseException e){
           // An unparsable time is treated as not over the limit.
           return false;
        }
    }

    //Get the number of minutes observed
    public String getMinutes(){
        if (observed.isEmpty()) return "";

       // Same minute count as getMinutesSince without " ago": 1 gives "1 min" and 5 gives "5
       // mins". A parse failure leaves "".
       String mins_text = "";

        // Work out observed time
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK );
            Date now = new Date();
            Date seen = sdf.parse(observed);
            long diff = now.getTime() - seen.getTime();
            long mins = diff / 60000;
            if (mins <= 0) mins = 1;

            if (mins > 1) {
                mins_text = String.valueOf(mins) + " mins";
            } else {
                mins_text = String.valueOf(mins) + " min";
            }
        } catch (ParseException e) {
        //Do Nothing
        }
       return mins_text;
    }

}
