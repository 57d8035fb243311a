/*
 * Splash screen that decides whether to open choose. onCreate sets up ads, reads the push token,
 * asks for location and camera permissions, shows the installed version name and probes the server
 * with a socket connect of up to three seconds. When the server is reachable it scales the stored
 * customer and employee ids and starts MyAsyncTasks, which uploads a changed token and reads the
 * server's version number into echo. statusCheck raises blocking dialogs for device settings.
 * After a delay the activity opens choose, offers an app update, or stays put, and onRestart
 * repeats the checks with a shorter delay when the user comes back.
 */
package id.torsalin.ehremployee;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;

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
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

public class welcome extends AppCompatActivity {

    /**
     * Compared in doInBackground with existingToken, the token last stored after a successful
     * upload, to decide whether to upload.
     */
    String refreshedToken;
    String existingToken;
    DataHelper db;
    String postData;
    int cust_id;
    int emp_id;
    /**
     * Set only when cust_id is above 0; otherwise they stay null, and the token upload is skipped
     * because doInBackground tests the same condition.
     */
    String cust_id_string;
    String emp_id_string;
    /**
     * The server's version code, parsed in doInBackground. It stays 0 until that request succeeds,
     * and 0 lets any installed version pass the check in the delayed runnable.
     */
    int echo;
    int cameraRequestCode;
    int locationRequestCode;
    String Latitude;
    String Longitude;
    URL urlParse, urlParseToken;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(welcome.this, "ca-app-pub-0000000000000000~0000000000");
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        db = new DataHelper(this);
        existingToken = db.getData("emp_token");
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_welcome);

        if (ContextCompat.checkSelfPermission(welcome.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // A permission is requested only when no rationale is due; if Android reports that one
            // should be shown, nothing is requested here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(welcome.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(welcome.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        locationRequestCode);
            }
        }
        if (ContextCompat.checkSelfPermission(welcome.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(welcome.this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(welcome.this,
                        new String[]{Manifest.permission.CAMERA},
                        cameraRequestCode);
            }
        }
        // Lets the blocking socket probe below run on the UI thread without StrictMode's network
        // check stopping it.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Replaces the 99999 default with the installed versionCode, which the delayed runnable
        // compares against echo.
        this.version = info.versionCode;
        TextView tv = findViewById(R.id.version);
        tv.setText("Version " + info.versionName);
        boolean connected = false;
        try {
        // Blocks the UI thread for up to 3000 ms. connected becomes true only if the TCP connect
        // to port 80 completes; any IOException, including a timeout, leaves it false.
        SocketAddress sockaddr = new InetSocketAddress("hr-server.example", 80);
        Socket sock = new Socket();
        int timeoutMs = 3000;
        sock.connect(sockaddr, timeoutMs);
        sock.close();
            connected=true;
        } catch(IOException e) {
        }
        if (connected) {
            // The stored ids are parsed as integers, so a non-numeric value throws
            // NumberFormatException here.
            cust_id = Integer.parseInt(db.getData("cust_id"));
            emp_id = Integer.parseInt(db.getData("emp_id"));
            if (cust_id >0) {
                // Both ids are multiplied by a fixed factor and the current year before they are
                // sent. For example, cust_id 5 and emp_id 5 give cust_id_string 40 × year and
                // emp_id_string 35 × year.
                int dinamik_1 = 8;
                int dinamik_2 = 7;
                int year = Calendar.getInstance().get(Calendar.YEAR);
                cust_id=cust_id*dinamik_1*year;
                cust_id_string = String.valueOf(cust_id);
                emp_id=emp_id*dinamik_2*year;
                emp_id_string = String.valueOf(emp_id);
            }
            // Runs the token upload and version fetch off the UI thread. Nothing waits for it, so
            // echo may still be unset when the delayed runnable reads it.
            new MyAsyncTasks().execute();
        }
        else {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(welcome.this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
                }
            });
        }
        // Runs whether or not the server was reached.
        statusCheck();

        // Fires once after 3000 ms. A server version above the installed one shows the update
        // dialog. Otherwise choose opens only if mock location is off, GPS is on, and automatic
        // date and time zone are both on; if any of these fails, the screen stays until onRestart
        // checks again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (version >= echo ) {
                    String isMockSettingsON = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (isMockSettingsON.equals("0") && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME).equals("1") && Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).equals("1")) {
                        Intent actividad = new Intent(welcome.this, choose.class);
                        startActivity(actividad);
                        finish();
                    }
                } else {
                    UpdateApp(getPackageName());
                }
            }
        }, 3000);
    }

    /**
     * Background work for the splash screen. It may upload the push token, then always requests
     * the server's version number; it communicates with the activity only through the fields it
     * writes.
     */
    public class MyAsyncTasks extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            if (cust_id>0) {
                // Uploads only a non-null token that differs from the stored one, so an unchanged
                // token costs no request.
                if (refreshedToken != null && !refreshedToken.equals(existingToken)) {
                    HttpURLConnection urlConnection = null;
                    try {
                        urlParseToken = new URL("http://hr-server.example/attendance/update_token/");
                        urlConnection = (HttpURLConnection) urlParseToken.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        try {
                            postData = "cust_id=" + URLEncoder.encode(cust_id_string, "UTF-8")
                                    + "&emp_id=" + URLEncoder.encode(emp_id_string, "UTF-8")
                                    + "&emp_token=" + URLEncoder.encode(refreshedToken, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        os.close();
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The token is stored only after a 200 response, so a failed upload is
                            // retried on the next launch because the two tokens still differ.
                            db.updateData("emp_token", refreshedToken);
                        }

                      } catch (Exception e) {
                          e.printStackTrace();
                      } finally {
                           urlConnection.disconnect();
                      }
                    }
            }
            HttpURLConnection urlConnection = null;
            try {
                // A plain GET that runs even when cust_id is 0 or less, so the version check
                // happens for every connected launch.
                urlParse = new URL("http://hr-server.example/attendance/check_version/");
                urlConnection = (HttpURLConnection) urlParse.openConnection();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    StringBuffer response = new StringBuffer();
                    String line = in.readLine();
                    if (line != null) {
                        response.append(line);
                    }
                    in.close();
                    String version_server = response.toString();
                    // The first response line must be a bare integer; anything else throws, is
                    // caught below, and leaves echo as it was.
                    echo = Integer.parseInt(version_server);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlConnection.disconnect();
            }
            return cust_id_string;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Shows one non-cancelable dialog for each failing setting, so several can appear at once.
     * Each dialog's button opens the matching system settings screen, and coming back triggers
     * onRestart, which calls this method again.
     */
    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }
        String isMockSettingsON = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // The delayed runnable needs this setting to read "0"; "1" here raises the mock location
        // dialog.
        if (isMockSettingsON.equals("1")) {
            buildAlertMessagefakeGps();
        }
        PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION") && !applicationInfo.packageName.equals(this.getPackageName())) {
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception ", e.getMessage());
            }
        }
        // If either automatic date or automatic time zone reads "0", one dialog covers both.
        if (Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME).equals("0")|| Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).equals("0")) {
        buildAlertMessageAutoTime();
    }

    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means Back cannot dismiss the dialog; only the button closes it,
        // and it opens location settings.
        builder.setMessage("Aktifkan GPS mode akurasi tinggi untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildAlertMessagefakeGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Matikan lokasi palsu atau mock location untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Matikan", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens developer options, where the mock location setting lives.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildAlertMessagefakeGpsApp() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Hapus aplikasi lokasi palsu atau fake GPS untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Hapus", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildAlertMessageAutoTime() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Aktifkan tanggal dan zona waktu otomatis untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the date and time settings, where both automatic options can be
                        // turned on.
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The installed version code. The initial 99999 is replaced in onCreate before the delayed
     * runnable reads it.
     */
    int version = 99999;
    /**
     * Opens the store listing for appname through the market scheme. If no app handles that
     * scheme, it falls back to the web store page.
     */
    private void UpdateApp(final String appname) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Update aplikasi untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appname)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appname)));
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs when the user returns, for example from a settings screen opened by a dialog. It
     * re-runs statusCheck and the same gate after 1000 ms, but does not probe the server again, so
     * it uses whatever value echo already holds.
     */
    protected void onRestart(){
        super.onRestart();
        statusCheck();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (version >= echo ) {
                    String isMockSettingsON = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (isMockSettingsON.equals("0") && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME).equals("1") && Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE).equals("1")) {
                        Intent actividad = new Intent(welcome.this, choose.class);
                        startActivity(actividad);
                        finish();
                    }
                } else {
                    UpdateApp(getPackageName());
                }
            }
        }, 1000);
    }
}
