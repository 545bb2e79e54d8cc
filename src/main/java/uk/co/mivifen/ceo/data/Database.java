/*
 * Keeps the app's local SQLite store of issued PCN records, their notes, photos and drive-off
 * reports, vehicle observations, and the reference data downloaded as JSON (sites, contraventions,
 * car makes and colours, whitelist entries, ticket templates), along with users, PCN number
 * ranges, GPS fixes, site check-ins and logged errors. Outgoing records work as an upload queue:
 * they are inserted with upload_status 0, read back in batches by the getUnsent and getunset
 * methods, and flagged 1 with an upload time by the matching uploaded methods. Notes, photos and
 * observations are only offered for upload once their parent pcn row has been flagged uploaded,
 * and they carry that row's pmp_dbid with them, so PCN_Uploaded must run before their queues fill.
 * Reference tables are mostly replaced wholesale, with a DELETE followed by one insert per JSON
 * element. Methods fetch the helper's connection themselves from plain values or JSON.
 */
package uk.co.mivifen.ceo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.mivifen.ceo.api.AppError;
import uk.co.mivifen.ceo.api.CarColour;
import uk.co.mivifen.ceo.api.CarMake;
import uk.co.mivifen.ceo.api.Contraventions;
import uk.co.mivifen.ceo.api.DriveOff;
import uk.co.mivifen.ceo.api.GPS;
import uk.co.mivifen.ceo.api.Note;
import uk.co.mivifen.ceo.api.Observed;
import uk.co.mivifen.ceo.api.PCN;
import uk.co.mivifen.ceo.api.Site;
import uk.co.mivifen.ceo.api.SiteCheckIn;
import uk.co.mivifen.ceo.api.VRM_WhiteList_Result;
import uk.co.mivifen.ceo.exceptions.PCNRangeNotFound;
import uk.co.mivifen.ceo.exceptions.UserNotFound;

