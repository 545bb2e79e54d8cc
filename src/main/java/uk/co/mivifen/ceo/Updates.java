/*
 * Activity that downloads the signed-in user's reference data through DataUpdates and rewrites the
 * local tables, while showing progress on a label and progress bar per kind of data. onCreate
 * reads "userid", then starts six worker threads (whitelist, sites, contraventions, vehicle
 * colours and makes, templates, PCN range), each blocking on its own download, parsing the JSON
 * "data" member and storing it. Each worker ends by setting its volatile finished flag, and the
 * whitelist worker also waits on the sites flag before writing. A seventh thread polls all six
 * flags, marks the user's data as downloaded in Database and closes the activity.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.mivifen.ceo.api.DataUpdates;
import uk.co.mivifen.ceo.api.UpdateCodes;
import uk.co.mivifen.ceo.data.ContraventionDatabase;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.SiteDatabase;
import uk.co.mivifen.ceo.data.WhitelistDatabase;

public class Updates extends Activity {

    /**
     * Opened in onCreate and used only by the polling thread, which records the finished download
     * for userid once every worker is done.
     */
    Database db;

    TextView lab_Sites;
    TextView lab_Contravetions;
    TextView lab_VechileInfo;
    TextView lab_Template;
    TextView lab_Whitelist;
    TextView lab_User;

    /**
     * Extras of the starting intent, kept only to read "userid" from.
     */
    Bundle pcn;
    int userid;
    /**
     * The counters are fields rather than loop locals so the anonymous UI runnables can read them.
     * The UI thread reads the field when the runnable runs, so a label shows whatever value the
     * worker loop has reached by then, not the value at posting time.
     */
    int SiteCounter = 0;
    int ContraventionCounter = 0;
    int VehicleCounter = 0;
    int TemplateCounter = 0;
    int WhitelistStageCounter = 0;
    int WhitelistItemCounter = 0;

    /**
     * Each flag is written by one worker thread and read by the polling thread (SiteFinished also
     * by the whitelist worker). volatile makes that write visible to the other threads without
     * locking.
     */
    volatile Boolean SiteFinished = false;
    volatile Boolean ContravetionsFinished = false;
    volatile Boolean VehiclesFinished = false;
    volatile Boolean TemplatesFinished = false;
    volatile Boolean WhitelistFinished = false;
    volatile Boolean UserinfoFinished = false;

    private void UpdateSiteLabel(String text) {
        lab_Sites.setText(text);
    }

    private void UpdateContraventionLabel(String text) {
        lab_Contravetions.setText(text);
    }

    private void UpdateVehicleLabel(String text) {
        lab_VechileInfo.setText(text);
    }

    private void UpdateTemplatesLabel(String text) {
        lab_Template.setText(text);
    }

    private void UpdateWhiteListLabel(String text) {
        lab_Whitelist.setText(text);
    }

    private void UpdateUserLabel(String text) {
        lab_User.setText(text);
    }


    private void VehicleInformationColour() {
    }

    private void FinishAndClose() {
        // close this activity
        finish();

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);

        // The starting intent must carry extras; getExtras returns null when it has none, and the
        // next line would then throw. Bundle.getInt returns 0 when "userid" is missing.
        pcn = getIntent().getExtras();

        userid = pcn.getInt("userid");

        // Shares this activity as its context; the workers open their own database objects on the
        // application context instead.
        db = new Database(this);


        lab_Contravetions = (TextView) findViewById(R.id.txt_updates_contraventions);
        lab_Sites = (TextView) findViewById(R.id.txt_updates_sites);
        lab_VechileInfo = (TextView) findViewById(R.id.txt_vehicle_information);
        lab_Template = (TextView) findViewById(R.id.txt_updates_templates);
        lab_Whitelist = (TextView) findViewById(R.id.txt_update_whitelist);
        lab_User = (TextView) findViewById(R.id.txt_updates_user);


        // The six workers run at once and are never joined; their start order does not decide
        // their finish order, and completion is tracked only through the finished flags.
        final Thread threadWhitelist = new Thread(new Runnable() {
            public void run() {
                Whitelist();
            }
        });
        threadWhitelist.start();

        final Thread threadSites = new Thread(new Runnable() {
            public void run() {
                Sites();
            }
        });
        threadSites.start();

        final Thread threadContraventions = new Thread(new Runnable() {
            public void run() {
                Contravention();
            }
        });
        threadContraventions.start();


        final Thread threadVehicleInfo = new Thread(new Runnable() {
            public void run() {
                VehicleInformation();
            }
        });
        threadVehicleInfo.start();

        final Thread threadTemplate = new Thread(new Runnable() {
            public void run() {
                Template();
            }
        });
        threadTemplate.start();

        final Thread threadUserInfo = new Thread(new Runnable() {
            public void run() {
                UserInformation();
            }
        });
        threadUserInfo.start();


        // Separate poller so onCreate returns at once and the UI thread stays free to run the
        // label updates the workers post.
        Thread final_finished = new Thread(new Runnable() {

            @Override
            public void run() {

                // Poll until every download thread has reported that it is finished
                while (true) {
                    try {
                        Thread.sleep(500);
                        // Non-short-circuit & reads all six flags on every pass; the result equals
                        // &&, so the loop ends only when every flag is true, and only then is the
                        // download recorded for userid.
                        if (SiteFinished & ContravetionsFinished & VehiclesFinished & TemplatesFinished & WhitelistFinished & UserinfoFinished ) {
                            //  All finished end loop
                            db.User_DataDownloaded(userid);
                            Log.d("PaymyPCN", "All Finished!");
                            break;
                        }
                        // While waiting, each pending worker is logged once per 500 ms pass, which
                        // shows which download is holding up the close.
                        if (!SiteFinished) Log.d("PaymyPCN", "Site Not Finished");
                        if (!ContravetionsFinished) Log.d("PaymyPCN", "Contravention Not Finished");
                        if (!VehiclesFinished) Log.d("PaymyPCN", "Vehicles Not Finished");
                        if (!TemplatesFinished) Log.d("PaymyPCN", "Template Not Finished");
                        if (!WhitelistFinished) Log.d("PaymyPCN", "Whitelist Not Finished");
                        if (!UserinfoFinished) Log.d("PaymyPCN", "Userinfo Not Finished");
                    } catch (InterruptedException e) {
                        // An interrupt only logs; the loop keeps polling until all flags are set.
                        Log.e("PaymyPCN", e.getMessage());
                    }
                }

                // Reached only after the break, so the activity closes after the download has been
                // recorded.
                FinishAndClose();
            }
        });

        final_finished.start();
    }

    private void Whitelist() {
        final ProgressBar progressBarInfo = (ProgressBar) findViewById(R.id.pb_whitelist);

        // The first request asks only for how many stage requests the whitelist is split into; the
        // entries themselves come from the WHITELIST_STAGE requests below.
        DataUpdates downloader = new DataUpdates(userid, UpdateCodes.WHITELIST_COUNT);
        downloader.execute(getApplicationContext()); //Begin the download

        WhitelistDatabase whitelistDatabase = new WhitelistDatabase(getApplicationContext());

        String json;

        try {
            // get() blocks this worker thread until the download task finishes. On interruption or
            // failure json becomes "", which skips all table changes below.
            json = downloader.get();
        } catch (InterruptedException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        } catch (ExecutionException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        }

        // Entries are kept only for stored sites: wait for the sites
        while (!SiteFinished) SystemClock.sleep(100);

        try {
            if (json != null && !json.isEmpty()) {
                // The table is cleared before any parsing, so a JSONException after this point
                // leaves the whitelist empty or partly filled.
                whitelistDatabase.ClearTable();

                JSONObject o = new JSONObject(json);
                JSONArray data = o.getJSONArray("data");

                // The count response carries an array whose first object holds "rounds"; an empty
                // array throws a JSONException, which is caught at the end.
                JSONObject rounds = data.getJSONObject(0);

                // Example: rounds = 3 requests stages 0, 1 and 2, and the bar goes 1, 2, 3 out of
                // 3.
                final int dataLen = rounds.getInt("rounds");

                progressBarInfo.setMax(dataLen);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateWhiteListLabel(String.format(Locale.ENGLISH, "Whitelist (%d/%d)", 0, dataLen));
                    }
                });

                // Download the whitelist one round at a time
                for (WhitelistStageCounter = 0; WhitelistStageCounter < dataLen; WhitelistStageCounter++) {
                    progressBarInfo.setProgress(WhitelistStageCounter + 1, true);

                    // The third argument selects which stage this request returns.
                    downloader = new DataUpdates(userid, UpdateCodes.WHITELIST_STAGE, WhitelistStageCounter);
                    downloader.execute(getApplicationContext()); //Begin the download

                    try {
                        json = downloader.get();
                    } catch (InterruptedException e) {
                        json = "";
                        Log.e("PaymyPCN",e.getMessage());
                    } catch (ExecutionException e) {
                        json = "";
                        Log.e("PaymyPCN",e.getMessage());
                    }

                    // A stage whose response is empty or null is skipped and the loop goes on to
                    // the next stage.
                    if (json != null && !json.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Shows the stage one-based, e.g. stage index 1 of 3 reads
                                // "Whitelist (2/3)".
                                UpdateWhiteListLabel(String.format(Locale.ENGLISH, "Whitelist (%d/%d)", WhitelistStageCounter + 1, dataLen));
                            }
                        });

                        o = new JSONObject(json);
                        data = o.getJSONArray("data");

                        final int dataLenWhiteList = data.length();

                        for (WhitelistItemCounter = 0; WhitelistItemCounter < dataLenWhiteList; WhitelistItemCounter++) {
                            final JSONObject JsonList = data.getJSONObject(WhitelistItemCounter);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Unlike the header above, the stage here is zero-based and
                                    // the item counter is the zero-based index within the stage.
                                    UpdateWhiteListLabel(String.format(Locale.ENGLISH, "Whitelist (%d/%d) - %d", WhitelistStageCounter, dataLen, WhitelistItemCounter));
                                }
                            });

                            // Every entry of every stage is added; nothing here checks for
                            // duplicates across stages.
                            whitelistDatabase.Add(JsonList);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }

        WhitelistFinished = true;
    }

    private void UserInformation() {
        final ProgressBar progressBarInfo = (ProgressBar) findViewById(R.id.pb_user);

        // Asks the server for the user's PCN range, which is then saved through
        // Database.setPCNRange.
        DataUpdates downloader = new DataUpdates(userid, UpdateCodes.PCN_RANGE_UPDATE);
        downloader.execute(getApplicationContext()); //Begin the download

        String json;
        try {
            json = downloader.get();
        } catch (InterruptedException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        } catch (ExecutionException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        }

        try {
            if (json == null)
                //If you are here then the download probably failed.
                //Fall back to a PCN range derived from the current time.
            {
                // Only a null result takes this branch; a failed get() sets json to "" and leaves
                // the stored range untouched.
                Database database = new Database(getApplicationContext());

                // getTime gives milliseconds; substring(7) keeps the digits after the seventh. A
                // 13-digit value such as 1234567891234 keeps 891234, so the result stays below
                // 1000000 and leading zeros are dropped by parseInt.
                int max = Integer.parseInt(Long.toString(new Date().getTime()).substring(7));

                database.setPCNRange(userid, max);

                database.close();
            } else if (!json.isEmpty()) {
                JSONObject o = new JSONObject(json);

                // Here "data" is a single object holding an integer "range", not an array as in
                // the other downloads.
                JSONObject Range = o.getJSONObject("data");

                int PCNrange = Range.getInt("range");

                // The range is one item, so the bar runs 0 to 1 and the label goes from 0/1 to 1/1
                // after the save.
                progressBarInfo.setMax(1);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateUserLabel(String.format(Locale.ENGLISH, "User Information (%d/%d)", 0, 1));
                    }
                });

                //Save the PCN Range
                Database database = new Database(getApplicationContext());
                database.setPCNRange(userid, PCNrange);
                database.close();

                progressBarInfo.setProgress(1, true);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateUserLabel(String.format(Locale.ENGLISH, "User Information (%d/%d)", 1, 1));
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }
        UserinfoFinished = true;
    }

    private void Template() {
        final ProgressBar progressBarInfo = (ProgressBar) findViewById(R.id.pb_templates);

        DataUpdates downloader = new DataUpdates(userid, UpdateCodes.TEMPLATES);
        downloader.execute(getApplicationContext()); //Begin the download

        // Starting from "" lets the catch blocks leave json empty, which skips the store below.
        String json = "";
        try {
            json = downloader.get();
        } catch (InterruptedException e) {
            Log.e("PaymyPCN", e.getMessage());
        } catch (ExecutionException e) {
            Log.e("PaymyPCN", e.getMessage());
        }

        try {
            if (json != null && !json.isEmpty()) {
                JSONObject o = new JSONObject(json);
                JSONArray data = o.getJSONArray("data");
                // The count only sizes the bar and label; the array is not walked item by item
                // here.
                final int dataLenTemplate = data.length();

                progressBarInfo.setMax(dataLenTemplate);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateTemplatesLabel(String.format(Locale.ENGLISH, "Templates (%d/%d)", 0, dataLenTemplate));
                    }
                });

                // Posted straight after the 0/n label, so the UI shows 1/n at once, and the bar is
                // set to 1 of dataLenTemplate.
                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateTemplatesLabel(String.format(Locale.ENGLISH, "Templates (%d/%d)", 1, dataLenTemplate));
                    }
                });

                progressBarInfo.setProgress(1);


                Database database = new Database(getApplicationContext());
                // The whole array goes to Database in one call, with a database object opened and
                // closed inside this method.
                database.setTemplates(data);
                database.close();
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }
        TemplatesFinished = true;
    }

    private void VehicleInformation() {
        final ProgressBar progressBarInfo = (ProgressBar) findViewById(R.id.pb_vehicle_info);

        DataUpdates downloader = new DataUpdates(userid, UpdateCodes.CAR_COLOURS);
        downloader.execute(getApplicationContext()); //Begin the download

        // One database object serves both the colour and the make phases and is closed only at the
        // end of this method.
        Database database = new Database(getApplicationContext());
        String json;
        try {
            json = downloader.get();
        } catch (InterruptedException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        } catch (ExecutionException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        }

        try {
            Log.e("PaymyPCN", "Colour: Try");
            if (json != null && !json.isEmpty()) {
                Log.e("PaymyPCN", "Clear Start");
                // Colours are cleared only when the response is non-empty, before parsing; a
                // JSONException afterwards leaves the table empty or partly filled.
                database.CarColourClear();
                Log.e("PaymyPCN", "Clear End");
                Log.e("PaymyPCN", "Colour: Not Empty");
                Log.e("PaymyPCN", json);
                JSONObject o = new JSONObject(json);
                JSONArray data = o.getJSONArray("data");
                final int dataLen = data.length();
                Log.e("PaymyPCN", "Data Len:" + dataLen);
                progressBarInfo.setMax(dataLen);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateVehicleLabel(String.format(Locale.ENGLISH, "Vehicle Colour (%d/%d)", 0, dataLen));
                    }
                });

                // VehicleCounter is reused by the make loop below; both loops run one after the
                // other on this thread, so they never overlap.
                for (VehicleCounter = 0; VehicleCounter < dataLen; VehicleCounter++) {
                    progressBarInfo.setProgress(VehicleCounter + 1, true);
                    final JSONObject JsonColour = data.getJSONObject(VehicleCounter);

                    // getString throws a JSONException when an item has no "colour", which ends
                    // the colour phase at the catch below.
                    Log.e("PaymyPCN", JsonColour.getString("colour"));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            UpdateVehicleLabel(String.format(Locale.ENGLISH, "Vehicle Colour (%d/%d)", VehicleCounter, dataLen));
                        }
                    });

                    Log.e("PaymyPCN", "Add Colour:" + JsonColour);
                    database.addCarColour(JsonColour);
                    Log.e("PaymyPCN", "End Add Colour:" + JsonColour);
                }

                // Runnables posted from this thread run in posting order, so this final n/n text
                // replaces whatever the loop's runnables showed.
                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateVehicleLabel(String.format(Locale.ENGLISH, "Vehicle Colour (%d/%d)", dataLen, dataLen));
                    }
                });
            } else {
                Log.e("PaymyPCN", "JSON Blank");
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }

        //Start the MakeDownload
        downloader = new DataUpdates(userid, UpdateCodes.CAR_MAKES);
        // The make download runs whether or not the colour phase stored anything.
        downloader.execute(getApplicationContext()); //Begin the download

        try {
            json = downloader.get();
        } catch (InterruptedException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        } catch (ExecutionException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        }

        try {
            if (json != null && !json.isEmpty()) {
                database.CarMakeClear();

                JSONObject o = new JSONObject(json);
                JSONArray data = o.getJSONArray("data");
                final int dataLen = data.length();

                // The same progress bar is reused: its maximum is reset to the number of makes and
                // it fills again from 1.
                progressBarInfo.setMax(dataLen);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateVehicleLabel(String.format(Locale.ENGLISH, "Vehicle Make (%d/%d)", 0, dataLen));
                    }
                });

                for (VehicleCounter = 0; VehicleCounter < dataLen; VehicleCounter++) {
                    progressBarInfo.setProgress(VehicleCounter + 1, true);
                    final JSONObject JsonMake = data.getJSONObject(VehicleCounter);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            UpdateVehicleLabel(String.format(Locale.ENGLISH, "Vehicle Make (%d/%d)", VehicleCounter, dataLen));
                        }
                    });

                    database.addCarMake(JsonMake);
                }

                // Posted last, so the label ends on "Vehicle Make (n/n)" after all loop updates
                // have run.
                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateVehicleLabel(String.format(Locale.ENGLISH, "Vehicle Make (%d/%d)", dataLen, dataLen));
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }

        // vehicles finished
        VehiclesFinished = true;

        database.close();
    }

    private void Contravention() {
        final ProgressBar progressBarInfo = (ProgressBar) findViewById(R.id.pb_contraventions);

        // Downloads the contravention list, which replaces the whole local contravention table.
        DataUpdates downloader = new DataUpdates(userid, UpdateCodes.CONTRAVENTIONS_UPDATE);
        downloader.execute(getApplicationContext()); //Begin the download

        String json;
        try {
            json = downloader.get();
        } catch (InterruptedException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        } catch (ExecutionException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        }

        ContraventionDatabase ContraventionsDB = new ContraventionDatabase(getApplicationContext());

        try {
            // json is not checked for null here: a null result throws a NullPointerException,
            // caught by the multi-catch below, so the finished flag is still set.
            if (!json.isEmpty()) {
                ContraventionsDB.ClearTable();

                JSONObject o = new JSONObject(json);
                JSONArray data = o.getJSONArray("data");
                final int dataLen = data.length();

                progressBarInfo.setMax(dataLen);

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateContraventionLabel(String.format(Locale.ENGLISH, "Contraventions (%d/%d)", 0, dataLen));
                    }
                });

                for (ContraventionCounter = 0; ContraventionCounter < dataLen; ContraventionCounter++) {
                    progressBarInfo.setProgress(ContraventionCounter + 1, true);
                    final JSONObject JsonContravention = data.getJSONObject(ContraventionCounter);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Shows the counter one-based, e.g. index 0 of 5 reads "Contravention
                            // (1/5)".
                            UpdateContraventionLabel(String.format(Locale.ENGLISH, "Contravention (%d/%d)", ContraventionCounter + 1, dataLen));
                        }
                    });

                    // Items are added in the order the server's array lists them.
                    ContraventionsDB.Add(JsonContravention);
                }
            }
        } catch (NullPointerException | JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }
        ContravetionsFinished = true;
    }

    private void Sites() {

        final ProgressBar progressBarInfo = (ProgressBar) findViewById(R.id.pb_sites);

        // Downloads the site list; the whitelist worker waits for this method's flag before it
        // writes anything.
        DataUpdates downloader = new DataUpdates(userid, UpdateCodes.SITE_UPDATE);
        downloader.execute(getApplicationContext()); //Begin the download

        String json;
        try {
            json = downloader.get();
        } catch (InterruptedException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        } catch (ExecutionException e) {
            json = "";
            Log.e("PaymyPCN",e.getMessage());
        }

        SiteDatabase SitesDB = new SiteDatabase(getApplicationContext());

        try {
            // The nested ifs act as one null-and-empty check; a failed download leaves the site
            // table as it was.
            if (json != null) if (!json.isEmpty()) {
                // Cleared before parsing, so a JSONException part-way leaves the site table empty
                // or partly filled.
                SitesDB.ClearTable();

                JSONObject o = new JSONObject(json);
                JSONArray data = o.getJSONArray("data");

                progressBarInfo.setMax(data.length());

                final int dataLen = data.length();

                runOnUiThread(new Runnable() {
                    public void run() {
                        UpdateSiteLabel(String.format(Locale.ENGLISH, "Sites (%d/%d)", 0, dataLen));
                    }
                });


                // The bound calls data.length() again each pass; the array does not change, so it
                // matches dataLen.
                for (SiteCounter = 0; SiteCounter < data.length(); SiteCounter++) {
                    progressBarInfo.setProgress(SiteCounter + 1, true);
                    final JSONObject JsonSite = data.getJSONObject(SiteCounter);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Unlike the bar, which uses SiteCounter + 1, this label shows the
                            // zero-based counter.
                            UpdateSiteLabel(String.format(Locale.ENGLISH, "Sites (%d/%d)", SiteCounter, dataLen));
                        }
                    });

                    SitesDB.Add(JsonSite);
                }
            }
        } catch (JSONException e) {
            Log.e("PaymyPCN",e.getMessage());
        }

        // sites finished
        Log.e("PaymyPCN", "SITE FINISHED!!!");
        // Set even when the download or parse failed, so the waiting whitelist worker and the
        // poller are both released.
        SiteFinished = true;
    }

}
