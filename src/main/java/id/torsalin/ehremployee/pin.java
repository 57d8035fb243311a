/*
 * Asks for an employee PIN, or a fingerprint that fills in the saved PIN, checks it with the
 * attendance server, and opens the next screen chosen by the server's one-line reply. With the
 * "webview" parameter no request is made and the hashed PIN goes straight to the webview screen.
 * Otherwise onCreate shows a loading dialog and runs MyAsyncTasks, which probes the server and
 * asks whether this employee needs a PIN. When the answer is "0" it checks in without one. If the
 * screen is still open afterwards, the fingerprint prompt follows. submit then posts the
 * double-hashed PIN and routes on the reply, which is kept in the shared echo field.
 */
package id.torsalin.ehremployee;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

public class pin extends AppCompatActivity{
    /**
     * Set to the newest pin screen in onCreate and handed out by getInstance; nothing in this
     * class clears it.
     */
    private static pin instance = null;
    ProgressBar progressBar;
    URL urlParse;
    ProgressDialog alertloading;
    DataHelper db;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    /**
     * echo holds the first line of the latest server reply and is shared by MyAsyncTasks and
     * submit. pin_db is the PIN stored when the screen opened; it is written back after a failed
     * check because submit overwrites the stored PIN before the server answers. nofacecheck
     * chooses photo ("0") or photo_fast for the "1IP" reply.
     */
    String url, idcard, datetime_encrypted, emp_email, postData, pin_db, nofacecheck, cust_id, echo, parameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        instance = pin.this;

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        db = new DataHelper(pin.this);
        pin_db = db.getData("pin");
        nofacecheck = db.getData("nofacecheck");
        // While the stored PIN is "0" the default is shown, and biometricstart skips the
        // fingerprint prompt, since type_pin would only fill in "0".
        if(pin_db.equals("0")){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(pin.this, "PIN Default : 1234", Toast.LENGTH_LONG).show();
                }
            });
        }

        Intent intent = getIntent();

        parameter = intent.getStringExtra("parameter");
        // The "parameter" extra is required, because equals is called on it directly.
        if(parameter.equals("webview")) {
            idcard = intent.getStringExtra("idcard");
            datetime_encrypted = intent.getStringExtra("datetime_encrypted");
            emp_email = intent.getStringExtra("emp_email");

            // No server check happens on this path, so url and cust_id stay null; only webview
            // receives the result.
            biometricstart();
        }
        else {
            url = intent.getStringExtra("url");
            idcard = intent.getStringExtra("idcard");
            datetime_encrypted = intent.getStringExtra("datetime_encrypted");
            cust_id = intent.getStringExtra("cust_id");
            emp_email = intent.getStringExtra("emp_email");

            // Permitting everything lets submit run its HTTP request on the main thread; the
            // webview path skips this because its submit sends nothing.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // The dialog is dismissed at the end of doInBackground, whatever the outcome.
            alertloading = ProgressDialog.show(this, "", "Loading...", true);
            new MyAsyncTasks().execute();
        }

    }

    /**
     * Click handler for the PIN button, also fired by type_pin after a fingerprint match. The
     * typed PIN is stored first and hashed as md5(md5(pin plus a fixed suffix)). On the webview
     * path the hash goes to webview. Otherwise it is posted to check_pin on the calling thread,
     * and the first reply line picks the next screen.
     */
    public void submit(View view) {
        EditText pin = findViewById(R.id.pin);
        String pinmhs = pin.getText().toString();

        // An empty field only shows a toast; nothing is stored or sent.
        if (TextUtils.isEmpty(pin.getText())) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(pin.this, "Masukkan PIN", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            progressBar.setVisibility(View.VISIBLE);

            // Stored before the server answers, so a later fingerprint match can replay it; the
            // rejected and no-reply branches put pin_db back.
            db.updateData("pin", pinmhs);
            String pinmhs_encrypted;
            // The outer md5 hashes the inner 32-character hex string, not the raw digest bytes.
            pinmhs_encrypted = md5(md5(pinmhs + "4s**"));

            if(parameter.equals("webview")) {
                Intent i = new Intent(this, webview.class);
                i.putExtra("idcard", idcard);
                i.putExtra("datetime_encrypted", datetime_encrypted);
                i.putExtra("pin_encrypted", pinmhs_encrypted);
                i.putExtra("emp_email", emp_email);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The Intent is also set as the result for a caller that started this screen for a
                // result, and startActivity opens webview as well.
                setResult(RESULT_OK, i);
                startActivity(i);
                finish();
            }
            else {
                // The card number and the encrypted timestamp go in the URL path; the email and
                // the hashed PIN go in the body.
                String link = "http://app.company.example/attendance/check_pin/" + idcard + "/" + datetime_encrypted;

                // Cleared so that a reply left by MyAsyncTasks cannot pass for this request's
                // answer if this request fails.
                echo = null;
                HttpURLConnection urlConnection = null;
                try {
                    urlParse = new URL(link);
                    urlConnection = (HttpURLConnection) urlParse.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                    try {
                        postData = URLEncoder.encode("emp_email", "UTF-8") + "=" + URLEncoder.encode(emp_email, "UTF-8")
                                + "&" + URLEncoder.encode("pin", "UTF-8") + "=" + URLEncoder.encode(pinmhs_encrypted, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    bufferedWriter.write(postData);

                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    int response = urlConnection.getResponseCode();
                    // Any status other than 200 leaves echo null, and the code below treats that
                    // like a lost connection.
                    if (response == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer sb = new StringBuffer();

                        // only the first line of the response is used
                        String line = br.readLine();
                        if (line != null)
                            sb.append(line);

                        br.close();
                        echo = sb.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }
                if (echo != null) {
                    // This branch and the next both open machinecard with the same extras and pass
                    // the reply code on unchanged as param.
                    if (echo.equals("1S") || echo.equals("1IMP")) {
                        Intent i = new Intent(this, machinecard.class);
                        i.putExtra("url", url);
                        i.putExtra("cust_id", cust_id);
                        i.putExtra("param", echo);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    } else if (echo.equals("1F") || echo.equals("1IM")) {
                        Intent i = new Intent(this, machinecard.class);
                        i.putExtra("url", url);
                        i.putExtra("cust_id", cust_id);
                        i.putExtra("param", echo);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    } else if (echo.equals("1IP")) {
                        if (nofacecheck.equals("0")) {
                            Intent i = new Intent(this, photo.class);
                            i.putExtra("url", url);
                            i.putExtra("param", echo);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        } else {
                            Intent i = new Intent(this, photo_fast.class);
                            i.putExtra("url", url);
                            i.putExtra("param", echo);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (echo.equals("1I")) {
                        Intent i = new Intent(this, send.class);
                        i.putExtra("url", url);
                        i.putExtra("param", echo);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                    else {
                        // Any other reply counts as a wrong PIN. The stored PIN goes back to its
                        // value from onCreate, so the fingerprint path will not replay the
                        // mistyped one, and the screen closes.
                        db.updateData("pin", pin_db);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(pin.this, "PIN Salah", Toast.LENGTH_LONG).show();
                            }
                        });

                        finish();
                    }
                } else {
                    // No reply, from an exception or a non-200 status: the PIN is restored and the
                    // progress bar hidden, and the screen stays open for another try.
                    db.updateData("pin", pin_db);
                    progressBar.setVisibility(View.GONE);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(pin.this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the MD5 of s as 32 lowercase hex digits, two for each of the 16 bytes. The string is
     * encoded with the platform default charset. If MD5 is unavailable the result is "".
     */
    public static final String md5(final String s) {
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();


            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask turns a signed byte into 0 to 255: byte -1 becomes "ff", and byte 0x0A
                // becomes "a", which the loop pads to "0a".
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

    /**
     * A match calls type_pin, which submits the saved PIN. Errors and failed reads do nothing
     * beyond the defaults, so the negative button only closes the prompt and leaves the PIN field
     * for typing.
     */
    private void biometricstart(){
        if(!pin_db.equals("0")){
            // The main executor runs the callbacks, and therefore type_pin's view changes, on the
            // UI thread.
            executor = ContextCompat.getMainExecutor(this);
            biometricPrompt = new BiometricPrompt(pin.this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    type_pin();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }
            });

            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Usap sidik jari sekarang")
                    .setSubtitle("")
                    .setNegativeButtonText("Gunakan PIN")
                    .build();

            biometricPrompt.authenticate(promptInfo);
        }
    }

    /**
     * Runs the opening checks off the main thread, writing the activity's urlParse, postData and
     * echo fields, so its reply remains in echo for submit.
     */
    public class MyAsyncTasks extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            boolean reachable;
            // A plain TCP connect to port 80 with a 3000 ms timeout tests reachability first, so
            // an offline device gets the toast after at most about 3 s of trying.
            InetSocketAddress inetSocketAddress = new InetSocketAddress("app.company.example", 80);
            Socket socket = new Socket();
            int timeoutMs = 3000;
            try {
                socket.connect(inetSocketAddress, timeoutMs);
                socket.close();
                reachable = true;
            } catch (IOException e) {
                reachable = false;
            }

            if(reachable) {
                // Asks whether this employee needs a PIN; only the email is posted.
                String link = "http://app.company.example/attendance/check_pinattendance/" + idcard + "/" + datetime_encrypted;

                HttpURLConnection urlConnection = null;
                try {
                    urlParse = new URL(link);
                    urlConnection = (HttpURLConnection) urlParse.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                    try {
                        postData = URLEncoder.encode("emp_email", "UTF-8") + "=" + URLEncoder.encode(emp_email, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    bufferedWriter.write(postData);

                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    int response = urlConnection.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuffer sb = new StringBuffer();

                        String line = br.readLine();
                        if (line != null)
                            sb.append(line);

                        br.close();
                        echo = sb.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    urlConnection.disconnect();
                }
                // For any reply other than "0" nothing more happens here: the dialog closes and
                // onPostExecute offers the fingerprint prompt, leaving the PIN to submit.
                if (echo != null) {
                    // "0" means no PIN is required for this employee
                    if (echo.equals("0")) {
                        // Checks in without a PIN, then routes on the reply the way submit does.
                        // An unknown reply shows the wrong-PIN toast and closes the screen, and
                        // here the stored PIN is left unchanged.
                        String link2 = "http://app.company.example/attendance/check_nopin/" + idcard + "/" + datetime_encrypted;

                        HttpURLConnection urlConnection2 = null;
                        try {
                            urlParse = new URL(link2);
                            urlConnection2 = (HttpURLConnection) urlParse.openConnection();
                            urlConnection2.setRequestMethod("POST");
                            urlConnection2.setDoInput(true);
                            urlConnection2.setDoOutput(true);

                            OutputStream outputStream = urlConnection2.getOutputStream();
                            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                            try {
                                postData = URLEncoder.encode("emp_email", "UTF-8") + "=" + URLEncoder.encode(emp_email, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            bufferedWriter.write(postData);

                            bufferedWriter.flush();
                            bufferedWriter.close();
                            outputStream.close();

                            int response = urlConnection2.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection2.getInputStream()));
                                StringBuffer sb = new StringBuffer();

                                String line = br.readLine();
                                if (line != null)
                                    sb.append(line);

                                br.close();
                                echo = sb.toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            urlConnection2.disconnect();
                        }
                        if (echo != null) {
                            if (echo.equals("1S") || echo.equals("1IMP")) {
                                Intent intent = new Intent(pin.this, machinecard.class);
                                intent.putExtra("url", url);
                                intent.putExtra("cust_id", cust_id);
                                intent.putExtra("param", echo);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else if (echo.equals("1F") || echo.equals("1IM")) {
                                Intent intent = new Intent(pin.this, machinecard.class);
                                intent.putExtra("url", url);
                                intent.putExtra("cust_id", cust_id);
                                intent.putExtra("param", echo);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else if (echo.equals("1IP")) {
                                if (nofacecheck.equals("0")) {
                                    Intent intent = new Intent(pin.this, photo.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("param", echo);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(pin.this, photo_fast.class);
                                    intent.putExtra("url", url);
                                    intent.putExtra("param", echo);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            } else if (echo.equals("1I")) {
                                Intent i = new Intent(pin.this, send.class);
                                i.putExtra("url", url);
                                i.putExtra("param", echo);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(pin.this, "PIN Salah", Toast.LENGTH_LONG).show();
                                    }
                                });
                                finish();
                            }
                        }
                    }
                }
            } else {
                // The reachability probe failed: the toast is posted to the UI thread and the
                // screen stays open.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(pin.this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
                    }
                });
            }

            // This runs for every outcome, including after a route has already called finish.
            alertloading.dismiss();
            return echo;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Waits 500 ms, then prompts for a fingerprint unless a route above already finished the
         * screen. Handler() binds to the main looper because onPostExecute runs on the UI thread.
         */
        @Override
        protected void onPostExecute(String result) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) biometricstart();
                }
            }, 500);
        }
    }

    /**
     * Returns the pin screen created most recently, or null if none has been created yet.
     */
    public static pin getInstance(){
        return instance;
    }

    /**
     * Fingerprint success path. It reloads the stored PIN because submit may have changed it, puts
     * it in the field, and triggers the submit button's click action as if the user had typed it.
     */
    public void type_pin() {
        pin_db = db.getData("pin");
        EditText pin = findViewById(R.id.pin);
        pin.setText(pin_db);
        final Button btn = findViewById(R.id.submit);
        btn.callOnClick();
    }

}