/**
 * SQLiteOpenHelper subclass for the file named by DATABASE_NAME; the first getReadableDatabase or
 * getWritableDatabase call on a new install runs onCreate, and a raised DATABASE_VERSION makes the
 * framework run onUpgrade instead.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * Needed outside the constructor by WriteUUID when the schema is first built and by PhotoData
     * when it resolves photo paths.
     */
    private Context context;
    /**
     * Raising this number makes onUpgrade run on existing installs, and that drops and recreates
     * every table, so all stored local data, unsent PCNs included, is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "paymypcn";

    /**
     * The name and version go to the helper, which opens nothing yet; the file is only created or
     * upgraded on the first connection request.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        //cus we need to use this in other functions
        this.context = context;
    }

    /**
     * Hands out the same readable connection the methods here use; closing it is left to the
     * caller.
     */
    public SQLiteDatabase getDatabase() {
        return this.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per issued ticket. upload_status stays 0 until PCN_Uploaded sets it to 1 and
        // stores the server's id in pmp_dbid, which the child queues then copy; driveoff becomes 1
        // through reportDriveOff.
        String CREATE_PCN_TABLE = "CREATE TABLE pcn ( " +
                "id INTEGER PRIMARY KEY," +
                "camera_pcn INTEGER DEFAULT 0," +
                "pcnnumber VARCHAR(255), " +
                "vrm VARCHAR(10), " +
                "car_make VARCHAR(50), " +
                "car_colour VARCHAR(50), " +
                "siteid INTEGER," +
                "sitename VARCHAR(255)," +
                "contravention VARCHAR(255)," +
                "geo_lat FLOAT," +
                "geo_long FLOAT," +
                "driveoff INTEGER DEFAULT 0," +
                "foreign_vehicle INTEGER DEFAULT 0," +
                "clientid INTEGER," +
                "userid INTEGER," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0," +
                "pmp_dbid INTEGER DEFAULT 0)";
        db.execSQL(CREATE_PCN_TABLE);

        // pcnid holds the local pcn.id, not the server id; getUnsentNotes looks up pmp_dbid
        // through it when a note is sent.
        String CREATE_PCN_NOTES_TABLE = "CREATE TABLE pcn_notes ( " +
                "id INTEGER PRIMARY KEY," +
                "pcnid INTEGER," +
                "note TEXT," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(CREATE_PCN_NOTES_TABLE);

        // Holds at most one row per user when written through setPCNRange, which deletes the
        // user's old row first; range_current is the next number to hand out.
        String CREATE_PCN_RANGE_TABLE = "CREATE TABLE pcn_range ( " +
                "id INTEGER PRIMARY KEY," +
                "userid INTEGER," +
                "range_start REAL," +
                "range_current REAL)";
        db.execSQL(CREATE_PCN_RANGE_TABLE);


        // For photos added by addPCN, entered is taken from the first 14 characters of the file
        // name rather than the clock.
        String CREATE_PCN_PHOTO_TABLE = "CREATE TABLE pcn_photos ( " +
                "id INTEGER PRIMARY KEY," +
                "pcnid INTEGER," +
                "path TEXT," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(CREATE_PCN_PHOTO_TABLE);

        // One row per drive-off report; getDriveOffs sends a row only after its PCN has a server
        // id.
        String CREATE_PCN_DRIVEOFF_TABLE = "CREATE TABLE pcn_driveoff ( " +
                "id INTEGER PRIMARY KEY," +
                "pcnid INTEGER," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(CREATE_PCN_DRIVEOFF_TABLE);

        // Life of an observation: ObserveVehicle inserts it with pcnid 0 and no observe_last,
        // setLastObserved stamps observe_last, setObservedPCN links it to a ticket,
        // setObservedUploaded flags it sent, and deleteObserved or DeleteObservedOverHours remove
        // it together with its photo file.
        String CREATE_PCN_OBSERVE_VEHICLE_TABLE = "CREATE TABLE vrm_observed ( " +
                "id INTEGER PRIMARY KEY," +
                "vrm VARCHAR(10)," +
                "observed DATETIME," +
                "observe_last DATETIME," +
                "photo TEXT," +
                "siteid INTEGER," +
                "pcnid INTEGER DEFAULT 0," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(CREATE_PCN_OBSERVE_VEHICLE_TABLE);


        // userid is the server's officer id and the primary key, which addUser relies on to detect
        // an existing officer; password holds the salt:hash form built by PasswordHash.
        String CREATE_USER_TABLE = "CREATE TABLE users ( " +
                "userid INTEGER PRIMARY KEY," +
                "username TEXT, " +
                "password TEXT, " +
                "name TEXT," +
                "clientid INTEGER," +
                "client TEXT," +
                "badgeid TEXT," +
                "data_update INTEGER DEFAULT 0," +
                "data_update_when DATETIME," +
                "printer_user INTEGER DEFAULT 0)";
        db.execSQL(CREATE_USER_TABLE);

        // A row with siteid 0 is the fallback template; getTemplate prefers a row for the
        // requested site over it.
        String CREATE_TEMPLATE_TABLE = "CREATE TABLE pcn_template ( " +
                "id INTEGER PRIMARY KEY," +
                "userid INT," +
                "siteid INT DEFAULT 0," +
                "template TEXT )";
        db.execSQL(CREATE_TEMPLATE_TABLE);





        // id is the server's site id, written as is by SiteValues; camera_allowed, warning and
        // camera are not filled by SiteValues and so keep their default 0.
        String CREATE_SITES_TABLE = "CREATE TABLE sites ( " +
                "id INTEGER PRIMARY KEY," +
                "sitename TEXT, " +
                "has_whitelist INT DEFAULT 0, " +
                "has_warning INT DEFAULT 0, " +
                "camera_allowed INT DEFAULT 0, " +
                "fullbalance FLOAT," +
                "reducedbalance FLOAT," +
                "warning INT DEFAULT 0," +
                "camera INT DEFAULT 0," +
                "mobileorder INT DEFAULT 0," +
                "observe_photo INT DEFAULT 0," +
                "userid INT," +
                "pcn_by_post INT DEFAULT 0)";
        db.execSQL(CREATE_SITES_TABLE);



        String CREATE_CONTRAVENTIONS_TABLE = "CREATE TABLE contraventions ( " +
                "id INTEGER PRIMARY KEY," +
                "contravention TEXT, " +
                "siteid INT," +
                "userid INT)";
        db.execSQL(CREATE_CONTRAVENTIONS_TABLE);


        String CREATE_CARMAKE_TABLE = "CREATE TABLE car_make ( " +
                "id INTEGER PRIMARY KEY," +
                "make TEXT )";
        db.execSQL(CREATE_CARMAKE_TABLE);


        String CREATE_CARCOLOUR_TABLE = "CREATE TABLE car_colour ( " +
                "id INTEGER PRIMARY KEY," +
                "colour TEXT )";
        db.execSQL(CREATE_CARCOLOUR_TABLE);




        // A siteid of 0 marks an entry that getFastWhiteList and checkWhiteList match at every
        // site; WhitelistVrms matches only the exact site.
        String CREATE_WHITELIST_TABLE = "CREATE TABLE whitelist ( " +
                "id INTEGER PRIMARY KEY," +
                "vrm VARCHAR(10)," +
                "siteid INTEGER DEFAULT 0," +
                "label VARCHAR(255)," +
                "start DATETIME," +
                "ends DATETIME)";
        db.execSQL(CREATE_WHITELIST_TABLE);

        // Filled by logGPS, both directly and through SiteLogin; getunsetGPS reads the unsent rows
        // oldest first.
        String CREATE_GPS_TABLE = "CREATE TABLE gps ( " +
                "id INTEGER PRIMARY KEY," +
                "userid INTEGER DEFAULT 0," +
                "long REAL," +
                "lat REAL," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(CREATE_GPS_TABLE);


        String SITE_CHECKIN_TABLE = "CREATE TABLE site_checkin ( " +
                "id INTEGER PRIMARY KEY," +
                "long REAL," +
                "lat REAL," +
                "siteid INTEGER," +
                "userid INTEGER," +
                "gps_enabled INT DEFAULT 0," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(SITE_CHECKIN_TABLE);


        String CREATE_ERROR_TABLE = "CREATE TABLE errors ( " +
                "id INTEGER PRIMARY KEY," +
                "process VARCHAR(255)," +
                "error TEXT," +
                "userid INTEGER," +
                "entered DATETIME," +
                "upload_when DATETIME," +
                "upload_status INTEGER DEFAULT 0)";
        db.execSQL(CREATE_ERROR_TABLE);

        // Runs only once the tables exist; an IOException from it is logged and swallowed in
        // WriteUUID, so schema creation still completes.
        WriteUUID();

    }

    /**
     * Called from onCreate, so it runs on a fresh install and again after every onUpgrade.
     */
    private void WriteUUID() {
//Create / update UUID file
        try {
            Log.i("PaymyPCN", "WriteUUID - Writing...");
            DeviceID.writeDeviceID(this.context);
        } catch (IOException e) {
            Log.i("PaymyPCN", "WriteUUID - Error!! " + e.getMessage());
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
// Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS pcn");
        db.execSQL("DROP TABLE IF EXISTS pcn_notes");
        db.execSQL("DROP TABLE IF EXISTS pcn_photos");


        db.execSQL("DROP TABLE IF EXISTS sites");
        db.execSQL("DROP TABLE IF EXISTS contraventions");
        db.execSQL("DROP TABLE IF EXISTS car_make");
        db.execSQL("DROP TABLE IF EXISTS car_colour");
        db.execSQL("DROP TABLE IF EXISTS pcn_driveoff");
        db.execSQL("DROP TABLE IF EXISTS whitelist");
        db.execSQL("DROP TABLE IF EXISTS vrm_observed");
        db.execSQL("DROP TABLE IF EXISTS pcn_range");
        db.execSQL("DROP TABLE IF EXISTS gps");
        db.execSQL("DROP TABLE IF EXISTS site_checkin");
        db.execSQL("DROP TABLE IF EXISTS errors");
        db.execSQL("DROP TABLE IF EXISTS pcn_template");
// Create tables again
        Log.i("PaymyPCN", "Upgrade Database");
        // Each table that onCreate creates is dropped above first, so its plain CREATE TABLE
        // statements do not collide with leftovers.
        onCreate(db);

    }



    /**
     * Returns the JSON template for a site, falling back to the default template stored under
     * siteid 0, or null when neither exists or the stored text is not valid JSON.
     */
    public JSONObject getTemplate(int site) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Sorting siteid descending and taking one row makes the site's own template win. Example:
        // for site 7 with rows under siteid 0 and 7, the siteid 7 row comes first and is returned.
        Cursor cursor = db.rawQuery("SELECT template FROM pcn_template WHERE (siteid=0 OR siteid=?) ORDER BY siteid DESC LIMIT 1",new String[]{String.valueOf(site)});
        JSONObject template = null;
        if (cursor!=null) {
            cursor.moveToFirst();
            // With no row, null is returned without trying to parse anything.
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return null;
            }
            try {
            template = new JSONObject(cursor.getString(0));
            cursor.close();
            db.close();
                return template;
            } catch (JSONException e) {
                cursor.close();
                db.close();
                return template;
            }
        }
        return template;
    }




    //Optimised white list check
    public ArrayList<String> getFastWhiteList(int site) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> whitelist = new ArrayList<String>();
        // GetToday formats the current time in GMT as yyyy-MM-dd HH:mm:ss; because that layout is
        // fixed-width, the plain text comparison ends>? orders the same way as the times
        // themselves.
        String today = GetToday();
        Cursor cursor = db.rawQuery("SELECT UPPER(vrm) vrm,start,ends " +
                " FROM whitelist " +
                "WHERE (siteid=? OR siteid=0) AND /*start<? AND*/ ends>? " +
                "ORDER BY vrm",new String[]{Integer.toString(site),today});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                Log.w("PaymyPCN","NO Data Found!!!!");
            } else {
                while (cursor.isAfterLast() == false) {
                    // Each entry is shown as the upper-cased VRM followed by its ends value in
                    // brackets, so a row with vrm ab12cde becomes AB12CDE followed by a space and
                    // its bracketed end time.
                    whitelist.add(cursor.getString(0) + " (" + cursor.getString(2) + ")");
                    cursor.moveToNext();
                }
            }

        }
        db.close();
        return whitelist;
    }



    /**
     * Replaces templates one site at a time: each element's siteid row is deleted and the whole
     * element is stored as the template text, so one call keeps at most one template per siteid it
     * mentions and leaves other sites' templates untouched.
     */
    public void setTemplates(JSONArray templates) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int a = 0; a < templates.length(); a++) {
            try {
                JSONObject template = templates.getJSONObject(a);
                // If an element lacks siteid, getInt throws before the delete runs, and the catch
                // below skips just that element while the loop continues with the rest.
                db.execSQL("DELETE FROM pcn_template WHERE siteid=" + template.getInt("siteid"));
                ContentValues values = new ContentValues();
                values.put("siteid", template.getInt("siteid"));
                values.put("template", template.toString());
                db.insert("pcn_template", null, values);
            } catch (JSONException e) {
                //Ignore
            }


        }
        db.close();
    }


    /**
     * Resets a user's PCN numbering to start from starts, unless the user's current number is
     * already beyond it.
     */
    public void setPCNRange(int userid,int starts) {
        int pcns = 0;
        try {
            pcns = getPCNNumber(userid);
        } catch (PCNRangeNotFound e) {

        }
        // Example: with range_current 500, a starts of 400 is refused here and a starts of 600
        // replaces the row. A user with no range yet keeps pcns at 0 from the swallowed
        // PCNRangeNotFound, so any start of 0 or more is accepted.
        if (pcns>starts) {
            //This is less than current number, we cant set this..
            Log.i("PaymyPCN","PCN number is less than current number");
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM pcn_range WHERE userid=" + userid);
        ContentValues values = new ContentValues();
        values.put("userid", userid);
        values.put("range_start", starts);
        values.put("range_current", starts);
        db.insert("pcn_range", null, values);
        db.close();
    }

    /**
     * Reads the user's next PCN number; a missing row is reported as PCNRangeNotFound rather than
     * 0, so callers can tell "no range" from a real number.
     */
    public int getPCNNumber(int userid) throws PCNRangeNotFound {
        SQLiteDatabase db = this.getReadableDatabase();
        int number = 0;
        Cursor cursor = db.rawQuery("SELECT range_current FROM pcn_range WHERE userid=?",new String[]{String.valueOf(userid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                db.close();
                throw new PCNRangeNotFound("PCN Range Not Found");
            }
            number = cursor.getInt(0);
        }
        db.close();
        return number;
    }

    /**
     * Records that currentnumber has been used by storing the following number as the next one.
     */
    public void updatePCNNumber(int userid,long currentnumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Example: after ticket number 1234 is issued, range_current becomes 1235, which
        // getPCNNumber then returns. The value is written as text, and the REAL column's affinity
        // turns it back into a number.
        values.put("range_current",String.valueOf(currentnumber + 1));
        db.update("pcn_range",values,"userid=?",new String[]{String.valueOf(userid)});
        db.close();
    }


    /**
     * Stores or refreshes an officer row. The insert fails with -1 when the userid primary key
     * already exists, and the same values, new password hash included, are then written over the
     * existing row.
     */
    public boolean addUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("userid", user.getCeoUserid());
        values.put("username", user.getUsername());
        values.put("name", user.getName());
        values.put("clientid", user.getClientid());
        values.put("client", user.getClientname());
        values.put("badgeid", user.getBadgeid());
        // A fresh random salt, written as hex, is drawn on every save, so the same password gives
        // a different stored value each time the officer is saved.
        values.put("password", PasswordHash(user.getPassword(), Long.toHexString(new SecureRandom().nextLong())));
        values.put("printer_user", user.getPrinter_user());
// insert row username+"" asks for a nullcolumnHack but not required, or update the officer already stored
        if (db.insert("users", null, values) == -1)
            db.update("users", values, "userid=?", new String[]{String.valueOf(user.getCeoUserid())});
        db.close(); // Closing database connection
        Log.d("addUser", "Returning True");
        return true;
    }
    /**
     * Checks a username and password against the stored salted hash and builds the logged-in User
     * from the row.
     */
    public User getUser(String username,String password) throws UserNotFound {
        SQLiteDatabase db = this.getReadableDatabase();
        User user = new User();

        Cursor cursor = db.rawQuery("SELECT userid,username,name,clientid,client,badgeid,data_update,printer_user,password FROM users WHERE username=?",new String[]{username});
        if (cursor!=null) {
            cursor.moveToFirst();
            // An unknown username and a wrong password raise the same UserNotFound, so a caller
            // cannot tell which check failed.
            if (cursor.getCount()==0 || !PasswordMatches(password,cursor.getString(8))) {
                Log.e("PaymyPCN","User Not found");
                Log.e("PaymyPCN","SELECT userid,username,name,clientid,client,badgeid,data_update,printer_user,password FROM users WHERE username=?");
                cursor.close();
                db.close();
                throw new UserNotFound("User Not found");
            }

            user.setUserid(cursor.getInt(0));
            user.setUsername(cursor.getString(1));
            user.setName(cursor.getString(2));
            user.setClientid(cursor.getInt(3));
            user.setClientname(cursor.getString(4));
            user.setBadgeid(cursor.getString(5));
            // data_update is stored as 0 or 1 and set to 1 by User_DataDownloaded; any non-zero
            // value reads as true.
            user.setData_updated((cursor.getInt(6)!=0));
            user.setPrinter_user(cursor.getInt(7)!=0);
            user.setLogged_in(true);
            cursor.close();
        } else {
            user = new User();
        }
        db.close();
        return user;
    }

    //A password is stored as salt:hash, never as it was typed
    private static String PasswordHash(String password,String salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output is run over the
            // password with the salt string's bytes, so the same password and salt always give the
            // same hash, which PasswordMatches relies on.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(), 10000, 256)).getEncoded();
            // Hex salts and Base64 output contain no colon, and NO_WRAP keeps out line breaks, so
            // the first ':' always separates the salt from the hash when the value is split later.
            return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing algorithm is turned into an unchecked exception, so callers do not have to
            // declare GeneralSecurityException.
            throw new IllegalStateException(e);
        }
    }

    private static boolean PasswordMatches(String password,String stored) {
        // Recomputes the hash with the salt taken from before the first ':' in the stored value
        // and compares the whole salt:hash strings; a user row with no stored password never
        // matches.
        return stored != null && stored.equals(PasswordHash(password, stored.split(":")[0]));
    }


    /**
     * Loads a user by server id without any password check, marking the result logged in, for
     * callers that already hold the id.
     */
    public User getUser(int userid) throws UserNotFound {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT userid,username,name,clientid,client,badgeid,data_update,printer_user FROM users WHERE userid=?",new String[]{String.valueOf(userid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            User user = new User();
            if (cursor.getCount()==0) {
                //If ID provided is zero this will trigger. Not really an error.
                db.close();
                throw new UserNotFound("User Not found with id" + String.valueOf(userid));
            }

            user.setUserid(cursor.getInt(0));
            user.setUsername(cursor.getString(1));
            user.setName(cursor.getString(2));
            user.setClientid(cursor.getInt(3));
            user.setClientname(cursor.getString(4));
            user.setBadgeid(cursor.getString(5));
            user.setData_updated((cursor.getInt(6)!=0));
            // printer_user counts as set only when positive; zero or a negative value gives false.
            if (cursor.getInt(7)>0) {
                user.setPrinter_user(true);
            }
            if (cursor.getInt(7)<=0) {
                user.setPrinter_user(false);
            }
            user.setLogged_in(true);
            return user;
        } else {
            return new User();
        }


    }



    //count the PCNs entered today by this user
    public int User_LoadedToday(User user) {
        int userid = user.getCeoUserid();
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts the user's tickets whose entered value falls on today's date as SQLite's
        // date('now') sees it.
        Cursor cursor = db.rawQuery("SELECT count(*) total FROM pcn WHERE userid=? AND date(entered)=date('now')",new String[]{String.valueOf(userid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            db.close();
            return count;
        }
        db.close();
        return 0;
    }
    //set data updated to true
    public void User_DataDownloaded(int userid) {
        // Marks that the officer's reference data has been fetched, stamping the time in UK-locale
        // yyyy-MM-dd HH:mm:ss form, the same format used for every entered and upload_when column
        // here.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();


        ContentValues values = new ContentValues();
        values.put("data_update",1);
        values.put("data_update_when",dateFormat.format(date));

        db.update("users",values,"userid=?",new String[] {String.valueOf(userid)});
        db.close();

    }

    /**
     * Replaces the whole site list with the data array of a server response, converting each
     * element through SiteValues; the return value is always true.
     */
    public boolean addSites(JSONObject response) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("Site","Database TRUNCATE TABLE");
        // The delete runs before any parsing, so a JSONException part way through the array leaves
        // only the sites inserted before it.
        db.execSQL("DELETE FROM sites;");
        JSONArray sites = response.getJSONArray("data");
        for (int a = 0; a < sites.length(); a++) {
//This is NOT Async so make sure you put the GUI in the UI Thread before calling this, all bets are off if you dont.
            JSONObject site = sites.getJSONObject(a);
            db.insert("sites", null, SiteValues(site));
        }
        db.close(); // Closing database connection
        Log.d("Site","Database returning True");
        return true;
    }

    //The columns of one site, as the back office sends it
    static ContentValues SiteValues(JSONObject site) throws JSONException {
            // Maps the server's JSON keys to local columns: warning becomes has_warning, whitelist
            // becomes has_whitelist and mobile_order becomes mobileorder. Any missing required key
            // throws JSONException.
            ContentValues values = new ContentValues();
            values.put("id", site.getInt("id"));
            values.put("sitename", site.getString("sitename"));
            values.put("fullbalance", site.getDouble("fullbalance"));
            values.put("reducedbalance", site.getDouble("reducedbalance"));
            values.put("has_warning", site.getInt("warning"));
            values.put("has_whitelist", site.getInt("whitelist"));
            values.put("mobileorder", site.getInt("mobile_order"));
            values.put("userid",site.getInt("userid"));
            values.put("observe_photo",site.getInt("observe_photo"));
            // pcn_by_post is optional; when absent the column keeps its default 0, and when
            // present any positive value is stored as true.
            if (site.has("pcn_by_post")) {
                values.put("pcn_by_post", site.getInt("pcn_by_post") > 0);
            }
            return values;
    }

    /**
     * Returns the user's sites sorted by sitename, built one at a time through Site.LoadSite on
     * the same open connection; ids for which it returns null are left out.
     */
    public ArrayList<Site> getSites(int userid) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Site> sites = new ArrayList<Site>();

        Cursor cursor = db.rawQuery("SELECT id FROM sites WHERE userid=? ORDER BY sitename",new String[]{String.valueOf(userid)});

        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return sites;
            }
            while (!cursor.isAfterLast()) {
                Site site = Site.LoadSite(cursor.getInt(0),db);
                if (site!=null) sites.add(site);

                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return sites;
    }
    /**
     * Single-site version of getSites, passing the id straight to Site.LoadSite and returning
     * whatever it gives back.
     */
    public Site getSite(int siteid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Site site = Site.LoadSite(siteid,db);
        db.close();
        return site;
    }

    /**
     * Marks a local ticket uploaded and records the server's id for it. Until this runs, none of
     * the ticket's notes, photos or observations are offered by the unsent-record queries, since
     * those require the parent's upload_status to be 1.
     */
    public void PCN_Uploaded(int dbid,long pmpid) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("pmp_dbid",String.valueOf(pmpid));
        values.put("upload_status",1);
        values.put("upload_when",dateFormat.format(date));
        db.update("pcn",values,"id=?",new String[] {String.valueOf(dbid)});
        db.close();
    }
    /**
     * Saves a new ticket from the entry screen's Bundle, together with an optional note and photo
     * files, then links today's matching observation to it, and returns the new local row id.
     */
    public long addPCN(Bundle bundle,ArrayList<String> files,String note) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        values.put("pcnnumber", bundle.getString("pcnnumber"));
        values.put("vrm", bundle.getString("vrm"));
        values.put("car_make", bundle.getString("car_make"));
        values.put("car_colour", bundle.getString("car_colour"));
        values.put("siteid", bundle.getInt("siteid"));
        values.put("sitename", bundle.getString("sitename"));
        values.put("contravention", bundle.getString("contravention"));
        values.put("clientid", bundle.getInt("clientid"));
        values.put("userid", bundle.getInt("userid"));
        values.put("entered", dateFormat.format(date));
        // The Bundle's foreign flag is stored as 1 or 0, which getPCN and the list readers turn
        // back into a boolean with > 0.
        values.put("foreign_vehicle",(bundle.getBoolean("foreign")?1:0));
