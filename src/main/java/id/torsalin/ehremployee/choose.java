/*
 * Serves as a menu screen that opens idcard, or opens scan with a "parameter" extra of "eslip" or
 * "update_pin", and for cust_type "1" puts an interstitial ad in front of each route. onCreate
 * reads stored values through DataHelper, increments the stored session counter, loads the three
 * ads behind a progress dialog, may prompt for a store rating, requests camera and fine-location
 * permissions, and then runs statusCheck. statusCheck shows blocking dialogs when GPS is off, mock
 * locations are allowed, or automatic date or time zone is off. onRestart repeats statusCheck, so
 * coming back from a settings screen checks again. The ad fields are created only for cust_type
 * "1", and the three button handlers touch them only under that same condition.
 */
package id.torsalin.ehremployee;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class choose extends AppCompatActivity {
    /**
     * Opened in onCreate, read there, and written again by the positive button of the rating
     * dialog.
     */
    DataHelper db;
    String cust_type;
    String session_count;
    String rate_status;
    /**
     * Holds the count as read at launch, before onCreate writes back the incremented value; it is
     * compared against 30 for the rating prompt.
     */
    int int_session_count;
    String Latitude;
    String Longitude;
    int cameraRequestCode;
    int locationRequestCode;

    /**
     * Each ad is non-null only when cust_type is "1"; its listener, set in onCreate, does the
     * navigation after the ad closes.
     */
    private InterstitialAd mInterstitialAdAbsen;
    private InterstitialAd mInterstitialAdEslip;
    private InterstitialAd mInterstitialAdUpdatePin;

    /**
     * For cust_type "1" with a loaded ad, only the ad is shown here and its onAdClosed listener
     * opens idcard. An ad that is still loading or failed to load falls through to opening idcard
     * directly.
     */
    public void absen(View v){
        if (cust_type.equals("1")){
            if (mInterstitialAdAbsen.isLoaded()) {
                mInterstitialAdAbsen.show();
            } else {
                Intent intent = new Intent(this, idcard.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an idcard already in the task and finishes the
                // activities above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else {
            Intent intent = new Intent(this, idcard.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Opens scan with parameter "eslip", showing mInterstitialAdEslip first for cust_type "1" when
     * it is ready.
     */
    public void eslip(View v){
        if (cust_type.equals("1")){
            if (mInterstitialAdEslip.isLoaded()) {
                // Showing the ad does not start scan here; the listener set in onCreate does that
                // on close, so its "eslip" extra must stay the same as the one in the branches
                // below.
                mInterstitialAdEslip.show();
            } else {
                Intent intent = new Intent(this, scan.class);
                intent.putExtra("parameter","eslip");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else {
            Intent intent = new Intent(this, scan.class);
            intent.putExtra("parameter","eslip");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Opens scan with parameter "update_pin", showing mInterstitialAdUpdatePin first for cust_type
     * "1" when it is ready.
     */
    public void update_pin(View v){
        if (cust_type.equals("1")){
            if (mInterstitialAdUpdatePin.isLoaded()) {
                // The "update_pin" extra is repeated in both branches here and in the ad listener,
                // and all three copies must match.
                mInterstitialAdUpdatePin.show();
            } else {
                Intent intent = new Intent(this, scan.class);
                intent.putExtra("parameter","update_pin");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }else {
            Intent intent = new Intent(this, scan.class);
            intent.putExtra("parameter","update_pin");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_choose);

        db = new DataHelper(this);
        cust_type = db.getData("cust_type");
        session_count = db.getData("session_count");
        rate_status = db.getData("rate_status");
        // parseInt throws NumberFormatException if the stored count is missing or not a decimal
        // string, so the key must already hold a number when this screen opens.
        int_session_count = Integer.parseInt(session_count);

        // The stored value is incremented while int_session_count keeps the old one. For example,
        // a stored "31" becomes "32", but 31 is used in the checks below.
        db.updateData("session_count",String.valueOf(int_session_count+1));

        // This four-argument form is indeterminate and not cancelable, so the spinner closes only
        // through the dismiss calls below.
        final ProgressDialog alertloading = ProgressDialog.show(this, "", "Tanpa menunggu dengan Hrdpintar Pro", true);

        if (cust_type.equals("1")){
            //load ads if user is free

            mInterstitialAdAbsen = new InterstitialAd(this);
            mInterstitialAdAbsen.setAdUnitId("YOUR_AD_UNIT_ID");
            mInterstitialAdAbsen.loadAd(new AdRequest.Builder().build());

            mInterstitialAdAbsen.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Whichever of the three ads loads or fails first closes the spinner; later
                    // dismiss calls find it already closed.
                    alertloading.dismiss();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    alertloading.dismiss();
                }

                @Override
                public void onAdClosed() {
                    // Navigation on the ad path happens here, so closing the ad leads to the same
                    // idcard screen that the no-ad branch in absen opens directly.
                    super.onAdClosed();
                    Toast.makeText(choose.this, "Beralih ke Hrdpintar Pro untuk bebas tanpa iklan", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(choose.this, idcard.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            mInterstitialAdEslip = new InterstitialAd(this);
            mInterstitialAdEslip.setAdUnitId("YOUR_AD_UNIT_ID");
            mInterstitialAdEslip.loadAd(new AdRequest.Builder().build());

            mInterstitialAdEslip.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    alertloading.dismiss();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    alertloading.dismiss();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Toast.makeText(choose.this, "Beralih ke Hrdpintar Pro untuk bebas tanpa iklan", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(choose.this, scan.class);
                    intent.putExtra("parameter","eslip");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            mInterstitialAdUpdatePin = new InterstitialAd(this);
            mInterstitialAdUpdatePin.setAdUnitId("YOUR_AD_UNIT_ID");
            mInterstitialAdUpdatePin.loadAd(new AdRequest.Builder().build());

            mInterstitialAdUpdatePin.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    alertloading.dismiss();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    alertloading.dismiss();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Toast.makeText(choose.this, "Beralih ke Hrdpintar Pro untuk bebas tanpa iklan", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(choose.this, scan.class);
                    intent.putExtra("parameter","update_pin");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }else{
            // Without ads nothing would dismiss the spinner, so it is closed at once.
            alertloading.dismiss();
        }

        // A stored count of "31" gives 31 > 30, so the prompt shows. A stored "30" does not, but
        // the next launch reads "31". Choosing "Nanti" leaves rate_status at "0", so the prompt
        // returns on every later launch until the positive button sets it to "1".
        if (int_session_count > 30 && rate_status.equals("0")){
            //rating app
            RateApp(getPackageName());
        }

        // Check camera Permission
        if ((ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED)) {
            // shouldShowRequestPermissionRationale is false before the first request and after a
            // permanent denial, so the request is made in those cases. After one plain denial it
            // returns true, and no request is made.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            }
        }// End Check Camera Permission

        // Check GPS Permission
        if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED)) {
            // Same rule as the camera check, applied to fine location.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            }
        }// End Check GPS Permission

        //liat status GPS
        statusCheck();

    }

    /**
     * The checks run one after another with no early return, so several blocking dialogs can stack
     * up at once. It is called from onCreate and again from onRestart.
     */
    public void statusCheck() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );

        // Only the GPS provider counts; having network location on does not avoid the dialog.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }

        String isMockSettingsON = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

        // Any value other than the string "1" passes this check.
        if (isMockSettingsON.equals("1")) {
            // "1" means mock locations are enabled
            buildAlertMessagefakeGps();
        }

        PackageManager pm = getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Walks the requested permissions of every installed package, looking for
        // ACCESS_MOCK_LOCATION. GET_PERMISSIONS is needed for requestedPermissions to be filled,
        // and a package that requests none has a null array, which is skipped.
        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if(requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")) {
                            applicationInfo.packageName.equals(getPackageName());
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that disappears between the listing and this lookup throws
                // NameNotFoundException; the error is logged and the loop moves on to the next
                // package.
                Log.e("Got exception " , e.getMessage());
            }
        }

        String isAutoTime = Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME);
        String isAutoTimeZone = Settings.Global.getString(getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
        // Automatic date/time or automatic time zone being "0" is enough to show the dialog, so
        // both settings must be on to pass.
        if (isAutoTime.equals("0") || isAutoTimeZone.equals("0")) {
            buildAlertMessageAutoTime();
        }
    }

    /**
     * The dialog is not cancelable and has no negative button, so the only way past it is the
     * button that opens location settings. That button also closes the dialog, and onRestart runs
     * statusCheck again on return, reopening it if GPS is still off.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Aktifkan GPS mode akurasi tinggi untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Follows the same pattern as the GPS dialog but opens developer options, where mock location
     * is switched.
     */
    private void buildAlertMessagefakeGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Matikan lokasi palsu atau mock location untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Matikan", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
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

    /**
     * Opens the date and time settings that hold the two Global values checked in statusCheck.
     */
    private void buildAlertMessageAutoTime() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Aktifkan tanggal dan zona waktu otomatis untuk melanjutkan")
                .setCancelable(false)
                .setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * appname is the package id from getPackageName and is appended to the store URIs.
     */
    private void RateApp(final String appname){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Dukung Hrdpintar di Play Store")
                .setNegativeButton("Nanti", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // rate_status is written before the store is opened, so the prompt stays
                        // away on later launches even if opening the store fails.
                        db.updateData("rate_status","1");
                        // Tries the store app's market scheme first. If no activity handles it,
                        // ActivityNotFoundException falls back to the web store page.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appname)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + appname)));
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs only statusCheck when the user returns from another activity, including the settings
     * screens the dialogs open. The counter, ads and permission requests from onCreate are not
     * repeated.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        statusCheck();
    }

}
