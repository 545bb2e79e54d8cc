/*
 * Shows a list of image file paths as rows, each with a thumbnail, the file's last-modified time
 * and a delete button. Each row keeps its widgets in a PhotoHolder stored in its tag. Pressing
 * delete erases the file on disk, removes its path from the same list the adapter reads, and
 * notifies the adapter so the row count matches. Paths that do not exist or that name hidden files
 * get a blanked row instead.
 */
package uk.co.mivifen.ceo.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.data.Photo;

public class AddPhotosToList extends BaseAdapter {
    private final ArrayList<String> listOfImages;
    private final Activity context;

    public AddPhotosToList(Activity context, ArrayList<String> listOfImages) {
        this.context = context;
        this.listOfImages = listOfImages;
    }

    @Override
    public int getCount() {
        return listOfImages.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PhotoHolder viewHolder = null;
        // Only freshly inflated rows look up their widgets; recycled rows reuse the holder from
        // their tag.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.activity_photo_holder, null, true);
            viewHolder = new PhotoHolder();
            viewHolder.imageView = view.findViewById(R.id.car_photo);
            viewHolder.txtTitle = view.findViewById(R.id.car_photo_text);
            viewHolder.delete_button = view.findViewById(R.id.cmd_delete_photos);
            viewHolder.position = position;
            view.setTag(viewHolder);
        } else {
            viewHolder = (PhotoHolder) view.getTag();
        }

        File file = new File(listOfImages.get(position));
        Log.d("PaymyPCN", file.getName());
        if (file.exists() && !file.getName().startsWith(".")) { // Hidden / system files begin with '.'
            // The UK pattern uses a 24-hour clock, so a file modified at 2pm shows 14:00 after the
            // date.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
            Date lastModDate = new Date(file.lastModified());
            viewHolder.txtTitle.setText(sdf.format(lastModDate));
            // Photo is asked for a bitmap against a 150 by 150 target rather than the full-size
            // image.
            viewHolder.imageView.setImageBitmap(Photo.decodeSampledBitmapFromResource(listOfImages.get(position), 150, 150));
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The holder's path and index are rewritten on every bind because a recycled row may
            // have shown another file before.
            viewHolder.position = position;
            viewHolder.file_path = listOfImages.get(position);
            viewHolder.delete_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler climbs from the button to its row and then to the row's table,
                    // and reads the holder from the table's tag to learn which path to delete.
                    TableRow row = (TableRow) v.getParent(); // Get the table row
                    TableLayout table = (TableLayout) row.getParent();
                    PhotoHolder holder = (PhotoHolder) table.getTag();
                    // Remove the file
                    if (!holder.file_path.isEmpty()) {
                        // This is reached only for a non-empty path, since an empty path marks a
                        // blanked row with no file behind it.
                        File file = new File(holder.file_path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // This removes the first entry equal to the path, so getCount drops by one;
                    // for example, three photos become two after a delete.
                    listOfImages.remove(holder.file_path); // Remove its row
                    AddPhotosToList.this.notifyDataSetChanged(); // Force our adapter to get data again
                    table.refreshDrawableState(); // Force a redraw
                }
            });

            view.setTag(viewHolder);
        } else {
            // For a missing or hidden file, the title, image and path are cleared. A recycled row
            // then shows nothing left over, and its delete button sees an empty path and skips the
            // disk.
            Log.e("PaymyPCN", "Invalid File:" + file.getName());
            viewHolder.txtTitle.setText("");
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.file_path = "";
        }

        return view;
    }
}
