package id.torsalin.ehremployee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * The picture step with a face check, which pin opens when nofacecheck is "0": photo_fast's
 * picture is shown, and handed on to send only when a face is found in it.
 */
public class photo extends photo_fast {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (bitmap != null) {
            picFrame.setImageBitmap(bitmap);
            // FaceDetector takes RGB_565 pictures of even width.
            Bitmap face = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2 * 2, bitmap.getHeight()).copy(Bitmap.Config.RGB_565, false);
            if (new FaceDetector(face.getWidth(), face.getHeight(), 1).findFaces(face, new FaceDetector.Face[1]) > 0) {
                sendPicture();
            } else {
                textFrame.setText("Wajah tidak terdeteksi");
            }
        }
    }
}
