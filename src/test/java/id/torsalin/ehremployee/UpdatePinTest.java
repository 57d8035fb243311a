/*
 * Drives the update_pin screen for employee 1001 against server.HrServer. start() opens the screen
 * with the card, encrypted-time and email extras, and submit() fills the three PIN fields, clicks
 * submit and returns the screen that opened, or null. The tests cover four cases: the input checks
 * that toast before any request is sent, a correct change that check_pin then honours, a wrong
 * current PIN whose server message is shown as a toast, and a server that has stopped.
 */
package id.torsalin.ehremployee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdatePinTest extends PhoneTest {

    /**
     * The extras must match HrServer's row for 1001: the server checks the email against that
     * row's email column before it looks at any PIN, and "dt" becomes the last part of each
     * request path.
     */
    private update_pin start() {
        Intent intent = new Intent(context, update_pin.class).putExtra("idcard", "1001")
                .putExtra("datetime_encrypted", "dt").putExtra("emp_email", "andi@company.example");
        return Robolectric.buildActivity(update_pin.class, intent).setup().get();
    }

    /** Types the three PINs, submits, and gives the toast and the screen opened. */
    private static Intent submit(update_pin activity, String current, String newPin, String confirm) {
        ((EditText) activity.findViewById(R.id.current_pin)).setText(current);
        ((EditText) activity.findViewById(R.id.new_pin)).setText(newPin);
        ((EditText) activity.findViewById(R.id.confirm)).setText(confirm);
        activity.findViewById(R.id.submit).performClick();
        return next(activity);
    }

    @Test
    public void inputChecksStopBeforeTheServer() {
        update_pin activity = start();
        // Each case leaves one field empty or gives a mismatched confirmation, and the checks run
        // in field order; a null result means no screen opened.
        assertEquals(null, submit(activity, "", "5678", "5678"));
        assertEquals("Masukkan PIN Saat Ini", ShadowToast.getTextOfLatestToast());
        assertEquals(null, submit(activity, "1234", "", "5678"));
        assertEquals("Masukkan PIN Baru", ShadowToast.getTextOfLatestToast());
        assertEquals(null, submit(activity, "1234", "5678", ""));
        assertEquals("Konfirmasi PIN Baru", ShadowToast.getTextOfLatestToast());
        assertEquals(null, submit(activity, "1234", "5678", "8765"));
        assertEquals("PIN Baru Tidak Valid", ShadowToast.getTextOfLatestToast());
        // Column 8 is the stored PIN hash, so an unchanged value shows that no update_pin request
        // reached the server.
        assertEquals(HASH_1234, server.HrServer.employees.get("1001")[8]);
    }

    @Test
    public void rightCurrentPinChangesItAtTheServer() {
        Intent intent = submit(start(), "1234", "5678", "5678");
        assertEquals("PIN berhasil diubah", ShadowToast.getTextOfLatestToast());
        assertEquals(choose.class.getName(), intent.getComponent().getClassName());
        // check_pin answers with the employee's code column, expected to be "1S" for 1001, only
        // when both the email and the PIN hash match, and answers "0" otherwise; so the new hash
        // must pass and the old one must fail.
        String checkPin = "http://app.company.example/attendance/check_pin/1001/dt";
        String email = "andi@company.example";
        // The hash the test expects the app to send is md5 applied twice, to the PIN followed by
        // "4s**".
        assertEquals("1S", scan.request(checkPin, scan.form("emp_email", email, "pin", pin.md5(pin.md5("5678" + "4s**")))));
        assertEquals("0", scan.request(checkPin, scan.form("emp_email", email, "pin", HASH_1234)));
    }

    @Test
    public void wrongCurrentPinShowsTheServersMessage() {
        // With cust_type 1 the screen opened after the answer is iklan, whereas the success case,
        // which sets no cust_type, opens choose.
        session("cust_type", "1");
        Intent intent = submit(start(), "9999", "5678", "5678");
        // The server's answer text is shown in the toast unchanged.
        assertEquals("PIN saat ini salah", ShadowToast.getTextOfLatestToast());
        assertEquals(iklan.class.getName(), intent.getComponent().getClassName());
        assertEquals(HASH_1234, server.HrServer.employees.get("1001")[8]);
    }

    @Test
    public void unansweredUpdateIsToldAndTheFormStays() {
        update_pin activity = start();
        // Stopping the server after start() leaves the screen up, but the update request gets no
        // answer.
        server.HrServer.stop();
        assertEquals(null, submit(activity, "1234", "5678", "5678"));
        assertEquals("Pastikan koneksi internet stabil", ShadowToast.getTextOfLatestToast());
        // The progress bar is hidden again after the failure.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
