/*
 * Robolectric tests for choose. They cover the session counter it raises on each open and the
 * rating dialog that follows, the screen and parameter each of the three buttons starts, the same
 * routes for cust_type "1", and the settings dialogs.
 */
package id.torsalin.ehremployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChooseTest extends PhoneTest {

    @Test
    public void countsOpensAndAsksForRatingFromThe32ndUntilOk() {
        // The first open of a fresh session stores "1".
        Robolectric.setupActivity(choose.class);
        assertEquals("1", new DataHelper(context).getData("session_count"));
        // Starting from 30, this open is the 31st, and no rating dialog is showing.
        session("session_count", "30");
        Robolectric.setupActivity(choose.class);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Starting from 31, the open makes 32 and the rating dialog shows; pressing OK stores
        // rate_status "1".
        session("session_count", "31");
        Robolectric.setupActivity(choose.class);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", new DataHelper(context).getData("rate_status"));
        assertEquals("32", new DataHelper(context).getData("session_count"));
    }

    private static void assertOpens(choose activity, int button, Class<?> screen, String parameter) {
        activity.findViewById(button).performClick();
        Intent intent = next(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(parameter, intent.getStringExtra("parameter"));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        choose activity = Robolectric.setupActivity(choose.class);
        // absen opens idcard with no parameter, which scan treats as attendance.
        assertOpens(activity, R.id.absen, idcard.class, null);
        assertOpens(activity, R.id.eslip, scan.class, "eslip");
        assertOpens(activity, R.id.update_pin, scan.class, "update_pin");
    }

    @Test
    public void freeCustomersPassThroughTheAd() {
        session("cust_type", "1");
        choose activity = Robolectric.setupActivity(choose.class);
        // Lets the work posted during creation run before any button is pressed.
        idle();
        assertOpens(activity, R.id.absen, idcard.class, null);
        // For cust_type "1" the absen press also raises a toast starting with "Beralih", and the
        // buttons still open the same screens.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Beralih"));
        assertOpens(activity, R.id.eslip, scan.class, "eslip");
        assertOpens(activity, R.id.update_pin, scan.class, "update_pin");
    }

    @Test
    public void settingsOutOfOrderShowTheirDialogs() {
        settingsOutOfOrder();
        Robolectric.setupActivity(choose.class);
        // The first shown dialog is skipped; indices 1 to 3 must be the three settings messages in
        // this order.
        assertEquals(SETTINGS_DIALOGS, dialogs().subList(1, 4));
    }
}