// insert row userid+"" asks for a nullcolumnHack but not required
        long id = db.insert("pcn", null, values);
//Add notes
        if (!note.isEmpty()) {
            // The note must not be null, since isEmpty is called on it; an empty string simply
            // adds no note row.
            ContentValues values2 = new ContentValues();
            values2.put("pcnid", id);
            values2.put("entered",dateFormat.format(date));
            values2.put("note", note);
            db.insert("pcn_notes", null, values2);
        }
//Add photos
        if (files.size()>0) {
            // Each path gets its own pcn_photos row linked to the new ticket, but only if the name
            // passes the check below; other files are not recorded at all.
            for (int a = 0; a < files.size(); a++) {
                ContentValues values3 = new ContentValues();
                values3.put("pcnid", id);
                values3.put("path", files.get(a));
                File f = new File(files.get(a));
// make sure that the file is not hidden and that its name has at least 14 characters

                if ((!f.getName().startsWith(".") ) && f.getName().length() >= 14){
// take the first 14 characters from the file name.
                    String entered = f.getName().substring(0,14);
                    // Example: a file named ABCDEFGHIJKLMNOP.jpg gives ABCDEFGHIJKLMN as its
                    // entered value; a name shorter than 14 characters or starting with a dot is
                    // skipped.
                    entered = entered.trim();
                    Log.d("PaymyPCN",entered);
// entered then is populated with data from the file name
                    values3.put("entered", entered);
                    db.insert("pcn_photos", null, values3);
                }

            }
        }
