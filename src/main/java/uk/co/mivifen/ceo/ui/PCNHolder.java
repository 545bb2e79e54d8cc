/*
 * Caches one PCN row's five text views so rebinding skips findViewById.
 */
package uk.co.mivifen.ceo.ui;

import android.widget.TextView;

public class PCNHolder {
    public TextView id, pcnnumber, vrm, contradate, status;
}
