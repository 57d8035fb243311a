/*
 * Robolectric tests for pin against HrServer. With PIN 1234 they check which route the answer and
 * nofacecheck pick, and the param and url that route carries. They also cover refusal of an empty
 * or wrong PIN, a server that does not answer, an employee without a PIN, and the e-slip route
 * that hashes the PIN for webview.
 */
package id.torsalin.ehremployee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.HrServer;

public class PinTest extends PhoneTest {
    /**
     * The attendance url scan builds; the tests use "dt" as the hashed-time part.
     */
    private static final String URL = "http://app.company.example/attendance/send/";

    /** pin as scan starts it for attendance with this card. */
    private pin attendance(String card, String email) {
        // Extras mirror the attendance branch of scan.onActivityResult, with cust_id "3" for every
        // card.
        Intent intent = new Intent(context, pin.class).putExtra("parameter", "absen").putExtra("url", URL + card + "/dt")
                .putExtra("idcard", card).putExtra("datetime_encrypted", "dt").putExtra("cust_id", "3").putExtra("emp_email", email);
        return Robolectric.buildActivity(pin.class, intent).setup().get();
    }

    private static Intent type(pin activity, String pin) {
        ((EditText) activity.findViewById(R.id.pin)).setText(pin);
        // The press may start the next screen from posted work, and next runs it first, so the
        // result is what the press started, or null.
        activity.findViewById(R.id.submit).performClick();
        return next(activity);
    }

    private void assertRoute(String card, String email, String nofacecheck, Class<?> screen, String param) {
        // Written before the screen starts, since a picture route takes photo for "0" and
        // photo_fast for "1".
        session("nofacecheck", nofacecheck);
        Intent intent = type(attendance(card, email), "1234");
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(param, intent.getStringExtra("param"));
        assertEquals(URL + card + "/dt", intent.getStringExtra("url"));
    }

    @Test
    public void rightPinRoutesByTheServersAnswer() {
        // Each card draws its own answer: 1001 goes to machinecard with 1S, 1002 to a picture step
        // with 1IP chosen by nofacecheck, and 1003 straight to send with 1I; the accepted PIN is
        // then saved.
        assertRoute("1001", "andi@company.example", "1", machinecard.class, "1S");
        assertRoute("1002", "sari@company.example", "0", photo.class, "1IP");
        assertRoute("1002", "sari@company.example", "1", photo_fast.class, "1IP");
        assertRoute("1003", "budi@company.example", "1", send.class, "1I");
        assertEquals("1234", new DataHelper(context).getData("pin"));
    }

    @Test
    public void wrongOrEmptyPinIsRefused() {
        pin activity = attendance("1001", "andi@company.example");
        assertEquals("PIN Default : 1234", ShadowToast.getTextOfLatestToast());
        // An empty PIN starts nothing and asks for a PIN; a wrong one starts nothing and finishes
        // the screen.
        assertEquals(null, type(activity, ""));
        assertEquals("Masukkan PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(null, type(activity, "4321"));
        assertEquals("PIN Salah", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A refused PIN is not kept for the fingerprint to type.
        assertEquals("0", new DataHelper(context).getData("pin"));
    }

    @Test
    public void unansweredPinCheckIsToldAndTheScreenStays() {
        pin activity = attendance("1001", "andi@company.example");
        // With the server stopped, the check gets no answer: the screen stays open with the
        // progress bar hidden and saves no PIN.
        HrServer.stop();
        assertEquals(null, type(activity, "1234"));
        assertEquals("Pastikan koneksi internet stabil", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("0", new DataHelper(context).getData("pin"));
    }

    @Test
    public void employeeWithoutPinGoesThroughCheckNopin() {
        pin activity = attendance("1004", "dewi@company.example");
        // Card 1004 needs no typing: opening the screen alone leads to machinecard with 1F, and
        // cust_id is passed on.
        Intent intent = next(activity);
        assertEquals(machinecard.class.getName(), intent.getComponent().getClassName());
        assertEquals("1F", intent.getStringExtra("param"));
        assertEquals("3", intent.getStringExtra("cust_id"));
    }

    @Test
    public void eslipHashesThePinAndOpensWebview() {
        Intent intent = new Intent(context, pin.class).putExtra("parameter", "webview").putExtra("idcard", "1001")
                .putExtra("datetime_encrypted", "dt").putExtra("emp_email", "andi@company.example");
        Intent slip = type(Robolectric.buildActivity(pin.class, intent).setup().get(), "1234");
        assertEquals(webview.class.getName(), slip.getComponent().getClassName());
        // webview receives only the hash, never the typed PIN.
        assertEquals(HASH_1234, slip.getStringExtra("pin_encrypted"));
        assertEquals("1001", slip.getStringExtra("idcard"));
        assertEquals("dt", slip.getStringExtra("datetime_encrypted"));
        assertEquals("andi@company.example", slip.getStringExtra("emp_email"));

        // With a PIN saved, the fingerprint prompt opens.
        pin again = Robolectric.buildActivity(pin.class, intent).setup().get();
        // Runs posted work so the fingerprint fragment is added before it is looked up by its tag.
        idle();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }
}
