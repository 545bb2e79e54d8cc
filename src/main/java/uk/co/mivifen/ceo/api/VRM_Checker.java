/*
 * Looks up a vehicle registration against one site's whitelist on a background thread, then on the
 * UI thread copies the answer into a caller-supplied result object and asks it to process itself.
 * The caller must set the public result field before the task finishes, because onPostExecute
 * writes into it.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;
import android.os.AsyncTask;

import uk.co.mivifen.ceo.data.Database;

public class VRM_Checker extends AsyncTask<Void, Void, VRM_WhiteList_Result> {
    /**
     * Set by the caller; receives the whitelist flag and message once the lookup ends.
     */
    public VRM_Check_Result result;
    private Context context;
    private String vrm;
    private int siteid;

    public VRM_Checker(Context context, String vrm, int siteid, int userid) {
        // The application context is kept so the running task holds no reference to an Activity
        // that may be destroyed meanwhile.
        this.context = context.getApplicationContext();
        this.vrm = vrm;
        this.siteid = siteid;
    }

    //Check the vehicle against the whitelist
    @Override
    protected VRM_WhiteList_Result doInBackground(Void... params) {
        Database db = new Database(context);
        VRM_WhiteList_Result onlist = db.checkWhiteList(vrm, siteid);
        // Closed before returning, so each check opens and releases its own connection.
        db.close();
        return onlist;
    }

    @Override
    protected void onPostExecute(VRM_WhiteList_Result onlist) {
        result.OnWhiteList = onlist.onList;
        result.Whitelist_Message = onlist.message;
        result.processResult();
    }
}
