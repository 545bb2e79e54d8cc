package uk.co.mivifen.ceo.api;

//Drive off data
public class DriveOff {
    /**
     * Both are boxed, so either is null until set.
     */
    public Integer id;
    public Integer pmp_dbid;
}
