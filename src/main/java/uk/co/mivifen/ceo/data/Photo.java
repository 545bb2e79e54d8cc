package uk.co.mivifen.ceo.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Photo {

    //Decodes the photo file at the largest power of two sample size that keeps it at least reqWidth x reqHeight
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
