/*
 * Robolectric tests for the screens after pin: webview, send, machinecard, iklan and the two
 * picture steps. Two shadows replace platform classes: PostingWebView records the url and body
 * given to postUrl, and DeviceFaceDetector returns a face count the test sets. start launches a
 * screen with given extras. takePicture plays the camera app by writing a JPEG into the output Uri
 * the step passed, then returning RESULT_OK.
 */
package id.torsalin.ehremployee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.imageio.ImageIO;

import server.HrServer;

/**
 * Registers both shadows for every test in the class.
 */
@Config(shadows = {ScreensTest.PostingWebView.class, ScreensTest.DeviceFaceDetector.class})
public class ScreensTest extends PhoneTest {
    private static final String URL = "http://app.company.example/attendance/send/";

    /** Robolectric's WebView keeps no post: this one keeps the last. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            this.postData = postData;
        }
    }

    /** Robolectric has no face detector: this one finds as many faces as the test says. */
    @Implements(FaceDetector.class)
    public static class DeviceFaceDetector {
        /**
         * Static so a test can set it before the screen builds its detector; each test that relies
         * on it sets it first.
         */
        static int faces;

        /**
         * Replaces the real constructor, so no detector is set up.
         */
        @Implementation
        protected void __constructor__(int width, int height, int maxFaces) {
        }

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
            // found is left empty; photo only checks that the count is above zero.
            return faces;
        }
    }

    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        // setClass keeps the given extras and points the intent at the screen; setup runs the
        // lifecycle through resume.
        return Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void webviewPostsForTheSlip() {
        webview activity = start(webview.class, new Intent().putExtra("idcard", "1001").putExtra("datetime_encrypted", "dt")
                .putExtra("pin_encrypted", HASH_1234).putExtra("emp_email", "andi@company.example"));
        // The WebView is the single child of the content frame, since webview sets it as the whole
        // layout.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        PostingWebView post = Shadow.extract(web);
        assertEquals("http://hr-server.example/attendance/eslip/1001/dt", post.url);
        // Replays the recorded post through scan.request to check that the server returns the slip
        // page for this hash and email.
        String page = scan.request(post.url, new String(post.postData, StandardCharsets.UTF_8));
        assertTrue(page, page.contains("Gaji pokok Rp 5.000.000"));
    }

    @Test
    public void sendRecordsTheAttendanceAndEndsAtChooseOrIklan() {
        // With no photo extra, form leaves photo out; send never posts cust_id, so the server
        // records it as null.
        send activity = start(send.class, new Intent().putExtra("url", URL + "1003/dt").putExtra("param", "1I"));
        assertTrue(HrServer.attendances.get(0), HrServer.attendances.get(0).matches("1003 1I \\S+ cust_id null"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Absen tercatat pukul "));
        // Any cust_type other than "1" ends at choose.
        assertEquals(choose.class.getName(), next(activity).getComponent().getClassName());

        session("cust_type", "1");
        // With cust_type "1" send ends at iklan, and the posted photo is recorded as "with photo".
        activity = start(send.class, new Intent().putExtra("url", URL + "1002/dt").putExtra("param", "1IP").putExtra("photo", "aGVsbG8="));
        assertTrue(HrServer.attendances.get(1).endsWith(" with photo"));
        assertEquals(iklan.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void machinecardRecordsTheAttendanceAndShowsTheAnswer() {
        // machinecard posts cust_id and shows the server's answer in its only view.
        machinecard activity = start(machinecard.class, new Intent().putExtra("url", URL + "1001/dt").putExtra("cust_id", "3").putExtra("param", "1S"));
        assertTrue(HrServer.attendances.get(0).matches("1001 1S \\S+ cust_id 3"));
        TextView answer = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(answer.getText().toString().startsWith("Absen tercatat pukul "));
    }

    @Test
    public void iklanOpensChooseWhenTheAdCloses() {
        // Either of iklan's two callbacks that open choose is enough for this to pass.
        iklan activity = start(iklan.class, new Intent());
        assertEquals(choose.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static photo_fast open(Class<? extends photo_fast> screen) {
        // FileProvider keeps its roots across tests, and each test has another files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Both picture steps receive the same 1IP extras as card 1002's route.
        return start(screen, new Intent().putExtra("url", URL + "1002/dt").putExtra("param", "1IP"));
    }

    /** Starts the picture step and lets the camera app write a picture. */
    private photo_fast takePicture(Class<? extends photo_fast> screen) throws Exception {
        photo_fast activity = open(screen);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The step hands the camera an output Uri, and the picture is written there instead of
        // being returned in the result.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            // A 600 by 800 JPEG: the width is even, so photo's rounding (600 / 2 * 2 = 600) keeps
            // it whole.
            ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        }
        // Result data is null, so the step has to read the picture from the output file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        return activity;
    }

    private static void assertSends(Intent intent) {
        assertEquals(send.class.getName(), intent.getComponent().getClassName());
        assertEquals("1IP", intent.getStringExtra("param"));
        assertEquals(URL + "1002/dt", intent.getStringExtra("url"));
        // The photo extra is Base64 text, and any non-empty decoded picture passes.
        assertTrue(android.util.Base64.decode(intent.getStringExtra("photo"), android.util.Base64.DEFAULT).length > 0);
    }

    @Test
    public void photoFastSendsThePicture() throws Exception {
        session("nofacecheck", "1");
        assertSends(next(takePicture(photo_fast.class)));
    }

    @Test
    public void cameraRefusedOnceIsAskedForAgainAndOpensWhenGranted() {
        // With camera denied and a rationale to show, opening the step requests CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        photo_fast activity = open(photo_fast.class);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A phone refuses to start the camera app without the permission; Robolectric starts it.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivering the grant for request code 0 makes the step start the camera.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void photoSendsOnlyAPictureWithAFace() throws Exception {
        // One face lets photo hand the picture to send; zero faces starts nothing and shows "Wajah
        // tidak terdeteksi".
        DeviceFaceDetector.faces = 1;
        assertSends(next(takePicture(photo.class)));

        DeviceFaceDetector.faces = 0;
        photo_fast activity = takePicture(photo.class);
        assertEquals(null, next(activity));
        assertEquals("Wajah tidak terdeteksi", ((TextView) activity.findViewById(R.id.textFrame)).getText().toString());
    }
}
