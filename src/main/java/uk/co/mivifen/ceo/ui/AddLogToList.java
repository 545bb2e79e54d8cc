/*
 * Fills a list view with one row per PCN. Each recycled row keeps a PCNHolder in its tag, so its
 * five text views are looked up only when the row is first inflated. The constructor stores the
 * caller's list itself, so rows show that list's contents at the moment each row is bound.
 */
package uk.co.mivifen.ceo.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.api.PCN;

public class AddLogToList extends BaseAdapter {
    private final ArrayList<PCN> pcns;
    private final Activity context;

    public AddLogToList(Activity context, ArrayList<PCN> pcns) {
        this.context = context;
        this.pcns = pcns;
    }

    @Override
    public int getCount() {
        // The row count follows the shared list's size, so changes to the list show up once the
        // adapter is notified.
        return pcns.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the index itself rather than the PCN, so callers look the record up in the
        // list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        PCN pcn;
        PCNHolder viewHolder = null;
        // A null view means there is no row to recycle, so the row is inflated and its text views
        // are cached in a new holder.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.activity_ticket_log_holder, null, true);
            viewHolder = new PCNHolder();
            viewHolder.id = view.findViewById(R.id.txt_id);
            viewHolder.pcnnumber = view.findViewById(R.id.txt_pcnnumber);
            viewHolder.vrm = view.findViewById(R.id.txt_vrm);
            viewHolder.contradate = view.findViewById(R.id.txt_contradate);
            viewHolder.status = view.findViewById(R.id.txt_status);
            view.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was set when it was inflated.
            viewHolder = (PCNHolder) view.getTag();
        }

        // Every bound field is overwritten, so no text from the row's previous PCN remains.
        pcn = pcns.get(pos);
        // The numeric id goes through String.valueOf because setText with an int would treat it as
        // a string resource id.
        viewHolder.id.setText(String.valueOf(pcn.id));
        viewHolder.pcnnumber.setText(pcn.pcnnumber);
        viewHolder.vrm.setText(pcn.vrm);
        viewHolder.contradate.setText(pcn.entered);
        // The sent flag becomes a label: true shows "Sent" and false shows "Unsent".
        if (pcn.sent) {
            viewHolder.status.setText("Sent");
        } else {
            viewHolder.status.setText("Unsent");
        }

        view.setTag(viewHolder);

        return view;
    }
}
