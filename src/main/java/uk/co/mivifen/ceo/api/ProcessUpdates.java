/*
 * Applies one downloaded update to the local database. The update code picks the Database method,
 * and the JSON text is parsed before that method is called. The result is true when the type is
 * handled or ignored, and false for null text or any JSON parse failure. The Database is closed on
 * both the success and the failure path.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.mivifen.ceo.data.Database;

public class ProcessUpdates {

    /**
     * Codes with no case here, such as SPARE, WARNINGS and the whitelist notices, fall to default
     * and still return true.
     */
    public static boolean Refresh(final String updatejson,final int type, final Context context) {
        // Returning before the Database is built leaves nothing to close.
        if (updatejson == null ) return false;
        Database database = new Database(context);
        try {
            Log.e("PaymyPCN","Code:"+type);
            switch (type) {
                case UpdateCodes.CAR_MAKES: {
                    database.addCarMakes(new JSONObject(updatejson));
                    break;
                }
                case UpdateCodes.CONTRAVENTIONS_UPDATE: {
                    database.addContraventions(new JSONObject(updatejson));
                    break;
                }
                case UpdateCodes.PCN_RANGE_UPDATE: {
                    JSONObject job = new JSONObject(updatejson);
                    // Expects {"data":{"userid":n,"range":n}}; for example,
                    // {"data":{"userid":12,"range":500}} calls setPCNRange(12, 500).
                    database.setPCNRange(job.getJSONObject("data").getInt("userid"),job.getJSONObject("data").getInt("range"));
                    break;
                }
                case UpdateCodes.SITE_UPDATE: {
                    database.addSites(new JSONObject(updatejson));
                    break;
                }
                case UpdateCodes.TEMPLATES: {
                    JSONObject templates = new JSONObject(updatejson);
                    // Templates are saved only when status is 1; any other status skips saving yet
                    // still returns true.
                    if (templates.getInt("status")==1) {
                        database.setTemplates(templates.getJSONArray("data"));
                    }
                    break;
                }
                case UpdateCodes.WHITELIST: {
                    database.addWhiteList(new JSONObject(updatejson));
                    break;
                }
                case UpdateCodes.CAR_COLOURS: {
                   database.addCarColour(new JSONObject(updatejson));
                   break;
                }
                default : break;
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
            database.close();
            return false;
        }

        database.close();
        return true;
    }
}