// Mark the Vehicle Observation as having a PCN
        setObservedPCN((int)id,bundle.getInt("siteid"),bundle.getString("vrm"),db);

// Closing database connection
        db.close();
        // The ticket row id is returned even when no note, photo or observation was added.
        return id;
    }

    /**
     * Adds a photo to an existing ticket, stamping entered with the current time rather than
     * deriving it from the file name as addPCN does.
     */
    public void AddPhoto(int pcnid,String photo) {
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        ContentValues values3 = new ContentValues();
        values3.put("pcnid", pcnid);
        values3.put("path", photo);
        values3.put("entered", dateFormat.format(date));
        db.insert("pcn_photos", null, values3);
// Closing database connection
        db.close();
    }
    /**
     * Replaces every stored contravention with the response's data array, converting each element
     * through ContraventionValues; as with addSites, the delete happens before parsing starts.
     */
    public boolean addContraventions(JSONObject response) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("Contra","Database TRUNCATE TABLE");
        db.execSQL("DELETE FROM contraventions;");
        JSONArray contraventions = response.getJSONArray("data");
        for (int a = 0; a < contraventions.length(); a++) {
// This is NOT Async so make sure you put the GUI in the UI Thread before calling this, all bets are off if you dont.
            JSONObject contra = contraventions.getJSONObject(a);
            db.insert("contraventions", null, ContraventionValues(contra));
        }
        db.close(); // Closing database connection
        Log.d("Contra","Database returning True");
        return true;
    }

    //The columns of one contravention, as the back office sends it
    static ContentValues ContraventionValues(JSONObject contra) throws JSONException {
            ContentValues values = new ContentValues();
            values.put("id", contra.getInt("id"));
            // The server sends the text under description, while the local column is named
            // contravention.
            values.put("contravention", contra.getString("description"));
            values.put("siteid", contra.getInt("siteid"));
            values.put("userid", contra.getInt("userid"));
            return values;
    }

    /**
     * Returns the user's contraventions for a site, sorted alphabetically, including those stored
     * with siteid 0, which apply to every site.
     */
    public ArrayList<Contraventions> getContraventions(int userid, int siteid) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Contraventions> contraventions = new ArrayList<Contraventions>();
        Cursor cursor = db.rawQuery("SELECT id,contravention FROM contraventions WHERE userid=? AND (siteid=0 OR siteid=?) ORDER BY contravention",new String[]{String.valueOf(userid),String.valueOf(siteid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return contraventions;
            }
            while (cursor.isAfterLast() == false) {
                Log.d("Site",cursor.getString(1));
                Contraventions contra = new Contraventions();
                contra.id = cursor.getInt(0);
                contra.contravention = cursor.getString(1);
                contraventions.add(contra);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return contraventions;
    }

    /**
     * Adds one make from a JSON object with id and make; the id is the server's and is the primary
     * key, so adding an id already stored makes the insert fail and leaves the existing row as it
     * was.
     */
    public boolean addCarMake(JSONObject q) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id",q.getInt("id"));
        values.put("make", q.getString("make"));
        // insert row
        db.insert("car_make", null, values);
        db.close(); // Closing database connection
        return true;
    }

    /**
     * Empties the make list, for use before a run of addCarMake calls.
     */
    public void CarMakeClear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM car_make;");
        db.close();
    }

    /**
     * Bulk replacement of all car makes from the response's data array, the same
     * delete-then-insert pattern as addSites.
     */
    public boolean addCarMakes(JSONObject response) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("CarMake","Database TRUNCATE TABLE");
        db.execSQL("DELETE FROM car_make;");
        JSONArray carmakes = response.getJSONArray("data");
        for (int a = 0; a < carmakes.length(); a++) {
// This is NOT Async so make sure you put the GUI in the UI Thread before calling this, all bets are off if you dont.
            JSONObject make = carmakes.getJSONObject(a);
            ContentValues values = new ContentValues();
            values.put("id", make.getInt("id"));
            values.put("make", make.getString("make"));

            db.insert("car_make", null, values);
        }
        db.close(); // Closing database connection
        Log.d("CarMake","Database returning True");
        return true;
    }

    /**
     * Returns every stored make sorted by name; the list is empty when the table is empty.
     */
    public ArrayList<CarMake> getCarMakes() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<CarMake> makes = new ArrayList<CarMake>();
        Cursor cursor = db.rawQuery("SELECT id,make FROM car_make ORDER BY make",new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                return makes;
            }
            while (cursor.isAfterLast() == false) {
                Log.d("Car Make",cursor.getString(1));
                CarMake make = new CarMake();
                make.id = cursor.getInt(0);
                make.make = cursor.getString(1);
                makes.add(make);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return makes;
    }

    /**
     * Empties the colour list, for use before a run of addCarColour calls.
     */
    public void CarColourClear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM car_colour;");
        db.close();
    }

    /**
     * Adds one colour from a JSON object with id and colour; as with addCarMake, an id already
     * present leaves the stored row unchanged.
     */
    public boolean addCarColour(JSONObject q) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id",q.getInt("id"));
        values.put("colour", q.getString("colour"));
        Log.e("PaymyPCN",q.getString("colour"));
