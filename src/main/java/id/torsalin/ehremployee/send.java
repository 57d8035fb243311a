package id.torsalin.ehremployee;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Records the attendance: posts param, and the photo when photo or photo_fast gave one, to url,
 * toasts the server's answer and ends as update_pin does, at iklan for cust_type "1" or choose.
 */
public class send extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String echo = scan.request(intent.getStringExtra("url"),
                scan.form("param", intent.getStringExtra("param"), "photo", intent.getStringExtra("photo")));
        if (echo == null) {
            Toast.makeText(this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, echo, Toast.LENGTH_LONG).show();
            Intent next = new Intent(this, new DataHelper(this).getData("cust_type").equals("1") ? iklan.class : choose.class);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(next);
        }
        finish();
    }
}
