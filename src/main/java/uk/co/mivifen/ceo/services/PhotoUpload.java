/*
 * Uploads a parking notice's locally stored photos in the background and marks each one as sent.
 * doInBackground checks the connection first, then Photos reads the unsent photos for pcnid from
 * Database. Each photo is re-pointed at the pcns2upload folder, shrunk in place by Resize and
 * posted. When PostPhoto returns a value above zero, the photo is flagged uploaded in the database
 * and its local file is deleted.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.api.Photo;
import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;

public class PhotoUpload extends AsyncTask<Void, Void, Void> {

	Database db;
	private String TAG;
	Context context;
	long pcnid;
	@Override
	protected Void doInBackground(Void... arg0) {
		// With no connection nothing is read or sent; the task only logs and returns.
		if (!Connection.isConnected(context)) {
			Errors.LogError(context, -1, "PhotoUpload", "NO CONNECTION !!!");
			return null;
		} else {
			Errors.LogError(context, -1, "PhotoUpload", "Running....");
		}
		Photos();
		Errors.LogError(context, -1, "PhotoUpload", "Ended....");
		return null;
	}
	
	public PhotoUpload(long PCNID, Context con) {
		TAG = con.getResources().getString(R.string.app_name);
		context = con;
		pcnid = PCNID;
	}
	public PhotoUpload(Context con) {
		TAG = con.getResources().getString(R.string.app_name);
		context = con;
		pcnid = 0;
	}

	private void Photos() {
		db = new Database(context);
		ArrayList<Photo> photos = new ArrayList<Photo>();

		photos = db.getUnsentPhotos(pcnid);
		Errors.LogError(context, -1, "PhotoUpload", "Photos Waiting:" + photos.size());
		int i = 0;
		String fn = "";
		for (i = 0; i < photos.size(); i++) {
			Photo tphoto = photos.get(i);
			fn = tphoto.getPath();
			// Only the file name is kept, e.g. "a/b/p1.jpg" becomes "p1.jpg", and setPath rebuilds
			// the path under pcns2upload, so any stored directory is ignored.
			if (fn.contains("/")) {
				fn = fn.substring(fn.lastIndexOf("/") + 1);
			}
			tphoto.setPath(context, "pcns2upload", fn);
			Log.d("Photos", "Path:" + tphoto.getPath());
			if (photos.get(i).exists(context)) {
				// Resize's Boolean is not checked, so the photo is still posted when resizing
				// fails.
				Resize(photos.get(i));
				if (photos.get(i).PostPhoto(context) > 0) {
					db.PHOTO_Uploaded(photos.get(i).id);
					File fich = new File(photos.get(i).getPath());
					if (fich.exists())
						fich.delete();
				}
			} else {
				Errors.LogError(
						context,
						-1,
						"PhotoUpload::Photos",
						"(FileNotFoundException): "
								+ photos.get(i).getPath());
			}
		}
		db.close();
	}

	private Boolean Resize(Photo photo) {

		Errors.LogError(context, -1, photo.id + "PhotoUpload:Resize", "Started....");
		final int MAXWIDTH = 1520;
		final int MAXHEIGHT = 1140;
		Bitmap bmpSrc = BitmapFactory.decodeFile(photo.getPath());
		try {
			Matrix m = new Matrix();
			// setRectToRect with CENTER scales by the smaller of the two ratios, keeping the
			// aspect ratio: 4000x3000 gives 0.38 and 1520x1140, while a 3000x4000 portrait gives
			// 0.285 and 855x1140. Smaller images are scaled up the same way.
			m.setRectToRect(new RectF(0, 0, bmpSrc.getWidth(), bmpSrc.getHeight()),
					new RectF(0, 0, MAXWIDTH, MAXHEIGHT), Matrix.ScaleToFit.CENTER);
			Bitmap bmpDest = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(), m, true);
			// The scaled image overwrites the source file as a JPEG at quality 100.
			FileOutputStream out = new FileOutputStream(photo.getPath());
			bmpDest.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (NullPointerException e) {
			Errors.LogError(context, -1, photo.id + "PhotoUpload::Resize", "NullPointerException::" + e.getMessage());
			return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

}
