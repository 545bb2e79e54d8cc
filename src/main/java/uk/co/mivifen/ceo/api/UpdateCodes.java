/*
 * Numeric codes for each kind of data update and for the whitelist load notices, with a readable
 * label for each data update. ProcessUpdates switches on these same values to pick a database
 * method.
 */
package uk.co.mivifen.ceo.api;

public class UpdateCodes {
    //Response Codes
    public static final int SITE_UPDATE = 1;
    public static final int CONTRAVENTIONS_UPDATE = 2;
    public static final int SPARE =3;
    public static final int PCN_RANGE_UPDATE = 4;
    public static final int WHITELIST = 5;
    public static final int CAR_MAKES = 6;
    public static final int CAR_COLOURS = 7;
    public static final int TEMPLATES = 8;
    public static final int WARNINGS = 9;
    //Whitelist load notifications
    public static final int WHITELIST_COUNT = 20;
    public static final int WHITELIST_STAGE = 21;

    /**
     * Returns an empty string for codes without a label: SPARE, WARNINGS, WHITELIST_COUNT,
     * WHITELIST_STAGE and any unknown value.
     */
    public static String Description(int code) {
        String res = "";
        switch(code) {
            case SITE_UPDATE: res = "Site Data"; break;
            case CONTRAVENTIONS_UPDATE: res = "Contravention data"; break;
            case PCN_RANGE_UPDATE: res = "PCN Range"; break;
            case WHITELIST: res = "Whitelist"; break;
            case CAR_COLOURS: res = "Car Colours"; break;
            case CAR_MAKES: res = "Car Makes"; break;
            case TEMPLATES: res = "Templates"; break;
            default: break;
        }
        return res;
    }
}
