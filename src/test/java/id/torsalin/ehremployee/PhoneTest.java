/*
 * Base class for the Robolectric tests. Before each test it sets every checked device setting to a
 * passing value, grants camera and fine location, makes AsyncTasks run inline, and starts
 * HrServer; after each test it stops the server. Helpers let subclasses break three settings,
 * write session fields, run the main looper and read the next started activity, and next runs the
 * looper first so that posted work has started its screen.
 */
package id.torsalin.ehremployee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.HrServer;

/**
 * A phone with the settings that welcome and choose ask for, and the HR server stand-in running
 * with its employees as they ship. AsyncTasks run where they are started, so each step completes
 * before the test looks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    /**
     * The hash pin produces for PIN 1234: two md5 rounds over the PIN with the same suffix scan
     * adds to the timestamp.
     */
    static final String HASH_1234 = pin.md5(pin.md5("1234" + "4s**"));
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startPhoneAndServer() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        Settings.Global.putString(context.getContentResolver(), Settings.Global.AUTO_TIME, "1");
        Settings.Global.putString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, "1");
        gps(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HrServer.start(537);
    }

    @After
    public void stopServer() {
        HrServer.stop();
    }

    void gps(boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** GPS off, mock locations on, automatic date off: welcome and choose each show three dialogs. */
    void settingsOutOfOrder() {
        gps(false);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        // Only AUTO_TIME is turned off; AUTO_TIME_ZONE keeps the "1" set before the test.
        Settings.Global.putString(context.getContentResolver(), Settings.Global.AUTO_TIME, "0");
    }

    static List<String> dialogs() {
        List<String> messages = new ArrayList<>();
        // Lists every dialog shown during the test, in the order shown; the cast assumes each of
        // them is an AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return messages;
    }

    static final List<String> SETTINGS_DIALOGS = Arrays.asList("Aktifkan GPS mode akurasi tinggi untuk melanjutkan",
            "Matikan lokasi palsu atau mock location untuk melanjutkan", "Aktifkan tanggal dan zona waktu otomatis untuk melanjutkan");

    void session(String field, String value) {
        // Uses the same DataHelper store the screens read, so a value written before a screen
        // starts is the one it sees.
        new DataHelper(context).updateData(field, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity activity) {
        idle();
        // Returns null when nothing was started, which tests use to assert a refusal; each call
        // consumes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }
}
