/*
 * Holds a signed-in officer's account, client and printer settings, created in one of two ways.
 * Login looks up credentials already stored on the device through Database.getUser. RemoteLogin
 * builds the user from a JSON reply, fills in the typed credentials and stores it with
 * Database.addUser, so getUser can find it later. getPrinter turns the printer_user flag into the
 * printer type constant that PaymyPCN_Printers.AutoConnect takes.
 */
package uk.co.mivifen.ceo.data;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.mivifen.ceo.exceptions.UserNotFound;

public class User {
    //Printer types that PaymyPCN_Printers.AutoConnect takes
    public static final int NO_PRINTER = 0;
    public static final int BLUETOOTH_PRINTER = 1;

    /**
     * Fields stay at zero or empty until one of the two login paths fills them.
     */
    private int userid = 0;
    private String username = "";
    private String password = "";
    private String name = "";
    private int clientid = 0;
    private String clientname = "";
    private String badgeid = "";
    /**
     * Nothing in this class changes this flag; callers set it and read it.
     */
    private boolean data_updated = false;
    private boolean printer_user = false;
    private boolean logged_in = false;

    /**
     * Signs in an officer already stored on this device
     */
    public static User Login(String username, String password, Context context) throws UserNotFound {
        // Only db.getUser can raise the declared UserNotFound, when no stored user matches these
        // credentials.
        Database db = new Database(context);
        User user = db.getUser(username, password);
        db.close();
        return user;
    }

    /**
     * Stores the officer that the back office answered, null when the answer can't be read
     */
    public static User RemoteLogin(String username, String password, JSONObject json, Context context) {
        User user = new User();
        try {
            // A missing key or a wrong type throws JSONException, so a partial reply returns null
            // and nothing is stored.
            user.setUserid(json.getInt("userid"));
            user.setName(json.getString("name"));
            user.setClientid(json.getInt("clientid"));
            user.setClientname(json.getString("client"));
            user.setBadgeid(json.getString("badgeid"));
            // printer_user comes as an integer, and any non-zero value, such as 1 or 2, makes the
            // officer a printer user.
            user.setPrinter_user(json.getInt("printer_user") != 0);
        } catch (JSONException e) {
            Log.e("PaymyPCN", "RemoteLogin: " + e.getMessage());
            return null;
        }
        // The username and password are the ones the officer typed, not values from the reply.
        user.setUsername(username);
        // The field is set directly because the class has no password setter.
        user.password = password;
        user.setLogged_in(true);

        Database db = new Database(context);
        db.addUser(user);
        db.close();
        return user;
    }

    /**
     * Returns the userid field under the name getCeoUserid.
     */
    public int getCeoUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClientid() {
        return clientid;
    }

    public void setClientid(int clientid) {
        this.clientid = clientid;
    }

    public String getClientname() {
        return clientname;
    }

    public void setClientname(String clientname) {
        this.clientname = clientname;
    }

    public String getBadgeid() {
        return badgeid;
    }

    public void setBadgeid(String badgeid) {
        this.badgeid = badgeid;
    }

    public boolean hasData_updated() {
        return data_updated;
    }

    public void setData_updated(boolean data_updated) {
        this.data_updated = data_updated;
    }

    public boolean getPrinter_user() {
        return printer_user;
    }

    public void setPrinter_user(boolean printer_user) {
        this.printer_user = printer_user;
    }

    public int getPrinter() {
        // For example, true gives 1 (BLUETOOTH_PRINTER) and false gives 0, which makes AutoConnect
        // return false at once.
        return printer_user ? BLUETOOTH_PRINTER : NO_PRINTER;
    }

    public void setLogged_in(boolean logged_in) {
        this.logged_in = logged_in;
    }
}
