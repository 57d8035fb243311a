package id.torsalin.ehremployee;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Attendance without a picture (1S, 1IMP, 1F, 1IM): posts param and cust_id to url and shows the
 * server's answer.
 */
public class machinecard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView answer = new TextView(this);
        setContentView(answer);
        Intent intent = getIntent();
        String echo = scan.request(intent.getStringExtra("url"),
                scan.form("param", intent.getStringExtra("param"), "cust_id", intent.getStringExtra("cust_id")));
        if (echo == null) {
            Toast.makeText(this, "Pastikan koneksi internet stabil", Toast.LENGTH_LONG).show();
        } else {
            answer.setText(echo);
        }
    }
}
