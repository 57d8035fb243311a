/*
 * Handles the ID-card step of the app: onCreate launches an external barcode-scan intent, and
 * onActivityResult sends the scanned text to the HR server through request. It then stores the
 * returned employee fields with DataHelper and starts the next screen chosen by the "parameter"
 * extra. form and request are static helpers for building URL-encoded bodies and doing single-line
 * HTTP calls.
 */
package id.torsalin.ehremployee;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ID card step. Reads the card's QR code through the device's barcode scanner app, fills the
 * session from the HR server and starts pin or update_pin by the parameter choose gave.
 */
public class scan extends AppCompatActivity {
    DataHelper db;
    String parameter;
    /**
     * Never assigned, so the scan is launched with the int default of 0; onActivityResult does not
     * check the code it gets back.
     */
    int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DataHelper(this);
        parameter = getIntent().getStringExtra("parameter");
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out of the scanner, closes
        // this screen without a message.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        String idcard = data.getStringExtra("SCAN_RESULT");
        String echo = request("http://hr-server.example/attendance/check_idcard/" + idcard, null);
        // request gives null on a non-200 status or an IOException, while "0" is the server's
        // answer for an unknown card.
        if (echo == null) {
            Toast.makeText(this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
        } else if (echo.equals("0")) {
            Toast.makeText(this, "Kartu tidak terdaftar", Toast.LENGTH_LONG).show();
        } else {
            // cust_type;cust_id;emp_id;nofacecheck;emp_email
            String[] employee = echo.split(";");
            // The answer must have at least five ';'-separated fields; fewer makes the later index
            // reads throw.
            db.updateData("cust_type", employee[0]);
            db.updateData("cust_id", employee[1]);
            db.updateData("emp_id", employee[2]);
            db.updateData("nofacecheck", employee[3]);
            db.updateData("emp_email", employee[4]);
            // The local time, formatted to the second, is hashed twice together with a fixed
            // suffix and passed on both in the attendance URL and as an extra.
            String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String datetime_encrypted = pin.md5(pin.md5(datetime + "4s**"));

            Intent i;
            // "eslip" and "update_pin" pick their screens, and any other value, null included,
            // falls through to the attendance flow, which alone gets url and cust_id.
            if ("eslip".equals(parameter)) {
                i = new Intent(this, pin.class);
                i.putExtra("parameter", "webview");
            } else if ("update_pin".equals(parameter)) {
                i = new Intent(this, update_pin.class);
            } else {
                i = new Intent(this, pin.class);
                i.putExtra("parameter", "absen");
                i.putExtra("url", "http://app.company.example/attendance/send/" + idcard + "/" + datetime_encrypted);
                i.putExtra("cust_id", employee[1]);
            }
            i.putExtra("idcard", idcard);
            i.putExtra("datetime_encrypted", datetime_encrypted);
            i.putExtra("emp_email", employee[4]);
            startActivity(i);
        }
        // Runs on success and on both error toasts, so this screen never stays in the back stack.
        finish();
    }

    /** Names and values, URL-encoded as a form; a null value is left out. */
    static String form(String... fields) {
        StringBuilder postData = new StringBuilder();
        try {
            // Reads fields as name/value pairs, so an odd count throws on the last name. For
            // example, form("a", "x y", "b", null) gives "a=x+y". Only values are encoded.
            for (int i = 0; i < fields.length; i += 2) {
                if (fields[i + 1] != null) {
                    // The '&' is added only once something has been written, so a skipped first
                    // pair leaves no leading separator.
                    postData.append(postData.length() > 0 ? "&" : "").append(fields[i]).append("=")
                            .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return postData.toString();
    }

    /**
     * Posts postData to link, or gets link when it is null: the answer's first line, or null. It
     * runs on the calling thread, the main one included, as update_pin's request does.
     */
    static String request(String link, String postData) {
        // Lifting the thread policy lets the network calls below run on the main thread without
        // StrictMode raising an error.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(link).openConnection();
            // Any non-null body, even an empty one, makes this a POST.
            if (postData != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(postData);
                writer.close();
            }
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = in.readLine();
                in.close();
                // An empty body maps to "" so that callers can tell it apart from the null that
                // means failure.
                return line == null ? "" : line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return null;
    }
}
