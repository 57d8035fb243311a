/*
 * Shows the e-slip page. It posts a form of emp_email and the hashed PIN, which arrives as
 * pin_encrypted, to a URL built from the card id and the hashed timestamp. A loading error
 * reported to the WebViewClient only raises a toast.
 */
package id.torsalin.ehremployee;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;

/**
 * The e-slip: posts emp_email and the PIN's hash to the HR server and shows the page it answers.
 */
public class webview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(webview.this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
            }
        });
        Intent intent = getIntent();
        String postData = scan.form("emp_email", intent.getStringExtra("emp_email"), "pin", intent.getStringExtra("pin_encrypted"));
        // postUrl sends the bytes as the request body; form has already URL-encoded the values.
        web.postUrl("http://hr-server.example/attendance/eslip/" + intent.getStringExtra("idcard") + "/"
                + intent.getStringExtra("datetime_encrypted"), postData.getBytes(StandardCharsets.UTF_8));
    }
}
