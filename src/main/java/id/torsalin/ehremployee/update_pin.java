/*
 * Lets an employee change their PIN. submit checks the three input fields in order, appends a
 * fixed suffix to the current and new PIN, and hashes each with md5 applied twice. It then posts
 * both hashes and the email synchronously to the server's update_pin path, which also carries the
 * ID card and encrypted datetime that onCreate reads from the launching Intent. When a 200
 * response is read, its first line is shown as a toast and the user is sent to iklan or choose by
 * the stored cust_type; otherwise a connection message is shown and the screen stays open.
 */
package id.torsalin.ehremployee;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class update_pin extends AppCompatActivity {

    String current_pin;
    String new_pin;
    String emp_email;
    String idcard;
    /**
     * Passed through unchanged as the last segment of the request path.
     */
    String datetime_encrypted;
    DataHelper db;
    /**
     * Read from DataHelper in onCreate; "1" routes to iklan after a successful request and any
     * other value routes to choose.
     */
    String cust_type;
    URL urlParse;
    String postData;
    String url;
    /**
     * First response line of a request that returned 200; null means no such response has been
     * read yet.
     */
    String echo;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pin);
        db = new DataHelper(this);
        cust_type=db.getData("cust_type");
        Intent myIntent = getIntent();
        // These three extras are used only when submit builds the request, so the caller must
        // supply them when starting this activity.
        idcard = myIntent.getStringExtra("idcard");
        datetime_encrypted = myIntent.getStringExtra("datetime_encrypted");
        emp_email = myIntent.getStringExtra("emp_email");

        progressBar = findViewById(R.id.progressBar);
        // Hidden until validation passes, then shown while the request runs.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Click handler that runs on the UI thread, so the request below blocks it until a response or
     * an exception. The checks run in order and only the first failing one shows a toast; each
     * runOnUiThread call runs at once because it is already on that thread.
     */
    public void submit(View view){
        EditText ecurrent_pin = findViewById(R.id.current_pin);
        current_pin = ecurrent_pin.getText().toString();
        EditText enew_pin = findViewById(R.id.new_pin);
        new_pin = enew_pin.getText().toString();
        EditText conf_new_pin = findViewById(R.id.confirm);
        String confirm_pin = conf_new_pin.getText().toString();

        if(TextUtils.isEmpty(ecurrent_pin.getText())){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(update_pin.this, "Masukkan PIN Saat Ini", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(TextUtils.isEmpty(enew_pin.getText())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(update_pin.this, "Masukkan PIN Baru", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(TextUtils.isEmpty(conf_new_pin.getText())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(update_pin.this, "Konfirmasi PIN Baru", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(!(new_pin.equals(confirm_pin))) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(update_pin.this, "PIN Baru Tidak Valid", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else{
            progressBar.setVisibility(View.VISIBLE);
            // The outer md5 hashes the 32-character hex string produced by the inner one, so the
            // server receives a 32-character lowercase hex value for each PIN.
            current_pin = current_pin+"4s**";
            current_pin=md5(md5(current_pin));
            new_pin = new_pin+"4s**";
            new_pin = md5(md5(new_pin));
            HttpURLConnection urlConnection = null;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                // permitAll turns off StrictMode's main-thread network check for this thread,
                // which the synchronous request below would otherwise trip.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // The ID card and encrypted datetime go in the path; the hashes and the email go in
            // the form body.
            url = "http://hr-server.example/attendance/update_pin/"+idcard+"/"+datetime_encrypted;
            try {
                urlParse = new URL(url);
                urlConnection = (HttpURLConnection) urlParse.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                try {
                    // Each value is URL-encoded so characters such as @ in the email survive form
                    // parsing on the server.
                    postData = "current_pin=" + URLEncoder.encode(current_pin, "UTF-8")
                            + "&new_pin=" + URLEncoder.encode(new_pin, "UTF-8")
                            + "&emp_email=" + URLEncoder.encode(emp_email, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                // Any other status leaves echo unchanged, and control falls through to the check
                // after the finally block.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));

                    StringBuffer response = new StringBuffer();
                    // Only the first line is kept; anything after it is ignored.
                    String line = in.readLine();
                    if (line != null) {
                        response.append(line);
                    }
                    in.close();
                    echo = response.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after success and after any exception caught above.
                urlConnection.disconnect();
            }
            if (echo != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(update_pin.this, echo, Toast.LENGTH_SHORT).show();
                    }
                });
                if (cust_type.equals("1")) {
                    Intent intent = new Intent(this, iklan.class);
                    // CLEAR_TOP removes activities above the target if it is already in the stack,
                    // and finish closes this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else {
                    Intent intent = new Intent(this, choose.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            else {
                // The progress bar is hidden only on this branch; the success branch leaves the
                // screen instead.
                progressBar.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(update_pin.this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the bytes of s in the platform default charset, or an empty
     * string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") rather than a
                // sign-extended int. The loop pads single digits, so 0x0a becomes "0a" and each
                // byte adds exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
