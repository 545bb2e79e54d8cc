/*
 * Holds one site's settings and loads them from the sites table. The Context overload opens the
 * app Database, hands the raw SQLiteDatabase to the other overload, and closes both afterwards.
 * The other overload maps one row, by column position, onto the setters. toString returns the site
 * name, so a Site shows as its name wherever it is turned into text.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import uk.co.mivifen.ceo.data.Database;

public class Site {
    private int id;
    private String sitename;
    private Boolean whitelist;
    private Boolean warning;
    private Boolean cameraallowed;
    private double fullbalance;
    private double reducedbalance;
    private Boolean pcn_by_post;

    /**
     * Gives every field a value, so the Boolean getters return false, not null, before any load.
     */
    public Site() {
        id = 0;
        sitename = "";
        whitelist = false;
        warning = false;
        cameraallowed = false;
        fullbalance = 0;
        reducedbalance = 0;
        pcn_by_post = false;
    }

    public Boolean getPcn_by_post() {
        return pcn_by_post;
    }

    public void setPcn_by_post(Boolean pcn_by_post) {
        this.pcn_by_post = pcn_by_post;
    }

    public String toString(){
        return sitename;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public void setWhitelist(Boolean whitelist) {
        this.whitelist = whitelist;
    }

    public void setWarning(Boolean warning) {
        this.warning = warning;
    }

    public void setCameraallowed(Boolean cameraallowed) {
        this.cameraallowed = cameraallowed;
    }

    public void setFullbalance(double fullbalance) {
        this.fullbalance = fullbalance;
    }

    public void setReducedbalance(double reducedbalance) {
        this.reducedbalance = reducedbalance;
    }

    public String getSitename() {
        return sitename;
    }

    public  int getId() {
        return id;
    }

    /**
     * The double is boxed into a Double on return.
     */
    public Double getFullBalance() {
        return fullbalance;
    }

    public Double getReducedBalance() {
        return reducedbalance;
    }

    public Boolean isCameraAllowed() {
        return cameraallowed;
    }

    public Boolean hasWhiteList() {
        return whitelist;
    }

    public Boolean hasWarnings() {
        return warning;
    }

    /**
     * Returns null when no row has this id, and a default Site if rawQuery gives a null cursor. It
     * leaves db open, because the caller owns it.
     */
    public static Site LoadSite(int siteid,final SQLiteDatabase db) {
        Log.i("PaymyPCN","---- Site List ----");
        Site entry = new Site();
        String query = "SELECT id,sitename,fullbalance,reducedbalance,has_whitelist,has_warning,camera_allowed,pcn_by_post FROM sites WHERE id=?";
        Cursor cur = db.rawQuery(query, new String[]{String.valueOf(siteid)});
        if (cur != null) {
            // Column indexes 0 to 7 follow the SELECT list order, so changing that list means
            // changing every index below.
            cur.moveToFirst();
            if (cur.getCount()==0) {
                //No siteid found
                cur.close();
                return null;
            }
            entry.setId(cur.getInt(0));
            entry.setSitename(cur.getString(1));
            entry.setFullbalance(cur.getDouble(2));
            entry.setReducedbalance(cur.getDouble(3));
            // Flags are stored as integers, and any non-zero value reads as true.
            entry.setWhitelist((cur.getInt(4)!=0));
            entry.setWarning(cur.getInt(5)!=0);
            entry.setCameraallowed(cur.getInt(6)!=0);
            entry.setPcn_by_post(cur.getInt(7)!=0);
            Log.i("PaymyPCN",String.valueOf(cur.getInt(0))+" "+ cur.getString(1));
            cur.close();
        }
        Log.i("PaymyPCN","-----------------");
        return entry;
    }

    public  static Site LoadSite(int id,final Context context) {
        // Ids of 0 or less return null without opening the database.
        if (id<=0) return null;

        Database ceodb = new Database(context);
        SQLiteDatabase db = ceodb.getDatabase();
        Site res = LoadSite(id,db);
        db.close();
        ceodb.close();
        return res;
    }
}
