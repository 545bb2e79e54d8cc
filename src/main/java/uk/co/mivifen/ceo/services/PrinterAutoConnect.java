/*
 * Connects to the user's chosen printer type in the background and reports the result with a
 * toast. Callers must set application and user before running the task. A NullPointerException,
 * such as from an unset user, is logged and reported as a failed connection.
 */
package uk.co.mivifen.ceo.services;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import uk.co.mivifen.ceo.PaymyPCN;
import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.data.PaymyPCN_Printers;
import uk.co.mivifen.ceo.data.User;

public class PrinterAutoConnect extends AsyncTask<Void, Void, Boolean> {

	public PaymyPCN application=null;
	private int printertype=0;
	public User user;
	
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			printertype=user.getPrinter();
			return PaymyPCN_Printers.AutoConnect(application, printertype);
		} catch (NullPointerException e) {
			Log.e("PaymyPCN", "PrinterAutoConnect::NullPointerException");
		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (result)
			Toast.makeText(application, R.string.connected, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(application, R.string.connecterr, Toast.LENGTH_SHORT).show();
		
	}

}
