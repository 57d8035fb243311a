/*
 * Takes one photo with the camera library as soon as the screen opens, shrinks it, and passes it
 * as a base64 JPEG to the send screen along with the url and param extras it was started with.
 * onCreate asks for camera permission, and onPostCreate builds the camera and starts the capture.
 * onActivityResult reads the bitmap back from the same camera object. It closes the screen when
 * there is none, and forwards the picture only while the stored nofacecheck flag is not "0".
 * onDestroy removes the temporary capture file.
 */
package id.torsalin.ehremployee;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mindorks.paracamera.Camera;

import java.io.ByteArrayOutputStream;

public class photo_fast extends AppCompatActivity{

    public String url, param;
    String imageString, nofacecheck;
    DataHelper db;
    Bitmap bitmap;
    Bitmap bitmapCropped;

    private Camera camera;
    ImageView picFrame;
    TextView textFrame;
    /**
     * Left at its default of 0, which becomes the permission request code;
     * onRequestPermissionsResult accepts any code.
     */
    int cameraRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        url = getIntent().getStringExtra("url");
        param = getIntent().getStringExtra("param");

        picFrame = findViewById(R.id.picFrame);
        textFrame = findViewById(R.id.textFrame);
        db = new DataHelper(this);
        nofacecheck = db.getData("nofacecheck");


        // The request is asynchronous, so onPostCreate still runs straight after it; the user's
        // answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The captured picture is handled in onActivityResult
        Camera.Builder builder = new Camera.Builder()
                .resetToCorrectOrientation(true)
                .setDirectory("pics")
                .setName("ali_" + System.currentTimeMillis())
                .setImageFormat("jpeg")
                .setCompression(75)
                .setImageHeight(1000);
        // The file gets a timestamped name in "pics" at JPEG quality 75; the same camera object
        // later returns the bitmap and deletes the file.
        camera = builder.build(photo_fast.this);

        try {
            camera.takePicture();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picture that onPostCreate could not take without the permission is taken now.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                camera.takePicture();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request or result code is accepted; a null bitmap closes the screen without sending
        // anything.
        bitmap = camera.getCameraBitmap();
        if (bitmap != null) {
            // Each side is quartered, so a 750×1000 capture becomes 188×250, because
            // Math.round(187.5) is 188.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * 0.25), (int) (Math.round(bitmap.getHeight() * 0.25)), true);

            // pin opens this screen only when nofacecheck is not "0" and sends "0" to photo
            // instead, so on that route this test passes.
            if (!nofacecheck.equals("0")) {
                sendPicture();
            }
        }else{
            finish();
        }
    }

    /** Hands the picture, as base64, with param and url to send; photo calls it once it finds a face. */
    void sendPicture() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The picture is re-encoded at quality 50 and then Base64 DEFAULT, which breaks lines, so
        // it can travel as a string extra.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] imageBytes = baos.toByteArray();

        imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        Intent i = new Intent(photo_fast.this, send.class);
        i.putExtra("param", param);
        i.putExtra("url", url);
        i.putExtra("photo", imageString);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the image file the camera library wrote for this capture.
        camera.deleteImage();
    }

}
