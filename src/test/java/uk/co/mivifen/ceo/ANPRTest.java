/*
 * Tests plate recognition by capturing what ANPR.Search prints to standard output, for a readable
 * blank photo and for a file that does not exist.
 */
package uk.co.mivifen.ceo;

import android.net.Uri;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import co.uk.belvovan.anpr.ANPR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Plate recognition
public class ANPRTest extends AppRun {

    private String search(File photo) {
        // System.out is swapped for a buffer and put back in finally, so an exception from Search
        // cannot leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new ANPR().Search("token", Uri.fromFile(photo), app);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void searchPostsThePhotoAndPrintsTheAnswer() throws Exception {
        File photo = new File(app.getCacheDir(), "plate.jpg");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        String printed = search(photo);
        // A blank 320x240 JPEG must give JSON with a positive img_bytes and an empty results list;
        // (?s) lets .* run across newlines.
        assertTrue(printed, printed.matches("(?s)\\{\"img_bytes\":[1-9]\\d*,.*\"results\":\\[\\]\\}\\s*"));
    }

    @Test
    public void aPhotoThatCannotBeReadIsReported() {
        // The file is never written, so Search's only output must be the read failure.
        assertEquals("Failed to read image", search(new File(app.getCacheDir(), "missing.jpg")).trim());
    }
}