// insert row colour+"" asks for a nullcolumnHack but not required
        db.insert("car_colour", null, values);
        db.close(); // Closing database connection
        Log.d("CarMake","Database returning True");
        return true;
    }

    /**
     * Returns every stored colour sorted by name.
     */
    public ArrayList<CarColour> getCarColour() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<CarColour> result = new ArrayList<CarColour>();
        Cursor cursor = db.rawQuery("SELECT id,colour FROM car_colour ORDER BY colour",new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                return result;
            }
            while (cursor.isAfterLast() == false) {
                CarColour colour = new CarColour();
                colour.id = cursor.getInt(0);
                colour.colour = cursor.getString(1);
                result.add(colour);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Records one sighting of a vehicle at a site, with its photo path and the current time; the
     * result is always true.
     */
    public boolean ObserveVehicle(String vrm,String photo,int siteid) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        // The registration is normalised by removing every space and upper-casing, so ab12 cde is
        // stored as AB12CDE; the lookups that compare vrm must receive the same form to find it.
        vrm = vrm.replace(" ","");
        vrm = vrm.toUpperCase().trim();
        values.put("vrm",vrm);
        values.put("observed",dateFormat.format(date));
        values.put("siteid",siteid);
        values.put("photo",photo);

        db.insert("vrm_observed", null, values);
        db.close();
        return true;
    }
    /**
     * Returns the first and last sighting times of today's most recent observation whose
     * observe_last has been stamped, under observed_from and observed_to, or an empty map when
     * none is found. vrm is compared as given, without the normalising ObserveVehicle applies.
     */
    public Map getObserveTimes(String vrm,int siteid) {
        //Return first time the VRM was seen and the last
        Map observe = new HashMap();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT observed,observe_last FROM vrm_observed " +
                "WHERE vrm=? AND siteid=? AND DATE(observe_last)=DATE('now') ORDER BY id DESC LIMIT 1",new String[]{vrm,String.valueOf(siteid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                db.close();
                return observe;
            }
            observe.put("observed_from",cursor.getString(0));
            observe.put("observed_to",cursor.getString(1));
        }
        db.close();
        return observe;

    }
    /**
     * Reports how long ago the vehicle was last seen at the site without a ticket, as text such as
     * 7 minutes ago, or an empty string when there is no such observation.
     */
    public String getObserveVehicle(String vrm,int siteid) {
// Returns how long ago the vehicle was last observed without a PCN
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date now = new Date();
        String time = "";
        // Applies the same space removal and upper-casing as ObserveVehicle so input typed with
        // spaces still matches; pcnid=0 limits the search to sightings not yet linked to a ticket.
        Cursor cursor = db.rawQuery("SELECT observed FROM vrm_observed " +
                "WHERE vrm=? AND siteid=? AND pcnid=0 ORDER BY id DESC LIMIT 1",new String[]{vrm.replace(" ","").toUpperCase().trim(),String.valueOf(siteid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                db.close();
                return "";
            }
            time = cursor.getString(0);
        }
        db.close();
//Process Date diff
        if (!time.isEmpty()) {
            try {
                Date then = dateFormat.parse(time);
                long diff = now.getTime() - then.getTime();
                // Example: observed at 10:00:00 and now 10:07:30 gives 450000 ms, which integer
                // division by 60000 turns into 7, so the result is 7 minutes ago.
                diff = diff / (60 * 1000); //get minutes
                // Anything under a minute divides to 0 and is shown as 1 minute ago; a timestamp
                // that cannot be parsed is returned unchanged.
                if (diff<=0) diff = 1;
                if (diff > 1) {
                    time = String.valueOf(diff) + " minutes ago";
                } else {
                    time = String.valueOf(diff) + " minute ago";
                }
            } catch (ParseException e) {
//Do nothing
            }
        }
        return time;
    }

    /**
     * Shortcut for the full list of unticketed observations, oldest first, rather than the latest
     * 200.
     */
    public ArrayList<Observed> getObserved(int siteid) {
        return getObserved(siteid,false);
    }
    /**
     * Stamps observe_last with the current time on the earliest of today's observations of this
     * vehicle at the site that has not been stamped yet; with none left it does nothing.
     */
    public void setLastObserved(int siteid,String vrm) {
        SQLiteDatabase db = this.getReadableDatabase();
        int id = 0;
        // Because observe_last IS NULL is part of the match, repeated calls stamp successive
        // records in id order rather than moving the time on one that is already stamped. vrm is
        // compared as given.
        Cursor cursor = db.rawQuery("SELECT id FROM vrm_observed WHERE siteid=? AND vrm=? AND DATE(observed)=DATE('now') AND observe_last IS NULL ORDER BY id LIMIT 1",new String[]{String.valueOf(siteid),vrm});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                db.close();
                return;
            }
            id = cursor.getInt(0);
        }
        if (id>0) {
            //Found a record, set this as seen last
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
            Date date = new Date();
            ContentValues values = new ContentValues();
            values.put("observe_last",dateFormat.format(date));
            db.update("vrm_observed",values,"id=?",new String[]{String.valueOf(id)});
        }
        db.close();
    }

    /**
     * Flags one observation as sent and records when; getUnsentObserved then no longer returns it.
     */
    public void setObservedUploaded(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        ContentValues values = new ContentValues();
        values.put("upload_status",1);
        values.put("upload_when",dateFormat.format(date));
        db.update("vrm_observed",values,"id=?",new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Removes an observation row, first deleting its photo file when a path is stored and the file
     * exists; an unknown id returns without touching anything.
     */
    public void deleteObserved(int id) {
// Delete the photo and database record
        SQLiteDatabase db = this.getReadableDatabase();
        String path;
        Cursor cursor = db.rawQuery("SELECT photo FROM vrm_observed WHERE id=?",new String[]{String.valueOf(id)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                db.close();
                return;
            }
            path = cursor.getString(0);
            cursor.close();
            if (!path.isEmpty()) {
                File photo = new File(path);
                if (photo.exists()) {
                    photo.delete();
                }
            }
        }
        db.delete("vrm_observed","id=?",new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Links the ticket just saved by addPCN to the earliest unlinked observation of this vehicle
     * at the site whose observe_last was stamped today; runs on the connection addPCN already
     * holds, and observations that setLastObserved never stamped are not linked.
     */
    private void setObservedPCN(int pcnid,int siteid,String vrm,SQLiteDatabase db) {
//Get the observed record
        Cursor cursor = db.rawQuery("SELECT id FROM vrm_observed WHERE siteid=? AND vrm=? AND DATE(observe_last)=DATE('now') AND pcnid=0 ORDER BY id LIMIT 1",new String[]{String.valueOf(siteid),vrm});
        int id = 0;
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return;
            }
            id = cursor.getInt(0);
            cursor.close();
        }
//Only the first matching observation is linked to the PCN
        if (id>0) {
            ContentValues values = new ContentValues();
            values.put("pcnid", pcnid);
            db.update("vrm_observed", values, "id=?", new String[]{String.valueOf(id)});
        }

    }

    /**
     * Returns observations waiting for upload whose linked ticket is already uploaded, with that
     * ticket's server id in pmpid; a pcnid of 0 means any ticket, in batches of 50, while a
     * non-zero pcnid returns every such observation for that ticket.
     */
    public ArrayList<Observed> getUnsentObserved(long pcnid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (pcnid == 0) {
            // Unlinked observations have pcnid 0, which matches no pcn row, so the subquery yields
            // NULL, the =1 test fails and they are never sent through this queue.
            cursor = db.rawQuery("SELECT id,photo,observed,observe_last," +
                            "(SELECT pmp_dbid FROM pcn WHERE id=vrm_observed.pcnid) pmp_dbid " +
                            "FROM vrm_observed WHERE upload_status=0 AND (SELECT upload_status FROM pcn WHERE id=vrm_observed.pcnid)=1 ORDER BY id LIMIT 50",
                    new String[]{});
        } else {
            cursor = db.rawQuery("SELECT id,photo,observed,observe_last," +
                            "(SELECT pmp_dbid FROM pcn WHERE id=vrm_observed.pcnid) pmp_dbid " +
                            "FROM vrm_observed WHERE upload_status=0 AND (SELECT upload_status FROM pcn WHERE id=vrm_observed.pcnid)=1 AND pcnid=? ORDER BY id",
                    new String[]{String.valueOf(pcnid)});
        }
        ArrayList<Observed> obs = new ArrayList<Observed>();
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                return obs;
            }
            while (cursor.isAfterLast() == false) {
                Observed ob = new Observed();
                ob.dbid = cursor.getInt(0);
                ob.photo = cursor.getString(1);
                ob.observed = cursor.getString(2);
                ob.observed_last = cursor.getString(3);
                ob.pmpid = cursor.getInt(4);
                obs.add(ob);

                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return obs;
    }

    //Observations without a PCN ordered by age, or the latest 200 when recent
    public ArrayList<Observed> getObserved(int siteid,Boolean recent) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Observed> obs = new ArrayList<Observed>();
        Cursor cursor = null;

        // Without recent, only unlinked observations are listed, ordered by minutes since first
        // seen, largest first. Example: one seen 90 minutes ago is listed before one seen 10
        // minutes ago.
        if (!recent) {
            cursor = db.rawQuery("SELECT id,vrm,observed,photo,siteid " +
                            "FROM vrm_observed WHERE pcnid=0 AND siteid=? ORDER BY ((strftime('%s','now') - strftime('%s',observed))/60) DESC",
                    new String[]{String.valueOf(siteid)});
        }
        if (recent) {
            // With recent, the 200 highest ids at the site are listed, linked ones included;
            // recent must not be null, since it is unboxed in the tests above.
            cursor = db.rawQuery("SELECT id,vrm,observed,photo,siteid " +
                            "FROM vrm_observed WHERE siteid=? ORDER BY id DESC LIMIT 200",
                    new String[]{String.valueOf(siteid)});
        }
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return obs;
            }
            while (cursor.isAfterLast() == false) {
                Observed ob = new Observed();
                ob.dbid = cursor.getInt(0);
                ob.vrm = cursor.getString(1);
                ob.observed = cursor.getString(2);
                ob.photo = cursor.getString(3);
                ob.siteid = cursor.getInt(4);
                obs.add(ob);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return obs;
    }
    /**
     * Loads one ticket by local id along with a count of its photo rows; the id is expected to
     * exist, because the first row is read without checking the cursor's count.
     */
    public PCN getPCN(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id,pcnnumber,vrm,car_make,car_colour,siteid,sitename,contravention,driveoff,clientid," +
                "userid,entered," +
                "(SELECT count(*) FROM pcn_photos WHERE pcnid=pcn.id) photos," +
                "foreign_vehicle " +
                "FROM pcn WHERE id=?",new String[]{String.valueOf(id)});
        PCN pcn = new PCN();
        if (cursor!=null) {
            cursor.moveToFirst();
            pcn.id = cursor.getInt(0);
            pcn.pcnnumber = cursor.getString(1);
            pcn.vrm = cursor.getString(2);
            pcn.car_make = cursor.getString(3);
            pcn.car_colour = cursor.getString(4);
            pcn.siteid = cursor.getInt(5);
            pcn.sitename = cursor.getString(6);
            pcn.contravention = cursor.getString(7);
            pcn.driveoff = cursor.getInt(8);
            pcn.clientid = cursor.getInt(9);
            pcn.userid = cursor.getInt(10);
            pcn.entered = cursor.getString(11);
            pcn.photocount = cursor.getInt(12);
            pcn.foreign = (cursor.getInt(13) > 0);
            cursor.close();
        }
        db.close();
        return pcn;
    }
    /**
     * Flags one drive-off report as sent and records when.
     */
    public void DriveOffSent(int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("upload_status", 1);
        values.put("upload_when", dateFormat.format(date));
        db.update("pcn_driveoff", values, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }
    /**
     * Returns unsent drive-off reports, newest first, each with the server id of its ticket.
     */
    public ArrayList<DriveOff> getDriveOffs() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DriveOff> drives = new ArrayList<DriveOff>();

        // The pmp_dbid>0 test keeps back reports whose ticket has not yet been accepted by the
        // server, because the report is sent against that server id.
        Cursor cursor = db.rawQuery("SELECT id,(SELECT pmp_dbid FROM pcn WHERE id=pcn_driveoff.pcnid) dbid " +
                "FROM pcn_driveoff WHERE (SELECT pmp_dbid FROM pcn WHERE id=pcn_driveoff.pcnid)>0 AND upload_status=0 ORDER BY id DESC",
                new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return drives;
            }
            while (cursor.isAfterLast() == false) {
                DriveOff ta = new DriveOff();
                ta.id = cursor.getInt(0);
                ta.pmp_dbid = cursor.getInt(1);
                drives.add(ta);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
        }
        return drives;
    }

    /**
     * Returns today's tickets, newest first, with sent taken from upload_status;
     * RemoveOldTicketLog is called first but has an empty body.
     */
    public ArrayList<PCN> getPCNs() {
        SQLiteDatabase db = this.getReadableDatabase();
        RemoveOldTicketLog(db);
        ArrayList<PCN> pcns = new ArrayList<PCN>();
        Cursor cursor = db.rawQuery("SELECT id,pcnnumber,vrm,car_make,car_colour,siteid,sitename,contravention,driveoff,clientid,userid,entered,upload_status,foreign_vehicle FROM pcn WHERE date(entered)=date('now') ORDER BY id DESC",
                new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return pcns;
            }
            while (cursor.isAfterLast() == false) {
                PCN pcn = new PCN();
                pcn.id = cursor.getInt(0);
                pcn.pcnnumber = cursor.getString(1);
                pcn.vrm = cursor.getString(2);
                pcn.car_make = cursor.getString(3);
                pcn.car_colour = cursor.getString(4);
                pcn.siteid = cursor.getInt(5);
                pcn.sitename = cursor.getString(6);
                pcn.contravention = cursor.getString(7);
                pcn.driveoff = cursor.getInt(8);
                pcn.clientid = cursor.getInt(9);
                pcn.userid = cursor.getInt(10);
                pcn.entered = cursor.getString(11);
                pcn.sent = (cursor.getInt(12)>0);
                pcn.foreign = (cursor.getInt(13) > 0);
                pcns.add(pcn);
                cursor.moveToNext();
            }
            cursor.close();
        }
        Log.i("PaymyPCN","Total:" + String.valueOf(pcns.size()));
        db.close();
        return pcns;
    }

    public ArrayList<PCN> getUnsentPCNs() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<PCN> pcns = new ArrayList<PCN>();
        // Takes up to 50 tickets still marked 0; without an ORDER BY the batch order is whatever
        // SQLite returns, and tickets leave the queue only when PCN_Uploaded flags them.
        Cursor cursor = db.rawQuery("SELECT id,pcnnumber,vrm,car_make,car_colour,siteid,sitename,contravention,driveoff,clientid,userid,entered,foreign_vehicle FROM pcn " +
                        "WHERE upload_status=0 LIMIT 50",
                new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return pcns;
            }
            while (cursor.isAfterLast() == false) {
                PCN pcn = new PCN();
                pcn.id = cursor.getInt(0);
                pcn.pcnnumber = cursor.getString(1);
                pcn.vrm = cursor.getString(2);
                pcn.car_make = cursor.getString(3);
                pcn.car_colour = cursor.getString(4);
                pcn.siteid = cursor.getInt(5);
                pcn.sitename = cursor.getString(6);
                pcn.contravention = cursor.getString(7);
                pcn.driveoff = cursor.getInt(8);
                pcn.clientid = cursor.getInt(9);
                pcn.userid = cursor.getInt(10);
                pcn.entered = cursor.getString(11);
                pcn.foreign = (cursor.getInt(12) > 0);
                pcns.add(pcn);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return pcns;
    }

    /**
     * Batch of up to 50 unsent notes, ordered by ticket, limited to notes whose ticket has been
     * uploaded so that pmp_dbid is set when they are sent.
     */
    private ArrayList<Note> getUnsentNotes() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Note> notes = new ArrayList<Note>();
        Cursor cursor = db.rawQuery("SELECT id,pcnid,note,entered,(SELECT pmp_dbid FROM pcn WHERE id=pcn_notes.pcnid) pmp_dbid FROM pcn_notes " +
                        "WHERE \n" +
                        "(SELECT upload_status FROM pcn WHERE id=pcn_notes.pcnid)=1 " +
                        "\nAND\n" +
                        "upload_status=0 ORDER BY pcnid LIMIT 50",
                new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return notes;
            }
            while (cursor.isAfterLast() == false) {
                Note note = new Note();
                note.id = cursor.getInt(0);
                note.pcnid = cursor.getLong(1);
                note.note = cursor.getString(2);
                note.entered = cursor.getString(3);
                note.pmp_dbid = cursor.getLong(4);
                notes.add(note);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return notes;
    }


    /**
     * Reports whether the site asks for a photo when observing; the value is read from the first
     * row without checking the count, so the site id is expected to be stored.
     */
    public Boolean getSiteObservePhoto(Integer siteid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Boolean allow = true;
        Cursor cursor = db.rawQuery("SELECT observe_photo FROM sites WHERE id=?",new String[]{String.valueOf(siteid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            allow = (cursor.getInt(0)>0);
            cursor.close();
        }
        db.close();
        return allow;
    }

    /**
     * With pcnid 0 this falls back to the all-tickets queue; otherwise it returns up to 50 unsent
     * notes of that ticket without checking that the ticket itself has been uploaded, unlike the
     * batch query and getUnsentPhotos.
     */
    public ArrayList<Note> getUnsentNotes(long pcnid) {
        if (pcnid == 0) return getUnsentNotes();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Note> notes = new ArrayList<Note>();
        Cursor cursor = db.rawQuery("SELECT id,pcnid,note,entered,(SELECT pmp_dbid FROM pcn WHERE id=pcn_notes.pcnid) pmp_dbid FROM pcn_notes WHERE upload_status=0 AND pcnid=? ORDER BY pcnid LIMIT 50",
                new String[]{String.valueOf(pcnid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return notes;
            }
            while (cursor.isAfterLast() == false) {
                Note note = new Note();
                note.id = cursor.getInt(0);
                note.pcnid = cursor.getLong(1);
                note.note = cursor.getString(2);
                note.entered = cursor.getString(3);
                note.pmp_dbid = cursor.getLong(4);
                notes.add(note);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return notes;
    }
    /**
     * Flags one note as sent and records when.
     */
    public void NOTE_Uploaded(int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("upload_status", 1);
        values.put("upload_when", dateFormat.format(date));
        db.update("pcn_notes", values, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }
    /**
     * Attaches a note to an existing ticket by local id, stamped with the current time and queued
     * as unsent.
     */
    public void addNote(long pcnid,String note) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("pcnid", pcnid);
        values.put("entered",dateFormat.format(date));
        values.put("note", note);
        db.insert("pcn_notes", null, values);
        db.close();
    }
    /**
     * With pcnid 0 this falls back to every uploadable photo; otherwise it returns the unsent
     * photos of one ticket, and only once that ticket is uploaded.
     */
    public ArrayList<uk.co.mivifen.ceo.api.Photo> getUnsentPhotos(long pcnid) {
        if (pcnid == 0 ) return getUnsentPhotos();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<uk.co.mivifen.ceo.api.Photo> photos = new ArrayList<uk.co.mivifen.ceo.api.Photo>();
        Cursor cursor = db.rawQuery("SELECT id,pcnid,path,entered,(SELECT pmp_dbid FROM pcn WHERE id=pcn_photos.pcnid) pmp_dbid FROM pcn_photos WHERE upload_status=0 AND (SELECT upload_status FROM pcn WHERE id=pcn_photos.pcnid)=1 AND pcnid=? ORDER BY id",
                new String[]{String.valueOf(pcnid)});
        if (cursor!=null) {
            photos = PhotoData(cursor);
            cursor.close();
        }

        db.close();
        return photos;
    }

    /**
     * Every unsent photo whose ticket is uploaded, oldest row first, with no batch limit, unlike
     * the notes and GPS queues.
     */
    public ArrayList<uk.co.mivifen.ceo.api.Photo> getUnsentPhotos() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<uk.co.mivifen.ceo.api.Photo> photos = new ArrayList<uk.co.mivifen.ceo.api.Photo>();
        Cursor cursor = db.rawQuery("SELECT id,pcnid,path,entered,(SELECT pmp_dbid FROM pcn WHERE id=pcn_photos.pcnid) pmp_dbid " +
                        "FROM pcn_photos " +
                        "WHERE upload_status=0 AND (SELECT upload_status FROM pcn WHERE id=pcn_photos.pcnid)=1 " +
                        "\nORDER BY id",
                new String[]{});
        if (cursor!=null) {
            photos = PhotoData(cursor);
            cursor.close();
        }

        db.close();
        return photos;
    }

    /**
     * Turns the rows of either photo query into Photo objects; the five columns must come in the
     * order id, pcnid, path, entered, pmp_dbid. The cursor is left open for the caller to close.
     */
    private ArrayList<uk.co.mivifen.ceo.api.Photo> PhotoData(Cursor cursor) {
        ArrayList<uk.co.mivifen.ceo.api.Photo> photos = new ArrayList<uk.co.mivifen.ceo.api.Photo>();
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                return photos;
            }
            while (cursor.isAfterLast() == false) {
                uk.co.mivifen.ceo.api.Photo photo = new uk.co.mivifen.ceo.api.Photo();
                photo.id = cursor.getInt(0);
                photo.pcnid = cursor.getLong(1);
                // The stored path is handed to Photo.setPath together with the context and the
                // pcns2upload name rather than being assigned directly.
                photo.setPath(this.context, "pcns2upload",cursor.getString(2));
                photo.entered = cursor.getString(3);
                photo.pmp_dbid = cursor.getLong(4);
                photos.add(photo);
                cursor.moveToNext();
            }
        }
        return photos;
    }

    /**
     * Flags one photo as sent and records when.
     */
    public void PHOTO_Uploaded(int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("upload_status", 1);
        values.put("upload_when",dateFormat.format(date));
        db.update("pcn_photos", values, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }
    /**
     * Records a drive-off for a ticket: a queued pcn_driveoff row is added and the ticket's own
     * driveoff flag is set to 1.
     */
    public void reportDriveOff(int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("pcnid", id);
        values.put("entered",dateFormat.format(date));
        db.insert("pcn_driveoff", null, values);
        ContentValues values2 = new ContentValues();
        values2.put("driveoff",String.valueOf(1));
        db.update("pcn",values2,"id=?",new String[] {String.valueOf(id)});
//Close
        db.close();
    }


    /**
     * Queues one position fix for the user, stamped with the current time.
     */
    public void logGPS(int userid, double lng, double lat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("long", lng);
        values.put("lat",lat);
        values.put("userid", userid);
        values.put("entered",dateFormat.format(date));
        db.insert("gps", null, values);
        db.close();
    }


    /**
     * Deletes every observation first seen more than the given number of hours ago, together with
     * any photo file still present.
     */
    public void DeleteObservedOverHours(int hours) {
// Delete the photo and database record
        SQLiteDatabase db = this.getReadableDatabase();
        String path;
        int id;
        // hours goes into the date modifier text, so 24 produces datetime(observed,'+24 hour') and
        // selects rows whose observed time plus 24 hours is already in the past.
        Cursor cursor = db.rawQuery("SELECT id,photo FROM vrm_observed WHERE datetime(observed,'+" + hours + " hour')<datetime('now');",new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                db.close();
            } else {
                while (cursor.isAfterLast() == false) {
                    id = cursor.getInt(0);
                    path = cursor.getString(1);

                    File photo = new File(path);
                    if (photo.exists()) {
                        photo.delete();
                    }
                    // Each row is deleted by id as soon as its file is handled, while the cursor
                    // over the selected rows is still being walked.
                    db.execSQL("DELETE FROM vrm_observed WHERE id=" + id);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        db.close();
    }
    /**
     * Up to 50 unsent fixes, oldest entered first.
     */
    public ArrayList<GPS> getunsetGPS() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<GPS> pos = new ArrayList<GPS>();
        Cursor cursor = db.rawQuery("SELECT id,userid,long,lat,entered FROM gps WHERE upload_status=0 ORDER BY entered LIMIT 50",
                new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return pos;
            }
            while (cursor.isAfterLast() == false) {
                GPS gps = new GPS();
                gps.id = cursor.getInt(0);
                gps.userid = cursor.getInt(1);
                // The query selects long before lat, so latitude is column 3 and longitude column
                // 2.
                gps.lat = cursor.getFloat(3);
                gps.lng = cursor.getFloat(2);
                gps.entered = cursor.getString(4);
                pos.add(gps);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return pos;
    }
    /**
     * Flags one GPS fix as sent and records when.
     */
    public void gps_uploaded(int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("upload_status", 1);
        values.put("upload_when", dateFormat.format(date));
        db.update("gps", values, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }


    /**
     * Queues a site check-in with the position, the user, the site and whether GPS was on, stored
     * as 1 or 0.
     */
    public void SiteLogin(double lng,double lat, int userid, int siteid, boolean gps_enabled) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("long",lng);
        values.put("lat",lat);
        values.put("siteid",siteid);
        values.put("userid",userid);
        values.put("entered",dateFormat.format(date));
        values.put("gps_enabled",(gps_enabled ? 1 : 0));
        db.insert("site_checkin",null,values);
        // The connection is closed before logGPS runs, since logGPS fetches its own; the position
        // is queued as a GPS fix as well unless either coordinate is 0.
        db.close();
// Also log the position through the gps upload routine
        if (lng !=0 && lat != 0)
            logGPS(userid,lng,lat);
    }

    /**
     * Up to 50 unsent check-ins, oldest first, with the same long-then-lat column order as
     * getunsetGPS.
     */
    public ArrayList<SiteCheckIn> getunsetSiteCheckIn() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<SiteCheckIn> sitecheckin = new ArrayList<SiteCheckIn>();
        Cursor cursor = db.rawQuery("SELECT id,userid,long,lat,entered,siteid,gps_enabled FROM site_checkin WHERE upload_status=0 ORDER BY entered LIMIT 50",
                new String[]{});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                return sitecheckin;
            }
            while (cursor.isAfterLast() == false) {
                SiteCheckIn checkIn = new SiteCheckIn();
                checkIn.id = cursor.getInt(0);
                checkIn.userid = cursor.getInt(1);
                checkIn.lat = cursor.getFloat(3);
                checkIn.lng = cursor.getFloat(2);
                checkIn.entered = cursor.getString(4);
                checkIn.siteid = cursor.getInt(5);
                checkIn.gps_enabled = false;
                if (cursor.getInt(6)>0) checkIn.gps_enabled = true;
                sitecheckin.add(checkIn);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return sitecheckin;
    }

    /**
     * Flags one check-in as sent and records when.
     */
    public void siteCheckin_uploaded(int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("upload_status",1);
        values.put("upload_when",dateFormat.format(date));
        db.update("site_checkin",values,"id=?",new String[] {String.valueOf(id)});
        db.close();
    }

    /**
     * Returns the 50 most recent logged errors, newest first, for display.
     */
    public ArrayList<AppError> ErrorList() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT process,error,entered FROM errors ORDER BY id DESC LIMIT 50",new String[]{});
        ArrayList<AppError> errors = new ArrayList<AppError>();
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                return errors;
            }
            while (cursor.isAfterLast() == false) {
                AppError error = new AppError();
                error.process = cursor.getString(0);
                error.error = cursor.getString(1);
                error.entered = cursor.getString(2);
                errors.add(error);
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        return errors;
    }
    /**
     * Logs an error with the user, the process name and the current time; the result is always
     * true.
     */
    public boolean WriteError(int userid,String process,String error) {
        SQLiteDatabase db = this.getWritableDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        Date date = new Date();
        ContentValues values = new ContentValues();
        values.put("userid",userid);
        values.put("process",process);
        values.put("error",error);
        values.put("entered",dateFormat.format(date));
        db.insert("errors",null,values);
// Closing database connection
        db.close();
        return true;
    }

    /**
     * Returns the registrations listed for exactly this site whose start time has passed; entries
     * stored with siteid 0 are not included here.
     */
    public ArrayList<String> WhitelistVrms(int siteid) {
        ArrayList<String> vrms = new ArrayList<String>();
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("PaymyPCN","WhitelistVrms:" + String.valueOf(siteid));
        Cursor cursor = db.rawQuery("SELECT vrm FROM whitelist WHERE siteid=? AND datetime(start)<=datetime('now') AND (datetime(ends)>=datetime('now') OR NOT IFNULL(NULL,whitelist.ends))",new String[]{String.valueOf(siteid)});
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                db.close();
                Log.d("PaymyPCN","WhitelistVrms: Zero");
                return vrms;
            }
            while (cursor.isAfterLast() == false) {
                String listed_vrm = cursor.getString(0);
                Log.d("PaymyPCN","WhitelistVrms: Got:"+listed_vrm);
                vrms.add(listed_vrm);
                cursor.moveToNext();
            }
            cursor.close();

        }
        return vrms;

    }
    /**
     * Checks the sites table on the caller's open connection, so addVehicleToWhiteList can test
     * without opening a second one.
     */
    private boolean SiteIDExists(int siteid,SQLiteDatabase db) {
        Boolean exisits = false;
        Cursor cursor = db.rawQuery("SELECT id FROM sites WHERE id=?",new String[]{String.valueOf(siteid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                exisits = true;
            }
            cursor.close();
        }
        return exisits;
    }
    /**
     * Same check as SiteIDExists, for the whitelist id, on the caller's connection.
     */
    private boolean WhiteListIDExists(int whitelist_id,SQLiteDatabase db) {
        Boolean exists = false;
        Cursor cursor = db.rawQuery("SELECT id FROM whitelist WHERE id=?",new String[]{String.valueOf(whitelist_id)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()>0) {
                exists = true;
            }
            cursor.close();
        }
        return exists;
    }


    /**
     * Adds or updates one whitelist entry from a server object and returns false, storing nothing,
     * when its site is not held locally.
     */
    public boolean addVehicleToWhiteList(JSONObject response)  throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
//Only add the whitelist vrm if the site it belongs to exists.
        if (!SiteIDExists(response.getInt("siteid"),db)) {
            Log.w("PaymyPCN","Whitelist - No Site");
            db.close();
            return false;
        }
        Log.w("PaymyPCN","<<<---- White List ----->>>");
        ContentValues values= new ContentValues();
        values.put("siteid",response.getInt("siteid"));
        values.put("vrm",response.getString("vrm"));
        values.put("label",response.getString("label"));
        // This single-entry message sends the start time under starts, whereas addWhiteList reads
        // entered and expiry for the same columns.
        values.put("start",response.getString("starts"));
        values.put("ends",response.getString("ends"));
        // The server's id decides between insert and update; id is added to the values only for
        // the insert, since an update finds the row by it.
        if (!WhiteListIDExists(response.getInt("id"),db)) {
            Log.w("PaymyPCN","ADD");
            values.put("id", response.getInt("id"));
            db.insert("whitelist", null, values);
        } else {
            Log.w("PaymyPCN","UPDATE");
//Update the existing entry
            db.update("whitelist",values,"id=?",new String[]{String.valueOf(response.getInt("id"))});
        }
        Log.w("PaymyPCN",response.getString("id"));
        Log.w("PaymyPCN",response.getString("siteid"));
        Log.w("PaymyPCN",response.getString("vrm"));
        Log.w("PaymyPCN",response.getString("label"));
        Log.w("PaymyPCN",response.getString("starts"));
        Log.w("PaymyPCN",response.getString("ends"));
        Log.w("PaymyPCN","<<<----------------------->>>");
        db.close();
        return true;
    }


    /**
     * Replaces the whole whitelist with the response's data array, mapping entered to start and
     * expiry to ends, and then reads every row back only to log it; the result is always true.
     */
    public boolean addWhiteList(JSONObject response) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM whitelist;");
        JSONArray whitelist = response.getJSONArray("data");
        for (int a = 0; a < whitelist.length(); a++) {
//This is NOT Async so make sure you put the GUI in the UI Thread before calling this, all bets are off if you dont.
            JSONObject jwl = whitelist.getJSONObject(a);
            ContentValues values = new ContentValues();
            values.put("id",jwl.getInt("id"));
            values.put("siteid",jwl.getInt("siteid"));
            values.put("vrm",jwl.getString("vrm"));
            values.put("label",jwl.getString("label"));
            values.put("start",jwl.getString("entered"));
            values.put("ends",jwl.getString("expiry"));
            db.insert("whitelist",null,values);
            Log.w("PaymyPCN","<<<---- White List ----->>>");
            Log.w("PaymyPCN",jwl.getString("id"));
            Log.w("PaymyPCN",jwl.getString("siteid"));
            Log.w("PaymyPCN",jwl.getString("vrm"));
            Log.w("PaymyPCN",jwl.getString("label"));
            Log.w("PaymyPCN",jwl.getString("entered"));
            Log.w("PaymyPCN",jwl.getString("expiry"));
            Log.w("PaymyPCN","<<<----------------------->>>");
        }

        // This read-back only writes to the log and does not change what is stored or returned.
        Cursor cursor = db.rawQuery("SELECT siteid,label,vrm FROM whitelist",new String[] {});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                Log.w("PaymyPCN","NO Data Found!!!!");
            } else {
                while (cursor.isAfterLast() == false) {
                    Log.w("PaymyPCN",cursor.getString(0));
                    Log.w("PaymyPCN",cursor.getString(1));
                    Log.w("PaymyPCN",cursor.getString(2));

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        db.close(); // Closing database connection
        return true;
    }
    /**
     * Tells whether a registration is currently whitelisted at a site or at all sites, returning
     * the entry's label as the message when it is.
     */
    public VRM_WhiteList_Result checkWhiteList(String vrm,Integer siteid) {
        Log.w("PaymyPCN","checkWhiteList:" + vrm);
        Log.w("PaymyPCN","checkWhiteList:" + siteid);
        VRM_WhiteList_Result on_list = new VRM_WhiteList_Result();
        SQLiteDatabase db = this.getReadableDatabase();
        // This first pass only logs the active entries; the answer comes from the second query.
        Cursor cursor = db.rawQuery("SELECT siteid,label,vrm FROM whitelist WHERE datetime(start)<=datetime('now') AND (datetime(ends)>=datetime('now') OR NOT IFNULL(NULL,whitelist.ends))",new String[] {});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                Log.w("PaymyPCN","NO Data Found!!!!");
            } else {
                while (cursor.isAfterLast() == false) {
                    Log.w("PaymyPCN",cursor.getString(0));
                    Log.w("PaymyPCN",cursor.getString(1));
                    Log.w("PaymyPCN",cursor.getString(2));

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        // vrm is compared exactly as passed, so callers must use the same spacing and case as the
        // stored entry; siteid=0 lets an all-sites entry match.
        cursor = db.rawQuery("SELECT id,label FROM whitelist WHERE vrm=? AND (siteid=? OR siteid=0) AND datetime(start)<=datetime('now') AND (datetime(ends)>=datetime('now') OR NOT IFNULL(NULL,whitelist.ends))",new String[]{vrm,String.valueOf(siteid)});
        if (cursor!=null) {
            cursor.moveToFirst();
            if (cursor.getCount()==0) {
                cursor.close();
                db.close();
                Log.e("PaymyPCN","checkWhiteList: zero");
                return on_list;
            }
            // A match sets onList and uses the label of the first matching row; otherwise the
            // object is returned as constructed.
            on_list.onList = true;
            on_list.message = cursor.getString(1);
            cursor.close();
            db.close();
            return on_list;
        } else {
            Log.e("PaymyPCN","checkWhiteList - NULL");
            return on_list;
        }
    }


    /**
     * Current time as GMT text in the same yyyy-MM-dd HH:mm:ss layout as the stored columns, used
     * by getFastWhiteList as the cut-off value.
     */
    private String GetToday() {
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(now);
    }
    /**
     * Exposes the file name for code outside the helper, since DATABASE_NAME is private.
     */
    public static String GetDatabaseName() {
        return DATABASE_NAME;
    }
    /**
     * Exposes the schema version for code outside the helper, since DATABASE_VERSION is private.
     */
    public static int GetDatabaseVersion() {
        return DATABASE_VERSION;
    }
//Currently does nothing, old entries are kept
    public void RemoveOldTicketLog(SQLiteDatabase db) {
    }



}
