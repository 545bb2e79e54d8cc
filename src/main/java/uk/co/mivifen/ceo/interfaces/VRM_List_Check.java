/*
 * Single-method callback contract: implementers run processResult, which takes no arguments and
 * returns nothing.
 */
package uk.co.mivifen.ceo.interfaces;

public interface VRM_List_Check {
    void processResult();
}
