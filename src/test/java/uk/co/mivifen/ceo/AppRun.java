/*
 * Base class for the Robolectric tests. Before each test it restarts BackOffice, clears
 * FileProvider's cached roots and grants the runtime permissions the app needs. Its helpers drive
 * activities: start and set one up, follow the last started intent, pick a list row, or click a
 * button by its text. waitFor lets background AsyncTasks finish between checks. signIn runs login
 * and then the data download. The remaining helpers build a site bundle, act as the camera, pair a
 * printer, and read back printed output from the log.
 */
package uk.co.mivifen.ceo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import uk.co.mivifen.ceo.data.Database;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the back-office stand-in, a signed-in officer with the data downloaded,
 * the device's part (camera, paired printer) and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected Application app;

    @Before
    public void startBackOffice() throws Exception {
        BackOffice.start();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the files folder of the first test that used it: each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds (the app's threads and AsyncTasks work meanwhile) */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 30 seconds. Each round idles the main looper, tests the condition, then sleeps 20
        // ms so background threads can move on. The condition is tested before the deadline, so it
        // can still pass on the last round.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Bundle extras) {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return controller(type, extras).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> controller(Class<T> type, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(type, intent);
    }

    /** Starts the activity that the given one started last */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // The class is loaded from the intent's component name, and the very same intent is used,
        // so the new activity gets the extras it was sent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks the first row of the list and starts what it opens */
    protected static Activity pick(Activity list, int id) throws Exception {
        shadowOf((ListView) list.findViewById(id)).performItemClick(0);
        return next(list);
    }

    protected static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches any view whose text contains the string, ignoring case. The first match in
        // view-tree order is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no button " + text, found.size() > 0);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in and waits for the back office's answer when it is asked */
    protected static Login login(String username, String password) throws Exception {
        Login login = start(Login.class, null);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login, "Login");
        // Ends either when Login finishes on success or when a message other than the connecting
        // toast has been shown.
        waitFor(() -> login.isFinishing() || !CONNECTING.equals(ShadowToast.getTextOfLatestToast()));
        return login;
    }

    protected static final String CONNECTING = "Please wait, connecting to backoffice......";

    /** Signs the officer in through the back office and runs the data update that Home opens */
    protected Bundle signIn(String username, String password) throws Exception {
        // The extras of the intent Login started are the officer bundle. Updates is then started
        // directly, and the method waits until it finishes so the data is downloaded.
        Bundle officer = shadowOf(login(username, password)).getNextStartedActivity().getExtras();
        final Activity updates = start(Updates.class, officer);
        waitFor(() -> updates.isFinishing());
        return officer;
    }

    protected Bundle onSite(Bundle officer, int siteid, String sitename) {
        // Copies the officer bundle, so adding the site does not change it.
        Bundle pcn = new Bundle(officer);
        pcn.putInt("siteid", siteid);
        pcn.putString("sitename", sitename);
        return pcn;
    }

    /** The camera app: answers ACTION_IMAGE_CAPTURE by writing a JPEG to its EXTRA_OUTPUT (files/<path name>/<file>) */
    protected void answerCamera(Activity activity, boolean take) throws Exception {
        // Expects a capture request to be waiting; with none, the field access throws.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (take) {
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg",
                    new File(new File(app.getFilesDir(), output.getPathSegments().get(0)), output.getLastPathSegment()));
        }
        // A refused capture writes no file and returns RESULT_CANCELED.
        shadowOf(activity).receiveResult(capture, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    protected static void installCamera() {
        // Registering an app for ACTION_IMAGE_CAPTURE makes resolveActivity return non-null, so
        // the app goes ahead with the capture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    protected static void pairPrinter() {
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("MPT-III");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A device named MPT-III becomes the only bonded device, and the adapter is switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    protected static String printed() {
        StringBuilder text = new StringBuilder();
        // Builds the printed text from the entries logged under the PRTAndroidPrint tag, one line
        // per entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PRTAndroidPrint")) text.append(item.msg).append('\n');
        return text.toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Database db() {
        return new Database(app);
    }
}
