/*
 * Background task whose work method does nothing and returns null.
 */
package uk.co.mivifen.ceo.api;

import android.os.AsyncTask;

public class TemplateDownloads extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
