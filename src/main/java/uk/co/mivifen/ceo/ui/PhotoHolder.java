/*
 * Caches one photo row's widgets plus its bound file path, which the delete handler reads back.
 */
package uk.co.mivifen.ceo.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PhotoHolder {
    public ImageView imageView;
    public TextView txtTitle;
    public Button delete_button;
    public String file_path;
    public int position;
}
