/*
 * Robolectric tests for the card step. scanCard plays the barcode scanner by answering the started
 * SCAN intent with a card id, then returns whatever the step started. One test checks the session
 * fields and the extras of all three routes; the other checks that an unknown card, or a stopped
 * server, raises a toast and starts nothing.
 */
package id.torsalin.ehremployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends PhoneTest {

    /** Starts the card step and answers the scanner with the card id. */
    private Intent scanCard(Class<? extends scan> screen, String parameter, String card) {
        // idcard passes no parameter, as choose's absen button does; scan receives "eslip" or
        // "update_pin".
        scan activity = Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("parameter", parameter)).setup().get();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // Calls onActivityResult as the scanner app would, with the card id under SCAN_RESULT.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", card));
        // The step finishes after any OK result, whether the card is known or not.
        assertTrue(activity.isFinishing());
        return next(activity);
    }

    @Test
    public void knownCardFillsSessionAndStartsEachNextScreen() {
        // Card 1002's answer fills the five session fields, including cust_type "1" and
        // nofacecheck "0".
        Intent attendance = scanCard(idcard.class, null, "1002");
        DataHelper db = new DataHelper(context);
        assertEquals("1", db.getData("cust_type"));
        assertEquals("3", db.getData("cust_id"));
        assertEquals("12", db.getData("emp_id"));
        assertEquals("0", db.getData("nofacecheck"));
        assertEquals("sari@company.example", db.getData("emp_email"));
        String datetime = attendance.getStringExtra("datetime_encrypted");
        // Only the length is checked, since the hash depends on the second the card was read.
        assertEquals(32, datetime.length());
        assertEquals(pin.class.getName(), attendance.getComponent().getClassName());
        assertEquals("absen", attendance.getStringExtra("parameter"));
        // The url ends with the same hash the datetime_encrypted extra carries.
        assertEquals("http://app.company.example/attendance/send/1002/" + datetime, attendance.getStringExtra("url"));
        assertEquals("1002", attendance.getStringExtra("idcard"));
        assertEquals("3", attendance.getStringExtra("cust_id"));
        assertEquals("sari@company.example", attendance.getStringExtra("emp_email"));

        // The eslip route reaches pin with "webview" and carries no url or cust_id.
        Intent eslip = scanCard(scan.class, "eslip", "1001");
        assertEquals(pin.class.getName(), eslip.getComponent().getClassName());
        assertEquals("webview", eslip.getStringExtra("parameter"));
        assertEquals("1001", eslip.getStringExtra("idcard"));
        assertEquals("andi@company.example", eslip.getStringExtra("emp_email"));
        assertEquals(32, eslip.getStringExtra("datetime_encrypted").length());

        Intent change = scanCard(scan.class, "update_pin", "1003");
        assertEquals(update_pin.class.getName(), change.getComponent().getClassName());
        assertEquals("1003", change.getStringExtra("idcard"));
        assertEquals("budi@company.example", change.getStringExtra("emp_email"));
        assertEquals(32, change.getStringExtra("datetime_encrypted").length());
    }

    @Test
    public void unknownCardOrNoServerToastsAndStartsNothing() {
        // For the unregistered card 9999, cust_type keeps its previous "2", showing the session
        // was not written.
        assertEquals(null, scanCard(idcard.class, null, "9999"));
        assertEquals("Kartu tidak terdaftar", ShadowToast.getTextOfLatestToast());
        assertEquals("2", new DataHelper(context).getData("cust_type"));
        // With the server stopped, request returns null and the connection toast shows.
        server.HrServer.stop();
        assertEquals(null, scanCard(scan.class, "eslip", "1001"));
        assertEquals("Pastikan koneksi internet stabil", ShadowToast.getTextOfLatestToast());
    }
}
