/*
 * Loads an interstitial as soon as the screen is created and shows it once it has loaded. When the
 * ad is closed, or when it fails to load, the screen opens choose and finishes, so both of those
 * outcomes end at choose.
 */
package id.torsalin.ehremployee;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows free customers (cust_type "1") an interstitial after update_pin or send, then opens choose
 * when it is closed or fails to load.
 */
public class iklan extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                openChoose();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                openChoose();
            }
        });
    }

    /**
     * CLEAR_TOP reuses a choose already in the task and drops the screens above it instead of
     * stacking another copy, and finish removes this ad screen as well.
     */
    private void openChoose() {
        Intent intent = new Intent(iklan.this, choose.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
