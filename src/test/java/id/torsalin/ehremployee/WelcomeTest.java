/*
 * Checks what welcome does once its three-second wait has run. It shows the version, posts the
 * push token to update_token, asks for an update when the server reports a newer version, stops at
 * the settings dialogs, and shows a toast but still opens choose when offline. startWelcome()
 * creates the screen and advances the main looper by three seconds so that the timed step runs.
 */
package id.torsalin.ehremployee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.HrServer;

public class WelcomeTest extends PhoneTest {

    private welcome startWelcome() {
        welcome activity = Robolectric.setupActivity(welcome.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registeredEmployeePostsNewTokenAndOpensChoose() {
        // update_token compares cust_id times 8 times the year and emp_id times 7 times the year
        // with each row, so ids 3 and 11 must belong to employee 1001; with year Y, cust_id 3 is
        // sent as 24Y.
        session("cust_id", "3");
        session("emp_id", "11");
        welcome activity = startWelcome();
        assertEquals("Version 5.37", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, HrServer.tokens.get("1001"));
        assertEquals(token, new DataHelper(context).getData("emp_token"));
        assertEquals(choose.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void tokenIsKeptForTheNextStartWhenItsUploadFails() {
        session("cust_id", "3");
        session("emp_id", "11");
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is queued in tasks instead of running, so the server can be stopped
        // before the upload takes place.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Robolectric.setupActivity(welcome.class);
        HrServer.stop();
        tasks.forEach(Runnable::run);
        // After the failed post, emp_token still holds "0" instead of the new token, unlike in the
        // first test.
        assertEquals("0", new DataHelper(context).getData("emp_token"));
    }

    @Test
    public void newerVersionAtServerAsksForUpdate() throws Exception {
        HrServer.stop();
        // The server restarts reporting 538, which is newer than the 537 behind "Version 5.37", so
        // the update dialog appears and no screen follows.
        HrServer.start(538);
        welcome activity = startWelcome();
        assertEquals("Update aplikasi untuk melanjutkan", dialogMessage());
        assertEquals(null, next(activity));
    }

    @Test
    public void settingsOutOfOrderShowTheirDialogsAndStopThere() {
        settingsOutOfOrder();
        welcome activity = startWelcome();
        assertEquals(SETTINGS_DIALOGS, dialogs());
        assertEquals(null, next(activity));
    }

    @Test
    public void offlineToastsAndStillOpensChoose() {
        // With no server, the version check fails; the app shows a toast but carries on.
        HrServer.stop();
        welcome activity = startWelcome();
        assertEquals("Pastikan koneksi internet stabil", ShadowToast.getTextOfLatestToast());
        assertEquals(choose.class.getName(), next(activity).getComponent().getClassName());
    }
}
